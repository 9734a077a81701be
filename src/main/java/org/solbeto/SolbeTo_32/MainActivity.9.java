package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    protected class LowRpmPowerProtHomeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SwitchCompat v = findViewById(R.id.Low_Rpm_Power_Prot_Switch);
            // Sets the switch back to the EscConfig value rather than toggling it.
            v.setChecked(EscConfig.lowRpmPowerProt);
        }
    }

    protected class MusicResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            EditText t;
            t = findViewById(R.id.Music_Length);
            t.setText(String.valueOf(EscConfig.musicLength), TextView.BufferType.EDITABLE);
            t = findViewById(R.id.Music_Interval);
            t.setText(String.valueOf(EscConfig.musicInterval), TextView.BufferType.EDITABLE);
            // Hidden after the music fields are restored to the EscConfig values.
            findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
        }
    }

    protected class BrakeOnStopResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Progress is the offset from brakeOnStopMin, matching how resetAllControls fills this
            // bar.
            int v = EscConfig.brakeOnStop - EscConfig.brakeOnStopMin;
            SeekBar s = findViewById(R.id.Brake_On_Stop_Seek_Bar);
            s.setProgress(v);
        }
    }

    protected class CurrentProtResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int v = EscConfig.currentProt - EscConfig.currentProtMin;
            SeekBar s = findViewById(R.id.Current_Prot_Seek_Bar);
            s.setProgress(v);
        }
    }

    protected class CurrentSenseCalResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int v = EscConfig.currentSenseCal - EscConfig.currentSenseCalMin;
            SeekBar s = findViewById(R.id.Current_Sense_Cal_Seek_Bar);
            s.setProgress(v);
        }
    }

    protected class DemagCompResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int v = EscConfig.demagComp - EscConfig.demagCompMin;
            SeekBar s = findViewById(R.id.Demag_Comp_Seek_Bar);
            s.setProgress(v);
        }
    }

    protected class CurrentProtIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SeekBar slider = findViewById(R.id.Current_Prot_Seek_Bar);
            int progress = slider.getProgress();
            // Steps one notch up and is held at the computed bound.
            progress++;
            int max = EscConfig.defaultTimeout - EscConfig.currentProtMin;
            if (progress > max) {
                progress = max;
            }
            slider.setProgress(progress);
        }
    }

    protected class MaxAccelerationDecrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SeekBar slider = findViewById(R.id.Max_Acceleration_Seek_Bar);
            int progress = slider.getProgress();
            progress--;
            // Zero is the bar's first step, which stands for the setting's minimum value.
            if (progress < 0) {
                progress = 0;
            }
            slider.setProgress(progress);
        }
    }

    protected class MaxAccelIncreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SeekBar slider = findViewById(R.id.Max_Acceleration_Seek_Bar);
            int progress = slider.getProgress();
            progress++;
            // The upper bound is maxSetting less maxAccelerationMin, in the offset form the bar
            // uses.
            int max = EscConfig.maxSetting - EscConfig.maxAccelerationMin;
            if (progress > max) {
                progress = max;
            }
            slider.setProgress(progress);
        }
    }

    protected class BrakeOnStopIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SeekBar slider = findViewById(R.id.Brake_On_Stop_Seek_Bar);
            int progress = slider.getProgress();
            progress++;
            // The top step is max minus min, so with a minimum of 0 and a maximum of 100 the bar
            // stops at progress 100. Clamping here keeps the value inside that range rather than
            // leaving it to the SeekBar.
            int max = EscConfig.brakeOnStopMax - EscConfig.brakeOnStopMin;
            if (progress > max) {
                progress = max;
            }
            slider.setProgress(progress);
        }
    }

    /**
     * Restores every settings control from EscConfig, and escFlags must have at least four
     * entries. Each real control is made visible and its Dummy view hidden. INVISIBLE rather than
     * GONE keeps the hidden view's space in the layout, so the swap does not shift neighbouring
     * views.
     */
    private void resetAllControls() {
        escFlags[0] = false;
        escFlags[1] = false;
        escFlags[2] = false;
        escFlags[3] = false;

        SeekBar s;
        s = findViewById(R.id.Timing_Seek_Bar);
        // SeekBar progress starts at 0, so each bar holds the offset from its setting's minimum.
        // For example, a value of 24 with a minimum of 8 shows as progress 16, and code reading a
        // bar must add the minimum back.
        s.setProgress(EscConfig.timing - EscConfig.timingMin);

        s = findViewById(R.id.Pwm_Seek_Bar);
        s.setProgress(EscConfig.pwm - EscConfig.pwmMin);

        s = findViewById(R.id.Rampup_Power_Seek_Bar);
        s.setProgress(EscConfig.rampupPower - EscConfig.rampupPowerMin);

        s = findViewById(R.id.Demag_Comp_Seek_Bar);
        s.setProgress(EscConfig.demagComp - EscConfig.demagCompMin);

        s = findViewById(R.id.Temperature_Prot_Seek_Bar);
        s.setProgress(EscConfig.temperatureProt - EscConfig.temperatureProtMin);

        findViewById(R.id.Current_Sense_Cal).setVisibility(View.VISIBLE);
        findViewById(R.id.Current_Sense_Cal_Dummy).setVisibility(View.INVISIBLE);
        s = findViewById(R.id.Current_Sense_Cal_Seek_Bar);
        s.setProgress(EscConfig.currentSenseCal - EscConfig.currentSenseCalMin);

        findViewById(R.id.Current_Prot).setVisibility(View.VISIBLE);
        findViewById(R.id.Current_Prot_Dummy).setVisibility(View.INVISIBLE);
        s = findViewById(R.id.Current_Prot_Seek_Bar);
        s.setProgress(EscConfig.currentProt - EscConfig.currentProtMin);

        findViewById(R.id.Voltage_Prot).setVisibility(View.VISIBLE);
        findViewById(R.id.Voltage_Prot_Dummy).setVisibility(View.INVISIBLE);
        s = findViewById(R.id.Voltage_Prot_Seek_Bar);
        s.setProgress(EscConfig.voltageProt - EscConfig.voltageProtMin);

        s = findViewById(R.id.Max_Acceleration_Seek_Bar);
        s.setProgress(EscConfig.maxAcceleration - EscConfig.maxAccelerationMin);

        findViewById(R.id.Brake_On_Stop).setVisibility(View.VISIBLE);
        findViewById(R.id.Brake_On_Stop_Dummy).setVisibility(View.INVISIBLE);
        s = findViewById(R.id.Brake_On_Stop_Seek_Bar);
        s.setProgress(EscConfig.brakeOnStop - EscConfig.brakeOnStopMin);

        findViewById(R.id.Sine_Mode_Switch).setVisibility(View.VISIBLE);
        findViewById(R.id.Sine_Mode_Text).setVisibility(View.VISIBLE);
        findViewById(R.id.Sine_Mode_Dummy_Text).setVisibility(View.INVISIBLE);
        SwitchCompat sineModeSwitch = findViewById(R.id.Sine_Mode_Switch);
        sineModeSwitch.setChecked(EscConfig.sineMode);

        findViewById(R.id.Non_Damped_Mode_Switch).setVisibility(View.VISIBLE);
        findViewById(R.id.Non_Damped_Mode_Text).setVisibility(View.VISIBLE);
        findViewById(R.id.Non_Damped_Mode_Dummy_Text).setVisibility(View.INVISIBLE);
        SwitchCompat nonDampedModeSwitch = findViewById(R.id.Non_Damped_Mode_Switch);
        nonDampedModeSwitch.setChecked(EscConfig.nonDampedMode);

        SwitchCompat lowRpmPowerProtSwitch = findViewById(R.id.Low_Rpm_Power_Prot_Switch);
        lowRpmPowerProtSwitch.setChecked(EscConfig.lowRpmPowerProt);

        findViewById(R.id.Full_Stall_Prot_Switch).setVisibility(View.VISIBLE);
        findViewById(R.id.Full_Stall_Prot_Text).setVisibility(View.VISIBLE);
        findViewById(R.id.Full_Stall_Prot_Dummy_Text).setVisibility(View.INVISIBLE);
        SwitchCompat fullStallProtSwitch = findViewById(R.id.Full_Stall_Prot_Switch);
        fullStallProtSwitch.setChecked(EscConfig.fullStallProt);

        findViewById(R.id.Auto_Telemetry_Switch).setVisibility(View.VISIBLE);
        findViewById(R.id.Auto_Telemetry_Text).setVisibility(View.VISIBLE);
        findViewById(R.id.Auto_Telemetry_Dummy_Text).setVisibility(View.INVISIBLE);
        SwitchCompat autoTelemetrySwitch = findViewById(R.id.Auto_Telemetry_Switch);
        autoTelemetrySwitch.setChecked(EscConfig.autoTelemetry);

        EditText t;
        t = findViewById(R.id.Beep_Volume);
        t.setText(String.valueOf(EscConfig.beepVolume), TextView.BufferType.EDITABLE);
        t = findViewById(R.id.Beacon_Volume);
        t.setText(String.valueOf(EscConfig.beaconVolume), TextView.BufferType.EDITABLE);
        t = findViewById(R.id.Beacon_Delay);
        t.setText(String.valueOf(EscConfig.beaconDelay), TextView.BufferType.EDITABLE);
        // Hidden after the beep fields are restored to the EscConfig values.
        findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);

        findViewById(R.id.Music_On).setVisibility(View.VISIBLE);
        findViewById(R.id.Music_Notes).setVisibility(View.VISIBLE);
        findViewById(R.id.Music_Length_Text).setVisibility(View.VISIBLE);
        findViewById(R.id.Music_Length).setVisibility(View.VISIBLE);
        findViewById(R.id.Music_Interval_Text).setVisibility(View.VISIBLE);
        findViewById(R.id.Music_Interval).setVisibility(View.VISIBLE);
        findViewById(R.id.Music_Dummy_Text).setVisibility(View.INVISIBLE);
        CheckBox musicOn = findViewById(R.id.Music_On);
        // Music always starts off after a reset, whatever EscConfig holds.
        musicOn.setChecked(false);
        // Placeholder note text, shown in light grey
        SpannableString spannableString = new SpannableString(getResources().getString(R.string.music_notes));
        // The span covers the whole string, from 0 to its length, so all of the notes text shows
        // in light grey.
        ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.colorLightGrey));
        spannableString.setSpan(foregroundColorSpan, 0, getResources().getString(R.string.music_notes).length(), 0);
        t = findViewById(R.id.Music_Notes);
        t.setText(spannableString);
        t = findViewById(R.id.Music_Length);
        t.setText(String.valueOf(EscConfig.musicLength), TextView.BufferType.EDITABLE);
        t = findViewById(R.id.Music_Interval);
        t.setText(String.valueOf(EscConfig.musicInterval), TextView.BufferType.EDITABLE);
        findViewById(R.id.Throttle_Cal_Home).setVisibility(View.INVISIBLE);
    }

    private static UsbDevice selectedUsbDevice;

    private static PendingIntent usbPermissionIntent;
    private static UsbManager usbManager;

    private static UsbInterface usbInterface1;
    private static UsbInterface usbInterface2;
    private static boolean connected;
    private static boolean busy;
    private static int screenWidthDp;
    private static int[][] cipherKeys;
    /**
     * Static, so these arrays outlive any single MainActivity instance and are shared by every
     * instance in the process. escFlags is cleared per slot by updateEscSlot and all at once by
     * resetAllControls. escSettings holds one settings row per slot.
     */
    public static boolean[] escFlags;
    public static byte[][] escSettings;

    private static BluetoothDevice bluetoothDevice = null;
    private static BluetoothGattService gattService = null;
    private static boolean bluetoothConnected = false;

    /**
     * Returns one slot to its unread state. The flag is cleared, the selector is shown and
     * enabled, the signature text is reset and the revision is blanked. Direction goes to the
     * first entry, the LEDs are enabled with every channel off, and throttle calibration is filled
     * from EscConfig. Only slots 0..3 have views. escFlags is indexed first, so a number outside
     * that array throws before any view changes.
     */
    private void updateEscSlot(int escNo) {
        escFlags[escNo] = false;
        if (escNo == 0) {
            findViewById(R.id.ESC_Sel0).setVisibility(View.VISIBLE);
            findViewById(R.id.ESC_Sel0).setEnabled(true);
        }
        if (escNo == 1) {
            findViewById(R.id.ESC_Sel1).setVisibility(View.VISIBLE);
            findViewById(R.id.ESC_Sel1).setEnabled(true);
        }
        if (escNo == 2) {
            findViewById(R.id.ESC_Sel2).setVisibility(View.VISIBLE);
            findViewById(R.id.ESC_Sel2).setEnabled(true);
        }
        if (escNo == 3) {
            findViewById(R.id.ESC_Sel3).setVisibility(View.VISIBLE);
            findViewById(R.id.ESC_Sel3).setEnabled(true);
        }
        if (escNo == 0) {
            TextView t = findViewById(R.id.ESC0_Signature);
            t.setText(R.string.esc_signature);
            t = findViewById(R.id.ESC0_Rev);
            t.setText("");
        }
        if (escNo == 1) {
            TextView t = findViewById(R.id.ESC1_Signature);
            t.setText(R.string.esc_signature);
            t = findViewById(R.id.ESC1_Rev);
            t.setText("");
        }
        if (escNo == 2) {
            TextView t = findViewById(R.id.ESC2_Signature);
            t.setText(R.string.esc_signature);
            t = findViewById(R.id.ESC2_Rev);
            t.setText("");
        }
        if (escNo == 3) {
            TextView t = findViewById(R.id.ESC3_Signature);
            t.setText(R.string.esc_signature);
            t = findViewById(R.id.ESC3_Rev);
            t.setText("");
        }
        if (escNo == 0) {
            findViewById(R.id.Dir0_Spinner).setVisibility(View.VISIBLE);
        }
        if (escNo == 1) {
            findViewById(R.id.Dir1_Spinner).setVisibility(View.VISIBLE);
        }
        if (escNo == 2) {
            findViewById(R.id.Dir2_Spinner).setVisibility(View.VISIBLE);
        }
        if (escNo == 3) {
            findViewById(R.id.Dir3_Spinner).setVisibility(View.VISIBLE);
        }
        if (escNo == 0) {
            Spinner spinner = findViewById(R.id.Dir0_Spinner);
            // A fresh adapter is built on each call, so the spinner's list always comes from
            // direction_array_soft and replaces whatever list it held.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.direction_array_soft, R.layout.spinner_item_blue);
            adapter.setDropDownViewResource(R.layout.spinner_item_blue);
            spinner.setAdapter(adapter);
        }
        if (escNo == 1) {
            Spinner spinner = findViewById(R.id.Dir1_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.direction_array_soft, R.layout.spinner_item_blue);
            adapter.setDropDownViewResource(R.layout.spinner_item_blue);
            spinner.setAdapter(adapter);
        }
        if (escNo == 2) {
            Spinner spinner = findViewById(R.id.Dir2_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.direction_array_soft, R.layout.spinner_item_blue);
            adapter.setDropDownViewResource(R.layout.spinner_item_blue);
            spinner.setAdapter(adapter);
        }
        if (escNo == 3) {
            Spinner spinner = findViewById(R.id.Dir3_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                    R.array.direction_array_soft, R.layout.spinner_item_blue);
            adapter.setDropDownViewResource(R.layout.spinner_item_blue);
            spinner.setAdapter(adapter);
        }
        if (escNo == 0) {
            Spinner spinner = findViewById(R.id.Dir0_Spinner);
            // Index 0 is the first entry of direction_array_soft. This runs after setAdapter, so
            // the selection applies to the new list.
            spinner.setSelection(0);
        }
        if (escNo == 1) {
            Spinner spinner = findViewById(R.id.Dir1_Spinner);
            spinner.setSelection(0);
        }
        if (escNo == 2) {
            Spinner spinner = findViewById(R.id.Dir2_Spinner);
            spinner.setSelection(0);
        }
        if (escNo == 3) {
            Spinner spinner = findViewById(R.id.Dir3_Spinner);
            spinner.setSelection(0);
        }
        setLedEnabled(escNo, 0, true);
        setLedEnabled(escNo, 1, true);
        setLedEnabled(escNo, 2, true);
        setLedEnabled(escNo, 3, true);

        // Clears all four channels of each of the four LEDs.
        for (int i = 0; i < 4; i++) {
            setLedChannel(escNo, 0, i, false);
        }
        for (int i = 0; i < 4; i++) {
            setLedChannel(escNo, 1, i, false);
        }
        for (int i = 0; i < 4; i++) {
            setLedChannel(escNo, 2, i, false);
        }
        for (int i = 0; i < 4; i++) {
            setLedChannel(escNo, 3, i, false);
        }
        setLedChannel(escNo, 0, 1, false);
        setLedChannel(escNo, 1, 2, false);
        setLedChannel(escNo, 2, 3, false);
        setLedChannel(escNo, 3, 1, false);
        if (escNo == 0) {
            findViewById(R.id.Throttle_Cal_Min0).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Center0).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Max0).setVisibility(View.VISIBLE);
            EditText t;
            t = findViewById(R.id.Throttle_Cal_Min0);
            // All four slots get the same pulseMin, pulseMid and pulseMax. The range picked from
            // the settings byte appears here only if applyEscDefaults ran before this.
            t.setText(String.valueOf(EscConfig.pulseMin));
            t = findViewById(R.id.Throttle_Cal_Center0);
            t.setText(String.valueOf(EscConfig.pulseMid));
            t = findViewById(R.id.Throttle_Cal_Max0);
            t.setText(String.valueOf(EscConfig.pulseMax));
        }
        if (escNo == 1) {
            findViewById(R.id.Throttle_Cal_Min1).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Center1).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Max1).setVisibility(View.VISIBLE);
            EditText t;
            t = findViewById(R.id.Throttle_Cal_Min1);
            t.setText(String.valueOf(EscConfig.pulseMin));
            t = findViewById(R.id.Throttle_Cal_Center1);
            t.setText(String.valueOf(EscConfig.pulseMid));
            t = findViewById(R.id.Throttle_Cal_Max1);
            t.setText(String.valueOf(EscConfig.pulseMax));
        }
        if (escNo == 2) {
            findViewById(R.id.Throttle_Cal_Min2).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Center2).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Max2).setVisibility(View.VISIBLE);
            EditText t;
            t = findViewById(R.id.Throttle_Cal_Min2);
            t.setText(String.valueOf(EscConfig.pulseMin));
            t = findViewById(R.id.Throttle_Cal_Center2);
            t.setText(String.valueOf(EscConfig.pulseMid));
            t = findViewById(R.id.Throttle_Cal_Max2);
            t.setText(String.valueOf(EscConfig.pulseMax));
        }
        if (escNo == 3) {
            findViewById(R.id.Throttle_Cal_Min3).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Center3).setVisibility(View.VISIBLE);
            findViewById(R.id.Throttle_Cal_Max3).setVisibility(View.VISIBLE);
            EditText t;
            t = findViewById(R.id.Throttle_Cal_Min3);
            t.setText(String.valueOf(EscConfig.pulseMin));
            t = findViewById(R.id.Throttle_Cal_Center3);
            t.setText(String.valueOf(EscConfig.pulseMid));
            t = findViewById(R.id.Throttle_Cal_Max3);
            t.setText(String.valueOf(EscConfig.pulseMax));
        }
    }

    // Picks the default settings that depend on the connected ESC's name
    private void applyEscDefaults(int escNo){
        // escSettings[escNo] must already hold this ESC's settings, and the returned name must be
        // non-null, because every check below calls equals on it. Only EscConfig fields change
        // here. The controls show the new defaults only after resetAllControls or updateEscSlot
        // reads them.
        String escName = getEscName(escSettings[escNo]);

        // These base values are written on every call, before any name check. An override picked
        // for a previously connected ESC therefore never carries over to the next one.
        EscConfig.timing = 16;
        EscConfig.pwm = 24;
        EscConfig.currentProt = 0;
        EscConfig.nonDampedMode = false;
        EscConfig.lowRpmPowerProt = true;
        EscConfig.autoTelemetry = false;
        EscConfig.temperatureProt = 140;

        // Names are matched exactly and case-sensitively, including any spaces inside the listed
        // strings. A name in this list gets pwm 48. A name matching none of the checks keeps the
        // base values above.
        if (escName.equals("XILO_ESC") || escName.equals("GetFPV") || escName.equals("Furling32") || escName.equals("Furling32_Mini") || escName.equals("Furling32_Metal")
        || escName.equals("Furling32_4in1") || escName.equals("TEKKO32_F3") || escName.equals("TEKKO32_F3_Metal") || escName.equals("TEKKO32_F3_Mini") || escName.equals("TEKKO32_F3_4in1  ")
        || escName.equals("Lumenier_Razor32") || escName.equals("Lumenier_Razor_Pro_F3") || escName.equals("T_Motor_F_4IN1_F3") || escName.equals("RDQ_32_Bit") || escName.equals("PYRO-32F3")
        || escName.equals("FL1_F3") || escName.equals("RCTimer_Ares_60A")) {
            EscConfig.pwm = 48;
        }
        if (escName.equals("RF1")) {
            EscConfig.pwm = 32;
        }
        // This one name changes three defaults together, so keep them in step if its entry is
        // edited.
        if (escName.equals("Empire_ST")) {
            EscConfig.currentProt = 100;
            EscConfig.nonDampedMode = true;
            EscConfig.lowRpmPowerProt = false;
        }
        if (escName.equals("FrESC_80A")) {
            EscConfig.autoTelemetry = true;
        }
        if (escName.equals("HAKRC_E45A")) {
            EscConfig.temperatureProt = 120;
        }
        if (escName.equals("HAKRC_E50A")) {
            EscConfig.temperatureProt = 120;
        }
        if (escName.equals("Hobbywing_XRotor_SolbeTo32")) {
            EscConfig.timing = 0;
        }
        // Byte 2 of this ESC's settings row chooses the throttle pulse range: below 41 gives
        // 1000..2000, anything else gives 1040..1960. Java bytes are signed, so stored values
        // 128..255 read as -128..-1 and also take the first branch. pulseMid is not changed here.
        if (escSettings[escNo][2] < 41) {
            EscConfig.pulseMin = 1000;
            EscConfig.pulseMax = 2000;
        } else {
            EscConfig.pulseMin = 1040;
            EscConfig.pulseMax = 1960;
        }
    }

}
