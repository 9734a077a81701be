package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.bluetooth.BluetoothGattService;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

@SuppressWarnings({"FieldCanBeLocal", "unused", "SpellCheckingInspection", "UnusedAssignment"})
public class MainActivity extends AppCompatActivity {
    private static int stateCode;
    private static PendingIntent pendingIntent;
    private static UsbManager usbManager;
    private static UsbInterface usbInterface;
    private static boolean connected;
    private static BluetoothGattService gattService = null;
    private static int[][] cipherKeys;
    /**
     * Various settings, each item represent one ESC
     */
    public static byte[][] escSettings;

    // Resets only length and interval to their defaults; the on flag and the notes text are left
    // as they are.
    protected class MusicResetListener implements View.OnClickListener {
        public void onClick(View v) {
            ((EditText) findViewById(R.id.Music_Length)).setText(
                    String.valueOf(EscConfig.musicLengthDefault), TextView.BufferType.EDITABLE);
            ((EditText) findViewById(R.id.Music_Interval)).setText(
                    String.valueOf(EscConfig.musicIntervalDefault), TextView.BufferType.EDITABLE);

            // With both values back at their defaults, the home marker is hidden.
            findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
        }
    }

    protected class BrakeOnStopResetListener implements View.OnClickListener {
        public void onClick(View v) {
            // Progress is stored as an offset from the minimum, so the default maps to default
            // minus min.
            int i = EscConfig.brakeOnStopDefault - EscConfig.brakeOnStopMin;

            ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(i);
        }
    }

    protected class BrakeOnStopIncrementListener implements View.OnClickListener {
        public void onClick(View v) {
            int i = ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() + 1;

            // The highest progress is max minus min; an increment past it stays there.
            if (i > EscConfig.brakeOnStopMax - EscConfig.brakeOnStopMin) i = EscConfig.brakeOnStopMax - EscConfig.brakeOnStopMin;
            ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(i);
        }
    }

    protected class MaxAccelerationDecrementListener implements View.OnClickListener {
        public void onClick(View v) {
            int i = ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).getProgress() - 1;

