/*
 * Holds ESC settings, their start values and the ranges the settings screens allow, all as mutable
 * static fields. Every class that reads or writes them shares one copy of each value. Fields with
 * no initializer start at 0 or false under Java defaults, such as timingMin and temperatureMin.
 */
package org.solbeto.SolbeTo_32;

public class EscConfig extends MainActivity {
    /**
     * Upper bound for currentSenseCal; that field's default of 100 and its lower bound of 0 are
     * declared further down.
     */
    public static int currentSenseCalMax = 254;
    public static int currentProtection;
    public static int lowVoltageProtection;
    public static int currentSenseScale = 200;
    /**
     * Both PWM frequency values start at 24, the same as pwmDefault.
     */
    public static int pwmFrequencyLow = 24;
    public static int pwmFrequencyHigh = 24;
    public static int beepStrength = 40;
    public static int ledSetting;
    public static int brakeOnStop;
    public static int maxAccelerationMax = 255;
    public static int motorDirection;
    public static int sineModePower;
    public static int maxPowerPercent = 100;
    public static boolean nonDampedMode;
    public static boolean sineMode;
    public static boolean throttleCalibration = true;
    public static boolean stallProtection = true;
    public static boolean autoTelemetry;
    public static int toneStrength = 40;
    public static int beaconStrength = 80;
    public static int beaconDelay = 600;
    public static int brakeStrength = 8;
    public static int currentSenseOffset;
    /**
     * The centre value lies midway between the two limits: (1040 + 1960) / 2 = 1500.
     */
    public static int pulseMin = 1040;
    public static int pulseCenter = 1500;
    public static int pulseMax = 1960;
    /**
     * Each Default/Min/Max group gives a setting's start value and its allowed range. For example,
     * timing starts at 16 inside 0 to 31, and demag starts at 2 inside 1 to 3.
     */
    public static int timingDefault = 16;
    public static int timingMin;
    public static int timingMax = 31;
    public static int pwmDefault = 24;
    public static int pwmMin = 16;
    public static int pwmMax = 48;
    public static int rampupDefault = 50;
    public static int rampupMin = 3;
    public static int rampupMax = 150;
    public static int demagDefault = 2;
    public static int demagMin = 1;
    public static int demagMax = 3;
    public static int temperatureDefault = 140;
    public static int temperatureMin;
    public static int temperatureMax = 255;
    public static int startupPowerDefault = 100;
    public static int startupPowerMin = 1;
    /**
     * Seek bar ranges without a counterpart above: the bottom of each range reads "Off" (current
     * and voltage protection) or "Maximum" (max acceleration). Current protection counts A;
     * voltage protection counts tenths of a volt per cell.
     */
    public static int currentProtMin;
    public static int currentProtMax = 200;
    public static int voltageProtMin;
    public static int voltageProtMax = 40;
    public static int currentSenseCal = 100;
    public static int currentSenseCalMin;
    public static int maxAcceleration;
    public static int maxAccelerationMin;
    public static int brakeOnStopMin;
    public static int brakeOnStopMax = 100;
    public static boolean lowRpmPowerProt = true;
    /**
     * Startup music length and interval, 0 to 15 each (not both 15).
     */
    public static int musicLength = 8;
    public static int musicInterval = 4;
}
