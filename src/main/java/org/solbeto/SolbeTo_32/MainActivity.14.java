package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Iterator;

/**
 * Connection state is kept in static fields so other classes can read it. usbDevices and
 * usbDeviceIds run parallel to the USB spinner entries.
 */
public class MainActivity extends AppCompatActivity {
    public static boolean bleConnected;
    public static boolean canReadSettings;
    public static boolean autoRefreshPending;
    public static Context appContext;
    public static UsbDeviceConnection usbConnection;
    public static UsbEndpoint usbInEndpoint;
    public static int bluetoothDeviceCount;
    private static int screenWidthDp;
    private static UsbManager usbManager;
    private static ArrayAdapter<CharSequence> usbDeviceAdapter;
    private static UsbDevice selectedUsbDevice;
    public static UsbDevice[] usbDevices = new UsbDevice[256];
    public static int[] usbDeviceIds = new int[256];
    public static BluetoothAdapter bluetoothAdapter = null;
    public static boolean[] escSelected;
    public static byte[][] escTelemetry;
	private static boolean permissionRequested;
	private static boolean connected = false;
	private static boolean busy = false;

	private static PendingIntent usbPermissionIntent;
	public static boolean connectingInProgress = false;
	protected class NonDampedModeListener implements View.OnClickListener {
		public void onClick(View v) {
			SwitchCompat switch1 = (SwitchCompat) findViewById( R.id.Non_Damped_Mode_Switch );
			switch1.setChecked( org.solbeto.SolbeTo_32.EscConfig.defaultNonDampedMode);
		}
	}

	protected class BeepSettingsReset implements View.OnClickListener {
		public void onClick(View v) {
		EditText textEdit = (EditText) findViewById( R.id.Beep_Volume );
		textEdit.setText( String.valueOf( org.solbeto.SolbeTo_32.EscConfig.defaultBeepVolume ), TextView.BufferType.EDITABLE );
		textEdit = (EditText) findViewById( R.id.Beacon_Volume );;
		textEdit.setText( String.valueOf( org.solbeto.SolbeTo_32.EscConfig.defaultBeaconVolume ), TextView.BufferType.EDITABLE);
		textEdit = (EditText) findViewById( R.id.Beacon_Delay );
		textEdit.setText( String.valueOf( org.solbeto.SolbeTo_32.EscConfig.defaultBeaconDelay ), TextView.BufferType.EDITABLE);
		// The beep settings have been returned to their defaults, so this indicator is hidden.
		findViewById( R.id.Beeps_Home ).setVisibility( View.INVISIBLE);
		
		}
	}
	
	protected class BrakeOnStopResetListener implements View.OnClickListener {
		public void onClick(View v) {
		// The seek bar runs from 0, so progress is the value minus the minimum. For example, a
		// default of 5 with a minimum of 1 gives progress 4.
		int brakeStrengthOptimal = org.solbeto.SolbeTo_32.EscConfig.defaultBrakeOnStop - org.solbeto.SolbeTo_32.EscConfig.minBrakeOnStop;
		SeekBar seekBar = (SeekBar) findViewById( R.id.Brake_On_Stop_Seek_Bar );
		seekBar.setProgress( brakeStrengthOptimal );
		}
	}
	protected class BrakeOnStopIncrementListener implements View.OnClickListener {
		public void onClick(View v) {
		SeekBar seekBar = (SeekBar) findViewById( R.id.Brake_On_Stop_Seek_Bar );
		// Clamped to max minus min, the last valid seek bar position.
		int brakeOnStop = seekBar.getProgress() + 1;
		int brakeOnStopMax = org.solbeto.SolbeTo_32.EscConfig.maxBrakeOnStop - org.solbeto.SolbeTo_32.EscConfig.minBrakeOnStop;
		if( brakeOnStop > brakeOnStopMax )
			brakeOnStop = brakeOnStopMax;
		seekBar.setProgress( brakeOnStop );
		}
	}
	
