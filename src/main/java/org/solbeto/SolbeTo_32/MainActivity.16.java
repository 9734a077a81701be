package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main screen: chooses a USB or Bluetooth link, runs read and write tasks, and steps the settings
 * controls. Link and device state is static, so it is shared by every instance of this activity.
 */
public class MainActivity extends AppCompatActivity {
    public static Context appContext;
    public static UsbDeviceConnection usbConnection;
    public static int selectedUsbDeviceId;
    private static PendingIntent usbPermissionIntent;
    private static boolean busy;
    private static UsbManager usbManager;
    private static ArrayAdapter<CharSequence> usbDeviceAdapter;
    private static UsbDevice selectedUsbDevice;
    private static boolean connected;
    private static ArrayAdapter<CharSequence> bluetoothDeviceAdapter;
    /**
     * Spinner positions index these arrays directly, so a device list can have at most 256
     * entries.
     */
    public static UsbDevice[] usbDevices = new UsbDevice[256];
    public static int[] usbDeviceIds = new int[256];
    public static BluetoothAdapter bluetoothAdapter = null;
    public static BluetoothDevice[] bleDevices = new BluetoothDevice[256];
    private static BluetoothDevice bluetoothDevice = null;
    public static BluetoothGatt bluetoothGatt = null;
    public static BluetoothGattCharacteristic bleCharacteristic = null;
    /**
     * 20 bytes is the payload of one write under the default BLE ATT MTU of 23.
     */
    public static int bleWriteChunkSize = 20;
    public static boolean connectingInProgress = false;
    public static boolean multiEscMode;
    /**
     * Indexed 0..3 in writeSettings, so it must hold at least four entries whenever multiEscMode
     * is true.
     */
    public static boolean[] escSelected;

    /**
     * Takes one Boolean per ESC (four in total) and returns a status code that showWriteResult
     * turns into a message and button states.
     */
    public class WriteSettingsTask extends AsyncTask<Boolean, Void, Integer> {
        protected Integer writeSettings(Boolean... selected) {
            int result = 0;

            if (MainActivity.multiEscMode) {
                // An ESC is handled only if it is both present in escSelected and ticked in
                // selected. The escSelected check comes first, so selected is not read for absent
                // ESCs.
                for (int i = 0; i < 4; i++) {
                    if (!MainActivity.escSelected[i])
                        continue;
                    if (selected[i])
                        readEscSettings(i);
                }
                // In single-ESC mode only ESC 0 is read, and the selection array is ignored.
                result = EscWriter.verifyEscImages(selected, true, true, true, true);
            } else {
                readEscSettings(0);
                result = EscWriter.checkEscFirmware(true, true, true, true);
            }

            return result;
        }

        /**
         * Runs on a worker thread, so it must not touch views. All UI updates wait for
         * onPostExecute.
         */
        protected Integer doInBackground(Boolean... selected) {
            return writeSettings(selected);
        }

        protected void onWriteProgress(Void... progress) {
        }

        /**
         * Codes 0 to 3 are the only ones handled. Any other value shows no message and leaves
         * Connect, Read and Write disabled as the click left them. Touch and orientation are still
         * released below.
         */
        protected void showWriteResult(Integer result) {
            if (result == 0) {
                Toast.makeText(MainActivity.this, "Write settings succeeded", Toast.LENGTH_SHORT).show();
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(true);
                findViewById(R.id.Write).setEnabled(true);
            } else if (result == 1) {
                Toast.makeText(MainActivity.this, "Write settings failed", Toast.LENGTH_LONG).show();
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(true);
                // After a failed write, Write stays off until a new read turns it back on.
                findViewById(R.id.Write).setEnabled(false);
            } else if (result == 2) {
                Toast.makeText(MainActivity.this, "Write settings failed. Do read settings again", Toast.LENGTH_LONG).show();
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(true);
                findViewById(R.id.Write).setEnabled(false);
            } else if (result == 3) {
                Toast.makeText(MainActivity.this, "Write settings failed. Settings were not properly written", Toast.LENGTH_LONG).show();
                findViewById(R.id.Connect).setEnabled(true);
                findViewById(R.id.Read).setEnabled(true);
                findViewById(R.id.Write).setEnabled(false);
            }
            // Runs for every result. It undoes the touch block and orientation lock set when the
            // task was started; without it the window would stay unresponsive.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        /**
         * AsyncTask calls this on the UI thread, so the view changes in showWriteResult are
         * allowed here.
         */
        protected void onPostExecute(Integer result) {
            showWriteResult(result);
        }

        protected void onProgressUpdate(Void... progress) {
            onWriteProgress(progress);
        }
    }