            // Progress cannot go below zero, the lowest position of the seek bar.
            if (i < 0) i = 0;
            ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(i);
        }
    }

    protected class CurrentProtIncrementListener implements View.OnClickListener {
        public void onClick(View v) {
            int i = ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).getProgress() + 1;

            if (i > EscConfig.defaultTimeout - EscConfig.currentProtMin) i = EscConfig.defaultTimeout - EscConfig.currentProtMin;
            ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(i);
        }
    }

    protected class CurrentSenseCalIncreaseListener implements View.OnClickListener {
        public void onClick(View v) {
            int i = ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).getProgress() + 1;

            // The upper bound keeps calibration, once the minimum is added back, within
            // maxByteValue.
            if (i > EscConfig.maxByteValue - EscConfig.currentSenseCalMin)
                i = EscConfig.maxByteValue - EscConfig.currentSenseCalMin;
            ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(i);
        }
    }

    protected class DemagCompIncrementListener implements View.OnClickListener {
        public void onClick(View v) {
            int i = ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() + 1;

            if (i > (EscConfig.demagCompMax - EscConfig.demagCompMin)) i = EscConfig.demagCompMax - EscConfig.demagCompMin;
            ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(i);
        }
    }

    // Shows the settings of ESC i in the shared views. escSettings[i] must hold at least 192
    // bytes, since the tune is read from offsets 144 to 191. Bytes are signed, so "& 0xff" turns
    // them into 0..255 before the scale minimum is subtracted to get seek bar progress.
    private void loadSettings(int i) {
        ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setProgress(((int) escSettings[i][6] & 0xff) - EscConfig.timingMin);
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(((int) escSettings[i][5] & 0xff) - EscConfig.pwmMin);
        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(((int) escSettings[i][4] & 0xff) - EscConfig.rampupPowerMin);
        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(((int) escSettings[i][7] & 0xff) - EscConfig.demagCompMin);
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(((int) escSettings[i][15] & 0xff) - EscConfig.temperatureProtMin);
        // current sense calibration special function
        if (getEscName(escSettings[i]).equals("Spedix_GS30A_V1_1") || getEscName(escSettings[i]).equals("KS_SolbeTo_32_30A") || getEscName(escSettings[i]).equals("KS_SolbeTo_32_40A")
                || (escSettings[i][2] < 41) || ((int) escSettings[(i)][49] & 0xff) == 0xff) {
            // Current sense calibration is hidden for the three named ESCs, when byte 2 is below
            // 41, or when byte 49 is 0xFF. INVISIBLE keeps the view's layout space, and the dummy
            // view takes its place on screen.
            findViewById(R.id.Current_Sense_Cal).setVisibility(View.INVISIBLE);
            findViewById(R.id.Current_Sense_Cal_Dummy).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.Current_Sense_Cal).setVisibility(View.VISIBLE);
            findViewById(R.id.Current_Sense_Cal_Dummy).setVisibility(View.INVISIBLE);
            ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(((int) escSettings[i][27] & 0xff) - EscConfig.currentSenseCalMin);
        }
        // current protection special function
        if (getEscName(escSettings[i]).equals("Spedix_GS30A_V1_1") || getEscName(escSettings[i]).equals("KS_SolbeTo_32_30A") || getEscName(escSettings[i]).equals("KS_SolbeTo_32_40A")) {
            findViewById(R.id.Current_Prot).setVisibility(View.INVISIBLE);
            findViewById(R.id.Current_Prot_Dummy).setVisibility(View.VISIBLE);
        } else {
            // Byte 49 equal to 0xFF also hides current protection, the same rule the calibration
            // row uses.
            if (((int) escSettings[i][49] & 0xff) != 0xff) {
                findViewById(R.id.Current_Prot).setVisibility(View.VISIBLE);
                findViewById(R.id.Current_Prot_Dummy).setVisibility(View.INVISIBLE);
                ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(((int) escSettings[i][17] & 0xff) - EscConfig.currentProtMin);
            } else {
                findViewById(R.id.Current_Prot).setVisibility(View.INVISIBLE);
                findViewById(R.id.Current_Prot_Dummy).setVisibility(View.VISIBLE);
            }
        }
        // voltage protection special function
        if (((int) escSettings[i][48] & 0xff) != 0xff) {
            // Byte 48 equal to 0xFF hides voltage protection; any other value shows it with byte
            // 16.
            findViewById(R.id.Voltage_Prot).setVisibility(View.VISIBLE);
            findViewById(R.id.Voltage_Prot_Dummy).setVisibility(View.INVISIBLE);
            ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setProgress(((int) escSettings[i][16] & 0xff) - EscConfig.voltageProtMin);
        } else {
            findViewById(R.id.Voltage_Prot).setVisibility(View.INVISIBLE);
            findViewById(R.id.Voltage_Prot_Dummy).setVisibility(View.VISIBLE);
        }

        ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(((int) escSettings[i][25] & 0xff) - EscConfig.maxAccelerationMin);
        ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(((int) escSettings[i][19] & 0xff) - EscConfig.brakeOnStopMin);
        // sine mode special function
        if (escSettings[i][2] >= 42) {
            // Byte 2 of 42 or more shows sine mode. Only a value of exactly 1 in byte 29 counts as
            // on.
            findViewById(R.id.Sine_Mode_Switch).setVisibility(View.VISIBLE);
            findViewById(R.id.Sine_Mode_Text).setVisibility(View.VISIBLE);
            findViewById(R.id.Sine_Mode_Dummy_Text).setVisibility(View.INVISIBLE);
            if (escSettings[i][29] == 1) {
                ((SwitchCompat) findViewById(R.id.Sine_Mode_Switch)).setChecked(true);
            } else {
                ((SwitchCompat) findViewById(R.id.Sine_Mode_Switch)).setChecked(false);
            }
        } else {
            ((SwitchCompat) findViewById(R.id.Sine_Mode_Switch)).setChecked(false);
            findViewById(R.id.Sine_Mode_Switch).setVisibility(View.INVISIBLE);
            findViewById(R.id.Sine_Mode_Text).setVisibility(View.INVISIBLE);
            findViewById(R.id.Sine_Mode_Home).setVisibility(View.INVISIBLE);
            findViewById(R.id.Sine_Mode_Dummy_Text).setVisibility(View.VISIBLE);
        }
        // non-damped mode special function
        if ((escSettings[i][2] >= 41) && escSettings[i][63] == 1) {
            // Needs byte 2 of at least 41 and byte 63 equal to 1. Only exactly 1 in byte 26 turns
            // it on.
            findViewById(R.id.Non_Damped_Mode_Switch).setVisibility(View.VISIBLE);
            findViewById(R.id.Non_Damped_Mode_Text).setVisibility(View.VISIBLE);
            findViewById(R.id.Non_Damped_Mode_Dummy_Text).setVisibility(View.INVISIBLE);
            if (escSettings[i][26] == 1) {
                ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(true);
            } else {
                ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(false);
            }
        } else {
            ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(false);
            findViewById(R.id.Non_Damped_Mode_Switch).setVisibility(View.INVISIBLE);
            findViewById(R.id.Non_Damped_Mode_Text).setVisibility(View.INVISIBLE);
            findViewById(R.id.Non_Damped_Mode_Home).setVisibility(View.INVISIBLE);
            findViewById(R.id.Non_Damped_Mode_Dummy_Text).setVisibility(View.VISIBLE);
        }
        // Low RPM Power Protection special function
        if (escSettings[i][18] == 0) {
            ((SwitchCompat) findViewById(R.id.Low_Rpm_Power_Prot_Switch)).setChecked(false);
        } else {
            ((SwitchCompat) findViewById(R.id.Low_Rpm_Power_Prot_Switch)).setChecked(true);
        }
        // Full Stall Protection special function
        if (escSettings[i][2] >= 43) {
            // Full stall protection needs byte 2 of at least 43; its state is in byte 31.
            findViewById(R.id.Full_Stall_Prot_Switch).setVisibility(View.VISIBLE);
            findViewById(R.id.Full_Stall_Prot_Text).setVisibility(View.VISIBLE);
            findViewById(R.id.Full_Stall_Prot_Dummy_Text).setVisibility(View.INVISIBLE);
            if (escSettings[i][31] == 1) {
                ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(true);
            } else {
                ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(false);
            }
        } else {
            ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(false);
            findViewById(R.id.Full_Stall_Prot_Switch).setVisibility(View.INVISIBLE);
            findViewById(R.id.Full_Stall_Prot_Text).setVisibility(View.INVISIBLE);
            findViewById(R.id.Full_Stall_Prot_Home).setVisibility(View.INVISIBLE);
            findViewById(R.id.Full_Stall_Prot_Dummy_Text).setVisibility(View.VISIBLE);
        }
        // Auto Telemetry special function
        if (escSettings[i][2] >= 42) {
            // Auto telemetry uses the same threshold of 42 as sine mode; its state is in byte 30.
            findViewById(R.id.Auto_Telemetry_Switch).setVisibility(View.VISIBLE);
            findViewById(R.id.Auto_Telemetry_Text).setVisibility(View.VISIBLE);
            findViewById(R.id.Auto_Telemetry_Dummy_Text).setVisibility(View.INVISIBLE);
            if (escSettings[i][30] == 1) {
                ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(true);
            } else {
                ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(false);
            }
        } else {
            ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(false);
            findViewById(R.id.Auto_Telemetry_Switch).setVisibility(View.INVISIBLE);
            findViewById(R.id.Auto_Telemetry_Text).setVisibility(View.INVISIBLE);
            findViewById(R.id.Auto_Telemetry_Home).setVisibility(View.INVISIBLE);
            findViewById(R.id.Auto_Telemetry_Dummy_Text).setVisibility(View.VISIBLE);
        }
        // beeps and beacon
        if (escSettings[i][20] == 0)
            ((EditText) findViewById(R.id.Beep_Volume)).setText("Off", TextView.BufferType.EDITABLE);
        else
            ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(escSettings[i][20]), TextView.BufferType.EDITABLE);
        if (escSettings[i][21] == 0)
            ((EditText) findViewById(R.id.Beacon_Volume)).setText("Off", TextView.BufferType.EDITABLE);
        else
            ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(escSettings[i][21]), TextView.BufferType.EDITABLE);
        // The delay is byte 23 times 256 plus byte 22; for example, bytes 1 and 44 give 300.
        if (((escSettings[i][23] << 8) + escSettings[i][22]) == 0)
            ((EditText) findViewById(R.id.Beacon_Delay)).setText("Off", TextView.BufferType.EDITABLE);
        else
            ((EditText) findViewById(R.id.Beacon_Delay)).setText(String.valueOf((escSettings[i][23] << 8) + escSettings[i][22]), TextView.BufferType.EDITABLE);
        // Hidden first because the view is shared between ESCs. Any of the three values that
        // differs from its default shows it again.
        findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
        if (escSettings[i][20] != EscConfig.beepVolumeDefault) findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);
        if (escSettings[i][21] != EscConfig.beaconVolumeDefault) findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);
        if (((escSettings[i][23] << 8) + escSettings[i][22]) != EscConfig.beaconDelayDefault)
            findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);
        // music
        if (escSettings[i][2] >= 41) {
            findViewById(R.id.Music_On).setVisibility(View.VISIBLE);
            findViewById(R.id.Music_Notes).setVisibility(View.VISIBLE);
            findViewById(R.id.Music_Length_Text).setVisibility(View.VISIBLE);
            findViewById(R.id.Music_Length).setVisibility(View.VISIBLE);
            findViewById(R.id.Music_Interval_Text).setVisibility(View.VISIBLE);
            findViewById(R.id.Music_Interval).setVisibility(View.VISIBLE);
            findViewById(R.id.Music_Dummy_Text).setVisibility(View.INVISIBLE);
            // 0xFF in byte 28 means music is off. Otherwise the high nibble is the length and the
            // low nibble the interval; for example, 0x35 gives length 3 and interval 5.
            if (((int) escSettings[i][28] & 0xff) != 255) {
                ((CheckBox) findViewById(R.id.Music_On)).setChecked(true);
                ((EditText) findViewById(R.id.Music_Length)).setText(String.valueOf((escSettings[i][28] >> 4) & 0xf), TextView.BufferType.EDITABLE);
                ((EditText) findViewById(R.id.Music_Interval)).setText(String.valueOf(escSettings[i][28] & 0xf), TextView.BufferType.EDITABLE);
            } else {
                ((CheckBox) findViewById(R.id.Music_On)).setChecked(false);
                ((EditText) findViewById(R.id.Music_Length)).setText(String.valueOf(EscConfig.musicLengthDefault), TextView.BufferType.EDITABLE);
                ((EditText) findViewById(R.id.Music_Interval)).setText(String.valueOf(EscConfig.musicIntervalDefault), TextView.BufferType.EDITABLE);
            }
            // Each note becomes text followed by a space, so the result ends with a space when it
            // is not empty.
            String tmp = "";
            // At most 48 note bytes are read, starting at offset 144.
            for (int m = 0; m < 48; m++) {
                // A low nibble of 14 or 15 ends the tune early. Every later byte is ignored.
                if (((escSettings[i][144 + m]) & 0xf) > 13) {  // EOL marker
                    break;
                }
                // Low nibble 0 to 11 is a semitone from C to B. Both 12 and 13 print as a pause
                // "P".
                switch (escSettings[i][144 + m] & 0xf) {
                    case 0x00:
                        tmp += "C";
                        break;
                    case 0x01:
                        tmp += "C#";
                        break;
                    case 0x02:
                        tmp += "D";
                        break;
                    case 0x03:
                        tmp += "D#";
                        break;
                    case 0x04:
                        tmp += "E";
                        break;
                    case 0x05:
                        tmp += "F";
                        break;
                    case 0x06:
                        tmp += "F#";
                        break;
                    case 0x07:
                        tmp += "G";
                        break;
                    case 0x08:
                        tmp += "G#";
                        break;
                    case 0x09:
                        tmp += "A";
                        break;
                    case 0x0a:
                        tmp += "A#";
                        break;
                    case 0x0b:
                        tmp += "B";
                        break;
                    case 0x0c:
                        tmp += "P";
                        break;
                    case 0x0d:
                        tmp += "P";
                        break;
                    default:
                        break;
                }
                // Only real notes (0 to 11) carry an octave, taken from bits 4 and 5: 0 to 3 maps
                // to octave 4 to 7. The byte is sign-extended before shifting, and the "& 3" keeps
                // the result within 0..3.
                if ((escSettings[i][144 + m] & 0xf) < 12) {
                    switch ((escSettings[i][144 + m] >> 4) & 3) {
                        case 0x00:
                            tmp += "4";
                            break;
                        case 0x01:
                            tmp += "5";
                            break;
                        case 0x02:
                            tmp += "6";
                            break;
                        case 0x03:
                            tmp += "7";
                            break;
                        default:
                            break;
                    }
                }
                // Bits 6 and 7 give the duration. For nibble 13 the scale is 128/64/32/16 instead
                // of 8/4/2/1. For example, 0x47 gives "G44" and 0x5D gives "P64".
                if ((escSettings[i][144 + m] & 0xf) != 13) {
                    switch ((escSettings[i][144 + m] >> 6) & 3) {
                        case 0x00:
                            tmp += "8";
                            break;
                        case 0x01:
                            tmp += "4";
                            break;
                        case 0x02:
                            tmp += "2";
                            break;
                        case 0x03:
                            tmp += "1";
                            break;
                        default:
                            break;
                    }
                } else {
                    switch ((escSettings[i][144 + m] >> 6) & 3) {
                        case 0x00:
                            tmp += "128";
                            break;
                        case 0x01:
                            tmp += "64";
                            break;
                        case 0x02:
                            tmp += "32";
                            break;
                        case 0x03:
                            tmp += "16";
                            break;
                        default:
                            break;
                    }
                }
                tmp += " ";
            }
            ((EditText) findViewById(R.id.Music_Notes)).setText(tmp);
        } else {
            // Before threshold 41 all music views are hidden, including the home marker, and only
            // the dummy text is shown.
            findViewById(R.id.Music_On).setVisibility(View.INVISIBLE);
            findViewById(R.id.Music_Notes).setVisibility(View.INVISIBLE);
            findViewById(R.id.Music_Length_Text).setVisibility(View.INVISIBLE);
            findViewById(R.id.Music_Length).setVisibility(View.INVISIBLE);
            findViewById(R.id.Music_Interval_Text).setVisibility(View.INVISIBLE);
            findViewById(R.id.Music_Interval).setVisibility(View.INVISIBLE);
            findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
            findViewById(R.id.Music_Dummy_Text).setVisibility(View.VISIBLE);
        }
    }
}
