package org.solbeto.SolbeTo_32;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Main settings screen; the connection and ESC state lives in static fields shared with other
 * code.
 * Activity holding the per-ESC settings panels. The panel setup below handles ESC numbers 0 to 3.
 * The static per-ESC arrays are shared by all instances and indexed by ESC id. The revision-text
 * methods read them, so they must exist and be long enough for the id used.
 * escSettings holds one byte row per ESC and is public and static, so every instance and other
 * classes share the same rows.
 * Connection state is kept in static fields so other classes can read it. usbDevices and
 * usbDeviceIds run parallel to the USB spinner entries.
 * Hosts the ESC settings screen. State lives in static fields, so it is shared by every instance
 * of this Activity and outlives any single instance while the class stays loaded.
 * Main screen: chooses a USB or Bluetooth link, runs read and write tasks, and steps the settings
 * controls. Link and device state is static, so it is shared by every instance of this activity.
 * Activity whose static fields hold the state shared between the read task and the UI; each
 * per-ESC array is indexed by ESC slot 0 to 3.
 */
@SuppressWarnings({"FieldCanBeLocal", "unused", "SpellCheckingInspection", "UnusedAssignment"})
public class MainActivity extends AppCompatActivity
{

	// <editor-fold defaultstate="collapsed" desc="Members">
	public static int escVersionMinor;
	public static int escVersionPatch;
	public static int settingC, settingD, settingE, settingF, settingG;
	public static boolean bleConnected, canReadSettings, autoRefreshPending;
	public static Context appContext;
	/**
	 * Lists of USB and Bluetooth devices are capped at 256 entries.
	 */
	public static UsbDevice[] usbDevices = new UsbDevice[256];
	public static int[] usbDeviceIds = new int[256];
	private static int usbDeviceIndex;
	private static UsbManager usbManager;
	private static UsbDevice selectedUsbDevice;
	public static UsbDeviceConnection usbConnection;
	public static UsbEndpoint usbInEndpoint, usbOutEndpoint;
	private static UsbInterface usbInterface, usbInterface1, usbInterface2;
	private static PendingIntent usbPermissionIntent;
	private static ArrayAdapter<CharSequence> usbDeviceAdapter;
	private static boolean busy, flagL;
	public static boolean connected;
	public static int countG;
	public static UsbBootloaderSetup bootloaderSetup = new UsbBootloaderSetup();
	public static UsbSerialInitializer serialInitializer = new UsbSerialInitializer();
	public static UsbPortConfigurator portConfigurator = new UsbPortConfigurator();
	public static BluetoothAdapter bluetoothAdapter = null;
	public static BluetoothDevice[] bluetoothDevices = new BluetoothDevice[256];
	public static int bluetoothDeviceCount, bleReceivedCount, countX;
	public static String fcName;
	public static BluetoothDevice[] bleDevices = new BluetoothDevice[256];
	private static BluetoothDevice bluetoothDevice = null;
	public static BluetoothGatt bluetoothGatt = null;
	private static BluetoothGattService gattService = null;
	public static BluetoothGattCharacteristic bleCharacteristic = null;
	private static BluetoothGattCharacteristic gattCharacteristic = null;
	private static ArrayAdapter<CharSequence> bluetoothDeviceAdapter;
	private static boolean bluetoothConnected = false;
	public static boolean bleReady, bleWriteBusy = false;
	public static int countZ;
	public static int packetSize = 32;
	/**
	 * 20 bytes is the default BLE attribute payload: the 23-byte minimum MTU less 3 bytes of
	 * header.
	 */
	public static int bleWriteChunkSize = 20;
	public static boolean connectingInProgress = false;
	/**
	 * Incoming BLE notification data collects here, with bleReceivedCount as the write position.
	 */
	public static byte[] receiveBuffer = new byte[1200];
	public static byte[] transmitBuffer = new byte[1200];
	private static int[][]  cipherKeys = new int[1][4], cipherKeysAlt = new int[1][4]; 
	public static boolean multiEscMode;
	public static boolean[] escSelected = new boolean[4];
	public static byte[] escIds = new byte[4];
	public static char[] escIdChars = new char[4];
	/**
	 * These per-unit arrays are all sized 4, so valid indices run 0 to 3.
	 */
	public static byte[][] rawPages = new byte[4][256];
	public static byte[][] escSettings = new byte[4][256];
	public static byte[][] escTelemetry = new byte[4][16];
	public static byte[][] escSerialNumbers = new byte[4][16];
	public static boolean[] escRevisionValid = new boolean[4];
	public static boolean[] escLegacyRevisionValid = new boolean[4];
	public static boolean[] activated = new boolean[4];
	public static boolean[] escFlags = new boolean[4];
	public static boolean[] escFlashFailed = new boolean[4];
	public static int[] versionAddresses = new int[4];
	public static int[] settingsAddresses = new int[4];
	public static int[] telemetryAddresses = new int[4];
	public static int[] activationAddresses = new int[4];
	public static int[] serialNumberAddresses = new int[4];
	// The protocol class and the flash screen use these names for the same arrays.
	public static byte[] musicBytes = transmitBuffer, rawSettings = receiveBuffer, deviceTypes2 = escIds;
	public static char[] charBuffer = escIdChars;
	public static byte[][] escFlashImage = rawPages;
	public static boolean[] escFailed = escFlashFailed, escFlashed = escFlags;
	public static final int bufferSize = packetSize, blePacketSize = bleWriteChunkSize;
	protected class MaxAccelDefaultListener implements View.OnClickListener {
 		public void onClick(View v) {
 			// The seek bar's progress counts from the setting's minimum, so the default is stored
 			// as an offset. For example, a default of 5 with a minimum of 1 gives progress 4.
 			int maxAccelerationDefault = EscConfig.maxAcceleration - EscConfig.maxAccelerationMin;
 			((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(maxAccelerationDefault);
 		}
	}
	/**
	 * Seek bar progress is an offset from the parameter minimum, so 0 is the lowest position and
	 * the value is clamped there.
	 */
	protected class MaxAccelerationDecrementListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int newMaxAccelerationValue = ((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).getProgress() - 1;
 			// Progress 0 is the setting's minimum, so stepping down stops there.
 			if (newMaxAccelerationValue < 0) newMaxAccelerationValue = 0;
 			((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(newMaxAccelerationValue);
 		}
	}
	protected class TempProtIncrement implements View.OnClickListener {
 		public void onClick(View v) {
 			int newTemperatureValue = ((SeekBar)findViewById(R.id.Temperature_Prot_Seek_Bar)).getProgress() + 1;
 			// The top of the bar is max minus min. For example, a range of 0 to 10 allows progress
 			// 0 to 10, and one step past that is held at 10.
 			if (newTemperatureValue > EscConfig.temperatureMax - EscConfig.temperatureMin) newTemperatureValue = EscConfig.temperatureMax - EscConfig.temperatureMin;
 			((SeekBar)findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(newTemperatureValue);
 		}
	}
	protected class DemagCompDecrementListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int newDemagCompValue = ((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() - 1;
 			// Clamped at progress 0, the lowest value the bar represents.
 			if (newDemagCompValue < 0) newDemagCompValue = 0;
 			((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(newDemagCompValue);
 		}
	}
	protected class RampupPowerDefaultListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int rampupPowerDefault = EscConfig.rampupDefault - EscConfig.rampupMin;
 			((SeekBar)findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(rampupPowerDefault);
 		}
	}
	protected class RampupPowerDecreaseListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int newRampupPowerValue = ((SeekBar)findViewById(R.id.Rampup_Power_Seek_Bar)).getProgress() - 1;
 			// Clamped at progress 0, the lowest value the bar represents.
 			if (newRampupPowerValue < 0) newRampupPowerValue = 0;
 			((SeekBar)findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(newRampupPowerValue);
 		}
	}
	protected class TimingDefaultListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int timingDefault = EscConfig.timingDefault - EscConfig.timingMin;
 			((SeekBar)findViewById(R.id.Timing_Seek_Bar)).setProgress(timingDefault);
 		}
	}
	protected class TimingDecrementListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int newTimingValue = ((SeekBar)findViewById(R.id.Timing_Seek_Bar)).getProgress() - 1;
 			// Clamped at progress 0, the lowest value the bar represents.
 			if (newTimingValue < 0) newTimingValue = 0;
 			((SeekBar)findViewById(R.id.Timing_Seek_Bar)).setProgress(newTimingValue);
 		}
	}
	// </editor-fold>
	

