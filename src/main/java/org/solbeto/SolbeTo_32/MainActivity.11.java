package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    /**
     * Indexed as [esc][byte]. The code reads bytes up to 53, so each row must hold at least 54
     * entries.
     */
    public static byte[][] escSettings;

    private static PendingIntent usbPermissionIntent;
    private static boolean statusFlag;

    /**
     * Refreshes the widgets of one ESC from its row in escSettings. Only values 0 to 3 have their
     * own views. Any other index that still has a row updates only the shared widgets, such as the
     * LED flags and Throttle_Cal_Enable.
     */
    private void updateEscUi(int selectedEsc) {

        int ESCType = escSettings[selectedEsc][0];
        int Rev = escSettings[selectedEsc][1];
        if (Rev % 10 == 0) {
            Rev /= 10;
        }
        if (selectedEsc == 0) {
            ((TextView) this.findViewById(R.id.ESC0_Rev)).setText(getRevisionText(0));
            ((TextView) this.findViewById(R.id.ESC0_Signature)).setText(getEscName(escSettings[0]));
        }
        if (selectedEsc == 1) {
            ((TextView) this.findViewById(R.id.ESC1_Rev)).setText(getRevisionText(1));
            ((TextView) this.findViewById(R.id.ESC1_Signature)).setText(getEscName(escSettings[1]));
        }
        if (selectedEsc == 2) {
            ((TextView) this.findViewById(R.id.ESC2_Rev)).setText(getRevisionText(2));
            ((TextView) this.findViewById(R.id.ESC2_Signature)).setText(getEscName(escSettings[2]));
        }
        if (selectedEsc == 3) {
            ((TextView) this.findViewById(R.id.ESC3_Rev)).setText(getRevisionText(3));
            ((TextView) this.findViewById(R.id.ESC3_Signature)).setText(getEscName(escSettings[3]));
        }
        if (selectedEsc == 0) {
            Spinner direction = (Spinner) this.findViewById(R.id.Dir0_Spinner);
            // Byte 3 is stored 1-based, so a stored 1 selects spinner position 0. This selection
            // is set again after the adapter is replaced below, because a new adapter does not
            // keep it.
            direction.setSelection((int) escSettings[selectedEsc][3] - 1);
            // Values of 42 and up in byte 2 load direction_array_soft. Lower values load
            // direction_array.
            if (escSettings[selectedEsc][2] >= 42) {
                direction = (Spinner) this.findViewById(R.id.Dir0_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            } else {
                direction = (Spinner) this.findViewById(R.id.Dir0_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            }
        }
        if (selectedEsc == 1) {
            Spinner direction = (Spinner) this.findViewById(R.id.Dir1_Spinner);
            direction.setSelection((int) escSettings[selectedEsc][3] - 1);
            if (escSettings[selectedEsc][2] >= 42) {
                direction = (Spinner) this.findViewById(R.id.Dir1_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            } else {
                direction = (Spinner) this.findViewById(R.id.Dir1_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            }
        }
        if (selectedEsc == 2) {
            Spinner direction = (Spinner) this.findViewById(R.id.Dir2_Spinner);
            direction.setSelection((int) escSettings[selectedEsc][3] - 1);
            if (escSettings[selectedEsc][2] >= 42) {
                direction = (Spinner) this.findViewById(R.id.Dir2_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            } else {
                direction = (Spinner) this.findViewById(R.id.Dir2_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            }
        }
        if (selectedEsc == 3) {
            Spinner direction = (Spinner) this.findViewById(R.id.Dir3_Spinner);
            direction.setSelection((int) escSettings[selectedEsc][3] - 1);
            if (escSettings[selectedEsc][2] >= 42) {
                direction = (Spinner) this.findViewById(R.id.Dir3_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            } else {
                direction = (Spinner) this.findViewById(R.id.Dir3_Spinner);
                ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array, R.layout.spinner_item_blue);
                adapter.setDropDownViewResource(R.layout.spinner_item_blue);
                direction.setAdapter(adapter);
            }
        }
        // Restore the selection after the adapter was replaced
        if (selectedEsc == 0) {
            ((Spinner) this.findViewById(R.id.Dir0_Spinner)).setSelection((int) escSettings[selectedEsc][3] - 1);
        }
        if (selectedEsc == 1) {
            ((Spinner) this.findViewById(R.id.Dir1_Spinner)).setSelection((int) escSettings[selectedEsc][3] - 1);
        }
        if (selectedEsc == 2) {
            ((Spinner) this.findViewById(R.id.Dir2_Spinner)).setSelection((int) escSettings[selectedEsc][3] - 1);
        }
        if (selectedEsc == 3) {
            ((Spinner) this.findViewById(R.id.Dir3_Spinner)).setSelection((int) escSettings[selectedEsc][3] - 1);
        }
        // All four channels are cleared first, so a channel ends up enabled only when its byte (50
        // to 53) is nonzero.
        setLedEnabled(selectedEsc, 0, false);
        setLedEnabled(selectedEsc, 1, false);
        setLedEnabled(selectedEsc, 2, false);
        setLedEnabled(selectedEsc, 3, false);
        if (escSettings[selectedEsc][50] != 0) {
            setLedEnabled(selectedEsc, 0, true);
            // Byte 24 packs two flag bits per channel. The mask is 3 for channel 0, 12 for channel
            // 1, 48 for channel 2 and 192 for channel 3. For example, byte 24 = 36 (bits 2 and 5)
            // passes true for channels 1 and 2 and false for channels 0 and 3.
            if ((escSettings[selectedEsc][24] & 3) != 0) {
                setLedChannel(selectedEsc, 0, ((int) escSettings[selectedEsc][50]), true);
            } else {
                setLedChannel(selectedEsc, 0, ((int) escSettings[selectedEsc][50]), false);
            }
        }
        if (escSettings[selectedEsc][51] != 0) {
            setLedEnabled(selectedEsc, 1, true);
            if ((escSettings[selectedEsc][24] & 12) != 0) {
                setLedChannel(selectedEsc, 1, ((int) escSettings[selectedEsc][51]), true);
            } else {
                setLedChannel(selectedEsc, 1, ((int) escSettings[selectedEsc][51]), false);
            }
        }
        if (escSettings[selectedEsc][52] != 0) {
            setLedEnabled(selectedEsc, 2, true);
            if ((escSettings[selectedEsc][24] & 48) != 0) {
                setLedChannel(selectedEsc, 2, ((int) escSettings[selectedEsc][52]), true);
            } else {
                setLedChannel(selectedEsc, 2, ((int) escSettings[selectedEsc][52]), false);
            }
        }
        if (escSettings[selectedEsc][53] != 0) {
            setLedEnabled(selectedEsc, 3, true);
            if ((escSettings[selectedEsc][24] & 192) != 0) {
                setLedChannel(selectedEsc, 3, ((int) escSettings[selectedEsc][53]), true);
            } else {
                setLedChannel(selectedEsc, 3, ((int) escSettings[selectedEsc][53]), false);
            }
        }

        // Only a stored value of exactly 1 checks the box. Every other value leaves it unchecked.
        if (escSettings[selectedEsc][14] == 1) {
            ((CheckBox) this.findViewById(R.id.Throttle_Cal_Enable)).setChecked(true);
        } else {
            ((CheckBox) this.findViewById(R.id.Throttle_Cal_Enable)).setChecked(false);
        }
        // Each calibration value is 16 bits, with the low byte first and the high byte next: 8/9,
        // 10/11 and 12/13. The masks stop Java's signed bytes from sign-extending. For example,
        // [8] = (byte) 0xE8 and [9] = 3 give 0x300 + 0xE8 = 1000.
        if (selectedEsc == 0) {
            ((EditText) this.findViewById(R.id.Throttle_Cal_Min0)).setText(String.valueOf(((escSettings[selectedEsc][9] << 8) & 0xFF00) + (escSettings[selectedEsc][8] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(((escSettings[selectedEsc][11] << 8) & 0xFF00) + (escSettings[selectedEsc][10] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Max0)).setText(String.valueOf(((escSettings[selectedEsc][13] << 8) & 0xFF00) + (escSettings[selectedEsc][12] & 0xFF)), EditText.BufferType.EDITABLE);
        }
        if (selectedEsc == 1) {
            ((EditText) this.findViewById(R.id.Throttle_Cal_Min1)).setText(String.valueOf(((escSettings[selectedEsc][9] << 8) & 0xFF00) + (escSettings[selectedEsc][8] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(((escSettings[selectedEsc][11] << 8) & 0xFF00) + (escSettings[selectedEsc][10] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Max1)).setText(String.valueOf(((escSettings[selectedEsc][13] << 8) & 0xFF00) + (escSettings[selectedEsc][12] & 0xFF)), EditText.BufferType.EDITABLE);
        }
        if (selectedEsc == 2) {
            ((EditText) this.findViewById(R.id.Throttle_Cal_Min2)).setText(String.valueOf(((escSettings[selectedEsc][9] << 8) & 0xFF00) + (escSettings[selectedEsc][8] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(((escSettings[selectedEsc][11] << 8) & 0xFF00) + (escSettings[selectedEsc][10] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Max2)).setText(String.valueOf(((escSettings[selectedEsc][13] << 8) & 0xFF00) + (escSettings[selectedEsc][12] & 0xFF)), EditText.BufferType.EDITABLE);
        }
        if (selectedEsc == 3) {
            ((EditText) this.findViewById(R.id.Throttle_Cal_Min3)).setText(String.valueOf(((escSettings[selectedEsc][9] << 8) & 0xFF00) + (escSettings[selectedEsc][8] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(((escSettings[selectedEsc][11] << 8) & 0xFF00) + (escSettings[selectedEsc][10] & 0xFF)), EditText.BufferType.EDITABLE);
            ((EditText) this.findViewById(R.id.Throttle_Cal_Max3)).setText(String.valueOf(((escSettings[selectedEsc][13] << 8) & 0xFF00) + (escSettings[selectedEsc][12] & 0xFF)), EditText.BufferType.EDITABLE);
        }
        // Offer resetting the calibration when it differs from the defaults
        if ((((escSettings[selectedEsc][9] << 8) & 0xFF00) + (escSettings[selectedEsc][8] & 0xFF) != EscConfig.defaultThrottleCalMin) ||
                (((escSettings[selectedEsc][11] << 8) & 0xFF00) + (escSettings[selectedEsc][10] & 0xFF) != EscConfig.defaultThrottleCalCenter) ||
                (((escSettings[selectedEsc][13] << 8) & 0xFF00) + (escSettings[selectedEsc][12] & 0xFF) != EscConfig.defaultThrottleCalMax)) {
            // Nothing in this method hides the button again when all three values equal the
            // defaults.
            this.findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
        }
    }

    /**
     * This matches the LED enable step in updateEscUi. It sets only the enabled state of each
     * channel and does not pass the channel values or the byte 24 flags.
     */
    private void applyChannelFlags(int selectedEsc) {
        setLedEnabled(selectedEsc, 0, false);
        setLedEnabled(selectedEsc, 1, false);
        setLedEnabled(selectedEsc, 2, false);
        setLedEnabled(selectedEsc, 3, false);
        if (escSettings[selectedEsc][50] != 0) {
            setLedEnabled(selectedEsc, 0, true);
        }
        if (escSettings[selectedEsc][51] != 0) {
            setLedEnabled(selectedEsc, 1, true);
        }
        if (escSettings[selectedEsc][52] != 0) {
            setLedEnabled(selectedEsc, 2, true);
        }
        if (escSettings[selectedEsc][53] != 0) {
            setLedEnabled(selectedEsc, 3, true);
        }
    }

    /**
     * Raises the brake-on-stop bar by one step. The cap is brakeOnStopMax - brakeOnStopMin, so
     * progress runs from 0 up to that width rather than from min to max.
     */
    protected class BrakeOnStopIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Assigned inside the expression, so getProgress is read only once per click.
            int current;
            ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(
                    ((current = ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() + 1) > (org.solbeto.SolbeTo_32.EscConfig.brakeOnStopMax - org.solbeto.SolbeTo_32.EscConfig.brakeOnStopMin) ? (org.solbeto.SolbeTo_32.EscConfig.brakeOnStopMax - org.solbeto.SolbeTo_32.EscConfig.brakeOnStopMin) : current));
        }
    }

    /**
     * Lowers the current-protection bar by one step and clamps it at 0, so repeated clicks at the
     * bottom leave it at 0.
     */
    protected class CurrentProtDecrementListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            int current;
            ((SeekBar) MainActivity.this.findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(
                    ((current = ((SeekBar) MainActivity.this.findViewById(R.id.Current_Prot_Seek_Bar)).getProgress() - 1) < 0 ? 0 : current));
        }
    }
}
