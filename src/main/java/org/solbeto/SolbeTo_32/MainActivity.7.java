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

/**
 * Activity holding the per-ESC settings panels. The panel setup below handles ESC numbers 0 to 3.
 */
public class MainActivity extends AppCompatActivity {

    private static int screenWidthDp;

    private static PendingIntent usbPermissionIntent;

    private static boolean usbPermissionRequested;

    /**
     * Indexed by ESC number. setupEscPanel reads indices 0 to 3, so this array needs at least four
     * entries before it is called.
     */
    public static boolean[] escRevisionValid;

    /**
     * Indexed by ESC number. Must be true, along with escRevisionValid and escFlags, for that
     * ESC's panel to enable the Write button.
     */
    public static boolean[] activated;

    /**
     * Indexed by ESC number. When false, setupEscPanel skips every flag, defaults and settings
     * step for that ESC and keeps Write disabled.
     */
    public static boolean[] escFlags;

    /**
     * When false, setupEscPanel deselects the other three ESC checkboxes and reloads the shown
     * ESC's settings.
     */
    public static boolean canReadSettings;

    /**
     * While true, setupEscPanel skips its trailing defaults, load and UI refresh.
     */
    public static boolean autoRefreshPending;

    /**
     * Lowers the current-protection seek bar by one step, stopping at 0.
     */
    protected class CurrentProtDecrementListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int currentProt = ((SeekBar) MainActivity.this.findViewById(R.id.Current_Prot_Seek_Bar)).getProgress() - 1;

            // Keeps a press at progress 0 from producing -1.
            currentProt = currentProt < 0 ? 0 : currentProt;