	// <editor-fold defaultstate="collapsed" desc="USB">
	public final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
  		public void onReceive(Context context, Intent intent) {
   			String action = intent.getAction();
   			if ("com.android.example.USB_PERMISSION".equals(action)) {
	    		synchronized (this) {
	     			connectingInProgress = false;
	     			// A missing extra defaults to false and is handled as a denial.
	     			boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
	     			if (permissionGranted) {
	      				if (selectedUsbDevice != null) {
	      					new UsbConnectTask().execute();
            				findViewById(R.id.Connect ).setEnabled(false);
							findViewById(R.id.Read    ).setEnabled(false);
							findViewById(R.id.Write   ).setEnabled(false);			// disable write while busy
							// Touch input is blocked and rotation locked while UsbConnectTask
							// runs. A rotation would otherwise recreate the activity in the middle
							// of connecting.
							getWindow().setFlags(       WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
							setRequestedOrientation(    ActivityInfo.SCREEN_ORIENTATION_LOCKED);
	      				} else {
	      					Toast.makeText(MainActivity.this, "USB device not present", Toast.LENGTH_SHORT).show();
							findViewById(R.id.Read    ).setEnabled(false);
							findViewById(R.id.Write   ).setEnabled(false);			// disable write while no device
							// Without a device, the list is rebuilt so a stale entry can't be
							// chosen again.
							refreshUsbDevices();
	      				}
	     			} else {
	     				Toast.makeText(MainActivity.this, "USB access denied", Toast.LENGTH_SHORT).show();
						findViewById(R.id.Read    ).setEnabled(false);
						findViewById(R.id.Write   ).setEnabled(false);			// disable write while no access
						refreshUsbDevices();
	     			}
	    		}
  			}
 		}
	};
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="Bluetooth">
	// Callback for list of Bluetooth devices
    public final BroadcastReceiver bluetoothScanReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            	String bluetoothDeviceName    = device.getName();
            	String bluetoothDeviceAddress = device.getAddress();
                if (device != null && bluetoothDeviceName != null) {
                	// Only device names starting with SBBUA_ or SBF4_ are listed. The count never
                	// passes 256, the array length, so later finds are ignored.
                	if (bluetoothDeviceName.startsWith("SBBUA_", 0) && bluetoothDeviceCount < bluetoothDevices.length) {
	                	bluetoothDevices[bluetoothDeviceCount] = device;  
	                	// bleDevices and bluetoothDevices share one index, so entry i in each is
	                	// the same device.
	                	bleDevices[bluetoothDeviceCount] = bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);			// Build object based on mac address
	                	bluetoothDeviceCount++;
                	}	
                	if (bluetoothDeviceName.startsWith("SBF4_", 0) && bluetoothDeviceCount < bluetoothDevices.length) {
	                	bluetoothDevices[bluetoothDeviceCount] = device;  
	                	bleDevices[bluetoothDeviceCount] = bluetoothAdapter.getRemoteDevice(bluetoothDeviceAddress);			// Build object based on mac address
	                	bluetoothDeviceCount++;
                	}
                }
            }
            // When discovery is finished
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            	Spinner spinner = (Spinner) findViewById(R.id.BLE_Device_Spinner);
            	bluetoothDeviceAdapter.clear();
	            // With no matches, a placeholder entry is shown and Connect stays disabled.
	            if (bluetoothDeviceCount > 0) {
	                for (int deviceIndex = 0; deviceIndex < bluetoothDeviceCount; deviceIndex++) {
		            	String bluetoothDeviceName = bluetoothDevices[deviceIndex].getName();
		            	bluetoothDeviceAdapter.add(bluetoothDeviceName);								// Pull the device names from the devices list for display
	                }
	                spinner.setAdapter(bluetoothDeviceAdapter);
					if (bluetoothDeviceCount > 1) {
						// The list opens on its own only when there is a choice to make. A single
						// device is already selected.
						spinner.performClick();														// Open the list only if more than one option
					}
    				((TextView)findViewById(R.id.Connect )).setText("Connect");
				 	findViewById(R.id.Connect ).setEnabled(true);
	                
	            } else {
			    	bluetoothDeviceAdapter.add("Scan Bluetooth");
			    	spinner.setSelection(0);
			    	spinner.setAdapter(bluetoothDeviceAdapter);
	            	Toast.makeText(MainActivity.this, "No Bluetooth devices found", Toast.LENGTH_SHORT).show();
	            	((TextView)findViewById(R.id.Connect )).setText("Connect");
					findViewById(R.id.Connect ).setEnabled(false);
	            }
				// Touch and rotation are restored after every scan, whether or not devices were
				// found.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    };

    // Various call back conditions for bluetoothGatt
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				// Clearing the flag before discoverServices lets the next onServicesDiscovered run
				// the setup once more.
				bluetoothConnected = false;
				bluetoothGatt.discoverServices();
				connectingInProgress = true;
			}
		}
		
		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (!bluetoothConnected) {
			    boolean serviceRegistrationSuccess = true;
			    // Status 0 is BluetoothGatt.GATT_SUCCESS. Any other status skips the service
			    // search and is reported as a failure below.
			    if (status == 0) {
			    	List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
					for (BluetoothGattService gattService : gattServices) {
						
				    	String serviceUuid = gattService.getUuid().toString();
						if( serviceUuid.equalsIgnoreCase("00001000-0000-1000-8000-00805f9b34fb")) {
							MainActivity.gattService = gattService; 
							bleCharacteristic = MainActivity.gattService.getCharacteristic(UUID.fromString("00001001-0000-1000-8000-00805f9b34fb"));
							gattCharacteristic = MainActivity.gattService.getCharacteristic(UUID.fromString("00001002-0000-1000-8000-00805f9b34fb"));
							
							// Each registration step runs only if every earlier one succeeded, so
							// the first failure is kept and the rest are skipped. A missing
							// characteristic fails before the first step.
							serviceRegistrationSuccess = bleCharacteristic != null && gattCharacteristic != null;
							if (serviceRegistrationSuccess) serviceRegistrationSuccess = bluetoothGatt.setCharacteristicNotification(bleCharacteristic, true);
							if (serviceRegistrationSuccess) serviceRegistrationSuccess = bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
							
						    // 0x2902 is the standard client characteristic configuration
						    // descriptor. Writing ENABLE_NOTIFICATION_VALUE to it turns
						    // notifications on at the device, not just in the local stack.
						    BluetoothGattDescriptor descriptor = serviceRegistrationSuccess ? gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) : null;
				            if (descriptor != null) {
				            	if (serviceRegistrationSuccess) serviceRegistrationSuccess = descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				            	if (serviceRegistrationSuccess) serviceRegistrationSuccess = bluetoothGatt.writeDescriptor(descriptor);
				            } else {
				        		// A missing descriptor counts as failure, because notifications
				        		// would never reach onCharacteristicChanged.
				        		serviceRegistrationSuccess = false;
				            }														
						} 
					}
			    }
				// Setup fails on a nonzero status, on either characteristic being null, or on any
				// failed registration step. The controls are then unlocked, with Connect disabled,
				// on the UI thread: this callback runs on a binder thread.
				if ((status != 0 || bleCharacteristic == null || gattCharacteristic == null || !serviceRegistrationSuccess)) {
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(MainActivity.this, "Bluetooth connect failed", Toast.LENGTH_LONG).show();
							((TextView)findViewById(R.id.Connect )).setText("Connect");
							findViewById(R.id.Connect ).setEnabled(false);
							findViewById(R.id.Read    ).setEnabled(false);
							findViewById(R.id.Write   ).setEnabled(false);			// disable write while no device
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
						}
					});
				} else {
					new BleConnectTask().execute();
				}				
			}
			// This is set after the first discovery result, so later onServicesDiscovered calls
			// for the same connection do nothing. onConnectionStateChange clears it, so a new
			// connection runs this again.
			bluetoothConnected = true;
		}

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	    	// A write acknowledgement from the peripheral clears bleWriteBusy, whatever the status.
	    	MainActivity.bleWriteBusy = false;
		}
 
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] bleBuffer = characteristic.getValue();
			if (bleBuffer != null) {
				final int bytesRead = bleBuffer.length;
				// Each notified byte is copied to receiveBuffer at bleReceivedCount, which then
				// advances. Copying stops when bleReceivedCount is negative or reaches 1200, so any
				// excess bytes are dropped.
				for (int i = 0; i < bytesRead && bleReceivedCount >= 0 && bleReceivedCount < receiveBuffer.length; i++) receiveBuffer[bleReceivedCount++] = bleBuffer[i];
			}
	    }
 	};

    private static int screenWidthDp;

    public static boolean activityReady;
    public static int assembledKey, usbDeviceCount;
    private static boolean keyboardVisible;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is cleared at the start of every creation of the activity.
        activityReady = false;

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.Toolbar));

        appContext = this;

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        // The broadcast action must match the filter registered below, or permission results never
        // reach usbPermissionReceiver.
        usbPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        // This uses the same action string as the PendingIntent above.
        IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
        registerReceiver(usbPermissionReceiver, filter);

        cipherKeysAlt[0][0] = -2114206185;
        // Found devices and the end of discovery both go to one receiver.
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        bluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(bluetoothScanReceiver, bluetoothFilter);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        // The density comes from the resources, while the width comes from the default display's
        // metrics.
        float density = appContext.getResources().getDisplayMetrics().density;
        int screenWidthPixels = outMetrics.widthPixels;
        // This converts pixels to density-independent pixels. Example: 1080 px at density 3.0
        // gives 360 dp, which then drives the layout adjustment.
        screenWidthDp = (int) (screenWidthPixels / density);

        adjustLayoutForWidth(screenWidthDp);

        findViewById(R.id.USB_Device_Spinner).setOnTouchListener(new BleScanTouchListener());

        usbDeviceAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_blue);
        usbDeviceAdapter.clear();
        // "Scan USB" is the first spinner entry and is added before refreshUsbDevices runs.
        usbDeviceAdapter.add("Scan USB");
        refreshUsbDevices();

        findViewById(R.id.BLE_Device_Spinner).setOnTouchListener(new UsbScanTouchListener());

        bluetoothDeviceAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_blue);
        bluetoothDeviceAdapter.clear();
        // "Scan Bluetooth" is the first spinner entry, set before the adapter is attached.
        bluetoothDeviceAdapter.add("Scan Bluetooth");
        Spinner spinnerBle = (Spinner) findViewById(R.id.BLE_Device_Spinner);
        bluetoothDeviceAdapter.setDropDownViewResource(R.layout.spinner_item_blue);
        spinnerBle.setAdapter(bluetoothDeviceAdapter);

        findViewById(R.id.Connect).setOnClickListener(new ConnectClickListener());

        findViewById(R.id.Read).setOnClickListener(new ReadClickListener());

        findViewById(R.id.Write).setOnClickListener(new WriteClickListener());

        // Write's enabled state is also saved and restored by the keyboard listener below. Any
        // change to when Write is enabled must allow for that.
        findViewById(R.id.Read).setEnabled(false);
        findViewById(R.id.Write).setEnabled(false);

        ((CheckBox) findViewById(R.id.ESC_Sel0)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Each checkbox index 0..3 is passed unchanged to setupEscPanel when checked and
                // to setEscControlsDimmed when unchecked.
                if (isChecked)
                    setupEscPanel(0);
                else
                    setEscControlsDimmed(0);
            }
        });

        ((CheckBox) findViewById(R.id.ESC_Sel1)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    setupEscPanel(1);
                else
                    setEscControlsDimmed(1);
            }
        });

        ((CheckBox) findViewById(R.id.ESC_Sel2)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    setupEscPanel(2);
                else
                    setEscControlsDimmed(2);
            }
        });

        ((CheckBox) findViewById(R.id.ESC_Sel3)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked)
                    setupEscPanel(3);
                else
                    setEscControlsDimmed(3);
            }
        });

        // A timing of 0 is shown as "Auto". The seek listener applies the same rule.
        if (EscConfig.timingDefault == 0)
            ((TextView) findViewById(R.id.Timing_Text)).setText(appContext.getString(R.string.timing) + " " + "Auto");
        else
            ((TextView) findViewById(R.id.Timing_Text)).setText(appContext.getString(R.string.timing) + " " + String.valueOf(EscConfig.timingDefault) + " deg");

        cipherKeys[0][0] = 1911670295;
        findViewById(R.id.Timing_Dec).setOnClickListener(new TimingDecrementListener());

        findViewById(R.id.Timing_Inc).setOnClickListener(new TimingIncreaseListener());

        findViewById(R.id.Timing_Home).setOnClickListener(new TimingDefaultListener());

        ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setMax(EscConfig.timingMax - EscConfig.timingMin);
        ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setProgress(EscConfig.timingDefault - EscConfig.timingMin);
        ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Each seek listener keeps its own value. It is overwritten on every progress change
            // and holds no state between calls.
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek progress starts at 0, so it is offset by the minimum. A stored value equal
                // to timingMin sits at progress 0.
                value = progress + EscConfig.timingMin;

                // Home is visible only while the bar differs from the loaded value. Setting the
                // progress back therefore hides it again.
                if (value == EscConfig.timingDefault)
                    findViewById(R.id.Timing_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Timing_Home).setVisibility(View.VISIBLE);

                if (value == 0)
                    ((TextView) findViewById(R.id.Timing_Text)).setText(appContext.getString(R.string.timing) + " " + "Auto");
                else
                    ((TextView) findViewById(R.id.Timing_Text)).setText(appContext.getString(R.string.timing) + " " + String.valueOf(value) + " deg");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((TextView) findViewById(R.id.Pwm_Text)).setText(appContext.getString(R.string.pwm_frequency) + " " + String.valueOf(EscConfig.pwmDefault) + " kHz");

        findViewById(R.id.Pwm_Dec).setOnClickListener(new PwmDecreaseListener());

        findViewById(R.id.Pwm_Inc).setOnClickListener(new PwmIncreaseListener());

        findViewById(R.id.Pwm_Home).setOnClickListener(new PwmResetListener());
        cipherKeysAlt[0][1] = -1635661567;
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setMax(EscConfig.pwmMax - EscConfig.pwmMin);
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(EscConfig.pwmDefault - EscConfig.pwmMin);
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the same offset scheme: progress 0 is pwmFrequencyMin.
                value = progress + EscConfig.pwmMin;

                if (value == EscConfig.pwmDefault)
                    findViewById(R.id.Pwm_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Pwm_Home).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.Pwm_Text)).setText(appContext.getString(R.string.pwm_frequency) + " " + String.valueOf(value) + " kHz");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((TextView) findViewById(R.id.Rampup_Power_Text)).setText(appContext.getString(R.string.rampup_power) + " " + String.valueOf(EscConfig.rampupDefault) + " %");

        findViewById(R.id.Rampup_Power_Dec).setOnClickListener(new RampupPowerDecreaseListener());

        findViewById(R.id.Rampup_Power_Inc).setOnClickListener(new RampupPowerIncreaseListener());

        findViewById(R.id.Rampup_Power_Home).setOnClickListener(new RampupPowerDefaultListener());

        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setMax(EscConfig.rampupMax - EscConfig.rampupMin);
        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(EscConfig.rampupDefault - EscConfig.rampupMin);
        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the same offset scheme: progress 0 is rampupPowerMin.
                value = progress + EscConfig.rampupMin;

                if (value == EscConfig.rampupDefault)
                    findViewById(R.id.Rampup_Power_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Rampup_Power_Home).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.Rampup_Power_Text)).setText(appContext.getString(R.string.rampup_power) + " " + String.valueOf(value) + " %");

            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Demag comp codes: 1 shows Off, 2 shows Low, anything else shows High.
        if (EscConfig.demagDefault == 1)
            ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "Off");
        else if (EscConfig.demagDefault == 2)
            ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "Low");
        else
            ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "High");

        findViewById(R.id.Demag_Comp_Dec).setOnClickListener(new DemagCompDecrementListener());

        findViewById(R.id.Demag_Comp_Inc).setOnClickListener(new DemagCompIncrementListener());
        cipherKeys[0][1] = 512280833;
        findViewById(R.id.Demag_Comp_Home).setOnClickListener(new DemagCompResetListener());

        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setMax(EscConfig.demagMax - EscConfig.demagMin);
        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(EscConfig.demagDefault - EscConfig.demagMin);
        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.demagMin;

                if (value == EscConfig.demagDefault)
                    findViewById(R.id.Demag_Comp_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Demag_Comp_Home).setVisibility(View.VISIBLE);

                // This uses the same 1/2/other mapping as the initial label.
                if (value == 1)
                    ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "Off");
                else if (value == 2)
                    ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "Low");
                else
                    ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "High");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The minimum temperature value means the protection is off. Only values above it are
        // shown in degrees.
        if (EscConfig.temperatureDefault == EscConfig.temperatureMin)
            ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + "Off");
        else
            ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + String.valueOf(EscConfig.temperatureDefault) + " deg C");

        findViewById(R.id.Temperature_Prot_Dec).setOnClickListener(new TemperatureProtDecreaseListener());

        findViewById(R.id.Temperature_Prot_Inc).setOnClickListener(new TempProtIncrement());

        findViewById(R.id.Temperature_Prot_Home).setOnClickListener(new TemperatureProtResetListener());

        cipherKeysAlt[0][2] = 698481236;
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setMax(EscConfig.temperatureMax - EscConfig.temperatureMin);
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(EscConfig.temperatureDefault - EscConfig.temperatureMin);
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.temperatureMin;

                if (value == EscConfig.temperatureDefault)
                    findViewById(R.id.Temperature_Prot_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Temperature_Prot_Home).setVisibility(View.VISIBLE);

                // The bottom of the bar reads "Off", matching the initial label.
                if (value == EscConfig.temperatureMin)
                    ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + "Off");
                else
                    ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + String.valueOf(value) + " deg C");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((TextView) findViewById(R.id.Current_Sense_Cal_Text)).setText(appContext.getString(R.string.current_sense_cal) + " " + String.valueOf(EscConfig.currentSenseCal - 100) + " %");
        cipherKeys[0][2] = 547746900;

        findViewById(R.id.Current_Sense_Cal_Dec).setOnClickListener(new CurrentSenseCalDecreaseListener());

        findViewById(R.id.Current_Sense_Cal_Inc).setOnClickListener(new CurrentSenseCalIncreaseListener());

        findViewById(R.id.Current_Sense_Cal_Home).setOnClickListener(new CurrentSenseCalResetListener());

        ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setMax(EscConfig.currentSenseCalMax - EscConfig.currentSenseCalMin);
        ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(EscConfig.currentSenseCal - EscConfig.currentSenseCalMin);
        ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is offset by currentSenseCalMin. The live label then subtracts 100, so
                // a value of 110 reads "10 %".
                value = progress + EscConfig.currentSenseCalMin;

                if (value == EscConfig.currentSenseCal)
                    findViewById(R.id.Current_Sense_Cal_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Current_Sense_Cal_Home).setVisibility(View.VISIBLE);

                ((TextView) findViewById(R.id.Current_Sense_Cal_Text)).setText(appContext.getString(R.string.current_sense_cal) + " " + String.valueOf(value - 100) + " %");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The minimum current value means the protection is off.
        if (EscConfig.currentProtection == EscConfig.currentProtMin)
            ((TextView) findViewById(R.id.Current_Prot_Text)).setText(appContext.getString(R.string.current_prot) + " " + "Off");
        else
            ((TextView) findViewById(R.id.Current_Prot_Text)).setText(appContext.getString(R.string.current_prot) + " " + String.valueOf(EscConfig.currentProtection) + " A");

        findViewById(R.id.Current_Prot_Dec).setOnClickListener(new CurrentProtDecrementListener());

        findViewById(R.id.Current_Prot_Inc).setOnClickListener(new CurrentProtIncrementListener());
        cipherDelta = -1644167168;
        findViewById(R.id.Current_Prot_Home).setOnClickListener(new CurrentProtResetListener());
        ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setMax(EscConfig.currentProtMax - EscConfig.currentProtMin);
        ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(EscConfig.currentProtection - EscConfig.currentProtMin);
        ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.currentProtMin;

                if (value == EscConfig.currentProtection)
                    findViewById(R.id.Current_Prot_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Current_Prot_Home).setVisibility(View.VISIBLE);

                // The bottom of the bar reads "Off", matching the initial label.
                if (value == EscConfig.currentProtMin)
                    ((TextView) findViewById(R.id.Current_Prot_Text)).setText(appContext.getString(R.string.current_prot) + " " + "Off");
                else
                    ((TextView) findViewById(R.id.Current_Prot_Text)).setText(appContext.getString(R.string.current_prot) + " " + String.valueOf(value) + " A");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Voltage is stored in tenths. Example: 33 is shown as 3.3 V/cell. The minimum value means
        // off.
        if (EscConfig.lowVoltageProtection == EscConfig.voltageProtMin)
            ((TextView) findViewById(R.id.Voltage_Prot_Text)).setText(appContext.getString(R.string.voltage_prot) + " " + "Off");
        else
            ((TextView) findViewById(R.id.Voltage_Prot_Text)).setText(appContext.getString(R.string.voltage_prot) + " " + String.valueOf(((float) EscConfig.lowVoltageProtection) / 10f) + " V/cell");

        findViewById(R.id.Voltage_Prot_Dec).setOnClickListener(new VoltageProtDecreaseListener());

        findViewById(R.id.Voltage_Prot_Inc).setOnClickListener(new VoltageProtIncreaseListener());
        cipherKeysAlt[0][3] = 830616756;

        findViewById(R.id.Voltage_Prot_Home).setOnClickListener(new VoltageProtResetListener());
        ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setMax(EscConfig.voltageProtMax - EscConfig.voltageProtMin);
        ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setProgress(EscConfig.lowVoltageProtection - EscConfig.voltageProtMin);
        ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.voltageProtMin;

                if (value == EscConfig.lowVoltageProtection)
                    findViewById(R.id.Voltage_Prot_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Voltage_Prot_Home).setVisibility(View.VISIBLE);

                // The value is divided by 10 for display. The minimum reads "Off".
                if (value == EscConfig.voltageProtMin)
                    ((TextView) findViewById(R.id.Voltage_Prot_Text)).setText(appContext.getString(R.string.voltage_prot) + " " + "Off");
                else
                    ((TextView) findViewById(R.id.Voltage_Prot_Text)).setText(appContext.getString(R.string.voltage_prot) + " " + String.valueOf(((float) value) / 10f) + " V/cell");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Acceleration is stored in tenths of %/ms. Example: 5 shows 0.5 %/ms, and 0 shows
        // "Maximum".
        if (EscConfig.maxAcceleration == 0)
            ((TextView) findViewById(R.id.Max_Acceleration_Text)).setText(appContext.getString(R.string.max_acceleration) + " " + "Maximum");
        else
            ((TextView) findViewById(R.id.Max_Acceleration_Text)).setText(appContext.getString(R.string.max_acceleration) + " " + String.valueOf(((float) EscConfig.maxAcceleration) / 10f) + " %/ms");

        findViewById(R.id.Max_Acceleration_Dec).setOnClickListener(new MaxAccelerationDecrementListener());

        findViewById(R.id.Max_Acceleration_Inc).setOnClickListener(new MaxAccelIncreaseListener());

        findViewById(R.id.Max_Acceleration_Home).setOnClickListener(new MaxAccelDefaultListener());

        ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setMax(EscConfig.maxAccelerationMax - EscConfig.maxAccelerationMin);
        ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(EscConfig.maxAcceleration - EscConfig.maxAccelerationMin);
        ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.maxAccelerationMin;

                if (value == EscConfig.maxAcceleration)
                    findViewById(R.id.Max_Acceleration_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Max_Acceleration_Home).setVisibility(View.VISIBLE);

                // 0 reads "Maximum". Other values are divided by 10 like the initial label.
                if (value == 0)
                    ((TextView) findViewById(R.id.Max_Acceleration_Text)).setText(appContext.getString(R.string.max_acceleration) + " " + "Maximum");
                else
                    ((TextView) findViewById(R.id.Max_Acceleration_Text)).setText(appContext.getString(R.string.max_acceleration) + " " + String.valueOf(((float) value) / 10f) + " %/ms");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // A brake value of 0 is shown as "Off". Other values are in percent.
        if (EscConfig.brakeOnStop == 0)
            ((TextView) findViewById(R.id.Brake_On_Stop_Text)).setText(appContext.getString(R.string.brake_on_stop) + " " + "Off");
        else
            ((TextView) findViewById(R.id.Brake_On_Stop_Text)).setText(appContext.getString(R.string.brake_on_stop) + " " + String.valueOf(EscConfig.brakeOnStop) + " %");

        findViewById(R.id.Brake_On_Stop_Dec).setOnClickListener(new BrakeOnStopDecreaseListener());
        cipherKeys[0][3] = 827667636;

        findViewById(R.id.Brake_On_Stop_Inc).setOnClickListener(new BrakeOnStopIncrementListener());

        findViewById(R.id.Brake_On_Stop_Home).setOnClickListener(new BrakeOnStopResetListener());

        ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setMax(EscConfig.brakeOnStopMax - EscConfig.brakeOnStopMin);
        ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(EscConfig.brakeOnStop - EscConfig.brakeOnStopMin);
        ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.brakeOnStopMin;

                if (value == EscConfig.brakeOnStop)
                    findViewById(R.id.Brake_On_Stop_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Brake_On_Stop_Home).setVisibility(View.VISIBLE);

                // 0 reads "Off", matching the initial label.
                if (value == 0)
                    ((TextView) findViewById(R.id.Brake_On_Stop_Text)).setText(appContext.getString(R.string.brake_on_stop) + " " + "Off");
                else
                    ((TextView) findViewById(R.id.Brake_On_Stop_Text)).setText(appContext.getString(R.string.brake_on_stop) + " " + String.valueOf(value) + " %");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Each switch label follows the loaded flag. The checked state is set before the listener
        // is attached, so that first setChecked does not run it.
        if (!EscConfig.sineMode)
            ((TextView) findViewById(R.id.Sine_Mode_Text)).setText("Off");
        else
            ((TextView) findViewById(R.id.Sine_Mode_Text)).setText("On");

        ((SwitchCompat) findViewById(R.id.Sine_Mode_Switch)).setChecked(EscConfig.sineMode);

        cipherDelta |= 0x300000 | 0x70000;

        findViewById(R.id.Sine_Mode_Home).setOnClickListener(new SineModeHomeClickListener());

        ((SwitchCompat) findViewById(R.id.Sine_Mode_Switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Home shows only while the switch differs from the loaded flag. Resetting the
                // switch fires this listener and hides Home.
                if (isChecked == EscConfig.sineMode)
                    findViewById(R.id.Sine_Mode_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Sine_Mode_Home).setVisibility(View.VISIBLE);

                if (!isChecked)
                    ((TextView) findViewById(R.id.Sine_Mode_Text)).setText("Off");
                else
                    ((TextView) findViewById(R.id.Sine_Mode_Text)).setText("On");
            }
        });

        if (!EscConfig.nonDampedMode)
            ((TextView) findViewById(R.id.Non_Damped_Mode_Text)).setText("Off");
        else
            ((TextView) findViewById(R.id.Non_Damped_Mode_Text)).setText("On");

        ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(EscConfig.nonDampedMode);

        findViewById(R.id.Non_Damped_Mode_Home).setOnClickListener(new NonDampedModeListener());

        ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the same Home rule as the other switches: visible only while the switch
                // differs from the loaded flag.
                if (isChecked == EscConfig.nonDampedMode)
                    findViewById(R.id.Non_Damped_Mode_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Non_Damped_Mode_Home).setVisibility(View.VISIBLE);

                if (!isChecked)
                    ((TextView) findViewById(R.id.Non_Damped_Mode_Text)).setText("Off");
                else
                    ((TextView) findViewById(R.id.Non_Damped_Mode_Text)).setText("On");
            }
        });

        if (!EscConfig.lowRpmPowerProt)
            ((TextView) findViewById(R.id.Low_Rpm_Power_Prot_Text)).setText("Off");
        else
            ((TextView) findViewById(R.id.Low_Rpm_Power_Prot_Text)).setText("On");

        ((SwitchCompat) findViewById(R.id.Low_Rpm_Power_Prot_Switch)).setChecked(EscConfig.lowRpmPowerProt);

        findViewById(R.id.Low_Rpm_Power_Prot_Home).setOnClickListener(new LowRpmPowerProtHomeClickListener());

        ((SwitchCompat) findViewById(R.id.Low_Rpm_Power_Prot_Switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the same Home rule as the other switches.
                if (isChecked == EscConfig.lowRpmPowerProt)
                    findViewById(R.id.Low_Rpm_Power_Prot_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Low_Rpm_Power_Prot_Home).setVisibility(View.VISIBLE);

                if (!isChecked)
                    ((TextView) findViewById(R.id.Low_Rpm_Power_Prot_Text)).setText("Off");
                else
                    ((TextView) findViewById(R.id.Low_Rpm_Power_Prot_Text)).setText("On");
            }
        });

        if (!EscConfig.stallProtection)
            ((TextView) findViewById(R.id.Full_Stall_Prot_Text)).setText("Off");
        else
            ((TextView) findViewById(R.id.Full_Stall_Prot_Text)).setText("On");

        ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(EscConfig.stallProtection);

        findViewById(R.id.Full_Stall_Prot_Home).setOnClickListener(new FullStallProtResetListener());

        ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the same Home rule as the other switches.
                if (isChecked == EscConfig.stallProtection)
                    findViewById(R.id.Full_Stall_Prot_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Full_Stall_Prot_Home).setVisibility(View.VISIBLE);

                if (!isChecked)
                    ((TextView) findViewById(R.id.Full_Stall_Prot_Text)).setText("Off");
                else
                    ((TextView) findViewById(R.id.Full_Stall_Prot_Text)).setText("On");
            }
        });

        if (!EscConfig.autoTelemetry)
            ((TextView) findViewById(R.id.Auto_Telemetry_Text)).setText("Off");
        else
            ((TextView) findViewById(R.id.Auto_Telemetry_Text)).setText("On");

        ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(EscConfig.autoTelemetry);

        findViewById(R.id.Auto_Telemetry_Home).setOnClickListener(new AutoTelemetryListener());

        ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the same Home rule as the other switches.
                if (isChecked == EscConfig.autoTelemetry)
                    findViewById(R.id.Auto_Telemetry_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Auto_Telemetry_Home).setVisibility(View.VISIBLE);

                if (!isChecked)
                    ((TextView) findViewById(R.id.Auto_Telemetry_Text)).setText("Off");
                else
                    ((TextView) findViewById(R.id.Auto_Telemetry_Text)).setText("On");
            }
        });

        findViewById(R.id.Beeps_Home).setOnClickListener(new BeepSettingsReset());

        ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(EscConfig.beepStrength), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(EscConfig.beaconStrength), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Beacon_Delay)).setText(String.valueOf(EscConfig.beaconDelay), TextView.BufferType.EDITABLE);

        ((CheckBox) findViewById(R.id.Music_On)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox caption mirrors its own state.
                if (isChecked) {
                    ((CheckBox) findViewById(R.id.Music_On)).setText("On");
                } else {
                    ((CheckBox) findViewById(R.id.Music_On)).setText("Off");
                }
            }
        });

        findViewById(R.id.Music_Home).setOnClickListener(new MusicResetListener());

        Spinner spinner0 = (Spinner) findViewById(R.id.Dir0_Spinner);
        ArrayAdapter<CharSequence> adapter0 = ArrayAdapter.createFromResource(this,
                R.array.direction_array_soft, R.layout.spinner_item_blue);
        adapter0.setDropDownViewResource(R.layout.spinner_item_blue);
        spinner0.setAdapter(adapter0);

        Spinner spinner1 = (Spinner) findViewById(R.id.Dir1_Spinner);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(this,
                R.array.direction_array_soft, R.layout.spinner_item_blue);
        adapter1.setDropDownViewResource(R.layout.spinner_item_blue);
        cipherDelta |= 0x7900;
        spinner1.setAdapter(adapter1);

        Spinner spinner2 = (Spinner) findViewById(R.id.Dir2_Spinner);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
                R.array.direction_array_soft, R.layout.spinner_item_blue);
        adapter2.setDropDownViewResource(R.layout.spinner_item_blue);
        spinner2.setAdapter(adapter2);

        Spinner spinner3 = (Spinner) findViewById(R.id.Dir3_Spinner);
        ArrayAdapter<CharSequence> adapter3 = ArrayAdapter.createFromResource(this,
                R.array.direction_array_soft, R.layout.spinner_item_blue);
        adapter3.setDropDownViewResource(R.layout.spinner_item_blue);
        spinner3.setAdapter(adapter3);

        ((CheckBox) findViewById(R.id.Throttle_Cal_Enable)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox caption mirrors its own state.
                if (isChecked) {
                    ((CheckBox) findViewById(R.id.Throttle_Cal_Enable)).setText("Enabled");
                } else {
                    ((CheckBox) findViewById(R.id.Throttle_Cal_Enable)).setText("Disabled");
                }
            }
        });

        findViewById(R.id.Throttle_Cal_Home).setOnClickListener(new ThrottleCalResetListener());

        ((EditText) findViewById(R.id.Throttle_Cal_Min0)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Min1)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Min2)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Min3)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
        cipherDelta |= 0xb9;

        ((EditText) findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);

        ((EditText) findViewById(R.id.Throttle_Cal_Max0)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Max1)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Max2)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Max3)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);

        // set a global layout listener which will be called when the layout pass is completed and the view is drawn
        findViewById(android.R.id.content).getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visibleDisplayFrame = new Rect();

                findViewById(R.id.Scroll_View).getWindowVisibleDisplayFrame(visibleDisplayFrame);

                // This is the height hidden below the visible frame. Example: a root of 2000 px
                // with a frame bottom of 1200 gives 800, which is over the 200 px threshold.
                int heightDiff = findViewById(R.id.Scroll_View).getRootView().getHeight() - visibleDisplayFrame.bottom;

                // More than 10% of the screen covered: the soft keyboard is taken as shown, and Write is disabled meanwhile
                if (heightDiff > findViewById(R.id.Scroll_View).getRootView().getHeight() * 0.1) {

                    // If the notes field still holds the default resource text, it is emptied so
                    // typing starts from a blank field. This repeats on each layout pass while the
                    // keyboard is shown.
                    if (((EditText) findViewById(R.id.Music_Notes)).getText().toString().equals(getResources().getString(R.string.music_notes)))
                        ((EditText) findViewById(R.id.Music_Notes)).setText("");

                    // Write's state is saved only on the hidden-to-shown transition. Later passes
                    // while the keyboard stays up would otherwise save the already-disabled state.
                    if (!keyboardVisible) {
                        // Here busy holds whether Write was enabled before the keyboard appeared.
                        // It is restored at the hide transition.
                        busy = findViewById(R.id.Write).isEnabled();
                        findViewById(R.id.Write).setEnabled(false);
                    }

                    keyboardVisible = true;
                } else {
                    // All field validation below runs once, on the shown-to-hidden transition.
                    // Edits are checked and written back only after the keyboard closes.
                    if (keyboardVisible) {
                        // Write returns to exactly the saved state, so it is not enabled if it was
                        // disabled before editing began.
                        if (busy)
                            findViewById(R.id.Write).setEnabled(true);
                        else
                            findViewById(R.id.Write).setEnabled(false);
                        // Focus moves to the layout first so none of the edited fields keeps focus
                        // once the keyboard is gone.
                        findViewById(R.id.Relative_Layout).requestFocus();
                        findViewById(R.id.Beep_Volume).clearFocus();
                        findViewById(R.id.Beacon_Volume).clearFocus();
                        findViewById(R.id.Beacon_Delay).clearFocus();
                        findViewById(R.id.Music_Notes).clearFocus();
                        findViewById(R.id.Music_Length).clearFocus();
                        findViewById(R.id.Music_Interval).clearFocus();

                        findViewById(R.id.Throttle_Cal_Min0).clearFocus();
                        findViewById(R.id.Throttle_Cal_Min1).clearFocus();
                        findViewById(R.id.Throttle_Cal_Min2).clearFocus();
                        findViewById(R.id.Throttle_Cal_Min3).clearFocus();

                        findViewById(R.id.Throttle_Cal_Center0).clearFocus();
                        findViewById(R.id.Throttle_Cal_Center1).clearFocus();
                        findViewById(R.id.Throttle_Cal_Center2).clearFocus();
                        findViewById(R.id.Throttle_Cal_Center3).clearFocus();

                        findViewById(R.id.Throttle_Cal_Max0).clearFocus();
                        findViewById(R.id.Throttle_Cal_Max1).clearFocus();
                        findViewById(R.id.Throttle_Cal_Max2).clearFocus();
                        findViewById(R.id.Throttle_Cal_Max3).clearFocus();

                        // Beep volume
                        findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
                        int beepVolume;
                        String beepVolumeString = ((EditText) findViewById(R.id.Beep_Volume)).getText().toString();

                        try {
                            // Zero is displayed as "Off", so that text must map back to 0. Without
                            // this check the next validation would fail to parse it and reset the
                            // field to the default.
                            if (beepVolumeString.equals("Off"))
                                beepVolume = 0;
                            else
                                beepVolume = Integer.parseInt(beepVolumeString);
                            // Beep volume is held to 0..254. A value too large for an int throws
                            // and gets the default instead of being clamped.
                            if (beepVolume < 0) beepVolume = 0;
                            if (beepVolume > 254) beepVolume = 254;
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            beepVolume = EscConfig.beepStrength;
                        }
                        // The value written back is the clamped one, so the field always shows
                        // what will be compared against the loaded value.
                        if (beepVolume == 0)
                            ((EditText) findViewById(R.id.Beep_Volume)).setText("Off", TextView.BufferType.EDITABLE);
                        else
                            ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(beepVolume), TextView.BufferType.EDITABLE);
                        // Beeps_Home is hidden above and shown again if any of the three beep
                        // fields differs from its loaded value.
                        if (beepVolume != EscConfig.beepStrength)
                            findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);

                        // Beacon volume
                        int beaconVolume;
                        String beaconVolumeString = ((EditText) findViewById(R.id.Beacon_Volume)).getText().toString();

                        try {
                            // "Off" maps to 0, matching how a zero volume is written back below.
                            if (beaconVolumeString.equals("Off"))
                                beaconVolume = 0;
                            else
                                beaconVolume = Integer.parseInt(beaconVolumeString);
                            // Beacon volume is held to 0..255, one step wider than beep volume.
                            if (beaconVolume < 0) beaconVolume = 0;
                            if (beaconVolume > 255) beaconVolume = 255;
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            beaconVolume = EscConfig.beaconStrength;
                        }
                        if (beaconVolume == 0)
                            ((EditText) findViewById(R.id.Beacon_Volume)).setText("Off", TextView.BufferType.EDITABLE);
                        else
                            ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(beaconVolume), TextView.BufferType.EDITABLE);
                        if (beaconVolume != EscConfig.beaconStrength)
                            findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);

                        // Beacon delay
                        int beaconInterval;
                        String beaconIntervalString = ((EditText) findViewById(R.id.Beacon_Delay)).getText().toString();

                        try {
                            // "Off" maps to 0, matching how a zero delay is written back below.
                            if (beaconIntervalString.equals("Off"))
                                beaconInterval = 0;
                            else
                                beaconInterval = Integer.parseInt(beaconIntervalString);
                            // Beacon delay is held to 0..3600.
                            if (beaconInterval < 0) beaconInterval = 0;
                            if (beaconInterval > 3600) beaconInterval = 3600;
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            beaconInterval = EscConfig.beaconDelay;
                        }
                        if (beaconInterval == 0)
                            ((EditText) findViewById(R.id.Beacon_Delay)).setText("Off", TextView.BufferType.EDITABLE);
                        else
                            ((EditText) findViewById(R.id.Beacon_Delay)).setText(String.valueOf(beaconInterval), TextView.BufferType.EDITABLE);
                        if (beaconInterval != EscConfig.beaconDelay)
                            findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);

                        parseMusicNotes(false);

                        // Music length and interval
                        findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
                        int musicLength;
                        String musicLengthString = ((EditText) findViewById(R.id.Music_Length)).getText().toString();

                        // Music length has no "Off" form. Any non-number, including empty text,
                        // resets it to the loaded length.
                        try {
                            musicLength = Integer.parseInt(musicLengthString);
                            // Music length is held to 0..15.
                            if (musicLength < 0) musicLength = 0;
                            if (musicLength > 15) musicLength = 15;
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            musicLength = EscConfig.musicLength;
                        }
                        // Music_Home was hidden above and becomes visible if either length or
                        // interval differs from its loaded value.
                        if (musicLength != EscConfig.musicLength)
                            findViewById(R.id.Music_Home).setVisibility(View.VISIBLE);

                        // Music interval is held to 0..15 like length. When both are 15 only the
                        // written-back interval becomes 14. The Home check just above compares the
                        // value before that change.
                        int musicInterval;
                        String musicIntervalString = ((EditText) findViewById(R.id.Music_Interval)).getText().toString();

                        try {
                            musicInterval = Integer.parseInt(musicIntervalString);
                            if (musicInterval < 0) musicInterval = 0;
                            if (musicInterval > 15) musicInterval = 15;
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            musicInterval = EscConfig.musicInterval;
                        }
                        if (musicInterval != EscConfig.musicInterval)
                            findViewById(R.id.Music_Home).setVisibility(View.VISIBLE);

                        // Length and interval are not both allowed to be 15
                        int shownMusicInterval = musicLength == 15 && musicInterval == 15 ? 14 : musicInterval;
                        ((EditText) findViewById(R.id.Music_Length)).setText(String.valueOf(musicLength), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Music_Interval)).setText(String.valueOf(shownMusicInterval), TextView.BufferType.EDITABLE);

                        // Throttle calibration: min, center and max are kept at least 70 apart
                        findViewById(R.id.Throttle_Cal_Home).setVisibility(View.INVISIBLE);

                        // Empty text, a non-number, or a number beyond int range all throw
                        // NumberFormatException. They fall back to the loaded pulse value and are
                        // not clamped.
                        int min0;
                        String min0String = ((EditText) findViewById(R.id.Throttle_Cal_Min0)).getText().toString();
                        try {
                            min0 = Integer.parseInt(min0String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            min0 = EscConfig.pulseMin;
                        }
                        int center0;
                        String center0String = ((EditText) findViewById(R.id.Throttle_Cal_Center0)).getText().toString();
                        try {
                            center0 = Integer.parseInt(center0String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            center0 = EscConfig.pulseCenter;
                        }
                        int max0;
                        String max0String = ((EditText) findViewById(R.id.Throttle_Cal_Max0)).getText().toString();
                        try {
                            max0 = Integer.parseInt(max0String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            max0 = EscConfig.pulseMax;
                        }
                        // The clamps run before the spacing rules, so a spacing rule can push a
                        // value back past a clamp. Example: 2000/1500/1000 ends as center 2070 and
                        // max 2140. Min has no upper clamp and max has no lower one.
                        if (min0 < 900) min0 = 900;
                        if (center0 < 970) center0 = 970;
                        if (center0 > 2030) center0 = 2030;
                        if (max0 > 2100) max0 = 2100;
                        // Rule 1: min must sit at least 70 below center. When max is above 1500,
                        // min is pulled down to center - 70. Otherwise center is pushed up to min
                        // + 70. Example: 1500/1500/1900 becomes min 1430.
                        if (min0 > center0 - 70) {
                            if (max0 > 1500)
                                min0 = center0 - 70;
                            else
                                center0 = min0 + 70;
                        }
                        // Rule 2: max must sit at least 70 above center. The 1500 test on max
                        // again picks the side: a high max pulls center down, a low max pushes max
                        // up. Example: 1000/1020/1050 first becomes center 1070, then max 1140.
                        if (max0 < center0 + 70) {
                            if (max0 > 1500)
                                center0 = max0 - 70;
                            else
                                max0 = center0 + 70;
                        }
                        // Rule 3: the whole span must be at least 140. A max above 1500 pulls min
                        // down to max - 140; otherwise max is pushed up to min + 140.
                        if (max0 - min0 < 140) {
                            if (max0 > 1500)
                                min0 = max0 - 140;
                            else
                                max0 = min0 + 140;
                        }
                        ((EditText) findViewById(R.id.Throttle_Cal_Min0)).setText(String.valueOf(min0), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(center0), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Max0)).setText(String.valueOf(max0), TextView.BufferType.EDITABLE);
                        // Home stays visible if any one of the three values differs from the
                        // loaded pulse values. The checks use the adjusted values, not the typed
                        // ones.
                        if (min0 != EscConfig.pulseMin)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (center0 != EscConfig.pulseCenter)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (max0 != EscConfig.pulseMax)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);

                        // Channel 1 follows the same parse, clamp and 70/140 spacing rules as
                        // channel 0, on its own fields.
                        int min1;
                        String min1String = ((EditText) findViewById(R.id.Throttle_Cal_Min1)).getText().toString();
                        try {
                            min1 = Integer.parseInt(min1String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            min1 = EscConfig.pulseMin;
                        }
                        int center1;
                        String center1String = ((EditText) findViewById(R.id.Throttle_Cal_Center1)).getText().toString();
                        try {
                            center1 = Integer.parseInt(center1String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            center1 = EscConfig.pulseCenter;
                        }
                        int max1;
                        String max1String = ((EditText) findViewById(R.id.Throttle_Cal_Max1)).getText().toString();
                        try {
                            max1 = Integer.parseInt(max1String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            max1 = EscConfig.pulseMax;
                        }
                        if (min1 < 900) min1 = 900;
                        if (center1 < 970) center1 = 970;
                        if (center1 > 2030) center1 = 2030;
                        if (max1 > 2100) max1 = 2100;
                        if (min1 > center1 - 70) {
                            if (max1 > 1500)
                                min1 = center1 - 70;
                            else
                                center1 = min1 + 70;
                        }
                        if (max1 < center1 + 70) {
                            if (max1 > 1500)
                                center1 = max1 - 70;
                            else
                                max1 = center1 + 70;
                        }
                        if (max1 - min1 < 140) {
                            if (max1 > 1500)
                                min1 = max1 - 140;
                            else
                                max1 = min1 + 140;
                        }
                        ((EditText) findViewById(R.id.Throttle_Cal_Min1)).setText(String.valueOf(min1), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(center1), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Max1)).setText(String.valueOf(max1), TextView.BufferType.EDITABLE);
                        if (min1 != EscConfig.pulseMin)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (center1 != EscConfig.pulseCenter)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (max1 != EscConfig.pulseMax)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);

                        // Channel 2 follows the same parse, clamp and 70/140 spacing rules as
                        // channel 0, on its own fields.
                        int min2;
                        String min2String = ((EditText) findViewById(R.id.Throttle_Cal_Min2)).getText().toString();
                        try {
                            min2 = Integer.parseInt(min2String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            min2 = EscConfig.pulseMin;
                        }
                        int center2;
                        String center2String = ((EditText) findViewById(R.id.Throttle_Cal_Center2)).getText().toString();
                        try {
                            center2 = Integer.parseInt(center2String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            center2 = EscConfig.pulseCenter;
                        }
                        int max2;
                        String max2String = ((EditText) findViewById(R.id.Throttle_Cal_Max2)).getText().toString();
                        try {
                            max2 = Integer.parseInt(max2String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            max2 = EscConfig.pulseMax;
                        }
                        if (min2 < 900) min2 = 900;
                        if (center2 < 970) center2 = 970;
                        if (center2 > 2030) center2 = 2030;
                        if (max2 > 2100) max2 = 2100;
                        if (min2 > center2 - 70) {
                            if (max2 > 1500)
                                min2 = center2 - 70;
                            else
                                center2 = min2 + 70;
                        }
                        if (max2 < center2 + 70) {
                            if (max2 > 1500)
                                center2 = max2 - 70;
                            else
                                max2 = center2 + 70;
                        }
                        if (max2 - min2 < 140) {
                            if (max2 > 1500)
                                min2 = max2 - 140;
                            else
                                max2 = min2 + 140;
                        }
                        ((EditText) findViewById(R.id.Throttle_Cal_Min2)).setText(String.valueOf(min2), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(center2), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Max2)).setText(String.valueOf(max2), TextView.BufferType.EDITABLE);
                        if (min2 != EscConfig.pulseMin)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (center2 != EscConfig.pulseCenter)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (max2 != EscConfig.pulseMax)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);

                        // Channel 3 follows the same parse, clamp and 70/140 spacing rules as
                        // channel 0, on its own fields.
                        int min3;
                        String min3String = ((EditText) findViewById(R.id.Throttle_Cal_Min3)).getText().toString();
                        try {
                            min3 = Integer.parseInt(min3String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            min3 = EscConfig.pulseMin;
                        }
                        int center3;
                        String center3String = ((EditText) findViewById(R.id.Throttle_Cal_Center3)).getText().toString();
                        try {
                            center3 = Integer.parseInt(center3String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            center3 = EscConfig.pulseCenter;
                        }
                        int max3;
                        String max3String = ((EditText) findViewById(R.id.Throttle_Cal_Max3)).getText().toString();
                        try {
                            max3 = Integer.parseInt(max3String);
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.this, "Not a valid number, reset to default", Toast.LENGTH_SHORT).show();
                            max3 = EscConfig.pulseMax;
                        }
                        if (min3 < 900) min3 = 900;
                        if (center3 < 970) center3 = 970;
                        if (center3 > 2030) center3 = 2030;
                        if (max3 > 2100) max3 = 2100;
                        if (min3 > center3 - 70) {
                            if (max3 > 1500)
                                min3 = center3 - 70;
                            else
                                center3 = min3 + 70;
                        }
                        if (max3 < center3 + 70) {
                            if (max3 > 1500)
                                center3 = max3 - 70;
                            else
                                max3 = center3 + 70;
                        }
                        if (max3 - min3 < 140) {
                            if (max3 > 1500)
                                min3 = max3 - 140;
                            else
                                max3 = min3 + 140;
                        }
                        ((EditText) findViewById(R.id.Throttle_Cal_Min3)).setText(String.valueOf(min3), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(center3), TextView.BufferType.EDITABLE);
                        ((EditText) findViewById(R.id.Throttle_Cal_Max3)).setText(String.valueOf(max3), TextView.BufferType.EDITABLE);
                        if (min3 != EscConfig.pulseMin)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (center3 != EscConfig.pulseCenter)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                        if (max3 != EscConfig.pulseMax)
                            findViewById(R.id.Throttle_Cal_Home).setVisibility(View.VISIBLE);
                    }
                    // This is reached on every pass where the keyboard is not taken as shown. The
                    // flag is reset whether or not validation just ran.
                    keyboardVisible = false;
                }
            }
        });
    }

    /**
     * This restores the music length and interval fields to the loaded values. setText does not
     * run the keyboard validation, so Home is hidden here directly.
     */
    protected class MusicResetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((EditText) findViewById(R.id.Music_Length)).setText(String.valueOf(EscConfig.musicLength), TextView.BufferType.EDITABLE);
            ((EditText) findViewById(R.id.Music_Interval)).setText(String.valueOf(EscConfig.musicInterval), TextView.BufferType.EDITABLE);
            findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * This restores all three beep fields to the loaded values and hides Home directly, since no
     * listener on these fields does it.
     */
    protected class BeepSettingsReset implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(EscConfig.beepStrength), TextView.BufferType.EDITABLE);
            ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(EscConfig.beaconStrength), TextView.BufferType.EDITABLE);
            ((EditText) findViewById(R.id.Beacon_Delay)).setText(String.valueOf(EscConfig.beaconDelay), TextView.BufferType.EDITABLE);

            findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Setting the switch back to the loaded flag fires its change listener, which hides
     * Auto_Telemetry_Home and updates the label.
     */
    protected class AutoTelemetryListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(EscConfig.autoTelemetry);
        }
    }

    /**
     * Setting the switch back to the loaded flag fires its change listener, which hides the Home
     * button and updates the label.
     */
    protected class FullStallProtResetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(EscConfig.stallProtection);
        }
    }

    /**
     * Setting the switch back to the loaded flag fires its change listener, which hides the Home
     * button and updates the label.
     */
    protected class LowRpmPowerProtHomeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Low_Rpm_Power_Prot_Switch)).setChecked(EscConfig.lowRpmPowerProt);
        }
    }

    /**
     * Setting the switch back to the loaded flag fires its change listener, which hides the Home
     * button and updates the label.
     */
    protected class NonDampedModeListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(EscConfig.nonDampedMode);
        }
    }

    /**
     * Setting the switch back to the loaded flag fires its change listener, which hides the Home
     * button and updates the label.
     */
    protected class SineModeHomeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ((SwitchCompat) findViewById(R.id.Sine_Mode_Switch)).setChecked(EscConfig.sineMode);
        }
    }

    /**
     * Returns the brake-on-stop seek bar to the default value.
     */
    protected class BrakeOnStopResetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Progress is the stored value minus brakeOnStopMin. Setting it fires
            // onProgressChanged, which hides Home and refreshes the label.
            int x = EscConfig.brakeOnStop - EscConfig.brakeOnStopMin;

            ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(x);
        }
    }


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


	/**
	 * Lays out the settings panels by hand for a width given in dp, since every offset below is
	 * multiplied by the display density to get pixels. Below 350 it only warns and leaves the
	 * layout unchanged. Below 800 it stacks everything in one centred column, and from 800 on it
	 * splits into two columns. Every id looked up must exist and sit in a RelativeLayout,
	 * otherwise the lookup or the cast throws.
	 */
	private void adjustLayoutForWidth(int width) {

        // appContext must already be set, or this throws before anything is laid out.
        float scale = appContext.getResources().getDisplayMetrics().density;
        
		if (width < 350) {  // unmanageably small screen
        	AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        	builder.setTitle("Warning");
        	builder.setMessage("Screen width is too small");
        	// The empty listener means the button only dismisses the dialog.
        	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        		}
	        	});
        	builder.setIcon(android.R.drawable.ic_dialog_alert);
    		// Showing the dialog is wrapped so a failure to display it does not abort the caller.
    		// Either way the method returns with the layout unchanged.
    		try {
    			builder.show();
    		} catch (Exception e) {};
		} else if (width < 800) {  // single column layout
            {  // upper group
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider0).getLayoutParams();
                // Centres a 350 dp column. Width 400 at density 2 gives (200 - 175) * 2 = 50 px.
                // Width is halved with integer division first, so an odd width loses half a dp.
                // The branch guard keeps this at 0 or more.
                int marSt = (int)(((width / 2) - 175) * scale); 
                int marTop = (int)(10 * scale); 
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                // Editing the params in place does not relayout the view. setLayoutParams is what
                // requests the new layout, so each view needs this call after its margins change.
                findViewById(R.id.Divider0).setLayoutParams(paramsRL);

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.ESCs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.ESCs).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Timing).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		// Upper rows are 70 dp apart from here on (250, 320, ... 880). Both layouts use
        		// the same upper offsets, so the left column matches the single column row for
        		// row.
        		paramsRL.topMargin = (int)(250 * scale);
        		findViewById(R.id.Timing).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Pwm).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(320 * scale);
        		findViewById(R.id.Pwm).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Rampup_Power).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(390 * scale);
        		findViewById(R.id.Rampup_Power).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Demag_Comp).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(460 * scale);
        		findViewById(R.id.Demag_Comp).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Temperature_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(530 * scale);
        		findViewById(R.id.Temperature_Prot).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		// The chained assignment keeps the value so the dummy view below gets the same top
        		// margin and lies exactly over its partner. Change both together.
        		int marTopCurrentCal = paramsRL.topMargin = (int)(600 * scale);
        		findViewById(R.id.Current_Sense_Cal).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentCal;
        		findViewById(R.id.Current_Sense_Cal_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopCurrentProt = paramsRL.topMargin = (int)(670 * scale);
        		findViewById(R.id.Current_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentProt;
        		findViewById(R.id.Current_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopVoltageProt = paramsRL.topMargin = (int)(740 * scale);
        		findViewById(R.id.Voltage_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopVoltageProt;
        		findViewById(R.id.Voltage_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Max_Acceleration).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(810 * scale);
        		findViewById(R.id.Max_Acceleration).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopBrakeBrake = paramsRL.topMargin = (int)(880 * scale);
        		findViewById(R.id.Brake_On_Stop).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopBrakeBrake;
        		findViewById(R.id.Brake_On_Stop_Dummy).setLayoutParams(paramsRL);
        		
            }
           

            {  // lower group, same column
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider1).getLayoutParams();

                int marSt = (int)(((width / 2) - 175) * scale); 
                int marTop = (int)(10 * scale); 
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Divider1).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Sine_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                // Lower group offsets are the right-column offsets of the two-column layout plus
                // 940 dp (950 = 10 + 940, 1675 = 735 + 940), so the lower settings continue in the
                // same column after the upper ones. Keep both sets in step when moving a row.
                paramsRL.topMargin = (int)(950 * scale);
                findViewById(R.id.Sine_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Non_Damped_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                // Lower rows are 35 dp apart up to Beeps. After that the steps grow to 125, 105,
                // 160 and 160 dp before Music, Direction, LEDs and Throttle_Cal, and the right
                // column keeps the same steps.
                paramsRL.topMargin = (int)(985 * scale);
                findViewById(R.id.Non_Damped_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Low_Rpm_Power_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1020 * scale);
                findViewById(R.id.Low_Rpm_Power_Prot).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Full_Stall_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1055 * scale);
                findViewById(R.id.Full_Stall_Prot).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Auto_Telemetry).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1090 * scale);
                findViewById(R.id.Auto_Telemetry).setLayoutParams(paramsRL);                
                
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Beeps).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1125 * scale);
                findViewById(R.id.Beeps).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Music).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1250 * scale);
                findViewById(R.id.Music).setLayoutParams(paramsRL);
                
                
                
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Direction).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(1355 * scale);
        		findViewById(R.id.Direction).setLayoutParams(paramsRL);
                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.LEDs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(1515 * scale);
                findViewById(R.id.LEDs).setLayoutParams(paramsRL);

               
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Throttle_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(1675 * scale);
        		findViewById(R.id.Throttle_Cal).setLayoutParams(paramsRL);
            }
            
		} else { // 800 or wider, sufficient for 2-column layout

            {  // left column
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider0).getLayoutParams();
                // The left column ends 25 dp left of centre and the right column starts 25 dp
                // right of it, leaving a 50 dp gap between two 350 dp columns. At width 800 this
                // gives 400 - 375 = 25 dp for the left column and 425 dp for the right, so the 800
                // threshold keeps the left margin from going negative.
                int marSt = (int)(((width / 2) - 175 - 200) * scale); 
                int marTop = (int)(10 * scale); 
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Divider0).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.ESCs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.ESCs).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Timing).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(250 * scale);
        		findViewById(R.id.Timing).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Pwm).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(320 * scale);
        		findViewById(R.id.Pwm).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Rampup_Power).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(390 * scale);
        		findViewById(R.id.Rampup_Power).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Demag_Comp).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(460 * scale);
        		findViewById(R.id.Demag_Comp).setLayoutParams(paramsRL);        		

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Temperature_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(530 * scale);
        		findViewById(R.id.Temperature_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopCurrentCal = paramsRL.topMargin = (int)(600 * scale);
        		findViewById(R.id.Current_Sense_Cal).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Sense_Cal_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentCal;
        		findViewById(R.id.Current_Sense_Cal_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopCurrentProt = paramsRL.topMargin = (int)(670 * scale);
        		findViewById(R.id.Current_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Current_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopCurrentProt;
        		findViewById(R.id.Current_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopVoltageProt = paramsRL.topMargin = (int)(740 * scale);
        		findViewById(R.id.Voltage_Prot).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Voltage_Prot_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopVoltageProt;
        		findViewById(R.id.Voltage_Prot_Dummy).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Max_Acceleration).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(810 * scale);
        		findViewById(R.id.Max_Acceleration).setLayoutParams(paramsRL);

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		int marTopBrakeBrake = paramsRL.topMargin = (int)(880 * scale);
        		findViewById(R.id.Brake_On_Stop).setLayoutParams(paramsRL);
        		
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Brake_On_Stop_Dummy).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = marTopBrakeBrake;
        		findViewById(R.id.Brake_On_Stop_Dummy).setLayoutParams(paramsRL);
            }
           
            {  // right column    		   
                RelativeLayout.LayoutParams paramsRL = null;
                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Divider1).getLayoutParams();
                int marSt = (int)(((width / 2) + 25) * scale); 
                int marTop = (int)(10 * scale);
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Divider1).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Sine_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = marTop;
                findViewById(R.id.Sine_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Non_Damped_Mode).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(45 * scale);
                findViewById(R.id.Non_Damped_Mode).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Low_Rpm_Power_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(80 * scale);
                findViewById(R.id.Low_Rpm_Power_Prot).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Full_Stall_Prot).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(115 * scale);
                findViewById(R.id.Full_Stall_Prot).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Auto_Telemetry).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(150 * scale);
                findViewById(R.id.Auto_Telemetry).setLayoutParams(paramsRL);                

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Beeps).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(185 * scale);
                findViewById(R.id.Beeps).setLayoutParams(paramsRL);                

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Music).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(310 * scale);
                findViewById(R.id.Music).setLayoutParams(paramsRL);
                
        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Direction).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(415 * scale);
        		findViewById(R.id.Direction).setLayoutParams(paramsRL);        			

        		paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.LEDs).getLayoutParams();
                paramsRL.setMarginStart(marSt);
                paramsRL.topMargin = (int)(575 * scale);
                findViewById(R.id.LEDs).setLayoutParams(paramsRL);

                paramsRL = (RelativeLayout.LayoutParams) findViewById(R.id.Throttle_Cal).getLayoutParams();
        		paramsRL.setMarginStart(marSt);
        		paramsRL.topMargin = (int)(735 * scale);
        		findViewById(R.id.Throttle_Cal).setLayoutParams(paramsRL);
            }
		}
	}



    /**
     * Parses the Music_Notes text into up to 48 packed note bytes. Each note is a letter, an
     * optional '#' or 'B' (flat), an octave from 4 to 7 (omitted for pause P), and a duration 1,
     * 2, 4 or 8, optionally written as "1/n". When silently is false, only the first error is
     * reported: the offending character is coloured red, a toast gives its 1-based position, and
     * the soft keyboard is toggled.
     */
    private byte[] parseMusicNotes(boolean silently) {
        byte tempNote[] = new byte[48];
        byte tempOctave[] = new byte[48];
        byte tempDuration[] = new byte[48];

        final EditText musicNotesText = ((EditText) findViewById(R.id.Music_Notes));
        String inputString = musicNotesText.getText().toString();
        // Upper-casing means lower-case input is accepted, and a lower-case flat 'b' is read as
        // 'B'. Error highlighting still uses inputString, so the user's original case is kept.
        String upString = inputString.toUpperCase();
        int length = upString.length();
        // The ten trailing spaces keep look-ahead reads such as charAt(c + 1) and the
        // space-skipping loops inside the string once c reaches the end of the input. The space
        // loops read charAt(c) before testing c < length, so they depend on this padding too.
        String str = upString + "          "; // Pad with spaces

        boolean parsingError = false;
        int c = 0;
        int i;
        for (i = 0; !parsingError && c < length && i < 48; i++) {
            // Skip spaces
            while (str.charAt(c) == ' ' && c < length) c++;
            // Note
            switch (str.charAt(c)) {
                // Note values are semitones within the octave, from C=0 to B=11. P (pause) is 12.
                case 'A':
                    tempNote[i] = 9;
                    break;
                case 'B':
                    tempNote[i] = 11;
                    break;
                case 'C':
                    tempNote[i] = 0;
                    break;
                case 'D':
                    tempNote[i] = 2;
                    break;
                case 'E':
                    tempNote[i] = 4;
                    break;
                case 'F':
                    tempNote[i] = 5;
                    break;
                case 'G':
                    tempNote[i] = 7;
                    break;
                case 'P':
                    tempNote[i] = 12;
                    break;
                default:
                    if (!parsingError && !silently) {
                        // When c has run into the padding, no character can be highlighted, so the
                        // error is reported as being at the end.
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                    break;
            }
            c++;
            // The accidental must follow the letter directly, because spaces are skipped only
            // afterwards. Sharp is allowed only on C, D, F, G and A, and flat only on D, E, G, A
            // and B. This keeps the result within 1-10, so it never reaches the pause codes 12/13
            // or goes below 0.
            if (str.charAt(c) == '#') {
                if (tempNote[i] == 0 || tempNote[i] == 2 || tempNote[i] == 5 || tempNote[i] == 7 || tempNote[i] == 9) {
                    tempNote[i]++;
                } else {
                    if (!parsingError && !silently) {
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                }
                c++;
            } else if (str.charAt(c) == 'B') {
                if (tempNote[i] == 2 || tempNote[i] == 4 || tempNote[i] == 7 || tempNote[i] == 9 || tempNote[i] == 11) {
                    tempNote[i]--;
                } else {
                    if (!parsingError && !silently) {
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                }
                c++;
            }
            // Skip spaces
            while (str.charAt(c) == ' ' && c < length) c++;
            // Octave
            if (tempNote[i] != 12) {
                // A pause takes no octave, so its octave slot stays 0. Octaves 4-7 map to 0-3 to
                // fit in two bits.
                switch (str.charAt(c)) {
                    case '4':
                        tempOctave[i] = 0;
                        break;
                    case '5':
                        tempOctave[i] = 1;
                        break;
                    case '6':
                        tempOctave[i] = 2;
                        break;
                    case '7':
                        tempOctave[i] = 3;
                        break;
                    default:
                        if (!parsingError && !silently) {
                            if (c < length) {
                                SpannableString str2 = new SpannableString(inputString);
                                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                                ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                                Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                                c++;
                            } else {
                                Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                            }
                        }
                        parsingError = true;
                        break;
                }
                c++;
                // Skip spaces
                while (str.charAt(c) == ' ' && c < length) c++;
            }
            // Duration
            if (str.charAt(c) == '1' && str.charAt(c + 1) == '/')
                c += 2;
            // Durations 8, 4, 2 and 1 map to 0, 1, 2 and 3. Pauses may also use 16, 32, 64 and
            // 128. These reuse durations 3, 2, 1 and 0 with note code 13 instead of 12, so 16 and
            // 1 share a duration value and are told apart only by the note code.
            switch (str.charAt(c)) {
                case '1':
                    tempDuration[i] = 3;
                    c++;
                    // For a non-pause, a '1' followed by '6' or '2' is taken as a whole note. The
                    // c-- steps back so the following character is parsed as the start of the next
                    // note.
                    if (str.charAt(c) == '6' && tempNote[i] == 12) {
                        tempDuration[i] = 3;
                        tempNote[i] = 13; // 1/16
                    } else if (str.charAt(c) == '2' && str.charAt(c + 1) == '8' && tempNote[i] == 12) {
                        c++;
                        tempDuration[i] = 0;
                        tempNote[i] = 13; // 1/128
                    } else c--;
                    break;
                case '2':
                    tempDuration[i] = 2;
                    break;
                case '3':
                    // "3" is valid only as 32 on a pause. Stepping back makes the highlight point
                    // at the '3' itself.
                    c++;
                    if (str.charAt(c) == '2' && tempNote[i] == 12) {
                        tempDuration[i] = 2;
                        tempNote[i] = 13; // 1/32
                    } else {
                        c--;
                        if (!parsingError && !silently) {
                            if (c < length) {
                                SpannableString str2 = new SpannableString(inputString);
                                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                                ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                                Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                                c++;
                            } else {
                                Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                            }
                        }
                        parsingError = true;
                    }
                    break;
                case '4':
                    tempDuration[i] = 1;
                    break;
                case '6':
                    c++;
                    if (str.charAt(c) == '4' && tempNote[i] == 12) {
                        tempDuration[i] = 1;
                        tempNote[i] = 13; // 1/64
                    } else {
                        c--;
                        if (!parsingError && !silently) {
                            if (c < length) {
                                SpannableString str2 = new SpannableString(inputString);
                                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                                ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                                Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                                c++;
                            } else {
                                Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                            }
                        }
                        parsingError = true;
                    }
                    break;
                case '8':
                    tempDuration[i] = 0;
                    break;
                default:
                    if (!parsingError && !silently) {
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                    break;
            }
            c++;
            // Skip spaces
            while (str.charAt(c) == ' ' && c < length) c++;
        }
        // Text left over here means there were more than 48 notes, or parsing stopped at an error.
        // Either way the result is marked as an error, and a report is shown only if none was
        // shown before.
        if (c < length) {
            if (!parsingError && !silently) {
                if (c < length) {
                    SpannableString str2 = new SpannableString(inputString);
                    str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                    ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                    Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                }
            }
            parsingError = true;
        }
        // Resetting the text on success clears any red span left by an earlier failed parse.
        if (!silently) {
            if (parsingError) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else musicNotesText.setText(inputString);
        }
        // Pack note, octave and duration into one byte; unused slots are filled with -1
        for (int j = 0; j < 48; j++) {
            if (j >= i) tempNote[j] = -1;
            else
                tempNote[j] = (byte) (((tempNote[j] & 0xF) + ((tempOctave[j] << 4) & 0x30) + ((tempDuration[j] << 6) & 0xC0)) & 0xFF);
        }
        // The array is returned even when parsing failed. Entries below i may then include the
        // partly parsed note at which the error was found.
        return tempNote;
    }

    /**
     * Enables or disables the R, G and B controls of LED i in group led_group. Both values are
     * expected to be 0-3. Any other value changes nothing.
     */
    private void setLedEnabled(int led_group, int i, boolean enableLed) {
        if (led_group == 0) {
            if (i == 0) {
                findViewById(R.id.LED00R).setEnabled(enableLed);
                findViewById(R.id.LED00G).setEnabled(enableLed);
                findViewById(R.id.LED00B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED01R).setEnabled(enableLed);
                findViewById(R.id.LED01G).setEnabled(enableLed);
                findViewById(R.id.LED01B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED02R).setEnabled(enableLed);
                findViewById(R.id.LED02G).setEnabled(enableLed);
                findViewById(R.id.LED02B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED03R).setEnabled(enableLed);
                findViewById(R.id.LED03G).setEnabled(enableLed);
                findViewById(R.id.LED03B).setEnabled(enableLed);
            }
        }
        if (led_group == 1) {
            if (i == 0) {
                findViewById(R.id.LED10R).setEnabled(enableLed);
                findViewById(R.id.LED10G).setEnabled(enableLed);
                findViewById(R.id.LED10B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED11R).setEnabled(enableLed);
                findViewById(R.id.LED11G).setEnabled(enableLed);
                findViewById(R.id.LED11B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED12R).setEnabled(enableLed);
                findViewById(R.id.LED12G).setEnabled(enableLed);
                findViewById(R.id.LED12B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED13R).setEnabled(enableLed);
                findViewById(R.id.LED13G).setEnabled(enableLed);
                findViewById(R.id.LED13B).setEnabled(enableLed);
            }
        }
        if (led_group == 2) {
            if (i == 0) {
                findViewById(R.id.LED20R).setEnabled(enableLed);
                findViewById(R.id.LED20G).setEnabled(enableLed);
                findViewById(R.id.LED20B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED21R).setEnabled(enableLed);
                findViewById(R.id.LED21G).setEnabled(enableLed);
                findViewById(R.id.LED21B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED22R).setEnabled(enableLed);
                findViewById(R.id.LED22G).setEnabled(enableLed);
                findViewById(R.id.LED22B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED23R).setEnabled(enableLed);
                findViewById(R.id.LED23G).setEnabled(enableLed);
                findViewById(R.id.LED23B).setEnabled(enableLed);
            }
        }
        if (led_group == 3) {
            if (i == 0) {
                findViewById(R.id.LED30R).setEnabled(enableLed);
                findViewById(R.id.LED30G).setEnabled(enableLed);
                findViewById(R.id.LED30B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED31R).setEnabled(enableLed);
                findViewById(R.id.LED31G).setEnabled(enableLed);
                findViewById(R.id.LED31B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED32R).setEnabled(enableLed);
                findViewById(R.id.LED32G).setEnabled(enableLed);
                findViewById(R.id.LED32B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED33R).setEnabled(enableLed);
                findViewById(R.id.LED33G).setEnabled(enableLed);
                findViewById(R.id.LED33B).setEnabled(enableLed);
            }
        }
    }


    // Sets the checkbox of one colour channel (1 = red, 2 = green, 3 = blue) of an LED
    // and shows only that channel's checkbox for the LED.
    private void setLedChannel(int group, int index, int color, boolean on){
        // group and index are each expected in 0..3, which covers 16 LEDs whose boxes follow the
        // id pattern LED<group><index><R|G|B>. For example, group 2, index 1, color 3 touches
        // LED21B. Any other group or index, or a color outside 1..3, matches no branch, so the
        // call changes nothing, not even visibility.
        if (group == 0) {
            // Each findViewById looks the box up again in the current content view. If the layout
            // lacks one of these ids, it returns null and the cast or setVisibility throws
            // NullPointerException. So this must run after setContentView with a layout that holds
            // all 48 boxes, and on the UI thread, since it changes views.
            if (index == 0) {
                // The three colour tests are separate ifs rather than else-if, but color holds one
                // value, so at most one of them runs per call.
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED00R)).setChecked(on);
                    // Only the chosen channel's box gets setChecked. The other two keep whatever
                    // checked state they had while hidden, so showing one of them later brings
                    // that old state back unless it is set again. If the box has an
                    // OnCheckedChangeListener, setChecked calls it when the state actually
                    // changes, so code that handles user clicks also runs for these updates.
                    findViewById(R.id.LED00R).setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the hidden boxes' space in the layout, so
                    // switching channel does not move neighbouring views.
                    findViewById(R.id.LED00G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00B).setVisibility(View.INVISIBLE);
                }
                // Visibility switches the same way whether on is true or false, so clearing a
                // channel still makes it the one shown for this LED.
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED00G)).setChecked(on);
                    findViewById(R.id.LED00R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED00B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED00B)).setChecked(on);
                    findViewById(R.id.LED00R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00B).setVisibility(View.VISIBLE);
                }
            }
            // Same pattern as index 0, using the LED01 boxes.
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED01R)).setChecked(on);
                    findViewById(R.id.LED01R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED01G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED01G)).setChecked(on);
                    findViewById(R.id.LED01R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED01B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED01B)).setChecked(on);
                    findViewById(R.id.LED01R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01B).setVisibility(View.VISIBLE);
                }
            }
            // Same pattern as index 0, using the LED02 boxes.
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED02R)).setChecked(on);
                    findViewById(R.id.LED02R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED02G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED02G)).setChecked(on);
                    findViewById(R.id.LED02R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED02B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED02B)).setChecked(on);
                    findViewById(R.id.LED02R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02B).setVisibility(View.VISIBLE);
                }
            }
            // Same pattern as index 0, using the LED03 boxes.
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED03R)).setChecked(on);
                    findViewById(R.id.LED03R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED03G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED03G)).setChecked(on);
                    findViewById(R.id.LED03R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED03B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED03B)).setChecked(on);
                    findViewById(R.id.LED03R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03B).setVisibility(View.VISIBLE);
                }
            }
        }

        // Group 1 repeats the group 0 layout with ids LED1<index><R|G|B>. For example, index 3,
        // color 2 checks LED13G and hides LED13R and LED13B.
        if (group == 1) {
            if (index == 0) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED10R)).setChecked(on);
                    findViewById(R.id.LED10R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED10G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED10G)).setChecked(on);
                    findViewById(R.id.LED10R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED10B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED10B)).setChecked(on);
                    findViewById(R.id.LED10R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED11R)).setChecked(on);
                    findViewById(R.id.LED11R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED11G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED11G)).setChecked(on);
                    findViewById(R.id.LED11R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED11B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED11B)).setChecked(on);
                    findViewById(R.id.LED11R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED12R)).setChecked(on);
                    findViewById(R.id.LED12R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED12G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED12G)).setChecked(on);
                    findViewById(R.id.LED12R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED12B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED12B)).setChecked(on);
                    findViewById(R.id.LED12R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED13R)).setChecked(on);
                    findViewById(R.id.LED13R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED13G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED13G)).setChecked(on);
                    findViewById(R.id.LED13R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED13B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED13B)).setChecked(on);
                    findViewById(R.id.LED13R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13B).setVisibility(View.VISIBLE);
                }
            }
        }

        // Group 2 repeats the group 0 layout with ids LED2<index><R|G|B>.
        if (group == 2) {
            if (index == 0) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED20R)).setChecked(on);
                    findViewById(R.id.LED20R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED20G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED20G)).setChecked(on);
                    findViewById(R.id.LED20R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED20B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED20B)).setChecked(on);
                    findViewById(R.id.LED20R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED21R)).setChecked(on);
                    findViewById(R.id.LED21R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED21G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED21G)).setChecked(on);
                    findViewById(R.id.LED21R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED21B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED21B)).setChecked(on);
                    findViewById(R.id.LED21R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED22R)).setChecked(on);
                    findViewById(R.id.LED22R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED22G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED22G)).setChecked(on);
                    findViewById(R.id.LED22R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED22B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED22B)).setChecked(on);
                    findViewById(R.id.LED22R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED23R)).setChecked(on);
                    findViewById(R.id.LED23R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED23G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED23G)).setChecked(on);
                    findViewById(R.id.LED23R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED23B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED23B)).setChecked(on);
                    findViewById(R.id.LED23R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23B).setVisibility(View.VISIBLE);
                }
            }
        }

        // Group 3 repeats the group 0 layout with ids LED3<index><R|G|B>. It is the last group
        // tested, so group 4 or above, like a negative group, falls through with no effect.
        if (group == 3) {
            if (index == 0) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED30R)).setChecked(on);
                    findViewById(R.id.LED30R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED30G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED30G)).setChecked(on);
                    findViewById(R.id.LED30R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED30B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED30B)).setChecked(on);
                    findViewById(R.id.LED30R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED31R)).setChecked(on);
                    findViewById(R.id.LED31R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED31G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED31G)).setChecked(on);
                    findViewById(R.id.LED31R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED31B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED31B)).setChecked(on);
                    findViewById(R.id.LED31R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED32R)).setChecked(on);
                    findViewById(R.id.LED32R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED32G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED32G)).setChecked(on);
                    findViewById(R.id.LED32R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED32B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED32B)).setChecked(on);
                    findViewById(R.id.LED32R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED33R)).setChecked(on);
                    findViewById(R.id.LED33R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED33G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED33G)).setChecked(on);
                    findViewById(R.id.LED33R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED33B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED33B)).setChecked(on);
                    findViewById(R.id.LED33R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33B).setVisibility(View.VISIBLE);
                }
            }
        }
    }


    private static boolean usbPermissionRequested;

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


    /**
     * Greys out and disables one ESC's controls while leaving them visible. Only esc 0 to 3 have
     * controls; any other value does nothing.
     */
    private void setEscControlsDimmed(int esc) {
        if (esc == 0) {
            ((TextView)findViewById(R.id.ESC0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC0_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC0_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir0_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir0_Spinner);
            // Items and drop-down both use the light grey layout, so the direction text matches
            // the dimmed labels.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir0_Spinner)).setSelection(selected);
            // Only disabled, not hidden; the restored direction stays readable.
            findViewById(R.id.Dir0_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            // Four LEDs per ESC, indices 0 to 3, all disabled.
            setLedEnabled(0, 0, false);
            setLedEnabled(0, 1, false);
            setLedEnabled(0, 2, false);
            setLedEnabled(0, 3, false);
            ((TextView)findViewById(R.id.Cal0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min0)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center0)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max0)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            // Disabling the calibration fields keeps their text from being edited while dimmed.
            findViewById(R.id.Throttle_Cal_Min0).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center0).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max0).setEnabled(false);
        }
        if (esc == 1) {
            ((TextView) findViewById(R.id.ESC1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC1_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC1_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir1_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir1_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir1_Spinner)).setSelection(selected);
            findViewById(R.id.Dir1_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            setLedEnabled(1, 0, false);
            setLedEnabled(1, 1, false);
            setLedEnabled(1, 2, false);
            setLedEnabled(1, 3, false);
            ((TextView)findViewById(R.id.Cal1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min1)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center1)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max1)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Throttle_Cal_Min1).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center1).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max1).setEnabled(false);
        }
        if (esc == 2) {
            ((TextView) findViewById(R.id.ESC2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC2_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC2_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir2_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir2_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir2_Spinner)).setSelection(selected);
            findViewById(R.id.Dir2_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            setLedEnabled(2, 0, false);
            setLedEnabled(2, 1, false);
            setLedEnabled(2, 2, false);
            setLedEnabled(2, 3, false);
            ((TextView)findViewById(R.id.Cal2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min2)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center2)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max2)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Throttle_Cal_Min2).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center2).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max2).setEnabled(false);
        }
        if (esc == 3) {
            ((TextView) findViewById(R.id.ESC3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC3_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC3_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir3_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir3_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir3_Spinner)).setSelection(selected);
            findViewById(R.id.Dir3_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            setLedEnabled(3, 0, false);
            setLedEnabled(3, 1, false);
            setLedEnabled(3, 2, false);
            setLedEnabled(3, 3, false);
            ((TextView)findViewById(R.id.Cal3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min3)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center3)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max3)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Throttle_Cal_Min3).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center3).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max3).setEnabled(false);
        }
    }

    /**
     * Hides one ESC's controls with INVISIBLE, so the layout keeps their space. Values outside 0
     * to 3 do nothing.
     */
    private void hideEscControls(int esc) {
        if (esc == 0) {
            findViewById(R.id.ESC_Sel0).setVisibility(View.INVISIBLE);
        }
        if (esc == 1) {
            findViewById(R.id.ESC_Sel1).setVisibility(View.INVISIBLE);
        }
        if (esc == 2) {
            findViewById(R.id.ESC_Sel2).setVisibility(View.INVISIBLE);
        }
        if (esc == 3) {
            findViewById(R.id.ESC_Sel3).setVisibility(View.INVISIBLE);
        }
        if (esc == 0) {
            findViewById(R.id.Dir0_Spinner).setVisibility(View.INVISIBLE);
        }
        if (esc == 1) {
            findViewById(R.id.Dir1_Spinner).setVisibility(View.INVISIBLE);
        }
        if (esc == 2) {
            findViewById(R.id.Dir2_Spinner).setVisibility(View.INVISIBLE);
        }
        if (esc == 3) {
            findViewById(R.id.Dir3_Spinner).setVisibility(View.INVISIBLE);
        }
        // Each ESC has four LEDs with separate R, G and B views, 12 views in all.
        if (esc == 0) {
            findViewById(R.id.LED00R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED00G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED00B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED01R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED01G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED01B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED02R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED02G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED02B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED03R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED03G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED03B).setVisibility(View.INVISIBLE);
        }
        if (esc == 1) {
            findViewById(R.id.LED10R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED10G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED10B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED11R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED11G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED11B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED12R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED12G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED12B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED13R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED13G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED13B).setVisibility(View.INVISIBLE);
        }
        if (esc == 2) {
            findViewById(R.id.LED20R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED20G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED20B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED21R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED21G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED21B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED22R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED22G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED22B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED23R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED23G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED23B).setVisibility(View.INVISIBLE);
        }
        if (esc == 3) {
            findViewById(R.id.LED30R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED30G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED30B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED31R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED31G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED31B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED32R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED32G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED32B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED33R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED33G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED33B).setVisibility(View.INVISIBLE);
        }
        // The hidden calibration fields are also refilled with EscConfig.pulseMin, pulseMid and
        // pulseMax, so any edited values are overwritten.
        if (esc == 0) {
            findViewById(R.id.Throttle_Cal_Min0).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center0).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max0).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min0)).setText(String.valueOf(EscConfig.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(EscConfig.pulseCenter));
            ((EditText)findViewById(R.id.Throttle_Cal_Max0)).setText(String.valueOf(EscConfig.pulseMax));
        }
        if (esc == 1) {
            findViewById(R.id.Throttle_Cal_Min1).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center1).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max1).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min1)).setText(String.valueOf(EscConfig.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(EscConfig.pulseCenter));
            ((EditText)findViewById(R.id.Throttle_Cal_Max1)).setText(String.valueOf(EscConfig.pulseMax));
        }
        if (esc == 2) {
            findViewById(R.id.Throttle_Cal_Min2).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center2).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max2).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min2)).setText(String.valueOf(EscConfig.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(EscConfig.pulseCenter));
            ((EditText)findViewById(R.id.Throttle_Cal_Max2)).setText(String.valueOf(EscConfig.pulseMax));
        }
        if (esc == 3) {
            findViewById(R.id.Throttle_Cal_Min3).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center3).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max3).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min3)).setText(String.valueOf(EscConfig.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(EscConfig.pulseCenter));
            ((EditText)findViewById(R.id.Throttle_Cal_Max3)).setText(String.valueOf(EscConfig.pulseMax));
        }
    }

    /**
     * Reads the 32-byte name at offset 0x40, so the array must hold at least 0x60 bytes. A name
     * with any byte above 0x7F comes back as "Unknown".
     */
    public static String getEscName(byte[] escSettings) {
        // Extract NAME
        byte[] escName = new byte[32];
        boolean printable = true;
        for (int i = 0; i < 32; i++) {
            escName[i] = escSettings[i + 0x40];
            // The mask turns the signed byte into 0..255, so any byte at 0x80 or above clears
            // printable; an unmasked byte would never exceed 0x7F.
            if ((escName[i] & 255) > 0x7F)
                printable = false;
        }
        // Decodes with the platform default charset, which gives the same text for ASCII-only
        // names.
        String s = new String(escName, 0, 32);
        // "#Unknown#" loses its '#' characters in the next step, so the caller sees "Unknown".
        if (!printable)
            s = "#Unknown#";
        // Remove padding characters
        s = s.replace("#", "");
        // Spaces are removed everywhere, not only at the ends, so a name stored as "My ESC"
        // returns "MyESC".
        s = s.replace(" ", "");
        // Patches
        if (s.equals("iFLight_Force32"))
            s = "iFlight_Force32";
        // Exact matches only, done after padding is removed; a name that differs by one character
        // passes through unchanged.
        if (s.equals("Hobbywing_XRotor_40A_SolbeTo32"))
            s = "Hobbywing_XRotor_SolbeTo32";
        if (s.equals("DALRC_ENGING_40A"))
            s = "DALRC_ENGINE_40A";
        if (s.equals("HAKRC_45A"))
            s = "HAKRC_E45A";
        return s;
    }

    /**
     * escId must be a valid index into escFlags, escSettings, activated and escRevisionValid. Byte
     * 0 is the major number and byte 1 holds the minor number times ten plus an optional
     * sub-digit.
     */
    public static String getRevisionText(int escId) {

        String S;
        // When escFlags is false the settings bytes are never read and only "Corrupted settings"
        // is returned.
        if (escFlags[escId]) {
            // Byte 0 = 32 and byte 1 = 70 give "Rev32.7"; byte 1 = 75 gives "Rev32.7.5", because a
            // zero last digit is left out.
            S = "Rev" + String.valueOf(escSettings[escId][0]) + "." + String.valueOf(escSettings[escId][1] / 10)
                    + ((escSettings[escId][1] % 10) == 0 ? "" : "." + String.valueOf((escSettings[escId][1] % 10)))
                    + " " + getEscSignature(escId);

            // Replaces the text above, dropping the signature.
            if (!activated[escId]) {
                // byte + "." is string concatenation, so the text matches the format above.
                S = "Rev" + String.valueOf(
                        escSettings[escId][0] + "." + escSettings[escId][1] / 10
                                + ((escSettings[escId][1] % 10) == 0 ? "" : "." + String.valueOf((escSettings[escId][1] % 10)))
                ) + " Not activated";
            }
            // Checked last, so an unsupported revision overrides "Not activated" when both apply.
            if (!escRevisionValid[escId]) {
                S =
                        "Rev" + String.valueOf(
                                escSettings[escId][0] + "." + escSettings[escId][1] / 10
                                        + ((escSettings[escId][1] % 10) == 0 ? "" : "." + String.valueOf((escSettings[escId][1] % 10)))
                        ) + " Unsupported revision";
            }
        } else {
            S = "Corrupted settings";
        }
        return S;
    }

    /**
     * Returns the 16 bytes at 0x80 as-is, with no padding removal or printable check, so the array
     * must hold at least 0x90 bytes.
     */
    public static String getEscSignature(int esc_id) {
        byte[] escSig = new byte[16];
        // Indices 0x80 to 0x8F of the settings block.
        for (int i = 0; i < 16; i++)
            escSig[i] = escSettings[esc_id][i + 0x80];
        // Decoded with the platform default charset; trailing padding bytes stay in the string.
        return new String(escSig, 0, 16);
    }


    /**
     * Sets the bar to the default expressed as an offset from the minimum, so readEscSettings
     * turns it back into the default.
     */
    protected class CurrentProtResetListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int v = EscConfig.currentProtection - EscConfig.currentProtMin;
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
            int v = EscConfig.demagDefault - EscConfig.demagMin;
            SeekBar s = findViewById(R.id.Demag_Comp_Seek_Bar);
            s.setProgress(v);
        }
    }

    /**
     * Raises the current-protection bar by one step, clamped to currentProtMax - currentProtMin.
     */
    protected class CurrentProtIncrementListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            SeekBar slider = findViewById(R.id.Current_Prot_Seek_Bar);
            int progress = slider.getProgress();
            // Steps one notch up and is held at the computed bound.
            progress++;
            int max = EscConfig.currentProtMax - EscConfig.currentProtMin;
            if (progress > max) {
                progress = max;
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
            // The upper bound is maxAccelerationMax less maxAccelerationMin, in the offset form the bar
            // uses.
            int max = EscConfig.maxAccelerationMax - EscConfig.maxAccelerationMin;
            if (progress > max) {
                progress = max;
            }
            slider.setProgress(progress);
        }
    }

    /**
     * Raises the brake-on-stop seek bar by one step, stopping at the top of its range.
     */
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
        s.setProgress(EscConfig.timingDefault - EscConfig.timingMin);

        s = findViewById(R.id.Pwm_Seek_Bar);
        s.setProgress(EscConfig.pwmDefault - EscConfig.pwmMin);

        s = findViewById(R.id.Rampup_Power_Seek_Bar);
        s.setProgress(EscConfig.rampupDefault - EscConfig.rampupMin);

        s = findViewById(R.id.Demag_Comp_Seek_Bar);
        s.setProgress(EscConfig.demagDefault - EscConfig.demagMin);

        s = findViewById(R.id.Temperature_Prot_Seek_Bar);
        s.setProgress(EscConfig.temperatureDefault - EscConfig.temperatureMin);

        findViewById(R.id.Current_Sense_Cal).setVisibility(View.VISIBLE);
        findViewById(R.id.Current_Sense_Cal_Dummy).setVisibility(View.INVISIBLE);
        s = findViewById(R.id.Current_Sense_Cal_Seek_Bar);
        s.setProgress(EscConfig.currentSenseCal - EscConfig.currentSenseCalMin);

        findViewById(R.id.Current_Prot).setVisibility(View.VISIBLE);
        findViewById(R.id.Current_Prot_Dummy).setVisibility(View.INVISIBLE);
        s = findViewById(R.id.Current_Prot_Seek_Bar);
        s.setProgress(EscConfig.currentProtection - EscConfig.currentProtMin);

        findViewById(R.id.Voltage_Prot).setVisibility(View.VISIBLE);
        findViewById(R.id.Voltage_Prot_Dummy).setVisibility(View.INVISIBLE);
        s = findViewById(R.id.Voltage_Prot_Seek_Bar);
        s.setProgress(EscConfig.lowVoltageProtection - EscConfig.voltageProtMin);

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
        fullStallProtSwitch.setChecked(EscConfig.stallProtection);

        findViewById(R.id.Auto_Telemetry_Switch).setVisibility(View.VISIBLE);
        findViewById(R.id.Auto_Telemetry_Text).setVisibility(View.VISIBLE);
        findViewById(R.id.Auto_Telemetry_Dummy_Text).setVisibility(View.INVISIBLE);
        SwitchCompat autoTelemetrySwitch = findViewById(R.id.Auto_Telemetry_Switch);
        autoTelemetrySwitch.setChecked(EscConfig.autoTelemetry);

        EditText t;
        t = findViewById(R.id.Beep_Volume);
        t.setText(String.valueOf(EscConfig.beepStrength), TextView.BufferType.EDITABLE);
        t = findViewById(R.id.Beacon_Volume);
        t.setText(String.valueOf(EscConfig.beaconStrength), TextView.BufferType.EDITABLE);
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
            t.setText(String.valueOf(EscConfig.pulseCenter));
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
            t.setText(String.valueOf(EscConfig.pulseCenter));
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
            t.setText(String.valueOf(EscConfig.pulseCenter));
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
            t.setText(String.valueOf(EscConfig.pulseCenter));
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
        EscConfig.timingDefault = 16;
        EscConfig.pwmDefault = 24;
        EscConfig.currentProtection = 0;
        EscConfig.nonDampedMode = false;
        EscConfig.lowRpmPowerProt = true;
        EscConfig.autoTelemetry = false;
        EscConfig.temperatureDefault = 140;

        // Names are matched exactly and case-sensitively, including any spaces inside the listed
        // strings. A name in this list gets pwm 48. A name matching none of the checks keeps the
        // base values above.
        if (escName.equals("XILO_ESC") || escName.equals("GetFPV") || escName.equals("Furling32") || escName.equals("Furling32_Mini") || escName.equals("Furling32_Metal")
        || escName.equals("Furling32_4in1") || escName.equals("TEKKO32_F3") || escName.equals("TEKKO32_F3_Metal") || escName.equals("TEKKO32_F3_Mini") || escName.equals("TEKKO32_F3_4in1  ")
        || escName.equals("Lumenier_Razor32") || escName.equals("Lumenier_Razor_Pro_F3") || escName.equals("T_Motor_F_4IN1_F3") || escName.equals("RDQ_32_Bit") || escName.equals("PYRO-32F3")
        || escName.equals("FL1_F3") || escName.equals("RCTimer_Ares_60A")) {
            EscConfig.pwmDefault = 48;
        }
        if (escName.equals("RF1")) {
            EscConfig.pwmDefault = 32;
        }
        // This one name changes three defaults together, so keep them in step if its entry is
        // edited.
        if (escName.equals("Empire_ST")) {
            EscConfig.currentProtection = 100;
            EscConfig.nonDampedMode = true;
            EscConfig.lowRpmPowerProt = false;
        }
        if (escName.equals("FrESC_80A")) {
            EscConfig.autoTelemetry = true;
        }
        if (escName.equals("HAKRC_E45A")) {
            EscConfig.temperatureDefault = 120;
        }
        if (escName.equals("HAKRC_E50A")) {
            EscConfig.temperatureDefault = 120;
        }
        if (escName.equals("Hobbywing_XRotor_SolbeTo32")) {
            EscConfig.timingDefault = 0;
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

    private static int stateCode;
    private static PendingIntent pendingIntent;

    /**
     * The bar spans currentSenseCalMin to currentSenseCalMax, so its top position is their difference.
     */
    protected class CurrentSenseCalIncreaseListener implements View.OnClickListener {
        public void onClick(View v) {
            int i = ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).getProgress() + 1;

            // The upper bound keeps calibration, once the minimum is added back, within
            // currentSenseCalMax.
            if (i > EscConfig.currentSenseCalMax - EscConfig.currentSenseCalMin)
                i = EscConfig.currentSenseCalMax - EscConfig.currentSenseCalMin;
            ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(i);
        }
    }

    /**
     * The top position is demagCompMax - demagCompMin, matching how readEscSettings adds
     * demagCompMin back.
     */
    protected class DemagCompIncrementListener implements View.OnClickListener {
        public void onClick(View v) {
            int i = ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() + 1;

            if (i > (EscConfig.demagMax - EscConfig.demagMin)) i = EscConfig.demagMax - EscConfig.demagMin;
            ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(i);
        }
    }

    // Shows the settings of ESC i in the shared views. escSettings[i] must hold at least 192
    // bytes, since the tune is read from offsets 144 to 191. Bytes are signed, so "& 0xff" turns
    // them into 0..255 before the scale minimum is subtracted to get seek bar progress.
    private void loadSettings(int i) {
        ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setProgress(((int) escSettings[i][6] & 0xff) - EscConfig.timingMin);
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(((int) escSettings[i][5] & 0xff) - EscConfig.pwmMin);
        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(((int) escSettings[i][4] & 0xff) - EscConfig.rampupMin);
        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(((int) escSettings[i][7] & 0xff) - EscConfig.demagMin);
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(((int) escSettings[i][15] & 0xff) - EscConfig.temperatureMin);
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
            ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(escSettings[i][20] & 0xFF), TextView.BufferType.EDITABLE);
        if (escSettings[i][21] == 0)
            ((EditText) findViewById(R.id.Beacon_Volume)).setText("Off", TextView.BufferType.EDITABLE);
        else
            ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(escSettings[i][21] & 0xFF), TextView.BufferType.EDITABLE);
        // The delay is byte 23 times 256 plus byte 22; for example, bytes 1 and 44 give 300.
        if ((((escSettings[i][23] & 0xFF) << 8) + (escSettings[i][22] & 0xFF)) == 0)
            ((EditText) findViewById(R.id.Beacon_Delay)).setText("Off", TextView.BufferType.EDITABLE);
        else
            ((EditText) findViewById(R.id.Beacon_Delay)).setText(String.valueOf(((escSettings[i][23] & 0xFF) << 8) + (escSettings[i][22] & 0xFF)), TextView.BufferType.EDITABLE);
        // Hidden first because the view is shared between ESCs. Any of the three values that
        // differs from its default shows it again.
        findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
        if ((escSettings[i][20] & 0xFF) != EscConfig.beepStrength) findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);
        if ((escSettings[i][21] & 0xFF) != EscConfig.beaconStrength) findViewById(R.id.Beeps_Home).setVisibility(View.VISIBLE);
        if ((((escSettings[i][23] & 0xFF) << 8) + (escSettings[i][22] & 0xFF)) != EscConfig.beaconDelay)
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
                ((EditText) findViewById(R.id.Music_Length)).setText(String.valueOf(EscConfig.musicLength), TextView.BufferType.EDITABLE);
                ((EditText) findViewById(R.id.Music_Interval)).setText(String.valueOf(EscConfig.musicInterval), TextView.BufferType.EDITABLE);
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
        if ((((escSettings[selectedEsc][9] << 8) & 0xFF00) + (escSettings[selectedEsc][8] & 0xFF) != EscConfig.pulseMin) ||
                (((escSettings[selectedEsc][11] << 8) & 0xFF00) + (escSettings[selectedEsc][10] & 0xFF) != EscConfig.pulseCenter) ||
                (((escSettings[selectedEsc][13] << 8) & 0xFF00) + (escSettings[selectedEsc][12] & 0xFF) != EscConfig.pulseMax)) {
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


    private static PendingIntent permissionIntent;
    private static boolean connectedFlag;
    private static boolean runningFlag;
    private static int[][] valueTable;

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
        escSettings[escNum][4] += EscConfig.rampupMin;
        escSettings[escNum][5] = (byte)((SeekBar)findViewById(R.id.Pwm_Seek_Bar)).getProgress();
        escSettings[escNum][5] += EscConfig.pwmMin;
        escSettings[escNum][6] = (byte)((SeekBar)findViewById(R.id.Timing_Seek_Bar)).getProgress();
        escSettings[escNum][6] += EscConfig.timingMin;
        escSettings[escNum][7] = (byte)((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress();
        escSettings[escNum][7] += EscConfig.demagMin;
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
            escParam = EscConfig.pulseMin;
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
            escParam = EscConfig.pulseCenter;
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
            escParam = EscConfig.pulseMax;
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
        escSettings[escNum][15] += EscConfig.temperatureMin;
        escSettings[escNum][16] = (byte)((SeekBar)findViewById(R.id.Voltage_Prot_Seek_Bar)).getProgress();
        // The bar's zero position stays 0 and is not offset, so the minimum voltage itself cannot
        // be stored through this path.
        if(escSettings[escNum][16] != 0){// 0 means disabled
            escSettings[escNum][16] += EscConfig.voltageProtMin;
        }

        escSettings[escNum][17] = (byte)((SeekBar)findViewById(R.id.Current_Prot_Seek_Bar)).getProgress();
        escSettings[escNum][17] += EscConfig.currentProtMin;
        if(((SwitchCompat)findViewById(R.id.Low_Rpm_Power_Prot_Switch)).isChecked()){
            escSettings[escNum][18] = 1;
        }
        else{
            escSettings[escNum][18] = 0;
        }

        escSettings[escNum][19] = (byte)((SeekBar)findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress();
        escSettings[escNum][19] += EscConfig.brakeOnStopMin;
        temp = ((EditText)findViewById(R.id.Beep_Volume)).getText().toString();
        // The text "Off" stores 0. Other text that fails to parse stores the default. Only the low
        // 8 bits are kept, so 300 becomes 44.
        try{
            if(temp.equals("Off"))escParam = 0;
            else escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscConfig.beepStrength;
        }
        escSettings[escNum][20] = (byte)(escParam & 0xFF);
        temp = ((EditText)findViewById(R.id.Beacon_Volume)).getText().toString();
        try{
            if(temp.equals("Off"))escParam = 0;
            else escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscConfig.beaconStrength;
        }
        escSettings[escNum][21] = (byte)(escParam & 0xFF);
        temp = ((EditText)findViewById(R.id.Beacon_Delay)).getText().toString();
        try{
            if(temp.equals("Off"))escParam = 0;
            else escParam = Integer.parseInt(temp);
        }catch(Exception e){
            escParam = EscConfig.beaconDelay;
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
        escSettings[escNum][25] += EscConfig.maxAccelerationMin;

        if(((SwitchCompat)findViewById(R.id.Non_Damped_Mode_Switch)).isChecked()){
            escSettings[escNum][26] = 1;
        }
        else{
            escSettings[escNum][26] = 0;
        }

        escSettings[escNum][27] = (byte)((SeekBar)findViewById(R.id.Current_Sense_Cal_Seek_Bar)).getProgress();
        escSettings[escNum][27] += EscConfig.currentSenseCalMin;

        if(((CheckBox)findViewById(R.id.Music_On)).isChecked()){
            temp = ((EditText)findViewById(R.id.Music_Length)).getText().toString();
            try{
                // Length goes in the upper four bits and interval in the lower four. For example,
                // length 3 and interval 5 gives 0x35 = 53. Only the low byte is kept.
                escParam = Integer.parseInt(temp) << 4;
            }catch(Exception e){
                escParam = EscConfig.musicLength << 4;
            }
            temp = ((EditText)findViewById(R.id.Music_Interval)).getText().toString();
            try{
                escParam += Integer.parseInt(temp);
            }catch(Exception e){
                escParam += EscConfig.musicInterval;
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

    public static int connectionType;
    public static int cipherDelta;
    private static boolean stateFlag;
    private static ArrayAdapter<CharSequence> usb_deviceAdapter;
    private static ArrayAdapter<CharSequence> bluetooth_deviceAdapter;

    /* XTEA-style encryption over 8-byte blocks of two little-endian words. */
    public static byte[] teaEncrypt(byte[] array, int len, boolean alt, int keyRow, int offset) {
        // Output is always 256 bytes whatever len is, and bytes past len stay zero. len must be a
        // multiple of 8 with len <= 256 and array.length >= len, or indexing throws.
        byte[] array2;
        int num_v1;
        int num_v2;
        int cnt = 0;
        int pos;
        int round;

        array2 = new byte[256];
        // A len that is not a multiple of 8 still reads a full last block, up to 7 bytes past len.
        for (pos = 0; pos < len; pos += 8) {
            // Each block is two little-endian words: bytes 01 02 03 04 give 0x04030201.
            num_v1 = (array[pos + 0] & 0xFF) | ((array[pos + 1] & 0xFF) << 8) | ((array[pos + 2] & 0xFF) << 16) | ((array[pos + 3] & 0xFF) << 24);
            num_v2 = (array[pos + 4] & 0xFF) | ((array[pos + 5] & 0xFF) << 8) | ((array[pos + 6] & 0xFF) << 16) | ((array[pos + 7] & 0xFF) << 24);
            // The round counter restarts for every block, so blocks differ only through offset.
            cnt = 0;
            // There are exactly 32 rounds. teaDecrypt relies on this by starting its counter at
            // cipherDelta * 32.
            for (round = 0; round < 32; round++) {
                if (alt) {
                    // The mask 0x7ffffff clears the 5 bits that the signed >> copies in, so it
                    // acts as an unsigned shift. Java's + binds tighter than ^, so this is ((v2>>5
                    // ^ v2<<4) + v2) ^ (cnt + key + offset). Int overflow wraps mod 2^32, which
                    // the cipher depends on.
                    num_v1 += ((((num_v2 >> 5) & 0x7ffffff) ^ (num_v2 << 4)) + num_v2 ^ (cnt + cipherKeysAlt[keyRow][(cnt & 3)] + offset));
                    cnt += cipherDelta;
                    // The first half picks its key word with cnt & 3 and this half with (cnt >>
                    // 11) & 3, using the updated cnt. teaDecrypt mirrors this order.
                    num_v2 += (((num_v1 << 4) ^ ((num_v1 >> 5) & 0x7ffffff)) + num_v1 ^ (cnt + cipherKeysAlt[keyRow][((cnt >> 11) & 3)] + offset));
                } else {
                    num_v1 += ((((num_v2 >> 5) & 0x7ffffff) ^ (num_v2 << 4)) + num_v2 ^ (cnt + cipherKeys[keyRow][(cnt & 3)] + offset));
                    cnt += cipherDelta;
                    num_v2 += (((num_v1 << 4) ^ ((num_v1 >> 5) & 0x7ffffff)) + num_v1 ^ (cnt + cipherKeys[keyRow][((cnt >> 11) & 3)] + offset));
                }
            }
            // The cast to byte keeps only the low 8 bits, so the sign of the 0xff000000 mask and
            // shift has no effect.
            array2[pos + 0] = (byte) ((num_v1 & 0xff));
            array2[pos + 1] = (byte) (((num_v1 & 0xff00) >> 8));
            array2[pos + 2] = (byte) (((num_v1 & 0xff0000) >> 16));
            array2[pos + 3] = (byte) (((num_v1 & 0xff000000) >> 24));
            array2[pos + 4] = (byte) ((num_v2 & 0xff));
            array2[pos + 5] = (byte) (((num_v2 & 0xff00) >> 8));
            array2[pos + 6] = (byte) (((num_v2 & 0xff0000) >> 16));
            array2[pos + 7] = (byte) (((num_v2 & 0xff000000) >> 24));
            // offset grows by 8 per block, so identical blocks at different positions encrypt
            // differently. Decryption must start from the same offset.
            offset += 8;
        }
        return array2;
    }

    /* Inverse of teaEncrypt. */
    public static byte[] teaDecrypt(byte[] array, int len, boolean alt, int keyRow, int offset) {
        byte[] array2;

        int num_v1;
        int num_v2;
        int cnt = 0;
        int j;

        array2 = new byte[256];
        j = 0;
        while (j < len) {
            num_v1 = (array[j + 0] & 0xFF) |
                    ((array[j + 1] & 0xFF) << 8) |
                    ((array[j + 2] & 0xFF) << 16) |
                    ((array[j + 3] & 0xFF) << 24);
            num_v2 = (array[j + 4] & 0xFF) |
                    ((array[j + 5] & 0xFF) << 8) |
                    ((array[j + 6] & 0xFF) << 16) |
                    ((array[j + 7] & 0xFF) << 24);
            // This is the value cnt holds after 32 encrypt rounds, wrapped the same way.
            cnt = cipherDelta * 32;
            for (int round = 0; round < 32; round++) {
                if (alt) {
                    // This undoes the encrypt steps in reverse: v2 first, then cnt steps back,
                    // then v1. Operator precedence makes both expressions equal to those in
                    // teaEncrypt.
                    num_v2 -= ((num_v1 << 4 ^ num_v1 >> 5 & 0x7ffffff) + num_v1 ^ cnt + cipherKeysAlt[keyRow][(cnt >> 11 & 3)] + offset);
                    cnt -= cipherDelta;
                    num_v1 -= (num_v2 + (num_v2 >> 5 & 0x7ffffff ^ num_v2 << 4) ^ cnt + cipherKeysAlt[keyRow][(cnt & 3)] + offset);
                } else {
                    num_v2 -= ((num_v1 << 4 ^ num_v1 >> 5 & 0x7ffffff) + num_v1 ^ cnt + cipherKeys[keyRow][(cnt >> 11 & 3)] + offset);
                    cnt -= cipherDelta;
                    num_v1 -= (num_v2 + (num_v2 >> 5 & 0x7ffffff ^ num_v2 << 4) ^ cnt + cipherKeys[keyRow][(cnt & 3)] + offset);
                }
            }
            array2[j + 7] = (byte) ((num_v2 & 0xff000000 ) >> 24);
            array2[j + 6] = (byte) ((num_v2 & 0xff0000) >> 16);
            array2[j + 5] = (byte) ((num_v2 & 0xff00) >> 8);
            array2[j + 4] = (byte) (num_v2 & 0xff);
            array2[j + 3] = (byte) ((num_v1 & 0xff000000 ) >> 24);
            array2[j + 2] = (byte) ((num_v1 & 0xff0000) >> 16);
            array2[j + 1] = (byte) ((num_v1 & 0xff00) >> 8);
            array2[j] = (byte) (num_v1 & 0xff);
            // Must advance exactly as teaEncrypt does, or every block after the first decrypts
            // with the wrong offset.
            offset += 8;
            j += 8;
        }


        return array2;
    }

    /* Decrypts a 256-byte page, chunk by chunk when it was transferred in smaller packets. */
    public static byte[] decryptPage(byte[] array, int numPage, int packetSize, boolean isSolbeTo32) {
        byte[] array2;
        byte src[], dest[];

        array2 = new byte[256];
        src = new byte[256];
        // With a 256-byte transfer the page is one run with the page's base offset.
        if (packetSize == 256) {
            array2 = teaDecrypt(array, 256, isSolbeTo32, 0, settingsAddresses[numPage]);
        } else {
            // packetSize must divide 256, or the last chunk reads past 256. A size of 32 gives 8
            // chunks.
            for (int i = 0; i < 256; i+=packetSize) {
                for (int j = 0; j<packetSize; j++) {
                    // Only the first packetSize bytes of src are refreshed, and teaDecrypt reads
                    // no further than that.
                    src[j] = array[i + j];
                }
                // i * 3 / 4 is (i*3)/4. For packetSize 32, the chunk at i = 64 starts at
                // settingsAddresses[numPage] + 48. Only the first packetSize bytes of the 256-byte result
                // are copied.
                dest = teaDecrypt(src, packetSize, isSolbeTo32, 0, settingsAddresses[numPage] + i * 3/4);
                for(int j = 0; j<packetSize; j++){
                    array2[i + j] = dest[j];
                }
            }
        }
        return array2;

    }

    /* Decrypts the raw page of one ESC into escSettings and reports whether its contents look valid. */
    private boolean decodeAndValidatePage(int numPage) {


        // The chunk size has to match how rawPages was transferred. With no Bluetooth adapter,
        // connection types 2 and 3 use 32-byte chunks and the others use one 256-byte run. With an
        // adapter, packetSize is used. The first try passes true, which selects cipherKeysAlt.
        if (bluetoothAdapter == null && (escIndex == 2 || escIndex == 3)) {
            escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 32, true);
        } else if (bluetoothAdapter == null) {
            escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 256, true);
        } else
            escSettings[numPage] = decryptPage(rawPages[numPage], numPage, packetSize, true);

        // Each 8-byte block carries 6 data bytes after 2 leading bytes; pack them together
        for (int i = 0; i < 256; i += 8)
            for (int j = 0; j < 6; j++) {
                // Block k's bytes 8k+2..8k+7 move to 6k..6k+5. For example, i = 8 copies 10..15 to
                // 6..11. This works in place because a write index never exceeds a source still to
                // be read. It fills 192 bytes, and bytes 192-255 keep leftover data.
                escSettings[numPage][i * 3 / 4 + j] = escSettings[numPage][i + j + 2];


            }

            // Runs once, after packing: the outer for has no braces.
            escRevisionValid[numPage] = true;
            // Bytes 0 and 50-53 are masked, but byte 2 is compared as a signed Java byte.
            if ((escSettings[numPage][0] & 0xFF) != 32) escRevisionValid[numPage] = false;
            if (escSettings[numPage][2] < 40 || escSettings[numPage][2] > 44)
                escRevisionValid[numPage] = false;
            if ((escSettings[numPage][50] & 0xFF) > 4) escRevisionValid[numPage] = false;
            if ((escSettings[numPage][51] & 0xFF) > 4) escRevisionValid[numPage] = false;
            if ((escSettings[numPage][52] & 0xFF) > 4) escRevisionValid[numPage] = false;
            if ((escSettings[numPage][53] & 0xFF) > 4) escRevisionValid[numPage] = false;

            // If the alt-key decode fails, the page is decoded again with cipherKeys and checked
            // for byte 0 == 31. escLegacyRevisionValid is written only in this branch.
            if (!escRevisionValid[numPage]) {
                if (bluetoothAdapter == null && (escIndex == 2 || escIndex == 3)) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 32, false);
                } else if (bluetoothAdapter == null) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 256, false);
                } else
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, packetSize, false);

                for (int i = 0; i < 256; i += 8)
                    for (int j = 0; j < 6; j++)
                        escSettings[numPage][i * 3 / 4 + j] = escSettings[numPage][i + j + 2];

                escLegacyRevisionValid[numPage] = true;

                if ((escSettings[numPage][0] & 0xFF) != 31) escLegacyRevisionValid[numPage] = false;
                if (escSettings[numPage][2] < 40 || escSettings[numPage][2] > 44)
                    escLegacyRevisionValid[numPage] = false;
                if ((escSettings[numPage][50] & 0xFF) > 4) escLegacyRevisionValid[numPage] = false;
                if ((escSettings[numPage][51] & 0xFF) > 4) escLegacyRevisionValid[numPage] = false;
                if ((escSettings[numPage][52] & 0xFF) > 4) escLegacyRevisionValid[numPage] = false;
                if ((escSettings[numPage][53] & 0xFF) > 4) escLegacyRevisionValid[numPage] = false;

            }


            // When the alt-key decode was accepted, escSettings is rebuilt from rawPages with
            // those keys, so it ends holding that decode.
            if (escRevisionValid[numPage] == true) {
                if (bluetoothAdapter == null && (escIndex == 2 || escIndex == 3)) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 32, true);
                } else if (bluetoothAdapter == null) {
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, 256, true);
                } else
                    escSettings[numPage] = decryptPage(rawPages[numPage], numPage, packetSize, true);

                for (int i = 0; i < 256; i += 8)
                    for (int j = 0; j < 6; j++)
                        escSettings[numPage][i * 3 / 4 + j] = escSettings[numPage][i + j + 2];
            }

        // This check passes only if byte 3 <= 6 and bytes 4-7, read unsigned, are within the
        // EscParameters maxima.
        int i = ((escSettings[numPage][3] & 0xFF) > 6) ? 0 : 1;
        if ((escSettings[numPage][4] & 0xFF) > EscConfig.rampupMax) i = 0;
        if ((escSettings[numPage][5] & 0xFF) > EscConfig.pwmMax) i = 0;
        if ((escSettings[numPage][6] & 0xFF) > EscConfig.timingMax) i = 0;
        if ((escSettings[numPage][7] & 0xFF) > EscConfig.demagMax) i = 0;
        // Set from telemetry byte 0 alone, whether or not the page validated.
        if (escTelemetry[numPage][0] == 0)
            activated[numPage] = true;
        else
            activated[numPage] = false;

        // Valid when either key set produced the expected header and the setting range check
        // passed.
        return (((escRevisionValid[numPage] == true) || (escLegacyRevisionValid[numPage] == true)) && (i == 1));
    }

    /* True when all selected ESCs agree on bytes 2, 48-53 and 63 of their settings. */
    private boolean areCoreSettingsEqual() {
        boolean result = true;

        // 1000 means no selected ESC seen yet. A masked byte is 0-255, so it can never match. With
        // nothing selected, the result is true.
        int value2 = 1000;
        int value48 = 1000;
        int value49 = 1000;
        int value50 = 1000;
        int value51 = 1000;
        int value52 = 1000;
        int value53 = 1000;
        int value63 = 1000;

        int a;

        // Only indices 0-3 are compared, so escSelected and escSettings need at least 4 entries.
        for (a = 0; a < 4; a++) {
            if (escSelected[a] == true) {
                if (value2 == 1000) {
                    value2 = escSettings[a][2] & 255;
                } else if (value2 != (escSettings[a][2] & 255)) {
                    result = false;
                }

                if (value48 == 1000) {
                    value48 = escSettings[a][48] & 255;
                } else if (value48 != (escSettings[a][48] & 255)) {
                    result = false;
                }

                if (value49 == 1000) {
                    // Byte 49 is compared unmasked. For the three listed names, the first value is
                    // stored as -1 rather than read.
                    if (getEscName(escSettings[a]).equals("Spedix_GS30A_V1_1") ||
                            getEscName(escSettings[a]).equals("KS_SolbeTo_32_30A") ||
                            getEscName(escSettings[a]).equals("KS_SolbeTo_32_40A")) {
                        value49 = -1;
                    } else {
                        value49 = escSettings[a][49];
                    }
                } else if (getEscName(escSettings[a]).equals("Spedix_GS30A_V1_1") ||
                        getEscName(escSettings[a]).equals("KS_SolbeTo_32_30A") ||
                        getEscName(escSettings[a]).equals("KS_SolbeTo_32_40A")) {
                    // A listed-name ESC mismatches only when the stored byte 49 is not 0xFF and
                    // its own byte 49 is not 0. If the first selected ESC had a listed name, -1
                    // masks to 255 and this never fails.
                    if ((value49 & 255) != 255 && (escSettings[a][49] & 255) != 0) {
                        result = false;
                    }
                } else if (value49 != escSettings[a][49]) {
                    result = false;
                }

                if (value50 == 1000) {
                    value50 = escSettings[a][50] & 255;
                } else if (value50 != (escSettings[a][50] & 255)) {
                    result = false;
                }

                if (value51 == 1000) {
                    value51 = escSettings[a][51] & 255;
                } else if (value51 != (escSettings[a][51] & 255)) {
                    result = false;
                }

                if (value52 == 1000) {
                    value52 = escSettings[a][52] & 255;
                } else if (value52 != (escSettings[a][52] & 255)) {
                    result = false;
                }

                if (value53 == 1000) {
                    value53 = escSettings[a][53] & 255;
                } else if (value53 != (escSettings[a][53] & 255)) {
                    result = false;
                }

                if (value63 == 1000) {
                    value63 = escSettings[a][63] & 255;
                } else if (value63 != (escSettings[a][63] & 255)) {
                    result = false;
                }
            }
        }

        return result;
    }

    /* True when all selected ESCs agree on their adjustable settings, including bytes 144-191. */
    private boolean areAllFieldsEqual() {
        boolean result = true;

        int value2 = 1000;
        int value4 = 1000;
        int value5 = 1000;
        int value6 = 1000;
        int value7 = 1000;
        int value15 = 1000;
        int value16 = 1000;
        int value17 = 1000;
        int value18 = 1000;
        int value19 = 1000;
        int value20 = 1000;
        int value21 = 1000;
        int value22 = 1000;
        int value25 = 1000;
        int value26 = 1000;
        int value27 = 1000;
        // Holds bytes 144-191 of the first selected ESC. Only element 0 carries the 1000 sentinel,
        // and it marks the whole array.
        int[] value48 = new int[48];
        value48[0] = 1000;
        int value30 = 1000;
        int value31 = 1000;
        int value29 = 1000;
        int value28 = 1000;

        int a;
        int b;

        for (a = 0; a < 4; a++) {
            if (escSelected[a] == true) {
                // Fields are checked in no index order. Order has no effect because result only
                // ever changes to false.
                if (value6 == 1000) {
                    value6 = escSettings[a][6] & 255;
                } else if (value6 != (escSettings[a][6] & 255)) {
                    result = false;
                }

                if (value5 == 1000) {
                    value5 = escSettings[a][5] & 255;
                } else if (value5 != (escSettings[a][5] & 255)) {
                    result = false;
                }

                if (value4 == 1000) {
                    value4 = escSettings[a][4] & 255;
                } else if (value4 != (escSettings[a][4] & 255)) {
                    result = false;
                }

                if (value7 == 1000) {
                    value7 = escSettings[a][7] & 255;
                } else if (value7 != (escSettings[a][7] & 255)) {
                    result = false;
                }

                if (value15 == 1000) {
                    value15 = escSettings[a][15] & 255;
                } else if (value15 != (escSettings[a][15] & 255)) {
                    result = false;
                }

                if (value27 == 1000) {
                    value27 = escSettings[a][27] & 255;
                } else if (value27 != (escSettings[a][27] & 255)) {
                    result = false;
                }

                if (value17 == 1000) {
                    value17 = escSettings[a][17] & 255;
                } else if (value17 != (escSettings[a][17] & 255)) {
                    result = false;
                }

                if (value16 == 1000) {
                    value16 = escSettings[a][16] & 255;
                } else if (value16 != (escSettings[a][16] & 255)) {
                    result = false;
                }

                if (value25 == 1000) {
                    value25 = escSettings[a][25] & 255;
                } else if (value25 != (escSettings[a][25] & 255)) {
                    result = false;
                }

                if (value19 == 1000) {
                    value19 = escSettings[a][19] & 255;
                } else if (value19 != (escSettings[a][19] & 255)) {
                    result = false;
                }

                if (value29 == 1000) {
                    value29 = escSettings[a][29] & 255;
                } else if (value29 != (escSettings[a][29] & 255)) {
                    result = false;
                }

                if (value26 == 1000) {
                    value26 = escSettings[a][26] & 255;
                } else if (value26 != (escSettings[a][26] & 255)) {
                    result = false;
                }

                if (value18 == 1000) {
                    value18 = escSettings[a][18] & 255;
                } else if (value18 != (escSettings[a][18] & 255)) {
                    result = false;
                }

                if (value31 == 1000) {
                    value31 = escSettings[a][31] & 255;
                } else if (value31 != (escSettings[a][31] & 255)) {
                    result = false;
                }

                if (value30 == 1000) {
                    value30 = escSettings[a][30] & 255;
                } else if (value30 != (escSettings[a][30] & 255)) {
                    result = false;
                }

                if (value20 == 1000) {
                    value20 = escSettings[a][20] & 255;
                } else if (value20 != (escSettings[a][20] & 255)) {
                    result = false;
                }

                if (value21 == 1000) {
                    value21 = escSettings[a][21] & 255;
                } else if (value21 != (escSettings[a][21] & 255)) {
                    result = false;
                }

                if (value22 == 1000) {
                    value22 = escSettings[a][22] & 255;
                } else if (value22 != (escSettings[a][22] & 255)) {
                    result = false;
                }

                if (value28 == 1000) {
                    value28 = escSettings[a][28] & 255;
                } else if (value28 != (escSettings[a][28] & 255)) {
                    result = false;
                }

                if (value48[0] == 1000) {
                    for (b = 0; b < 48; b++) {
                        value48[b] = escSettings[a][b + 144] & 255;
                    }
                } else {
                    for (b = 0; b < 48; b++) {
                        if (value48[b] != (escSettings[a][b + 144] & 255)) {
                            result = false;
                        }
                    }
                }
            }
        }

        return result;
    }

    protected class VoltageProtIncreaseListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int value = 0;
            SeekBar Voltage_Prot_Seek_Bar = findViewById(R.id.Voltage_Prot_Seek_Bar);
            value = Voltage_Prot_Seek_Bar.getProgress() + 1;
            // Progress is capped at voltageProtMax - voltageProtMin.
            if (value > (EscConfig.voltageProtMax - EscConfig.voltageProtMin)) value = EscConfig.voltageProtMax - EscConfig.voltageProtMin;
            Voltage_Prot_Seek_Bar.setProgress(value);
        }
    }

	private static boolean permissionRequested;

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
	            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableBTIntent, 13);
	        }
	        return false;
	    }
	    return true;
	}

	public boolean startBleScan() {
	    // PERMISSION_DENIED means the location permission is denied, and discovery is not started.
	    // The runtime request exists only from API 23, so on older releases this just returns
	    // false. Otherwise the result arrives later with request code 11.
	    int permCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
	    if (permCheck == PackageManager.PERMISSION_DENIED) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
	            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 11);
	        }
	        return false;
	    }
	    // A running discovery is cancelled and given 500 ms to stop before a new one starts. The
	    // sleep blocks the calling thread.
	    if (bluetoothAdapter.isDiscovering()) {
	        bluetoothAdapter.cancelDiscovery();
	        SystemClock.sleep(500);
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
	        Toast.makeText(this, "No USB devices found", Toast.LENGTH_SHORT).show();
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
	        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
	        builder.setTitle("Warning");
	        builder.setMessage("Android 5.0 and 5.1 are not able to handle more than one USB device");
	        builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
	            public void onClick(android.content.DialogInterface dialog, int which) { }
	        });
	        builder.setIcon(android.R.drawable.ic_dialog_alert);
	        // Any exception from the final call is swallowed so the refresh still completes.
	        try { builder.show(); } catch (Exception e) { }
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
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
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
	            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
	        if (escIndex == 1) {
	            if (selectedUsbDevice.getInterfaceCount() > 0) {
	                usbInterface = selectedUsbDevice.getInterface(0);
	                usbInEndpoint = usbInterface.getEndpoint(0);
	                usbOutEndpoint = usbInterface.getEndpoint(1);
	                // Claiming with force set to true detaches any kernel driver bound to the
	                // interface.
	                if (usbConnection.claimInterface(usbInterface, true)) {
	                    if (bootloaderSetup.sendBaudSetup(usbConnection, 115200)) {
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
	        } else if (escIndex == 2) {
	            if (selectedUsbDevice.getInterfaceCount() > 0) {
	                usbInterface = selectedUsbDevice.getInterface(0);
	                usbInEndpoint = usbInterface.getEndpoint(0);
	                usbOutEndpoint = usbInterface.getEndpoint(1);
	                if (usbConnection.claimInterface(usbInterface, true)) {
	                    if (serialInitializer.initDevice(usbConnection, 115200)) {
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
	        } else if (escIndex == 3) {
	            if (selectedUsbDevice.getInterfaceCount() > 0) {
	                usbInterface = selectedUsbDevice.getInterface(0);
	                usbInEndpoint = usbInterface.getEndpoint(0);
	                usbOutEndpoint = usbInterface.getEndpoint(1);
	                if (usbConnection.claimInterface(usbInterface, true)) {
	                    if (portConfigurator.configureBaud(usbConnection, 115200)) {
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
	        } else if (escIndex == 4) {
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
	        } else if (escIndex == 5) {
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
	    if (multiEscMode) EscProtocol.probeEscs();
	    if (escIndex == 1) bootloaderSetup.resetPort(usbConnection);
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
	    if (connectingInProgress) Toast.makeText(this, "USB disconnected", Toast.LENGTH_SHORT).show();
	    ((TextView) findViewById(R.id.Connect)).setText("Connect");
	    findViewById(R.id.Read).setEnabled(false);
	    findViewById(R.id.Write).setEnabled(false);
	    connectingInProgress = false;
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	private void disconnectBluetooth() {
	    if (multiEscMode) EscProtocol.probeEscs();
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
	    if (connectingInProgress) Toast.makeText(this, "Bluetooth disconnected", Toast.LENGTH_SHORT).show();
	    ((TextView) findViewById(R.id.Connect)).setText("Connect");
	    // Connect stays disabled until a new Bluetooth scan finds a device.
	    findViewById(R.id.Connect).setEnabled(false);
	    findViewById(R.id.Read).setEnabled(false);
	    findViewById(R.id.Write).setEnabled(false);
	    connectingInProgress = false;
	    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

  private static int selectedDeviceIndex;
  private static boolean usbAttached;
  private static boolean usbOpened;
  private static UsbInterface primaryUsbInterface;
  private static UsbInterface secondaryUsbInterface;
  private static UsbInterface auxUsbInterface;
  private static UsbDevice usbDevice;
  public static int[] usbDeviceTypes = new int[256];
  private static boolean gattReady = false;
  public static boolean bluetoothActive = false;
  /**
   * Starts at 32. Because it is public and static, any class can change it at run time.
   */
  public static int blockSize = 32;
  private static int[][] lookupTable;
  private static int[][] auxTable;

  // Maps a USB vendor/product id pair to a serial adapter type; 0 if not supported.
  public int classifyDevice(int vendorId, int productId) {
    // Codes 1 to 3 map one per vendor, while vendor 0x0483 yields 4 or 5 depending on the product.
    // A listed vendor with an unlisted product falls through to 0, the same as an unknown vendor.
    // The vendor checks are independent, so their order does not change the result.
    if (vendorId == 0x10c4) {
      if (productId == 0xea60) {
        return 1;
      } else if (productId == 0xea61) {
        return 1;
      } else if (productId == 0xea70) {
        return 1;
      } else if (productId == 0xea71) {
        return 1;
      } else if (productId == 0xea80) {
        return 1;
      }
    }
    if (vendorId == 0x0403) {
      if (productId == 0x6001) {
        return 2;
      } else if (productId == 0x6006) {
        return 2;
      } else if (productId == 0x6010) {
        return 2;
      } else if (productId == 0x6011) {
        return 2;
      } else if (productId == 0x6014) {
        return 2;
      } else if (productId == 0x6015) {
        return 2;
      }
    }
    if (vendorId == 0x1a86) {
      if (productId == 0x7523) {
        return 3;
      } else if (productId == 0x5523) {
        return 3;
      }
    }
    if (vendorId == 0x0483) {
      if (productId == 0x5740) {
        return 4;
      } else if (productId == 0x3256) {
        return 5;
      }
    }
    return 0;
  }

  /**
   * Non-static inner class, so findViewById resolves against the enclosing MainActivity. If the
   * current layout lacks an id, findViewById returns null and setText throws NullPointerException.
   * Resets all four channels, 0 to 3, to the same min, center and max defaults.
   */
  protected class ThrottleCalResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((EditText) findViewById(R.id.Throttle_Cal_Min0)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Min1)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Min2)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Min3)).setText(String.valueOf(EscConfig.pulseMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(EscConfig.pulseCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max0)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max1)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max2)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max3)).setText(String.valueOf(EscConfig.pulseMax), TextView.BufferType.EDITABLE);
      // Runs only after all twelve fields are reset. Nothing in this class shows the view again.
      findViewById(R.id.Throttle_Cal_Home).setVisibility(View.INVISIBLE);
    }
  }

  protected class VoltageProtResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Default position is defaultVoltageProt - minVoltageProt. A default below the minimum would
      // give a negative progress.
      int progress = EscConfig.lowVoltageProtection - EscConfig.voltageProtMin;
      ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class VoltageProtDecreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class CurrentSenseCalDecreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(progress);
    }
  }

  protected class TemperatureProtResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Temperature protection default, offset from its minimum.
      int progress = EscConfig.temperatureDefault - EscConfig.temperatureMin;
      ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class TemperatureProtDecreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class RampupPowerIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).getProgress() + 1;
      // Clamp to max - min, the last valid position for rampup power.
      if (progress > EscConfig.rampupMax - EscConfig.rampupMin) {
        progress = EscConfig.rampupMax - EscConfig.rampupMin;
      }
      ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(progress);
    }
  }

  protected class PwmResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // PWM default, offset from minPwm.
      int progress = EscConfig.pwmDefault - EscConfig.pwmMin;
      ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(progress);
    }
  }

  protected class PwmIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).getProgress() + 1;
      // Keeps PWM progress at or below maxPwm - minPwm.
      if (progress > EscConfig.pwmMax - EscConfig.pwmMin) {
        progress = EscConfig.pwmMax - EscConfig.pwmMin;
      }
      ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(progress);
    }
  }

  protected class PwmDecreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(progress);
    }
  }

    public static int selectedUsbDeviceId, escIndex;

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
                result = EscProtocol.flashEscImage(selected, true, true, true, true);
            } else {
                readEscSettings(0);
                result = EscProtocol.verifyEscImage(true, true, true, true);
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
                    MainActivity.escIndex = MainActivity.usbDeviceIds[((Spinner) findViewById(R.id.USB_Device_Spinner)).getSelectedItemPosition()];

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
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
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

    public static boolean settingsReadOk;
    public static boolean multiEscSelectionEnabled;
    public static boolean escSettingsEqual;
    private static int usbStatus;
    public static boolean passthroughMode;
    /**
     * True for slots where an ESC answered; the final check in onPostExecute only disables slots
     * that are marked present.
     */
    public static boolean[] escPresent = escSelected;
    public static byte[][] escSignatures = escSettings;
    /**
     * Cleared for every slot at the start of a passthrough evaluation; a present ESC whose flag is
     * not true by the end of onPostExecute is disabled and blocks Write.
     */
    public static boolean[] escLayoutValid = activated;
    public static boolean[] escSettingsValid = escFlags;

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
            if (MainActivity.multiEscMode) {
                success = true;
                // Setting attempt to 3 ends the loop after a success. After a failure the task
                // sleeps 500 ms, including after the third failure, so an unreachable ESC costs
                // about 1.5 s of sleep before returning false.
                for (; attempt < 3; attempt++) {
                    success = EscProtocol.readEscSettings(params, 10, true);
                    if (success) {
                        attempt = 3;
                    } else {
                        SystemClock.sleep(500L);
                    }
                }
            } else {
                success = true;
                for (; attempt < 3; attempt++) {
                    success = EscProtocol.readEscMemory(true, true);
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
            MainActivity.canReadSettings = true;
            MainActivity.autoRefreshPending = true;
            boolean readOk = result;
            boolean writeEnabled = false;
            int firstValidEsc;
            if (readOk) {
                // Every slot is reset and deselected first, so nothing from an earlier read
                // survives into this one.
                MainActivity.this.resetAllControls();
                MainActivity.this.updateEscSlot(0);
                MainActivity.this.updateEscSlot(1);
                MainActivity.this.updateEscSlot(2);
                MainActivity.this.updateEscSlot(3);
                MainActivity.this.setEscControlsDimmed(0);
                MainActivity.this.setEscControlsDimmed(1);
                MainActivity.this.setEscControlsDimmed(2);
                MainActivity.this.setEscControlsDimmed(3);
                if (MainActivity.multiEscMode) {
                    firstValidEsc = -1;
                    for (int esc = 0; esc < 4; esc++) {
                        MainActivity.escRevisionValid[esc] = false;
                        MainActivity.escLayoutValid[esc] = false;
                        MainActivity.escSettingsValid[esc] = false;
                        if (MainActivity.escPresent[esc]) {
                            // A slot with valid settings gets its checkbox enabled and is
                            // selected. A slot with corrupt settings keeps a warning dialog and
                            // its flag stays false.
                            if (MainActivity.this.decodeAndValidatePage(esc)) {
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
                                MainActivity.this.setupEscPanel(esc);
                                // Only the first valid ESC fills the shared settings and limit
                                // views; later ESCs add their info row only.
                                if (firstValidEsc == -1) {
                                    MainActivity.this.applyEscDefaults(esc);
                                    MainActivity.this.loadSettings(esc);
                                    firstValidEsc = esc;
                                }
                                MainActivity.this.updateEscUi(esc);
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
                            MainActivity.this.setEscControlsDimmed(esc);
                            MainActivity.this.hideEscControls(esc);
                        }
                    }
                    // The compatibility check, the equality check and the info dialog run only
                    // when at least one ESC has valid settings.
                    if (firstValidEsc != -1) {
                        MainActivity.canReadSettings = true;
                        // Incompatible ESCs limit the user to one ESC at a time; the final
                        // selection pass then keeps only firstValidEsc selected.
                        if (!MainActivity.this.areCoreSettingsEqual()) {
                            MainActivity.canReadSettings = false;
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
                        MainActivity.autoRefreshPending = true;
                        if (!MainActivity.this.areAllFieldsEqual()) {
                            MainActivity.autoRefreshPending = false;
                            MainActivity.canReadSettings = false;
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
                        builder.setMessage(MainActivity.this.buildEscStatusText());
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
                    if (MainActivity.this.decodeAndValidatePage(0)) {
                        MainActivity.escSettingsValid[0] = true;
                        MainActivity.this.applyEscDefaults(0);
                        MainActivity.this.loadSettings(0);
                        MainActivity.this.setupEscPanel(0);
                        ((CheckBox) MainActivity.this.findViewById(R.id.ESC_Sel0)).setChecked(true);
                        MainActivity.this.updateEscUi(0);
                        // Slot 0 ends up deselected with Write disabled, and its revision text is
                        // shown in red.
                        if (!MainActivity.escRevisionValid[0]) {
                            MainActivity.this.setupEscPanel(0);
                            MainActivity.this.setEscControlsDimmed(0);
                            MainActivity.this.findViewById(R.id.Write).setEnabled(false);
                            ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev)).setText(MainActivity.getRevisionText(0));
                            ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev))
                                    .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                        }
                        if (!MainActivity.escLayoutValid[0]) {
                            MainActivity.this.setupEscPanel(0);
                            MainActivity.this.setEscControlsDimmed(0);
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
                        MainActivity.this.setupEscPanel(0);
                        MainActivity.this.setEscControlsDimmed(0);
                        MainActivity.this.findViewById(R.id.Write).setEnabled(false);
                        ((TextView) MainActivity.this.findViewById(R.id.ESC0_Signature))
                                .setText(MainActivity.getEscName(MainActivity.escSignatures[0]));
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
                    MainActivity.this.setEscControlsDimmed(1);
                    MainActivity.this.setEscControlsDimmed(2);
                    MainActivity.this.setEscControlsDimmed(3);
                    MainActivity.this.hideEscControls(1);
                    MainActivity.this.hideEscControls(2);
                    MainActivity.this.hideEscControls(3);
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
                if (MainActivity.multiEscMode) {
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
                MainActivity.bleConnected = true;
                MainActivity.this.findViewById(R.id.Connect).setEnabled(true);
                MainActivity.this.findViewById(R.id.Read).setEnabled(true);
                if (MainActivity.multiEscMode) {
                    // Passthrough write starts enabled only when some ESC had valid settings. The
                    // loop below can still turn it off.
                    writeEnabled = firstValidEsc != -1;
                    if (!MainActivity.canReadSettings) {
                        // Only the first valid ESC stays selected
                        for (int esc = 0; esc < 4; esc++) {
                            // The checkbox state is updated to match the selection for each slot.
                            if (esc == firstValidEsc) {
                                MainActivity.this.setupEscPanel(esc);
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
                                MainActivity.this.setEscControlsDimmed(esc);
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
                            MainActivity.this.setEscControlsDimmed(esc);
                            if (esc == 0) {
                                MainActivity.this.findViewById(R.id.ESC_Sel0).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC0_Signature))
                                        .setText(MainActivity.getEscName(MainActivity.escSignatures[0]));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev)).setText(MainActivity.getRevisionText(0));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC0_Rev))
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                            }
                            if (esc == 1) {
                                MainActivity.this.findViewById(R.id.ESC_Sel1).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC1_Signature))
                                        .setText(MainActivity.getEscName(MainActivity.escSignatures[1]));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC1_Rev)).setText(MainActivity.getRevisionText(1));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC1_Rev))
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                            }
                            if (esc == 2) {
                                MainActivity.this.findViewById(R.id.ESC_Sel2).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC2_Signature))
                                        .setText(MainActivity.getEscName(MainActivity.escSignatures[2]));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC2_Rev)).setText(MainActivity.getRevisionText(2));
                                ((TextView) MainActivity.this.findViewById(R.id.ESC2_Rev))
                                        .setTextColor(MainActivity.this.getResources().getColor(R.color.colorDarkRed));
                            }
                            if (esc == 3) {
                                MainActivity.this.findViewById(R.id.ESC_Sel3).setEnabled(false);
                                ((TextView) MainActivity.this.findViewById(R.id.ESC3_Signature))
                                        .setText(MainActivity.getEscName(MainActivity.escSignatures[3]));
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
                MainActivity.bleConnected = false;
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


    public static int escVersionMajor;


    protected class TimingIncreaseListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Progress counts from timingMin, so its ceiling is timingMax - timingMin. For
            // example, min 5 and max 30 allow progress up to 25.
            int nextProgress = ((SeekBar)findViewById(R.id.Timing_Seek_Bar)).getProgress() + 1;
            if (nextProgress > (EscConfig.timingMax - EscConfig.timingMin)) {
                nextProgress = EscConfig.timingMax - EscConfig.timingMin;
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
                execStatus = EscProtocol.connectToEsc();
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
            String execStatus = EscProtocol.connectToEsc();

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
