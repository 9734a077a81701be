package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Activity whose static fields hold the state shared between the read task and the UI; each
 * per-ESC array is indexed by ESC slot 0 to 3.
 */
public class MainActivity extends AppCompatActivity {
    public static boolean settingsReadOk;
    public static boolean multiEscSelectionEnabled;
    public static boolean escSettingsEqual;
    public static Context appContext;
    private static int usbStatus;
    private static PendingIntent usbPermissionIntent;
    private static UsbManager usbManager;
    public static boolean passthroughMode;
    /**
     * True for slots where an ESC answered; the final check in onPostExecute only disables slots
     * that are marked present.
     */
    public static boolean[] escPresent;
    public static byte[] escIds;
    public static char[] escIdChars;
    public static byte[][] escSignatures;
    /**
     * Cleared for every slot at the start of a passthrough evaluation; a present ESC whose flag is
     * not true by the end of onPostExecute is disabled and blocks Write.
     */
    public static boolean[] escLayoutValid;
    public static boolean[] escRevisionValid;
    public static boolean[] escSettingsValid;

    /**
     * Restores beep volume, beacon volume and beacon delay to their defaults, then hides
     * Beeps_Home.
     */
    protected class BeepSettingsReset implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            ((EditText) MainActivity.this.findViewById(R.id.Beep_Volume))
                    .setText(String.valueOf(EscDefaults.defaultBeepVolume), TextView.BufferType.EDITABLE);
            ((EditText) MainActivity.this.findViewById(R.id.Beacon_Volume))
                    .setText(String.valueOf(EscDefaults.defaultBeaconVolume), TextView.BufferType.EDITABLE);
            ((EditText) MainActivity.this.findViewById(R.id.Beacon_Delay))
                    .setText(String.valueOf(EscDefaults.defaultBeaconDelay), TextView.BufferType.EDITABLE);
            MainActivity.this.findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the auto telemetry switch back to its default state.
     */
    protected class AutoTelemetryListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            ((SwitchCompat) MainActivity.this.findViewById(R.id.Auto_Telemetry_Switch))
                    .setChecked(EscDefaults.defaultAutoTelemetry);
        }
    }

    /**
     * Sets the non-damped mode switch back to its default state.
     */
    protected class NonDampedModeListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            ((SwitchCompat) MainActivity.this.findViewById(R.id.Non_Damped_Mode_Switch))
                    .setChecked(EscDefaults.defaultNonDampedMode);
        }
    }

    protected class BrakeOnStopResetListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            // Seek bar progress is the value minus its minimum, so progress 0 means
            // minBrakeOnStop. For example, with a minimum of 1 and a default of 3, progress is set
            // to 2.
            int paramCurrent = EscDefaults.defaultBrakeOnStop - EscDefaults.minBrakeOnStop;
            ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(paramCurrent);
        }
    }

    protected class BrakeOnStopIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            int paramCurrent = ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() + 1;
            // Clamps at the top of the bar, which is max minus min in progress units, so repeated
            // presses never go past maxBrakeOnStop.
            int paramLimited = paramCurrent > EscDefaults.maxBrakeOnStop - EscDefaults.minBrakeOnStop
                    ? EscDefaults.maxBrakeOnStop - EscDefaults.minBrakeOnStop : paramCurrent;
            ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(paramLimited);
        }
    }

    protected class BrakeOnStopDecreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            int paramCurrent = ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() - 1;
            // Progress 0 is minBrakeOnStop, so the value never drops below the minimum.
            int paramLimited = paramCurrent < 0 ? 0 : paramCurrent;
            ((SeekBar) MainActivity.this.findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(paramLimited);
        }
    }

    protected class CurrentProtIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View paramView) {
            int paramCurrent = ((SeekBar) MainActivity.this.findViewById(R.id.Current_Prot_Seek_Bar)).getProgress() + 1;
            // Same offset scheme as brake on stop: progress runs from 0 up to max minus min.
            int paramLimited = paramCurrent > EscDefaults.maxCurrentProtection - EscDefaults.minCurrentProtection
                    ? EscDefaults.maxCurrentProtection - EscDefaults.minCurrentProtection : paramCurrent;
            ((SeekBar) MainActivity.this.findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(paramLimited);
        }
    }

    /**
     * Reads ESC settings on a background thread; onPostExecute then applies the result to the
     * views on the UI thread.
     */
    public class ReadSettingsTask extends AsyncTask<Boolean, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... params) {
            // ids points to the same array as escIds, so writing ids[0] clears escIds[0].
            byte[] ids = MainActivity.escIds;
            int attempt = 0;
            // Ids are zeroed before reading. A slot the read leaves untouched stays 0, and the
            // supported-id check below treats 0 as an empty slot.
            ids[0] = 0;
            MainActivity.escIds[1] = 0;
            MainActivity.escIds[2] = 0;
            MainActivity.escIds[3] = 0;
            MainActivity.escIdChars[0] = ' ';
            MainActivity.escIdChars[1] = ' ';
            MainActivity.escIdChars[2] = ' ';
            MainActivity.escIdChars[3] = ' ';
            boolean success;
            // Up to three read attempts, half a second apart
            if (MainActivity.passthroughMode) {
                success = true;
                // Setting attempt to 3 ends the loop after a success. After a failure the task
                // sleeps 500 ms, including after the third failure, so an unreachable ESC costs
                // about 1.5 s of sleep before returning false.
                for (; attempt < 3; attempt++) {
                    success = EscInterface.readAllEscSettings(params, 10, true);
                    if (success) {
                        attempt = 3;
                    } else {
                        SystemClock.sleep(500L);
                    }
                }
            } else {
                success = true;
                for (; attempt < 3; attempt++) {
                    success = EscInterface.readEscSettings(true, true);
                    if (success) {
                        attempt = 3;
                    } else {
                        SystemClock.sleep(500L);
                    }
                }
            }
            // Holds only the last attempt's result; earlier failures are not reported.
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Both flags start as true on every run and are turned off only by the checks below.
            MainActivity.multiEscSelectionEnabled = true;
            MainActivity.escSettingsEqual = true;
            boolean readOk = result;
            boolean writeEnabled = false;
            int firstValidEsc;
            if (readOk) {
                // Every slot is reset and deselected first, so nothing from an earlier read
                // survives into this one.
                MainActivity.this.resetSettingsView();
                MainActivity.this.resetEscView(0);
                MainActivity.this.resetEscView(1);
                MainActivity.this.resetEscView(2);
                MainActivity.this.resetEscView(3);
                MainActivity.this.deselectEsc(0);
                MainActivity.this.deselectEsc(1);
                MainActivity.this.deselectEsc(2);
                MainActivity.this.deselectEsc(3);
                if (MainActivity.passthroughMode) {
                    firstValidEsc = -1;
                    for (int esc = 0; esc < 4; esc++) {
                        MainActivity.escRevisionValid[esc] = false;
                        MainActivity.escLayoutValid[esc] = false;
                        MainActivity.escSettingsValid[esc] = false;
                        if (MainActivity.escPresent[esc]) {
                            // A slot with valid settings gets its checkbox enabled and is
                            // selected. A slot with corrupt settings keeps a warning dialog and
                            // its flag stays false.
                            if (MainActivity.this.isEscSettingsValid(esc)) {
                                MainActivity.escSettingsValid[esc] = true;
                                if (esc == 0) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel0)).setEnabled(true);
                                }
                                if (esc == 1) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel1)).setEnabled(true);
                                }
                                if (esc == 2) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel2)).setEnabled(true);
                                }
                                if (esc == 3) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel3)).setEnabled(true);
                                }
                                MainActivity.this.selectEsc(esc);
                                // Only the first valid ESC fills the shared settings and limit
                                // views; later ESCs add their info row only.
                                if (firstValidEsc == -1) {
                                    MainActivity.this.showEscSettings(esc);
                                    MainActivity.this.showEscLimits(esc);
                                    firstValidEsc = esc;
                                }
                                MainActivity.this.showEscInfo(esc);
                            } else {
                                // Dialogs use appContext. A failure in show() is swallowed so the
                                // rest of the result still gets applied to the views.
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                                builder.setTitle("Warning");
                                // Slots are shown to the user numbered from 1.
                                builder.setMessage("ESC " + (esc + 1)
                                        + " settings appear to be corrupted and will therefore not be shown\nTo fix this issue, flash the ESC to update its code");
                                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {}
                                });
                                builder.setIcon(android.R.drawable.ic_dialog_info);
                                try {
                                    builder.show();
                                } catch (Exception ignored) {}
                            }
                        } else {
                            // An absent slot is deselected and its view cleared.
                            MainActivity.this.deselectEsc(esc);
                            MainActivity.this.clearEscView(esc);
                        }
                    }
                    // The compatibility check, the equality check and the info dialog run only
                    // when at least one ESC has valid settings.
                    if (firstValidEsc != -1) {
                        MainActivity.multiEscSelectionEnabled = true;
                        // Incompatible ESCs limit the user to one ESC at a time; the final
                        // selection pass then keeps only firstValidEsc selected.
                        if (!MainActivity.this.areEscsCompatible()) {
                            MainActivity.multiEscSelectionEnabled = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                            builder.setTitle("Warning");
                            builder.setMessage("Different ESCs detected, that are not compatible\nEnabling selection of individual ESCs only");
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            try {
                                builder.show();
                            } catch (Exception ignored) {}
                        }
                        // Unequal settings clear both flags, because a single settings view cannot
                        // stand for ESCs that differ.
                        MainActivity.escSettingsEqual = true;
                        if (!MainActivity.this.areEscSettingsEqual()) {
                            MainActivity.escSettingsEqual = false;
                            MainActivity.multiEscSelectionEnabled = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                            builder.setTitle("Warning");
                            builder.setMessage("Different ESC settings detected\nEnabling selection of individual ESCs only");
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {}
                            });
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            try {
                                builder.show();
                            } catch (Exception ignored) {}
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                        builder.setTitle("Info");
                        builder.setMessage(MainActivity.this.getEscInfoText());
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        try {
                            builder.show();
                        } catch (Exception ignored) {}
                    }
                } else {
                    // In direct mode only slot 0 is read and evaluated.
                    MainActivity.escSettingsValid[0] = false;
                    if (MainActivity.this.isEscSettingsValid(0)) {
                        MainActivity.escSettingsValid[0] = true;
                        MainActivity.this.showEscSettings(0);
                        MainActivity.this.showEscLimits(0);
                        MainActivity.this.selectEsc(0);
                        ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel0)).setChecked(true);
                        MainActivity.this.showEscInfo(0);
                        // Slot 0 ends up deselected with Write disabled, and its revision text is
                        // shown in red.
                        if (!MainActivity.escRevisionValid[0]) {
                            MainActivity.this.selectEsc(0);
                            MainActivity.this.deselectEsc(0);
                            MainActivity.this.findViewById(R.id.Write).setEnabled(false);
                            ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev)).setText(MainActivity.getRevisionText(0));
                            ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev))
                                    .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                        }
                        if (!MainActivity.escLayoutValid[0]) {
                            MainActivity.this.selectEsc(0);
                            MainActivity.this.deselectEsc(0);
                            MainActivity.this.findViewById(R.id.Write).setEnabled(false);
                            ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev)).setText(MainActivity.getRevisionText(0));
                            ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev))
                                    .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                        }
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                        builder.setTitle("Warning");
                        builder.setMessage("ESC 1 settings appear to be corrupted and will therefore not be shown\nTo fix this issue, flash the ESC to update its code");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        builder.setIcon(android.R.drawable.ic_dialog_info);
                        try {
                            builder.show();
                        } catch (Exception ignored) {}
                        // Corrupt settings leave slot 0 deselected and Write disabled, with its
                        // signature and revision shown in red.
                        MainActivity.this.selectEsc(0);
                        MainActivity.this.deselectEsc(0);
                        MainActivity.this.findViewById(R.id.Write).setEnabled(false);
                        ((TextView) MainActivity.this.findViewById(R.id.ESC0_Signature))
                                .setText(MainActivity.formatSignature(MainActivity.escSignatures[0]));
                        ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev)).setText(MainActivity.getRevisionText(0));
                        ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev))
                                .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                    }
                    // Slots 1 to 3 are always invalid and cleared here. ESC_Sel0 is disabled, so
                    // slot 0 cannot be unchecked.
                    MainActivity.escSettingsValid[1] = false;
                    MainActivity.escSettingsValid[2] = false;
                    MainActivity.escSettingsValid[3] = false;
                    MainActivity.this.findViewById(R.id.ESC_Sel0).setEnabled(false);
                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel1)).setChecked(false);
                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel2)).setChecked(false);
                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel3)).setChecked(false);
                    MainActivity.this.deselectEsc(1);
                    MainActivity.this.deselectEsc(2);
                    MainActivity.this.deselectEsc(3);
                    MainActivity.this.clearEscView(1);
                    MainActivity.this.clearEscView(2);
                    MainActivity.this.clearEscView(3);
                    // firstValidEsc stays -1 in direct mode, and Write depends on slot 0's three
                    // flags instead.
                    firstValidEsc = -1;
                }
            } else {
                firstValidEsc = -1;
            }
            if (result) {
                int unsupportedFound;
                // Any id outside this list (0 meaning no ESC) is not a SolbeTo_32 ESC
                if (MainActivity.passthroughMode) {
                    unsupportedFound = 0;
                    for (int esc = 0; esc < 4; esc++) {
                        // Any non-zero id outside the accepted list flags the whole read. An empty
                        // slot (0) is accepted.
                        if (MainActivity.escIds[esc] != 31 && MainActivity.escIds[esc] != 51 && MainActivity.escIds[esc] != 52
                                && MainActivity.escIds[esc] != 53 && MainActivity.escIds[esc] != 43 && MainActivity.escIds[esc] != 71
                                && MainActivity.escIds[esc] != 0) {
                            unsupportedFound = 1;
                        }
                    }
                } else {
                    // Direct mode checks slot 0 only.
                    unsupportedFound = MainActivity.escIds[0] != 31 && MainActivity.escIds[0] != 51 && MainActivity.escIds[0] != 52
                            && MainActivity.escIds[0] != 53 && MainActivity.escIds[0] != 43 && MainActivity.escIds[0] != 71
                            && MainActivity.escIds[0] != 0 ? 1 : 0;
                }
                // This error is informational. The read still counts as succeeded below, and Write
                // can still be enabled.
                if (unsupportedFound == 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.appContext);
                    builder.setTitle("Error");
                    builder.setMessage("Non-SolbeTo_32 ESC found. This app only supports SolbeTo_32");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {}
                    });
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    try {
                        builder.show();
                    } catch (Exception ignored) {}
                }
            }
            if (result) {
                Toast.makeText(MainActivity.this, "Read settings succeeded", Toast.LENGTH_SHORT).show();
                // The flag reflects only the most recent read.
                MainActivity.settingsReadOk = true;
                MainActivity.this.findViewById(R.id.Connect).setEnabled(true);
                MainActivity.this.findViewById(R.id.Read).setEnabled(true);
                if (MainActivity.passthroughMode) {
                    // Passthrough write starts enabled only when some ESC had valid settings. The
                    // loop below can still turn it off.
                    writeEnabled = firstValidEsc != -1;
                    if (!MainActivity.multiEscSelectionEnabled) {
                        // Only the first valid ESC stays selected
                        for (int esc = 0; esc < 4; esc++) {
                            // The checkbox state is updated to match the selection for each slot.
                            if (esc == firstValidEsc) {
                                MainActivity.this.selectEsc(esc);
                                if (esc == 0) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel0)).setChecked(true);
                                }
                                if (esc == 1) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel1)).setChecked(true);
                                }
                                if (esc == 2) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel2)).setChecked(true);
                                }
                                if (esc == 3) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel3)).setChecked(true);
                                }
                            } else {
                                MainActivity.this.deselectEsc(esc);
                                if (esc == 0) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel0)).setChecked(false);
                                }
                                if (esc == 1) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel1)).setChecked(false);
                                }
                                if (esc == 2) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel2)).setChecked(false);
                                }
                                if (esc == 3) {
                                    ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel3)).setChecked(false);
                                }
                            }
                        }
                    }
                    // One present ESC that fails the revision, layout or settings check disables
                    // Write for all ESCs. That ESC is deselected, its checkbox is disabled, and
                    // its signature and revision are shown in red.
                    for (int esc = 0; esc < 4; esc++) {
                        if (MainActivity.escPresent[esc]
                                && (!MainActivity.escRevisionValid[esc] || !MainActivity.escLayoutValid[esc] || !MainActivity.escSettingsValid[esc])) {
                            MainActivity.this.deselectEsc(esc);
                            if (esc == 0) {
                                MainActivity.this.findViewById(R.id.ESC_Sel0).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC0_Signature))
                                        .setText(MainActivity.formatSignature(MainActivity.escSignatures[0]));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev)).setText(MainActivity.getRevisionText(0));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev))
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                            }
                            if (esc == 1) {
                                MainActivity.this.findViewById(R.id.ESC_Sel1).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC1_Signature))
                                        .setText(MainActivity.formatSignature(MainActivity.escSignatures[1]));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC1_Rev)).setText(MainActivity.getRevisionText(1));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC1_Rev))
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                            }
                            if (esc == 2) {
                                MainActivity.this.findViewById(R.id.ESC_Sel2).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC2_Signature))
                                        .setText(MainActivity.formatSignature(MainActivity.escSignatures[2]));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC2_Rev)).setText(MainActivity.getRevisionText(2));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC2_Rev))
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                            }
                            if (esc == 3) {
                                MainActivity.this.findViewById(R.id.ESC_Sel3).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC3_Signature))
                                        .setText(MainActivity.formatSignature(MainActivity.escSignatures[3]));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC3_Rev)).setText(MainActivity.getRevisionText(3));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC3_Rev))
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                            }
                            writeEnabled = false;
                        }
                    }
                } else if (MainActivity.escRevisionValid[0] && MainActivity.escLayoutValid[0] && MainActivity.escSettingsValid[0]) {
                    writeEnabled = true;
                }
                MainActivity.this.findViewById(R.id.Write).setEnabled(writeEnabled);
            } else {
                Toast.makeText(MainActivity.this, "Read settings failed", Toast.LENGTH_LONG).show();
                MainActivity.settingsReadOk = false;
                // Connect and Read are re-enabled after a failure so the user can retry. Write
                // stays disabled so stale or partial settings are not sent.
                MainActivity.this.findViewById(R.id.Connect).setEnabled(true);
                MainActivity.this.findViewById(R.id.Read).setEnabled(true);
                MainActivity.this.findViewById(R.id.Write).setEnabled(false);
            }
            // Runs on both outcomes, so touch input returns and orientation is released whether
            // the read succeeded or failed.
            MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * The task publishes no progress.
         */
        @Override
        protected void onProgressUpdate(Void... values) {}
    }
}