    protected class ConnectClickListener implements OnClickListener {
        public void onClick(View v) {
            // A null bluetoothAdapter selects the USB path; any adapter selects the Bluetooth
            // path.
            if (MainActivity.bluetoothAdapter == null) {
                // connectingInProgress makes the button a toggle. When false, a click connects;
                // when true, the same click disconnects and the label goes back to "Connect".
                if (!connectingInProgress) {
                    // The id is taken before the null check, so it is updated even when the slot
                    // holds no device.
                    MainActivity.selectedUsbDeviceId = MainActivity.usbDeviceIds[((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition()];

                    MainActivity.selectedUsbDevice = MainActivity.usbDevices[((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition()];
                    if (MainActivity.selectedUsbDevice != null) {
                        try {
                            // Without permission this click only asks for it. No connection is
                            // started until the permission intent is answered.
                            if (!MainActivity.usbManager.hasPermission(selectedUsbDevice)) {
                                MainActivity.usbManager.requestPermission(selectedUsbDevice, MainActivity.usbPermissionIntent);
                            } else {
                                new UsbConnectTask().execute(new Void[0]);
                                findViewById(R.id.Connect).setEnabled(false);
                                findViewById(R.id.Read).setEnabled(false);
                                findViewById(R.id.Write).setEnabled(false);
                                // Blocks all touch input on the window and locks orientation for
                                // as long as the connect task runs.
                                getWindow().setFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                setRequestedOrientation(14);
                            }
                        } catch (Exception e) {
                            Toast.makeText(MainActivity.this, "Failed to access USB device", Toast.LENGTH_LONG).show();
                            findViewById(R.id.Read).setEnabled(false);
                            findViewById(R.id.Write).setEnabled(false);
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "USB device not present", Toast.LENGTH_LONG).show();
                        findViewById(R.id.Read).setEnabled(false);
                        findViewById(R.id.Write).setEnabled(false);
                    }
                } else {
                    ((TextView) findViewById(R.id.Connect)).setText("Connect");
                    findViewById(R.id.Connect).setEnabled(false);
                    findViewById(R.id.Read).setEnabled(false);
                    findViewById(R.id.Write).setEnabled(false);
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    setRequestedOrientation(14);
                    disconnectUsb();
                    refreshUsbDevices();
                }
            } else {
                if (!connectingInProgress) {
                    try {
                        int pos = ((Spinner) findViewById(R.id.BLE_Device_Spinner)).getSelectedItemPosition();
                        bluetoothDevice = MainActivity.bleDevices[pos];
                        if (bluetoothDevice != null) {
                            // connectGatt returns at once. The outcome arrives through
                            // gattCallback. autoConnect is false, so this is a direct connection
                            // attempt rather than a background wait.
                            MainActivity.bluetoothGatt = bluetoothDevice.connectGatt(appContext, false, gattCallback);

                            // A null handle means the connection could not even be set up, so the
                            // UI is not locked.
                            if (MainActivity.bluetoothGatt != null) {
                                findViewById(R.id.Connect).setEnabled(false);
                                findViewById(R.id.Read).setEnabled(false);
                                findViewById(R.id.Write).setEnabled(false);
                                getWindow().setFlags(
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                                setRequestedOrientation(14);
                            } else {
                                Toast.makeText(MainActivity.this, "Unable to setup to Bluetooth device", Toast.LENGTH_LONG).show();
                                findViewById(R.id.Read).setEnabled(false);
                                findViewById(R.id.Write).setEnabled(false);
                            }
                        } else {
                            Toast.makeText(MainActivity.this, "Unable to connect to Bluetooth device", Toast.LENGTH_LONG).show();
                            findViewById(R.id.Read).setEnabled(false);
                            findViewById(R.id.Write).setEnabled(false);
                        }
                    } catch (Exception e) {
                        Toast.makeText(MainActivity.this, "Failed to access Bluetooth device", Toast.LENGTH_LONG).show();
                        findViewById(R.id.Read).setEnabled(false);
                        findViewById(R.id.Write).setEnabled(false);
                    }
                } else {
                    ((TextView) findViewById(R.id.Connect)).setText("Connect");
                    findViewById(R.id.Connect).setEnabled(false);
                    findViewById(R.id.Read).setEnabled(false);
                    findViewById(R.id.Write).setEnabled(false);
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    setRequestedOrientation(14);
                    disconnectBluetooth();
                    refreshUsbDevices();
                }
            }
        }
    }

    protected class ReadClickListener implements OnClickListener {
        public void onClick(View v) {
            // A read always covers all four ESCs; only a write honours the checkboxes.
            Boolean[] selected = new Boolean[4];

            selected[0] = true;
            selected[1] = true;
            selected[2] = true;
            selected[3] = true;

            new ReadSettingsTask().execute(selected);
            findViewById(R.id.Connect).setEnabled(false);
            findViewById(R.id.Read).setEnabled(false);
            findViewById(R.id.Write).setEnabled(false);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(14);
        }
    }

    protected class WriteClickListener implements OnClickListener {
        public void onClick(View v) {
            Boolean[] selected = new Boolean[4];

            if (((CheckBox) findViewById(R.id.ESC_Sel0)).isChecked())
                selected[0] = true;
            else
                selected[0] = false;

            if (((CheckBox) findViewById(R.id.ESC_Sel1)).isChecked())
                selected[1] = true;
            else
                selected[1] = false;

            if (((CheckBox) findViewById(R.id.ESC_Sel2)).isChecked())
                selected[2] = true;
            else
                selected[2] = false;

            if (((CheckBox) findViewById(R.id.ESC_Sel3)).isChecked())
                selected[3] = true;
            else
                selected[3] = false;

            new WriteSettingsTask().execute(selected);
            findViewById(R.id.Connect).setEnabled(false);
            findViewById(R.id.Read).setEnabled(false);
            findViewById(R.id.Write).setEnabled(false);
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            setRequestedOrientation(14);
        }
    }

    protected class BleScanTouchListener implements OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {
            // Acts only on the release of a touch. Returning false leaves the event unconsumed, so
            // the spinner still opens normally.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                if (MainActivity.bluetoothAdapter != null)
                    disconnectBluetooth();

                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                setRequestedOrientation(14);
                ((TextView) findViewById(R.id.Connect)).setText("Connect");
                findViewById(R.id.Connect).setEnabled(false);
                findViewById(R.id.Read).setEnabled(false);
                findViewById(R.id.Write).setEnabled(false);
                // The list is reset to a single prompt entry, and the spinner is given the adapter
                // again so it shows the new list. The bleDevices array itself is not cleared here.
                MainActivity.bluetoothDeviceAdapter.clear();
                MainActivity.bluetoothDeviceAdapter.add("Scan Bluetooth");
                Spinner bluetoothDeviceSpinner = (Spinner) findViewById(R.id.BLE_Device_Spinner);
                bluetoothDeviceAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
                bluetoothDeviceSpinner.setAdapter(bluetoothDeviceAdapter);
                refreshUsbDevices();
            }
            return false;
        }
    }

    protected class UsbScanTouchListener implements OnTouchListener {
        public boolean onTouch(View v, MotionEvent event) {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                setRequestedOrientation(14);
                ((TextView) findViewById(R.id.Connect)).setText("Connect");
                findViewById(R.id.Connect).setEnabled(false);
                findViewById(R.id.Read).setEnabled(false);
                findViewById(R.id.Write).setEnabled(false);
                MainActivity.usbDeviceAdapter.clear();
                MainActivity.usbDeviceAdapter.add("Scan USB");
                Spinner usbDeviceSpinner = (Spinner) findViewById(R.id.USB_Device_Spinner);
                usbDeviceAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
                usbDeviceSpinner.setAdapter(usbDeviceAdapter);

                // Disconnects only if a link exists, but always clears the connected flag.
                if (MainActivity.usbConnection != null)
                    disconnectUsb();
                connected = false;
                refreshBleDevices();
            }
            return false;
        }
    }

    protected class TimingDecrementListener implements OnClickListener {
        public void onClick(View v) {
            // Seek bar progress is stored relative to the setting's minimum, so 0 is the lowest
            // allowed value and the decrement clamps there.
            int temp = ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).getProgress() - 1;
            if (temp < 0) {
                temp = 0;
            }
            ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setProgress(temp);
        }
    }

