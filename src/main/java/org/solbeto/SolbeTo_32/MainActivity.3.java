package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Main settings screen; the connection and ESC state lives in static fields shared with other
 * code.
 */
public class MainActivity extends AppCompatActivity {

    public static boolean connectingInProgress = false;

    public static Context appContext;
    public static BluetoothAdapter bluetoothAdapter = null;

    private static PendingIntent usbPermissionIntent;
    private static boolean connected;
    private static int screenWidthDp;
    public static boolean activityReady;

    public static boolean multiEscMode;
    /**
     * Per-ESC arrays are indexed by slot 0 to 3.
     */
    public static boolean[] escSelected;
    public static boolean[] escFlags;
    public static boolean[] escFlashFailed;
    private static int[][] cipherKeys;

    private static int[][] cipherKeysAlt;

    private static UsbManager usbManager;
    public static boolean bleConnected;

    protected class BrakeOnStopDecreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Seek bar progress is offset from the setting's minimum: progress 0 means
            // brakeOnStopMin.
            int brakeOnStopValue = ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress();  // first item will be 0
            brakeOnStopValue--;
            int brakeOnStopValueMin = 0;
            // Clamp at 0, the lowest progress, so repeated presses stop at the minimum.
            if (brakeOnStopValue < brakeOnStopValueMin)
                brakeOnStopValue = brakeOnStopValueMin;
            ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(brakeOnStopValue);
        }
    }

    protected class BrakeOnStopIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int brakeOnStopValue = ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress();  // first item will be 0
            brakeOnStopValue++;
            // Highest progress is max minus min, e.g. a range of 0 to 9 gives progress 0 to 9, a
            // range of 1 to 9 gives 0 to 8.
            int brakeOnStopValueMax = EscDefaults.brakeOnStopMax - EscDefaults.brakeOnStopMin;
            if (brakeOnStopValue > brakeOnStopValueMax)
                brakeOnStopValue = brakeOnStopValueMax;
            ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(brakeOnStopValue);  // first item will be 0
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for request 13 marks the link connected and refreshes the device list.
        if (requestCode == 13) {
            connected = true;
            refreshBleDevices();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Returning true consumes the item; others go to the default handling.
        switch (id) {
            case R.id.action_flash:
                flashFirmware();
                return true;
            case R.id.action_info:
                showInfo();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    protected class BrakeOnStopResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int brakeOnStopDefault = EscDefaults.brakeOnStopDefault;
            int brakeOnStopMin = EscDefaults.brakeOnStopMin;
            // Convert the default into the progress offset, e.g. default 3 with minimum 1 gives
            // progress 2.
            int brakeOnStopDefaultValue = brakeOnStopDefault - brakeOnStopMin;
            ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(brakeOnStopDefaultValue);
        }
    }

    protected class CurrentProtIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int currentProtValue = ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).getProgress();  // first item will be 0
            currentProtValue++;
            int currentProtValueMax = EscDefaults.defaultTimeout - EscDefaults.currentProtMin;
            if (currentProtValue > currentProtValueMax) {
                currentProtValue = currentProtValueMax;
            }
            ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(currentProtValue);  // first item will be 0
        }
    }

    protected class DemagCompIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int demagCompValue = ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress();  // first item will be 0
            demagCompValue++;
            // Same min-offset scheme as the brake seek bar; the top progress is the range width.
            int demagCompValueMax = EscDefaults.demagCompMax - EscDefaults.demagCompMin;
            if (demagCompValue > demagCompValueMax)
                demagCompValue = demagCompValueMax;
            ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(demagCompValue);  // first item will be 0
        }
    }

    protected class BeepSettingsReset implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = EscDefaults.beepVolumeDefault;
            ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(value), TextView.BufferType.EDITABLE);
            value = EscDefaults.beaconVolumeDefault;
            ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(value), TextView.BufferType.EDITABLE);
            value = EscDefaults.beaconDelayDefault;
            ((EditText) findViewById(R.id.Beacon_Delay)).setText(String.valueOf(value), TextView.BufferType.EDITABLE);
            // The home marker is hidden once the fields hold their defaults.
            findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
        }
    }

    protected class NonDampedModeListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(EscDefaults.nonDampedModeDefault);
        }
    }

    protected class AutoTelemetryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(EscDefaults.autoTelemetry);
        }
    }

    @Override
    protected void onRestart() {
        boolean[] connectedESCs = {false, false, false, false};

        super.onRestart();

        // Runs once per ready cycle: the flag is cleared first, so a later restart does nothing
        // until something sets activityReady again.
        if (activityReady) {
            activityReady = false;

            // Copy escFlags aside, because the reset and slot updates below run between this copy
            // and the restore, and the restore brings back the values from before them.
            for (int escNumber = 0; escNumber < 4; escNumber++) {
                connectedESCs[escNumber] = escFlags[escNumber];
            }

            resetAllControls();
            updateEscSlot(0);
            updateEscSlot(1);
            updateEscSlot(2);
            updateEscSlot(3);

            for (int escNumber = 0; escNumber < 4; escNumber++) {
                escFlags[escNumber] = connectedESCs[escNumber];
            }

            setEscControlsDimmed(0);
            setEscControlsDimmed(1);
            setEscControlsDimmed(2);
            setEscControlsDimmed(3);
            setEscControlsDimmed(3);

            if (multiEscMode) {
                // -1 means no valid ESC found yet; only the first selected ESC whose page decodes
                // fills the shared settings controls.
                int escNumberFirst = -1;
                for (int escNumber = 0; escNumber < 4; escNumber++) {
                    if (escSelected[escNumber]) {
                        if (decodeAndValidatePage(escNumber)) {
                            if (escNumber == 0) {
                                ((CheckBox) findViewById(R.id.ESC_Sel0)).setEnabled(true);
                            }
                            if (escNumber == 1) {
                                ((CheckBox) findViewById(R.id.ESC_Sel1)).setEnabled(true);
                            }
                            if (escNumber == 2) {
                                ((CheckBox) findViewById(R.id.ESC_Sel2)).setEnabled(true);
                            }
                            if (escNumber == 3) {
                                ((CheckBox) findViewById(R.id.ESC_Sel3)).setEnabled(true);
                            }
                            setupEscPanel(escNumber);
                            if (escNumberFirst == -1) {  // load the first valid ESC's settings into the UI
                                applyEscDefaults(escNumber);
                                loadSettings(escNumber);
                                escNumberFirst = escNumber;
                            }
                            updateEscUi(escNumber);
                            // A failed flash keeps the slot visible but dims it, disables its
                            // checkbox and shows the failure in red in its revision label.
                            if (escFlashFailed[escNumber]) {
                                setEscControlsDimmed(escNumber);
                                if (escNumber == 0) {
                                    findViewById(R.id.ESC_Sel0).setEnabled(false);
                                    ((TextView) findViewById(R.id.ESC0_Rev)).setText("Flashing failed");
                                    ((TextView) findViewById(R.id.ESC0_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));
                                }
                                if (escNumber == 1) {
                                    findViewById(R.id.ESC_Sel1).setEnabled(false);
                                    ((TextView) findViewById(R.id.ESC1_Rev)).setText("Flashing failed");
                                    ((TextView) findViewById(R.id.ESC1_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));
                                }
                                if (escNumber == 2) {
                                    findViewById(R.id.ESC_Sel2).setEnabled(false);
                                    ((TextView) findViewById(R.id.ESC2_Rev)).setText("Flashing failed");
                                    ((TextView) findViewById(R.id.ESC2_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));
                                }
                                if (escNumber == 3) {
                                    findViewById(R.id.ESC_Sel3).setEnabled(false);
                                    ((TextView) findViewById(R.id.ESC3_Rev)).setText("Flashing failed");
                                    ((TextView) findViewById(R.id.ESC3_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));
                                }
                            }
                        }
                    } else {
                        // Unselected slots are both dimmed and hidden.
                        setEscControlsDimmed(escNumber);
                        hideEscControls(escNumber);
                    }
                }
            } else {  // Single ESC Mode, UI
                // Single ESC mode always uses slot 0; if its page does not decode, the settings
                // are not loaded but slots 1 to 3 are still cleared below.
                if (decodeAndValidatePage(0)) {
                    applyEscDefaults(0);
                    loadSettings(0);
                    setupEscPanel(0);
                    ((CheckBox) findViewById(R.id.ESC_Sel0)).setChecked(true);
                    updateEscUi(0);
                    if (escFlashFailed[0]) {
                        setupEscPanel(0);
                        setEscControlsDimmed(0);
                        // With only one ESC, a failed flash also disables Write, since there is no
                        // other ESC to write to.
                        findViewById(R.id.Write).setEnabled(false);
                        ((TextView) findViewById(R.id.ESC0_Rev)).setText("Flashing failed");
                        ((TextView) findViewById(R.id.ESC0_Rev)).setTextColor(getResources().getColor(R.color.colorDarkRed));
                    }
                }
                // Only slot 0 can be connected in this mode, so the other flags are cleared.
                escFlags[1] = false;
                escFlags[2] = false;
                escFlags[3] = false;
                // ESC 0 stays checked and cannot be unchecked in single mode.
                findViewById(R.id.ESC_Sel0).setEnabled(false);
                ((CheckBox) findViewById(R.id.ESC_Sel1)).setChecked(false);
                ((CheckBox) findViewById(R.id.ESC_Sel2)).setChecked(false);
                ((CheckBox) findViewById(R.id.ESC_Sel3)).setChecked(false);
                setEscControlsDimmed(1);
                setEscControlsDimmed(2);
                setEscControlsDimmed(3);
                hideEscControls(1);
                hideEscControls(2);
                hideEscControls(3);
            }
        }
    }

    protected class MusicResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            ((EditText) findViewById(R.id.Music_Length)).setText(String.valueOf(EscDefaults.musicLengthDefault), TextView.BufferType.EDITABLE);
            ((EditText) findViewById(R.id.Music_Interval)).setText(String.valueOf(EscDefaults.musicIntervalDefault), TextView.BufferType.EDITABLE);
            findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    private void flashFirmware() {
        // Any Bluetooth adapter blocks flashing, whatever the USB state.
        if (bluetoothAdapter != null) {  // Bluetooth
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            alert.setMessage("Flashing over Bluetooth is not supported\nPlease connect over USB");
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            // Any exception from show is ignored, so the user then sees no dialog and no error.
            try {
                alert.show();
            } catch (Exception e) {
            }
        } else if (!connectingInProgress || !bleConnected) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Error");
            if (!connectingInProgress) {
                alert.setMessage("USB is not connected\nConnect to USB device, read settings, and try again");
            } else if (!bleConnected) {
                alert.setMessage("ESC settings are not read\nRead settings, and try again");
            }
            alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });
            alert.setIcon(android.R.drawable.ic_dialog_alert);
            try {
                alert.show();
            } catch (Exception e) {
            }
        } else {
            // Only reached when there is no Bluetooth adapter and both flags are true.
            startActivity(new Intent(this, FlashActivity.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 11) {
            // An empty result means the request was interrupted; a negative value is
            // PERMISSION_DENIED.
            if (grantResults.length == 0 || grantResults[0] < 0) {  // PERMISSION_DENIED or cancelled
                ((TextView) findViewById(R.id.Connect)).setText("Connect");
                // Connect, Read and Write are all disabled on denial, so a new connect has to come
                // from elsewhere.
                findViewById(R.id.Connect).setEnabled(false);
                findViewById(R.id.Read).setEnabled(false);
                findViewById(R.id.Write).setEnabled(false);
                connectingInProgress = false;
                // Undo the touch block and orientation lock held while connecting; without this
                // the screen would stay frozen.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);  // accept touch input again
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else  // PERMISSION_GRANTED
            {
                refreshBleDevices();
            }
        }
    }

    private void showInfo() {
        startActivity(new Intent(this, InfoActivity.class));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // Width in dp is pixels divided by density, truncated, e.g. 1080 px at density 2.625 gives
        // 411 dp.
        screenWidthDp = (int) (outMetrics.widthPixels / appContext.getResources().getDisplayMetrics().density);

        adjustLayoutForWidth(screenWidthDp);

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hide the soft keyboard after a rotation; Divider0 only supplies the window token.
        imm.hideSoftInputFromWindow(findViewById(R.id.Divider0).getWindowToken(), 0);
    }

}