	protected class CurrentProtResetListener implements View.OnClickListener {
		public void onClick(View v) {
		int currentProtOptimal = org.solbeto.SolbeTo_32.EscConfig.defaultCurrentProtection - org.solbeto.SolbeTo_32.EscConfig.minCurrentProtection;
		SeekBar seekBar = (SeekBar) findViewById( R.id.Current_Prot_Seek_Bar );
		seekBar.setProgress( currentProtOptimal );
		}
	}
	protected class CurrentProtDecrementListener implements View.OnClickListener {
		public void onClick(View v) {
		SeekBar seekBar = (SeekBar) findViewById( R.id.Current_Prot_Seek_Bar );
		// Clamped at 0, which corresponds to the minimum current protection.
		int currentProt = seekBar.getProgress() - 1;
		if( currentProt < 0 )
			currentProt = 0;
		seekBar.setProgress( currentProt );
		}
	}
	
	protected class TempProtIncrement implements View.OnClickListener {
		public void onClick(View v) {
		SeekBar seekBar = (SeekBar) findViewById( R.id.Temperature_Prot_Seek_Bar );
		// Clamped to the top of the seek bar range, max minus min.
		int tempProt = seekBar.getProgress() + 1;
		int maxTempProt = org.solbeto.SolbeTo_32.EscConfig.maxTemperatureProtection - org.solbeto.SolbeTo_32.EscConfig.minTemperatureProtection;
		if( tempProt > maxTempProt )
			tempProt = maxTempProt;
		seekBar.setProgress( tempProt );
		}
	}

	protected class DemagCompIncrementListener implements View.OnClickListener {
		public void onClick(View v) {
		SeekBar seekBar = (SeekBar) findViewById( R.id.Demag_Comp_Seek_Bar );
		// Clamped to the top of the seek bar range, max minus min.
		int demagComp = seekBar.getProgress() + 1;
		int maxDemagComp = org.solbeto.SolbeTo_32.EscConfig.maxDemagCompensation - org.solbeto.SolbeTo_32.EscConfig.minDemagCompensation;
		if( demagComp > maxDemagComp )
			demagComp = maxDemagComp;
		seekBar.setProgress( demagComp );
		}
	}
	
	protected class TimingDefaultListener implements View.OnClickListener {
		public void onClick(View v) {
		// Progress is stored relative to minTiming, so the default is shifted by that minimum.
		int timingOptimal = org.solbeto.SolbeTo_32.EscConfig.defaultTiming - org.solbeto.SolbeTo_32.EscConfig.minTiming;
		SeekBar seekBar = (SeekBar) findViewById( R.id.Timing_Seek_Bar );
		seekBar.setProgress( timingOptimal );
		}
	}

	private String buildEscStatusText() {
	    String str = "";
	    // Only the first four slots are shown, so escSelected needs at least four entries and each
	    // escTelemetry row needs at least twelve bytes.
	    for (int i = 0; i < 4; i++) {
	        if (!escSelected[i]) continue;
	        str += "ESC " + (i + 1) + ": ";

	        // Byte 3 holds the detected input signal type
	        if (escTelemetry[i][3] > 0 && escTelemetry[i][3] <= 6) {
	            if (escTelemetry[i][3] == 1) str += "PWM signal: ";
	            if (escTelemetry[i][3] == 2) str += "OneShot125 signal: ";
	            if (escTelemetry[i][3] == 3) str += "OneShot42 signal: ";
	            if (escTelemetry[i][3] == 4) str += "MultiShot signal: ";
	            if (escTelemetry[i][3] == 5) str += "DShot signal: ";
	            if (escTelemetry[i][3] == 6) str += "ProShot signal: ";
	            // On narrow screens the frame counters wrap onto an indented second line.
	            if (screenWidthDp < 800) str += "\n     ";

	            // Good and bad frame counters are little-endian 32-bit values
	            str += (escTelemetry[i][7] << 24 & 0xFF000000) + (escTelemetry[i][6] << 16 & 0xFF0000) + (escTelemetry[i][5] << 8 & 0xFF00) + (escTelemetry[i][4] & 0xFF);
	            str += " Good / ";
	            str += (escTelemetry[i][11] << 24 & 0xFF000000) + (escTelemetry[i][10] << 16 & 0xFF0000) + (escTelemetry[i][9] << 8 & 0xFF00) + (escTelemetry[i][8] & 0xFF);
	            str += " Bad frames\n";
	        } else {
	            str += "Unknown input signal\n";
	        }
	    }
	    // This text is shown when no slot is selected.
	    if (str.equals("")) str = "No valid ESC detected";
	    return str;
	}

