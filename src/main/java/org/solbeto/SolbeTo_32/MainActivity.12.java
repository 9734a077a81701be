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
import android.widget.Spinner;
import android.widget.TextView;

/**
 * escSettings holds one byte row per ESC and is public and static, so every instance and other
 * classes share the same rows.
 */
public class MainActivity extends AppCompatActivity {

    private static PendingIntent permissionIntent;
    private static boolean connectedFlag;
    private static UsbManager usbManager;
    private static UsbInterface usbInterface;
    private static boolean runningFlag;
    private static BluetoothGattService gattService = null;
    private static int[][] valueTable;
    public static byte[][] escSettings;

    /**
     * Seek bar progress is an offset from the parameter minimum, so 0 is the lowest position and
     * the value is clamped there.
     */
    protected class MaxAccelerationDecrementListener implements View.OnClickListener{
        @Override
        public void onClick(View view)
        {
            int max;
            int minimumVal = 0;

            max = ((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).getProgress();
            max--;
            if(max < minimumVal)max = minimumVal;

            ((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(max);

        }
    }

    /**
     * Raises the current-protection bar by one step, clamped to defaultTimeout - currentProtMin.
     */
    protected class CurrentProtIncrementListener implements View.OnClickListener{
        @Override
        public void onClick(View view)
        {
            int max;
            int maximumVal = EscParameters.defaultTimeout - EscParameters.currentProtMin;

            max = ((SeekBar)findViewById(R.id.Current_Prot_Seek_Bar)).getProgress();
            max++;
            if(max > maximumVal)max = maximumVal;

            ((SeekBar)findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(max);
        }
    }

    /**
     * The bar spans currentSenseCalMin to maxByteValue, so its top position is their difference.
     */
    protected class CurrentSenseCalIncreaseListener implements View.OnClickListener{
        @Override
        public void onClick(View view){
            int max;
            int maximumVal = EscParameters.maxByteValue - EscParameters.currentSenseCalMin;

            max = ((SeekBar)findViewById(R.id.Current_Sense_Cal_Seek_Bar)).getProgress();
            max++;
            if(max > maximumVal)max = maximumVal;

            ((SeekBar)findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(max);

        }
    }

    /**
     * The top position is demagCompMax - demagCompMin, matching how readEscSettings adds
     * demagCompMin back.
     */
    protected class DemagCompIncrementListener implements View.OnClickListener{
        @Override
        public void onClick(View view)
        {
            int max;
            int maximumVal = EscParameters.demagCompMax - EscParameters.demagCompMin;

            max = ((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress();
            max++;
            if(max > maximumVal)max = maximumVal;

            ((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(max);
        }
    }

    /**
     * Sets the bar to the default expressed as an offset from the minimum, so readEscSettings
     * turns it back into currentProtDefault.
     */
    protected class CurrentProtResetListener implements View.OnClickListener{
        @Override
        public void onClick(View view)
        {
            int val = EscParameters.currentProtDefault - EscParameters.currentProtMin;
            ((SeekBar)findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(val);
        }
    }

    /**
     * The top position is brakeOnStopMax - brakeOnStopMin. Stepping past it keeps it there.
     */
    protected class BrakeOnStopIncrementListener implements View.OnClickListener{
        @Override
        public void onClick(View view)
        {
            int max;
            int maximumVal = EscParameters.brakeOnStopMax - EscParameters.brakeOnStopMin;

            max = ((SeekBar)findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress();
            max++;
            if(max > maximumVal)max = maximumVal;

            ((SeekBar)findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(max);
        }
    }

    /**
     * Restores the default music length and interval and hides the Music_Home view. The notes
     * themselves are not changed.
     */
    protected class MusicResetListener implements View.OnClickListener{
        @Override
        public void onClick(View view)
        {
            EditText txtBox;

            txtBox = (EditText)findViewById(R.id.Music_Length);
            txtBox.setText(String.valueOf(EscParameters.musicLengthDefault),TextView.BufferType.EDITABLE);

            txtBox = (EditText)findViewById(R.id.Music_Interval);
            txtBox.setText(String.valueOf(EscParameters.musicIntervalDefault),TextView.BufferType.EDITABLE);

            findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies the on-screen settings into row escNum of escSettings, the byte layout the ESC uses.
     * Only 0 to 3 have their own direction, throttle-calibration and LED views. The other settings
     * come from shared views, so every row gets the same values from them. Bytes 50 to 53 are
     * read, not written, so the row must already be filled before this runs.
     */
    private void readEscSettings(int escNum){

        if(escNum == 0){
            escSettings[escNum][3] = (byte)((Spinner)findViewById(R.id.Dir0_Spinner)).getSelectedItemPosition();
            // Only 0 to 3 reach a branch. For other values byte 3 keeps whatever it held.
            escSettings[escNum][3]++;// spinner position is zero-based, the setting one-based
        }
        else if(escNum == 1){
            escSettings[escNum][3] = (byte)((Spinner)findViewById(R.id.Dir1_Spinner)).getSelectedItemPosition();
            escSettings[escNum][3]++;// spinner position is zero-based, the setting one-based
        }
        else if(escNum == 2){
            escSettings[escNum][3] = (byte)((Spinner)findViewById(R.id.Dir2_Spinner)).getSelectedItemPosition();
            escSettings[escNum][3]++;// spinner position is zero-based, the setting one-based
        }
        else if(escNum == 3){
            escSettings[escNum][3] = (byte)((Spinner)findViewById(R.id.Dir3_Spinner)).getSelectedItemPosition();
            escSettings[escNum][3]++;// spinner position is zero-based, the setting one-based
        }


        // Seek bars hold an offset from each parameter's minimum, so the minimum is added back.
        // The compound += on a byte keeps only the low 8 bits, so the stored byte is (progress +
        // min) & 0xFF.
        escSettings[escNum][4] = (byte)((SeekBar)findViewById(R.id.Rampup_Power_Seek_Bar)).getProgress();
        escSettings[escNum][4] += EscParameters.rampupPowerMin;
        escSettings[escNum][5] = (byte)((SeekBar)findViewById(R.id.Pwm_Seek_Bar)).getProgress();
        escSettings[escNum][5] += EscParameters.pwmMin;
        escSettings[escNum][6] = (byte)((SeekBar)findViewById(R.id.Timing_Seek_Bar)).getProgress();
        escSettings[escNum][6] += EscParameters.timingMin;
        escSettings[escNum][7] = (byte)((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress();
        escSettings[escNum][7] += EscParameters.demagCompMin;
        String temp,temp2;
        temp2 = "";
        if(escNum == 0){
            temp2 = ((EditText)findViewById(R.id.Throttle_Cal_Min0)).getText().toString();
        }
        else if(escNum == 1){
            temp2 = ((EditText)findViewById(R.id.Throttle_Cal_Min1)).getText().toString();
        }
        else if(escNum == 2){
            temp2 = ((EditText)findViewById(R.id.Throttle_Cal_Min2)).getText().toString();
        }
        else if(escNum == 3){
            temp2 = ((EditText)findViewById(R.id.Throttle_Cal_Min3)).getText().toString();
        }

        // An empty or non-numeric field, including the empty string left when escNum is outside 0
        // to 3, makes parseInt throw, and pulseMin is used instead.
        int escParam;
        try{
            escParam = Integer.parseInt(temp2);
        }catch(Exception e){
            escParam = EscParameters.pulseMin;
        }
        // 16-bit values are stored low byte first. For example, 1500 (0x05DC) puts 0xDC at index 8
        // and 0x05 at index 9.
        escSettings[escNum][9] = (byte)((escParam >> 8)& 0xFF);
        escSettings[escNum][8] = (byte)(escParam & 0xFF);
        // When escNum is outside 0 to 3 the center text stays the empty min text and falls back to
        // pulseMid.
        temp = temp2;
        if(escNum == 0){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Center0)).getText().toString();
        }
        else if(escNum == 1){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Center1)).getText().toString();
        }
        else if(escNum == 2){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Center2)).getText().toString();
        }
        else if(escNum == 3){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Center3)).getText().toString();
        }
        try{
            escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscParameters.pulseMid;
        }
        escSettings[escNum][11] = (byte)((escParam >> 8)& 0xFF);
        escSettings[escNum][10] = (byte)(escParam & 0xFF);
        if(escNum == 0){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Max0)).getText().toString();
        }
        else if(escNum == 1){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Max1)).getText().toString();
        }
        else if(escNum == 2){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Max2)).getText().toString();
        }
        else if(escNum == 3){
            temp = ((EditText)findViewById(R.id.Throttle_Cal_Max3)).getText().toString();
        }
        try{
            escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscParameters.pulseMax;
        }
        escSettings[escNum][13] = (byte)((escParam >> 8)& 0xFF);
        escSettings[escNum][12] = (byte)(escParam & 0xFF);
        // Checkboxes and switches are stored as 1 or 0, never other values.
        if(((CheckBox)findViewById(R.id.Throttle_Cal_Enable)).isChecked()){
            escSettings[escNum][14] = 1;
        }
        else{
            escSettings[escNum][14] = 0;
        }
        // Stored as progress plus temperatureProtMin, with the same 8-bit wrap as the other bars.
        escSettings[escNum][15] = (byte)((SeekBar)findViewById(R.id.Temperature_Prot_Seek_Bar)).getProgress();
        escSettings[escNum][15] += EscParameters.temperatureProtMin;
        escSettings[escNum][16] = (byte)((SeekBar)findViewById(R.id.Voltage_Prot_Seek_Bar)).getProgress();
        // The bar's zero position stays 0 and is not offset, so the minimum voltage itself cannot
        // be stored through this path.
        if(escSettings[escNum][16] != 0){// 0 means disabled
            escSettings[escNum][16] += EscParameters.voltageProtMin;
        }

        escSettings[escNum][17] = (byte)((SeekBar)findViewById(R.id.Current_Prot_Seek_Bar)).getProgress();
        escSettings[escNum][17] += EscParameters.currentProtMin;
        if(((SwitchCompat)findViewById(R.id.Low_Rpm_Power_Prot_Switch)).isChecked()){
            escSettings[escNum][18] = 1;
        }
        else{
            escSettings[escNum][18] = 0;
        }

        escSettings[escNum][19] = (byte)((SeekBar)findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress();
        escSettings[escNum][19] += EscParameters.brakeOnStopMin;
        temp = ((EditText)findViewById(R.id.Beep_Volume)).getText().toString();
        // The text "Off" stores 0. Other text that fails to parse stores the default. Only the low
        // 8 bits are kept, so 300 becomes 44.
        try{
            if(temp.equals("Off"))escParam = 0;
            else escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscParameters.beepVolumeDefault;
        }
        escSettings[escNum][20] = (byte)(escParam & 0xFF);
        temp = ((EditText)findViewById(R.id.Beacon_Volume)).getText().toString();
        try{
            if(temp.equals("Off"))escParam = 0;
            else escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscParameters.beaconVolumeDefault;
        }
        escSettings[escNum][21] = (byte)(escParam & 0xFF);
        temp = ((EditText)findViewById(R.id.Beacon_Delay)).getText().toString();
        try{
            if(temp.equals("Off"))escParam = 0;
            else escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscParameters.beaconDelayDefault;
        }
        // Beacon delay is 16 bits, low byte at 22 and high byte at 23, unlike the 8-bit volumes.
        escSettings[escNum][23] = (byte)((escParam >> 8) & 0xFF);
        escSettings[escNum][22] = (byte)(escParam & 0xFF);
        // Builds a byte with two bits per LED, LED k at bits 2k and 2k+1. Both bits are set only
        // when that LED's existing byte (50 + k) is nonzero and at least one of its R, G or B
        // boxes is checked. For example, LEDs 0 and 2 on gives 3 + 48 = 51 (0x33).
        int val = 0;
        if(escNum == 0){
            if(escSettings[escNum][50] != 0){
                if((((CheckBox)findViewById(R.id.LED00R)).isChecked())||(((CheckBox)findViewById(R.id.LED00G)).isChecked())||(((CheckBox)findViewById(R.id.LED00B)).isChecked())){
                    val += 3;
                }
            }
            if(escSettings[escNum][51] != 0){
                if((((CheckBox)findViewById(R.id.LED01R)).isChecked())||(((CheckBox)findViewById(R.id.LED01G)).isChecked())||(((CheckBox)findViewById(R.id.LED01B)).isChecked())){
                    val += 3<<2;
                }
            }
            if(escSettings[escNum][52] != 0){
                if((((CheckBox)findViewById(R.id.LED02R)).isChecked())||(((CheckBox)findViewById(R.id.LED02G)).isChecked())||(((CheckBox)findViewById(R.id.LED02B)).isChecked())){
                    val += 3<<4;
                }
            }
            if(escSettings[escNum][53] != 0){
                if((((CheckBox)findViewById(R.id.LED03R)).isChecked())||(((CheckBox)findViewById(R.id.LED03G)).isChecked())||(((CheckBox)findViewById(R.id.LED03B)).isChecked())){
                    val += 3<<6;
                }
            }
        }

        if(escNum == 1){
            if(escSettings[escNum][50] != 0){
                if((((CheckBox)findViewById(R.id.LED10R)).isChecked())||(((CheckBox)findViewById(R.id.LED10G)).isChecked())||(((CheckBox)findViewById(R.id.LED10B)).isChecked())){
                    val += 3;
                }
            }
            if(escSettings[escNum][51] != 0){
                if((((CheckBox)findViewById(R.id.LED11R)).isChecked())||(((CheckBox)findViewById(R.id.LED11G)).isChecked())||(((CheckBox)findViewById(R.id.LED11B)).isChecked())){
                    val += 3<<2;
                }
            }
            if(escSettings[escNum][52] != 0){
                if((((CheckBox)findViewById(R.id.LED12R)).isChecked())||(((CheckBox)findViewById(R.id.LED12G)).isChecked())||(((CheckBox)findViewById(R.id.LED12B)).isChecked())){
                    val += 3<<4;
                }
            }
            if(escSettings[escNum][53] != 0){
                if((((CheckBox)findViewById(R.id.LED13R)).isChecked())||(((CheckBox)findViewById(R.id.LED13G)).isChecked())||(((CheckBox)findViewById(R.id.LED13B)).isChecked())){
                    val += 3<<6;
                }
            }
        }


        if(escNum == 2){
            if(escSettings[escNum][50] != 0){
                if((((CheckBox)findViewById(R.id.LED20R)).isChecked())||(((CheckBox)findViewById(R.id.LED20G)).isChecked())||(((CheckBox)findViewById(R.id.LED20B)).isChecked())){
                    val += 3;
                }
            }
            if(escSettings[escNum][51] != 0){
                if((((CheckBox)findViewById(R.id.LED21R)).isChecked())||(((CheckBox)findViewById(R.id.LED21G)).isChecked())||(((CheckBox)findViewById(R.id.LED21B)).isChecked())){
                    val += 3<<2;
                }
            }
            if(escSettings[escNum][52] != 0){
                if((((CheckBox)findViewById(R.id.LED22R)).isChecked())||(((CheckBox)findViewById(R.id.LED22G)).isChecked())||(((CheckBox)findViewById(R.id.LED22B)).isChecked())){
                    val += 3<<4;
                }
            }
            if(escSettings[escNum][53] != 0){
                if((((CheckBox)findViewById(R.id.LED23R)).isChecked())||(((CheckBox)findViewById(R.id.LED23G)).isChecked())||(((CheckBox)findViewById(R.id.LED23B)).isChecked())){
                    val += 3<<6;
                }
            }
        }


        if(escNum == 3){
            if(escSettings[escNum][50] != 0){
                if((((CheckBox)findViewById(R.id.LED30R)).isChecked())||(((CheckBox)findViewById(R.id.LED30G)).isChecked())||(((CheckBox)findViewById(R.id.LED30B)).isChecked())){
                    val += 3;
                }
            }
            if(escSettings[escNum][51] != 0){
                if((((CheckBox)findViewById(R.id.LED31R)).isChecked())||(((CheckBox)findViewById(R.id.LED31G)).isChecked())||(((CheckBox)findViewById(R.id.LED31B)).isChecked())){
                    val += 3<<2;
                }
            }
            if(escSettings[escNum][52] != 0){
                if((((CheckBox)findViewById(R.id.LED32R)).isChecked())||(((CheckBox)findViewById(R.id.LED32G)).isChecked())||(((CheckBox)findViewById(R.id.LED32B)).isChecked())){
                    val += 3<<4;
                }
            }
            if(escSettings[escNum][53] != 0){
                if((((CheckBox)findViewById(R.id.LED33R)).isChecked())||(((CheckBox)findViewById(R.id.LED33G)).isChecked())||(((CheckBox)findViewById(R.id.LED33B)).isChecked())){
                    val += 3<<6;
                }
            }
        }

        // val fits in 8 bits at most (255), so the mask changes nothing for valid inputs.
        escSettings[escNum][24] = (byte)(val & 0xFF);

        escSettings[escNum][25] = (byte)((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).getProgress();
        escSettings[escNum][25] += EscParameters.maxAccelerationMin;

        if(((SwitchCompat)findViewById(R.id.Non_Damped_Mode_Switch)).isChecked()){
            escSettings[escNum][26] = 1;
        }
        else{
            escSettings[escNum][26] = 0;
        }

        escSettings[escNum][27] = (byte)((SeekBar)findViewById(R.id.Current_Sense_Cal_Seek_Bar)).getProgress();
        escSettings[escNum][27] += EscParameters.currentSenseCalMin;

        if(((CheckBox)findViewById(R.id.Music_On)).isChecked()){
            temp = ((EditText)findViewById(R.id.Music_Length)).getText().toString();
            try{
                // Length goes in the upper four bits and interval in the lower four. For example,
                // length 3 and interval 5 gives 0x35 = 53. Only the low byte is kept.
                escParam = Integer.parseInt(temp) << 4;
            }catch(Exception e){
                escParam = EscParameters.musicLengthDefault;
            }
            temp = ((EditText)findViewById(R.id.Music_Interval)).getText().toString();
            try{
                escParam += Integer.parseInt(temp);
            }catch(Exception e){
                escParam = EscParameters.musicIntervalDefault;
            }
            escSettings[escNum][28] = (byte)(escParam & 0xFF);

            //read byte array music
            byte[] temparray = parseMusicNotes(true);
            // Notes fill bytes 144 to 191. parseMusicNotes must return at least 48 bytes or this
            // loop throws.
            for(int i=0; i<48; i++){
                escSettings[escNum][i+144] = temparray[i];
            }
        }
        else{
            // 0xFF marks music as off. The note bytes are left as they were.
            escSettings[escNum][28] = (byte)-1;
        }

        if(((SwitchCompat)findViewById(R.id.Sine_Mode_Switch)).isChecked()){
            escSettings[escNum][29] = 1;
        }
        else{
            escSettings[escNum][29] = 0;
        }

        if(((SwitchCompat)findViewById(R.id.Auto_Telemetry_Switch)).isChecked()){
            escSettings[escNum][30] = 1;
        }
        else{
            escSettings[escNum][30] = 0;
        }

        if(((SwitchCompat)findViewById(R.id.Full_Stall_Prot_Switch)).isChecked()){
            escSettings[escNum][31] = 1;
        }
        else{
            escSettings[escNum][31] = 0;
        }
    }


}