    protected class PwmDecreaseListener implements OnClickListener {
        public void onClick(View v) {
            int temp = ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).getProgress() - 1;
            if (temp < 0) {
                temp = 0;
            }
            ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(temp);
        }
    }

    protected class DemagCompDecrementListener implements OnClickListener {
        public void onClick(View v) {
            int temp = ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() - 1;
            if (temp < 0) {
                temp = 0;
            }
            ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(temp);
        }
    }

    protected class DemagCompIncrementListener implements OnClickListener {
        public void onClick(View v) {
            int temp = ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() + 1;
            // The bar runs from 0 to max - min. For example, with a minimum of 1 and a maximum of
            // 3, progress stops at 2.
            if (temp > (EscSettings.maxDemagComp - EscSettings.minDemagComp)) {
                temp = EscSettings.maxDemagComp - EscSettings.minDemagComp;
            }
            ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(temp);
        }
    }

    protected class DemagCompResetListener implements View.OnClickListener {
        public void onClick(View v) {
            // The default is converted to a bar offset the same way. For example, a default of 2
            // with a minimum of 1 gives progress 1.
            int temp = EscSettings.defaultDemagComp - EscSettings.minDemagComp;
            ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(temp);
        }
    }

    protected class TempProtIncrement implements OnClickListener {
        public void onClick(View v) {
            int temp = ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).getProgress() + 1;
            // Same offset scheme: the top of the bar is maxTemperatureProt - minTemperatureProt.
            if (temp > (EscSettings.maxTemperatureProt - EscSettings.minTemperatureProt)) {
                temp = EscSettings.maxTemperatureProt - EscSettings.minTemperatureProt;
            }
            ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(temp);
        }
    }

    protected class CurrentProtIncrementListener implements OnClickListener {
        public void onClick(View v) {
            int temp = ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).getProgress() + 1;
            if (temp > (EscSettings.maxCurrentProt - EscSettings.minCurrentProt)) {
                temp = EscSettings.maxCurrentProt - EscSettings.minCurrentProt;
            }
            ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(temp);
        }
    }

    protected class CurrentProtResetListener implements View.OnClickListener {
        public void onClick(View v) {
            // Resets the bar to the default current protection, expressed as an offset from the
            // minimum.
            int temp = EscSettings.defaultCurrentProt - EscSettings.minCurrentProt;
            ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(temp);
        }
    }

    /**
     * Despite the listener name, this only puts the switch back to its default state.
     */
    protected class NonDampedModeListener implements View.OnClickListener {
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(EscSettings.defaultNonDampedMode);
        }
    }

    protected class LowRpmPowerProtHomeClickListener implements View.OnClickListener {
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Low_Rpm_Power_Prot_Switch)).setChecked(EscSettings.defaultLowRpmPowerProt);
        }
    }

    protected class FullStallProtResetListener implements View.OnClickListener {
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(EscSettings.defaultFullStallProt);
        }
    }
}