	/**
	 * Returns false both when no adapter exists and when the enable prompt has been launched. In
	 * the second case the outcome arrives later through onActivityResult with request code 13. The
	 * prompt is suppressed while connected.
	 */
	public boolean ensureBluetoothEnabled() {
	    bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	    if (bluetoothAdapter == null) {
	        Toast.makeText(this.getApplicationContext(), "Bluetooth Device Not Available", Toast.LENGTH_LONG).show();
	        return false;
	    }
	    if (!bluetoothAdapter.isEnabled()) {
	        if (!connected) {
	            Intent enableBTIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE");
	            startActivityForResult(enableBTIntent, 13);
	        }
	        return false;
	    }
	    return true;
	}

	public boolean startBleScan() {
	    // A result of -1 means the location permission is denied, and discovery is not started.
	    // The runtime request exists only from API 23, so on older releases this just returns
	    // false. Otherwise the result arrives later with request code 11.
	    int permCheck = android.support.v4.a.a_2.a(this, "android.permission.ACCESS_COARSE_LOCATION");
	    if (permCheck == -1) {
	        if (android.os.Build.VERSION.SDK_INT >= 23) {
	            requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 11);
	        }
	        return false;
	    }
	    // A running discovery is cancelled and given 500 ms to stop before a new one starts. The
	    // sleep blocks the calling thread.
	    if (bluetoothAdapter.isDiscovering()) {
	        bluetoothAdapter.cancelDiscovery();
	        android.os.SystemClock.sleep(500);
	    }
	    if (!bluetoothAdapter.isEnabled()) {
	        Toast.makeText(this, "Failed enable Bluetooth", Toast.LENGTH_LONG).show();
	        return false;
	    }
	    // The found-device count is reset before discovery so this scan's results are counted from
	    // zero.
	    bluetoothDeviceCount = 0;
	    if (!bluetoothAdapter.startDiscovery()) {
	        Toast.makeText(this, "Failed to start Bluetooth scan", Toast.LENGTH_LONG).show();
	        return false;
	    }
	    return true;
	}

	public void refreshUsbDevices() {
	    bleConnected = false;
	    canReadSettings = true;
	    autoRefreshPending = true;
	    // Any open USB or Bluetooth link is torn down before the list is rebuilt. Both teardown
	    // paths also reset the ESC panels.
	    if (usbConnection != null) disconnectUsb();
	    if (bluetoothAdapter != null) disconnectBluetooth();
	    connectingInProgress = false;
	    
	    Spinner spinner = (Spinner) findViewById(R.id.USB_Device_Spinner);
	    Iterator<UsbDevice> iterator = usbManager.getDeviceList().values().iterator();
	    selectedUsbDevice = null;
	    usbDeviceAdapter.clear();
	    
	    // Spinner position i maps to usbDevices[i] and usbDeviceIds[i]. This holds because every
	    // enumerated device adds exactly one adapter entry, in the same order. Both arrays are
	    // cleared first so no stale entry survives from an earlier scan.
	    for (int i = 0; i < 256; i++) {
	        usbDevices[i] = null;
	        usbDeviceIds[i] = 0;
	    }
	    int deviceCount = 0;
	    int knownDeviceCount = 0;
	    // With no devices the adapter holds only the "Scan USB" placeholder, and usbDevices[0]
	    // stays null.
	    if (!iterator.hasNext()) {
	        usbDeviceAdapter.add("Scan USB");
	        spinner.setPressed(false);
	        Toast.makeText(this, "No USB devices found", 0).show();
	    }
	    while (iterator.hasNext()) {
	        UsbDevice device = iterator.next();
	        int chipId = classifyDevice(device.getVendorId(), device.getProductId());
	        if (chipId == 1) {
	            usbDeviceAdapter.add("CP210x Device");
	            usbDeviceIds[deviceCount] = 1;
	            usbDevices[deviceCount] = device;
	            knownDeviceCount++;
	        } else if (chipId == 2) {
	            usbDeviceAdapter.add("FT232 Device");
	            usbDeviceIds[deviceCount] = 2;
	            usbDevices[deviceCount] = device;
	            knownDeviceCount++;
	        } else if (chipId == 3) {
	            usbDeviceAdapter.add("CH34x Device");
	            usbDeviceIds[deviceCount] = 3;
	            usbDevices[deviceCount] = device;
	            knownDeviceCount++;
	        } else if (chipId == 4) {
	            usbDeviceAdapter.add("STM VCP Device");
	            usbDeviceIds[deviceCount] = 4;
	            usbDevices[deviceCount] = device;
	            knownDeviceCount++;
	        } else if (chipId == 5) {
	            usbDeviceAdapter.add("STM HID Device");
	            usbDeviceIds[deviceCount] = 5;
	            usbDevices[deviceCount] = device;
	            knownDeviceCount++;
	        } else {
	            usbDeviceAdapter.add("Unknown Device: " + device.getVendorId() + "/" + device.getProductId());
	            usbDeviceIds[deviceCount] = 0;
	            usbDevices[deviceCount] = device;
	        }
	        deviceCount++;
	    }
	    // Only the first device is usable on these API levels, so the user is warned when more
	    // than one is attached.
	    if (deviceCount > 1 && (android.os.Build.VERSION.SDK_INT == 21 || android.os.Build.VERSION.SDK_INT == 22)) {
	        android.support.v7.app.b.a builder = new android.support.v7.app.b.a(appContext);
	        builder.a("Warning");
	        builder.b("Android 5.0 and 5.1 are not able to handle more than one USB device");
	        builder.a(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
	            public void onClick(android.content.DialogInterface dialog, int which) { }
	        });
	        builder.a(android.R.drawable.ic_dialog_alert);
	        // Any exception from the final call is swallowed so the refresh still completes.
	        try { builder.c(); } catch (Exception e) { }
	    }
	    usbDeviceAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
	    spinner.setAdapter(usbDeviceAdapter);
	    // With exactly one recognised device, the spinner is left unpressed rather than opened for
	    // a choice.
	    if (knownDeviceCount == 1) spinner.setPressed(false);
	    if (knownDeviceCount > 0) {
	        ((TextView) findViewById(R.id.Connect)).setText("Connect");
	        findViewById(R.id.Connect).setEnabled(true);
	    } else {
	        ((TextView) findViewById(R.id.Connect)).setText("Connect");
	        findViewById(R.id.Connect).setEnabled(false);
	    }
	    findViewById(R.id.Read).setEnabled(false);
	    findViewById(R.id.Write).setEnabled(false);
	    resetAllControls();
	    for (int slot = 0; slot < 4; slot++) updateEscSlot(slot);
	    for (int panel = 0; panel < 4; panel++) setupEscPanel(panel);
	    ((CheckBox) findViewById(R.id.ESC_Sel0)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel1)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel2)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel3)).setChecked(true);
	    ((TextView) findViewById(R.id.Connect)).setText("Connect");
	    findViewById(R.id.Read).setEnabled(false);
	    findViewById(R.id.Write).setEnabled(false);
	    // Make the window touchable again and release the orientation lock
	    getWindow().clearFlags(16);
	    setRequestedOrientation(-1);
	}


	public void refreshBleDevices() {
	    bleConnected = false;
	    canReadSettings = true;
	    autoRefreshPending = true;
	    if (bluetoothGatt != null) bluetoothGatt.close();
	    if (usbConnection != null) disconnectUsb();
	    if (bluetoothAdapter != null) disconnectBluetooth();
	    connectingInProgress = false;
	    // The adapter is cleared even when disconnectBluetooth was skipped. ensureBluetoothEnabled
	    // below must run before startBleScan, because it fetches the adapter again and
	    // startBleScan dereferences it.
	    bluetoothAdapter = null;
	    bluetoothDevice = null;
	    bluetoothGatt = null;
	    gattService = null;
	    bleCharacteristic = null;
	    gattCharacteristic = null;
	    
	    // If enabling or scanning fails, the spinner falls back to the "Scan Bluetooth"
	    // placeholder instead of "Scanning.....".
	    if (ensureBluetoothEnabled()) {
	        if (startBleScan()) {
	            bluetoothDeviceAdapter.clear();
	            bluetoothDeviceAdapter.add("Scanning.....");
	            bluetoothDeviceAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
	            Spinner bleSpinner = (Spinner) findViewById(R.id.BLE_Device_Spinner);
	            bleSpinner.setAdapter(bluetoothDeviceAdapter);
	            bleSpinner.setSelection(0);
	            // Block touches and lock the orientation while scanning
	            getWindow().setFlags(16, 16);
	            setRequestedOrientation(14);
	        } else {
	            bluetoothDeviceAdapter.clear();
	            bluetoothDeviceAdapter.add("Scan Bluetooth");
	            bluetoothDeviceAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
	            Spinner bleSpinner = (Spinner) findViewById(R.id.BLE_Device_Spinner);
	            bleSpinner.setAdapter(bluetoothDeviceAdapter);
	            bleSpinner.setSelection(0);
	        }
	    } else {
	        bluetoothDeviceAdapter.clear();
	        bluetoothDeviceAdapter.add("Scan Bluetooth");
	        bluetoothDeviceAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
	        Spinner bleSpinner = (Spinner) findViewById(R.id.BLE_Device_Spinner);
	        bleSpinner.setAdapter(bluetoothDeviceAdapter);
	        bleSpinner.setSelection(0);
	    }
	    ((Spinner) findViewById(R.id.BLE_Device_Spinner)).setPressed(false);
	    resetAllControls();
	    for (int slot = 0; slot < 4; slot++) updateEscSlot(slot);
	    for (int panel = 0; panel < 4; panel++) setupEscPanel(panel);
	    ((CheckBox) findViewById(R.id.ESC_Sel0)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel1)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel2)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel3)).setChecked(true);
	    ((TextView) findViewById(R.id.Connect)).setText("Connect");
	    // Connect stays disabled until a Bluetooth device has been found.
	    findViewById(R.id.Connect).setEnabled(false);
	    findViewById(R.id.Read).setEnabled(false);
	    findViewById(R.id.Write).setEnabled(false);
	}


	/**
	 * Returns an empty string on success, otherwise the last error message. connectingInProgress
	 * is set only on the success paths.
	 */
	private String openUsbDevice() {
	    String errorMsg = "";
	    canReadSettings = true;
	    autoRefreshPending = true;
	    // A null connection means the device could not be opened.
	    usbConnection = usbManager.openDevice(selectedUsbDevice);
	    if (usbConnection != null) {
	        usbInterface = null;
	        usbInterface1 = null;
	        usbInterface2 = null;
	        // Types 1 to 3 use interface 0, with endpoint 0 as input and endpoint 1 as output.
	        // Each is then set to 115200 baud through its own helper.
	        if (usbDeviceType == 1) {
	            if (selectedUsbDevice.getInterfaceCount() > 0) {
	                usbInterface = selectedUsbDevice.getInterface(0);
	                usbInEndpoint = usbInterface.getEndpoint(0);
	                usbOutEndpoint = usbInterface.getEndpoint(1);
	                // Claiming with force set to true detaches any kernel driver bound to the
	                // interface.
	                if (usbConnection.claimInterface(usbInterface, true)) {
	                    if (eepromLayout.sendBaudSetup(usbConnection, 115200)) {
	                        connectingInProgress = true;
	                    } else {
	                        errorMsg = "Unable to configure USB device";
	                    }
	                } else {
	                    errorMsg = "Unable to claim USB connection";
	                }
	            } else {
	                errorMsg = "Unable to connect to USB interface - plug/unplug USB device";
	            }
	        } else if (usbDeviceType == 2) {
	            if (selectedUsbDevice.getInterfaceCount() > 0) {
	                usbInterface = selectedUsbDevice.getInterface(0);
	                usbInEndpoint = usbInterface.getEndpoint(0);
	                usbOutEndpoint = usbInterface.getEndpoint(1);
	                if (usbConnection.claimInterface(usbInterface, true)) {
	                    if (escResponseParser.initDevice(usbConnection, 115200)) {
	                        connectingInProgress = true;
	                    } else {
	                        errorMsg = "Unable to configure USB device";
	                    }
	                } else {
	                    errorMsg = "Unable to claim USB connection";
	                }
	            } else {
	                errorMsg = "Unable to connect to USB interface - plug/unplug USB device";
	            }
	        } else if (usbDeviceType == 3) {
	            if (selectedUsbDevice.getInterfaceCount() > 0) {
	                usbInterface = selectedUsbDevice.getInterface(0);
	                usbInEndpoint = usbInterface.getEndpoint(0);
	                usbOutEndpoint = usbInterface.getEndpoint(1);
	                if (usbConnection.claimInterface(usbInterface, true)) {
	                    if (escTelemetry2.configureBaud(usbConnection, 115200)) {
	                        connectingInProgress = true;
	                    } else {
	                        errorMsg = "Unable to configure USB device";
	                    }
	                } else {
	                    errorMsg = "Unable to claim USB connection";
	                }
	            } else {
	                errorMsg = "Unable to connect to USB interface - plug/unplug USB device";
	            }
	        } else if (usbDeviceType == 4) {
	            // Type 4 needs at least two interfaces. It claims both and reads from endpoint 1
	            // and writes to endpoint 0 of the second one, with no baud setup.
	            if (selectedUsbDevice.getInterfaceCount() > 1) {
	                usbInterface = selectedUsbDevice.getInterface(0);
	                usbInterface1 = selectedUsbDevice.getInterface(1);
	                usbInEndpoint = usbInterface1.getEndpoint(1);
	                usbOutEndpoint = usbInterface1.getEndpoint(0);
	                if (!usbConnection.claimInterface(usbInterface, true) || 
	                    !usbConnection.claimInterface(usbInterface1, true)) {
	                    errorMsg = "Unable to claim USB connection";
	                } else {
	                    connectingInProgress = true;
	                }
	            } else {
	                errorMsg = "Unable to connect to USB interface - plug/unplug USB device";
	            }
	        } else if (usbDeviceType == 5) {
	            // Type 5 uses interfaces 1 and 2, so it needs more than two interfaces. Its
	            // endpoints come from interface 2.
	            if (selectedUsbDevice.getInterfaceCount() > 2) {
	                usbInterface = selectedUsbDevice.getInterface(1);
	                usbInterface1 = selectedUsbDevice.getInterface(2);
	                usbInterface2 = selectedUsbDevice.getInterface(2);
	                usbInEndpoint = usbInterface2.getEndpoint(1);
	                usbOutEndpoint = usbInterface2.getEndpoint(0);
	                if (!usbConnection.claimInterface(usbInterface, true) || 
	                    !usbConnection.claimInterface(usbInterface1, true) || 
	                    !usbConnection.claimInterface(usbInterface2, true)) {
	                    errorMsg = "Unable to claim USB connection";
	                } else {
	                    connectingInProgress = true;
	                }
	            } else {
	                errorMsg = "Unable to connect to USB interface - plug/unplug USB device";
	            }
	        } else {
	            errorMsg = "Unknown USB device";
	        }
	    } else {
	        errorMsg = "Unable to connect to USB device";
	    }
	    // This check runs last, so its message replaces any earlier error whenever either endpoint
	    // is missing.
	    if (usbInEndpoint == null || usbOutEndpoint == null) {
	        errorMsg = "Unable to setup USB read/write access";
	    }
	    return errorMsg;
	}


	/**
	 * Order matters here: the type 1 port reset still needs the open connection, and interfaces
	 * are released before the connection is closed.
	 */
	private void disconnectUsb() {
	    if (multiEscMode) org.solbeto.SolbeTo_32.EscProgrammer.areCoreSettingsEqual();
	    if (usbDeviceType == 1) eepromLayout.resetPort(usbConnection);
	    if (usbInterface != null) usbConnection.releaseInterface(usbInterface);
	    if (usbInterface1 != null) usbConnection.releaseInterface(usbInterface1);
	    if (usbInterface2 != null) usbConnection.releaseInterface(usbInterface2);
	    if (usbConnection != null) usbConnection.close();
	    usbConnection = null;
	    bleConnected = false;
	    canReadSettings = true;
	    autoRefreshPending = true;
	    resetAllControls();
	    for (int slot = 0; slot < 4; slot++) updateEscSlot(slot);
	    for (int panel = 0; panel < 4; panel++) setupEscPanel(panel);
	    ((CheckBox) findViewById(R.id.ESC_Sel0)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel1)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel2)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel3)).setChecked(true);
	    Spinner usbSpinner = (Spinner) findViewById(R.id.USB_Device_Spinner);
	    usbDeviceAdapter.clear();
	    usbDeviceAdapter.add("Scan USB");
	    usbSpinner.setSelection(0);
	    usbSpinner.setAdapter(usbDeviceAdapter);
	    // connectingInProgress is read here before it is cleared below, so the toast appears only
	    // if a link was up.
	    if (connectingInProgress) Toast.makeText(this, "USB disconnected", 0).show();
	    ((TextView) findViewById(R.id.Connect)).setText("Connect");
	    findViewById(R.id.Read).setEnabled(false);
	    findViewById(R.id.Write).setEnabled(false);
	    connectingInProgress = false;
	    getWindow().clearFlags(16);
	    setRequestedOrientation(-1);
	}

	private void disconnectBluetooth() {
	    if (multiEscMode) org.solbeto.SolbeTo_32.EscProgrammer.areCoreSettingsEqual();
	    // The GATT is closed before its reference is dropped, so the link is released rather than
	    // left open.
	    if (bluetoothGatt != null) bluetoothGatt.close();
	    bluetoothAdapter = null;
	    bluetoothDevice = null;
	    bluetoothGatt = null;
	    gattService = null;
	    bleCharacteristic = null;
	    gattCharacteristic = null;
	    bluetoothConnected = false;
	    bleConnected = false;
	    canReadSettings = true;
	    autoRefreshPending = true;
	    resetAllControls();
	    for (int slot = 0; slot < 4; slot++) updateEscSlot(slot);
	    for (int panel = 0; panel < 4; panel++) setupEscPanel(panel);
	    ((CheckBox) findViewById(R.id.ESC_Sel0)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel1)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel2)).setChecked(true);
	    ((CheckBox) findViewById(R.id.ESC_Sel3)).setChecked(true);
	    Spinner bleSpinner = (Spinner) findViewById(R.id.BLE_Device_Spinner);
	    bluetoothDeviceAdapter.clear();
	    bluetoothDeviceAdapter.add("Scan Bluetooth");
	    bleSpinner.setSelection(0);
	    bleSpinner.setAdapter(bluetoothDeviceAdapter);
	    // This toast relies on connectingInProgress being read before it is cleared below.
	    if (connectingInProgress) Toast.makeText(this, "Bluetooth disconnected", 0).show();
	    ((TextView) findViewById(R.id.Connect)).setText("Connect");
	    // Connect stays disabled until a new Bluetooth scan finds a device.
	    findViewById(R.id.Connect).setEnabled(false);
	    findViewById(R.id.Read).setEnabled(false);
	    findViewById(R.id.Write).setEnabled(false);
	    connectingInProgress = false;
	    getWindow().clearFlags(16);
	    setRequestedOrientation(-1);
	}

}
