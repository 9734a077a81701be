package org.solbeto.SolbeTo_32;
import android.bluetooth.BluetoothGatt;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    public static String fcName;
    public static boolean bleConnected;
    public static boolean canReadSettings;
    public static boolean autoRefreshPending;

    private static boolean busy;

    // models for BLE devices and USB devices (FC) shown on the device spinner boxes
    private static ArrayAdapter<CharSequence> usbDeviceAdapter;
    private static ArrayAdapter<CharSequence> bluetoothDeviceAdapter;

    public static int escVersionMajor;
    public static int escVersionMinor;
    public static int escVersionPatch;
    public static BluetoothGatt bluetoothGatt = null;
    public static boolean connectingInProgress = false;
    public static boolean multiEscMode;


    /**
     * Puts the stored beep, beacon volume and beacon delay values back into the text fields and
     * hides the Beeps_Home control.
     */
    protected class BeepSettingsReset implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((EditText)findViewById(R.id.Beep_Volume)).setText(String.valueOf(EscParameters.beepVolume), TextView.BufferType.EDITABLE);
            ((EditText)findViewById(R.id.Beacon_Volume)).setText(String.valueOf(EscParameters.beaconVolume), TextView.BufferType.EDITABLE);
            ((EditText)findViewById(R.id.Beacon_Delay)).setText(String.valueOf(EscParameters.beaconDelay), TextView.BufferType.EDITABLE);
            findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
        }
    }


    protected class FullStallProtResetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((SwitchCompat)findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(EscParameters.fullStallProtection);
        }
    }


    protected class CurrentProtResetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Seek bar progress is offset from the minimum, e.g. protection 20 with min 5 gives
            // progress 15.
            int pb = EscParameters.currentProtection;
            int pc = EscParameters.currentProtectionMin;
            ((SeekBar)findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(pb - pc);
        }
    }


    protected class DemagCompResetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Steps the bar down by one and clamps it at 0, so a press at 0 leaves it unchanged.
            int prevProgress = ((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() - 1;
            if (prevProgress < 0) {
                prevProgress = 0;
            }
            ((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(prevProgress);
        }
    }


    protected class TimingIncreaseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Progress counts from timingMin, so its ceiling is timingMax - timingMin. For
            // example, min 5 and max 30 allow progress up to 25.
            int nextProgress = ((SeekBar)findViewById(R.id.Timing_Seek_Bar)).getProgress() + 1;
            if (nextProgress > (EscParameters.timingMax - EscParameters.timingMin)) {
                nextProgress = EscParameters.timingMax - EscParameters.timingMin;
            }
            ((SeekBar)findViewById(R.id.Timing_Seek_Bar)).setProgress(nextProgress);
        }
    }

    /**
     * Opens USB and fetches the setup off the UI thread. An empty result string means success; any
     * other string is an error message that gets shown in a toast.
     */
    public class UsbConnectTask extends AsyncTask<Void, Void, String> {

        boolean isFcSession;

        @Override
        protected String doInBackground(Void ...params) {

            String execStatus = openUsbDevice();  // Open the USB connection
            // Stays true only if opening the port failed, so that failure path rescans the USB
            // device list and a setup-read failure does not.
            isFcSession = true;

            // Once the USB connection is open, retrieve the setup info
            if (execStatus.equals("")) {
                isFcSession = false;
                // This is reached only when the open returned "", so the result now reflects the
                // setup read.
                execStatus = EscProtocol.areAllFieldsEqual();
            }

            return execStatus;
        }

        @Override
        protected void onProgressUpdate(Void ...params) {}

        @Override
        protected void onPostExecute(String execStatus) {

            if (execStatus.equals("")) {
                Toast.makeText(MainActivity.this, "USB connected", Toast.LENGTH_SHORT).show();

                // Once connected, allow the user to perform the Disconnect action and Read settings
                ((TextView) findViewById(R.id.Connect)).setText("Disconnect");
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(true);
                findViewById(R.id.Write).setEnabled(false);

                // Replace the selected entry with the FC name/version, or mark it as a single ESC
                if (multiEscMode) {
                    usbDeviceAdapter.getItem(((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition());
                    // The label is removed and reinserted at the same spinner position, so the
                    // selection keeps pointing at this device.
                    usbDeviceAdapter.remove(usbDeviceAdapter.getItem(((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition()));
                    // Version parts are joined with dots, e.g. major 32, minor 7, patch 0 gives
                    // "FC - name - 32.7.0".
                    usbDeviceAdapter.insert("FC - " + fcName + " - " + escVersionMajor + "." + escVersionMinor + "." + escVersionPatch, ((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition());
                } else {
                    usbDeviceAdapter.getItem(((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition());
                    usbDeviceAdapter.remove(usbDeviceAdapter.getItem(((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition()));
                    usbDeviceAdapter.insert("Single ESC", ((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition());
                }
            } else {
                Toast.makeText(MainActivity.this, execStatus, Toast.LENGTH_SHORT).show();

                // The USB connection procedure was interrupted, therefore reset the user interface
                // and the global variables
                ((TextView) findViewById(R.id.Connect)).setText("Connect");
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(false);
                findViewById(R.id.Write).setEnabled(false);
                // Every failed connect restores the same idle flag values, whichever transport was
                // used.
                bleConnected = false;
                canReadSettings = true;
                autoRefreshPending = true;
                connectingInProgress = false;

                if (isFcSession) {
                    refreshUsbDevices();
                }
            }

            // Reset the controls and the ESC slots
            resetAllControls();
            // Slots 0 to 3 are refreshed on both success and failure, so stale slot data never
            // outlives a connect attempt.
            updateEscSlot(0);
            updateEscSlot(1);
            updateEscSlot(2);
            updateEscSlot(3);

            // Runs on both paths, so touch input and free rotation always come back once the task
            // ends.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * BLE setup read, run off the UI thread. It uses the same "" means success convention as the
     * USB task.
     */
    public class BleConnectTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void ...params) {

            // On API 19 or higher, abort any pending reliable write transaction
            if (Build.VERSION.SDK_INT >= 19) {
                bluetoothGatt.abortReliableWrite();
            }

            // This runs on the background thread, so the 100 ms pause does not block the UI.
            SystemClock.sleep(100);

            // Attempt to retrieve the setup info
            String execStatus = EscProtocol.areAllFieldsEqual();

            return execStatus;
        }

        @Override
        protected void onProgressUpdate(Void ...params) {}

        @Override
        protected void onPostExecute(String execStatus) {

            if (execStatus.equals("")) {
                Toast.makeText(MainActivity.this, "Bluetooth connected", Toast.LENGTH_SHORT).show();

                // Once connected, allow the user to perform the Disconnect action and Read settings
                ((TextView) findViewById(R.id.Connect)).setText("Disconnect");
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(true);
                findViewById(R.id.Write).setEnabled(false);

                // Replace the selected FC item with the updated FC name/version:
                // first delete the selected item and then reinsert the updated item
                bluetoothDeviceAdapter.getItem(((Spinner) findViewById(R.id.BLE_Device_Spinner)).getSelectedItemPosition());
                // The label is removed and reinserted at the selected position to keep the spinner
                // selection on this device.
                bluetoothDeviceAdapter.remove(bluetoothDeviceAdapter.getItem(((Spinner) findViewById(R.id.BLE_Device_Spinner)).getSelectedItemPosition()));
                bluetoothDeviceAdapter.insert("FC - " + fcName + " - " + escVersionMajor + "." + escVersionMinor + "." + escVersionPatch, ((Spinner) findViewById(R.id.BLE_Device_Spinner)).getSelectedItemPosition());
            } else {
                Toast.makeText(MainActivity.this, execStatus, Toast.LENGTH_SHORT).show();

                // The BLE connection procedure was interrupted, therefore reset the user interface
                // and the global variables
                ((TextView) findViewById(R.id.Connect)).setText("Connect");
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(false);
                findViewById(R.id.Write).setEnabled(false);
                bleConnected = false;
                canReadSettings = true;
                autoRefreshPending = true;
                connectingInProgress = false;
                // Unlike the USB path, any BLE failure also tears down the GATT link.
                disconnectBluetooth();
            }

            // Reset the controls and the ESC slots
            resetAllControls();
            updateEscSlot(0);
            updateEscSlot(1);
            updateEscSlot(2);
            updateEscSlot(3);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