            ((SeekBar) MainActivity.this.findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(currentProt);

        }
    }

    /**
     * Raises the brake-on-stop seek bar by one step, stopping at the top of its range.
     */
    protected class BrakeOnStopIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int brakeOnStop = ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() + 1;

            // The seek bar counts from the minimum, so its top is max - min
            brakeOnStop = brakeOnStop > org.solbeto.SolbeTo_32.EscSettings.brakeOnStopMax - org.solbeto.SolbeTo_32.EscSettings.brakeOnStopMin
                    ? org.solbeto.SolbeTo_32.EscSettings.brakeOnStopMax - org.solbeto.SolbeTo_32.EscSettings.brakeOnStopMin : brakeOnStop;

            ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(brakeOnStop);

        }
    }

    protected class BrakeOnStopDecreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            int brakeOnStop = ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() - 1;

            brakeOnStop = brakeOnStop < 0 ? 0 : brakeOnStop;

            ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(brakeOnStop);

        }
    }

    /**
     * Returns the brake-on-stop seek bar to the default value.
     */
    protected class BrakeOnStopResetListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // Progress is offset by the minimum. For example, a default of 5 with a minimum of 2
            // gives progress 3.
            int brakeOnStop = org.solbeto.SolbeTo_32.EscSettings.brakeOnStopDefault - org.solbeto.SolbeTo_32.EscSettings.brakeOnStopMin;

            ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(brakeOnStop);

        }
    }

    /**
     * Enables and recolours the controls of one ESC panel, then refreshes its state. ESCnum must
     * be 0 to 3; any other value changes nothing. The four branches run the same steps on each
     * ESC's own views and indices, so a change to one should be made to all.
     */
    private void setupEscPanel(int ESCnum) {

        if (ESCnum == 0) {

            ((TextView) findViewById(R.id.ESC0_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC0_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC0_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.Dir0_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            Spinner spinner = (Spinner) findViewById(R.id.Dir0_Spinner);

            // The adapter is set before updateEscUi runs. A later setAdapter would replace
            // whatever selection the UI update made.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);

            adapter.setDropDownViewResource(R.layout.spinner_item_blue);

            spinner.setAdapter(adapter);

            findViewById(R.id.Dir0_Spinner).setEnabled(true);

            ((TextView) findViewById(R.id.LEDs0_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            // Enables all four LED entries, indices 0 to 3, for this ESC.
            setLedEnabled(0, 0, true);

            setLedEnabled(0, 1, true);

            setLedEnabled(0, 2, true);

            setLedEnabled(0, 3, true);

            ((TextView) findViewById(R.id.Cal0_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((EditText) findViewById(R.id.Throttle_Cal_Min0)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Center0)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Max0)).setTextColor(getResources().getColor(R.color.colorBlue));

            View throttleMin0 = findViewById(R.id.Throttle_Cal_Min0);

            throttleMin0.setEnabled(true);

            View throttleCenter0 = findViewById(R.id.Throttle_Cal_Center0);

            throttleCenter0.setEnabled(true);

            View throttleMax0 = findViewById(R.id.Throttle_Cal_Max0);

            throttleMax0.setEnabled(true);

            // Flag-dependent UI is filled only when this ESC has valid flags.
            if (escFlags[0]) {

                applyChannelFlags(0);

                updateEscUi(0);

            }

            // R.id.Write is one button shared by every panel. Its state follows the last panel set
            // up, not the ESC currently selected.
            if (activated[0] && escRevisionValid[0] && escFlags[0]) {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(true);

            } else {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(false);

                ((TextView) findViewById(R.id.ESC0_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));

            }

            // Without settings reads, only this ESC stays selected. The other three checkboxes are
            // cleared before its settings are loaded.
            if (!canReadSettings) {

                CheckBox checkBox = (CheckBox) findViewById(R.id.ESC_Sel1);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel2);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel3);

                checkBox.setChecked(false);

                // Defaults, then load, then UI update. This is the same order as the block below;
                // keep the two in step.
                if (escFlags[0]) {

                    applyEscDefaults(0);

                    loadSettings(0);

                    updateEscUi(0);

                }

            }

            // This can run right after the block above when canReadSettings and autoRefreshPending
            // are both false. The sequence then runs twice.
            if (!autoRefreshPending && escFlags[0]) {

                applyEscDefaults(0);

                loadSettings(0);

                updateEscUi(0);

            }

        } else if (ESCnum == 1) {

            ((TextView) findViewById(R.id.ESC1_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC1_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC1_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.Dir1_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            // Same steps as the ESC 0 branch, using ESC 1's views and index 1.
            Spinner spinner = (Spinner) findViewById(R.id.Dir1_Spinner);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);

            adapter.setDropDownViewResource(R.layout.spinner_item_blue);

            spinner.setAdapter(adapter);

            findViewById(R.id.Dir1_Spinner).setEnabled(true);

            ((TextView) findViewById(R.id.LEDs1_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            setLedEnabled(1, 0, true);

            setLedEnabled(1, 1, true);

            setLedEnabled(1, 2, true);

            setLedEnabled(1, 3, true);

            ((TextView) findViewById(R.id.Cal1_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((EditText) findViewById(R.id.Throttle_Cal_Min1)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Center1)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Max1)).setTextColor(getResources().getColor(R.color.colorBlue));

            View throttleMin1 = findViewById(R.id.Throttle_Cal_Min1);

            throttleMin1.setEnabled(true);

            View throttleCenter1 = findViewById(R.id.Throttle_Cal_Center1);

            throttleCenter1.setEnabled(true);

            View throttleMax1 = findViewById(R.id.Throttle_Cal_Max1);

            throttleMax1.setEnabled(true);

            if (escFlags[1]) {

                applyChannelFlags(1);

                updateEscUi(1);

            }

            // Write is enabled only when ESC 1 is activated, has a valid revision and has valid
            // flags.
            if (activated[1] && escRevisionValid[1] && escFlags[1]) {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(true);

            } else {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(false);

                ((TextView) findViewById(R.id.ESC1_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));

            }

            // Leaves ESC 1 as the only selected ESC.
            if (!canReadSettings) {

                CheckBox checkBox = (CheckBox) findViewById(R.id.ESC_Sel0);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel2);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel3);

                checkBox.setChecked(false);

                if (escFlags[1]) {

                    applyEscDefaults(1);

                    loadSettings(1);

                    updateEscUi(1);

                }

            }

            if (!autoRefreshPending && escFlags[1]) {

                applyEscDefaults(1);

                loadSettings(1);

                updateEscUi(1);

            }

        } else if (ESCnum == 2) {

            ((TextView) findViewById(R.id.ESC2_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC2_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC2_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.Dir2_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            // Same steps as the ESC 0 branch, using ESC 2's views and index 2.
            Spinner spinner = (Spinner) findViewById(R.id.Dir2_Spinner);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);

            adapter.setDropDownViewResource(R.layout.spinner_item_blue);

            spinner.setAdapter(adapter);

            findViewById(R.id.Dir2_Spinner).setEnabled(true);

            ((TextView) findViewById(R.id.LEDs2_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            setLedEnabled(2, 0, true);

            setLedEnabled(2, 1, true);

            setLedEnabled(2, 2, true);

            setLedEnabled(2, 3, true);

            ((TextView) findViewById(R.id.Cal2_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((EditText) findViewById(R.id.Throttle_Cal_Min2)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Center2)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Max2)).setTextColor(getResources().getColor(R.color.colorBlue));

            View throttleMin2 = findViewById(R.id.Throttle_Cal_Min2);

            throttleMin2.setEnabled(true);

            View throttleCenter2 = findViewById(R.id.Throttle_Cal_Center2);

            throttleCenter2.setEnabled(true);

            View throttleMax2 = findViewById(R.id.Throttle_Cal_Max2);

            throttleMax2.setEnabled(true);

            if (escFlags[2]) {

                applyChannelFlags(2);

                updateEscUi(2);

            }

            // Write is enabled only when ESC 2 is activated, has a valid revision and has valid
            // flags.
            if (activated[2] && escRevisionValid[2] && escFlags[2]) {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(true);

            } else {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(false);

                ((TextView) findViewById(R.id.ESC2_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));

            }

            // Leaves ESC 2 as the only selected ESC.
            if (!canReadSettings) {

                CheckBox checkBox = (CheckBox) findViewById(R.id.ESC_Sel0);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel1);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel3);

                checkBox.setChecked(false);

                if (escFlags[2]) {

                    applyEscDefaults(2);

                    loadSettings(2);

                    updateEscUi(2);

                }

            }

            if (!autoRefreshPending && escFlags[2]) {

                applyEscDefaults(2);

                loadSettings(2);

                updateEscUi(2);

            }

        } else if (ESCnum == 3) {

            ((TextView) findViewById(R.id.ESC3_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC3_Signature)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.ESC3_Rev)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((TextView) findViewById(R.id.Dir3_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            // Same steps as the ESC 0 branch, using ESC 3's views and index 3.
            Spinner spinner = (Spinner) findViewById(R.id.Dir3_Spinner);

            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_blue);

            adapter.setDropDownViewResource(R.layout.spinner_item_blue);

            spinner.setAdapter(adapter);

            findViewById(R.id.Dir3_Spinner).setEnabled(true);

            ((TextView) findViewById(R.id.LEDs3_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            setLedEnabled(3, 0, true);

            setLedEnabled(3, 1, true);

            setLedEnabled(3, 2, true);

            setLedEnabled(3, 3, true);

            ((TextView) findViewById(R.id.Cal3_Text)).setTextColor(getResources().getColor(R.color.colorBlack));

            ((EditText) findViewById(R.id.Throttle_Cal_Min3)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Center3)).setTextColor(getResources().getColor(R.color.colorBlue));

            ((EditText) findViewById(R.id.Throttle_Cal_Max3)).setTextColor(getResources().getColor(R.color.colorBlue));

            View throttleMin3 = findViewById(R.id.Throttle_Cal_Min3);

            throttleMin3.setEnabled(true);

            View throttleCenter3 = findViewById(R.id.Throttle_Cal_Center3);

            throttleCenter3.setEnabled(true);

            View throttleMax3 = findViewById(R.id.Throttle_Cal_Max3);

            throttleMax3.setEnabled(true);

            if (escFlags[3]) {

                applyChannelFlags(3);

                updateEscUi(3);

            }

            // Write is enabled only when ESC 3 is activated, has a valid revision and has valid
            // flags.
            if (activated[3] && escRevisionValid[3] && escFlags[3]) {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(true);

            } else {

                View writeButton = findViewById(R.id.Write);

                writeButton.setEnabled(false);

                ((TextView) findViewById(R.id.ESC3_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));

            }

            // Leaves ESC 3 as the only selected ESC.
            if (!canReadSettings) {

                CheckBox checkBox = (CheckBox) findViewById(R.id.ESC_Sel0);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel1);

                checkBox.setChecked(false);

                checkBox = (CheckBox) findViewById(R.id.ESC_Sel2);

                checkBox.setChecked(false);

                if (escFlags[3]) {

                    applyEscDefaults(3);

                    loadSettings(3);

                    updateEscUi(3);

                }

            }

            if (!autoRefreshPending && escFlags[3]) {

                applyEscDefaults(3);

                loadSettings(3);

                updateEscUi(3);

            }

        }

    }

}
