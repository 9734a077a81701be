package org.solbeto.SolbeTo_32;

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
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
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

import java.util.List;
import java.util.UUID;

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
	private static boolean busy, flagL, connected;
	public static int countG;
	public static EepromLayout eepromLayout = new EepromLayout();
	public static EscResponseParser escResponseParser = new EscResponseParser();
	public static EscTelemetry escTelemetry2 = new EscTelemetry();
	public static BluetoothAdapter bluetoothAdapter = null;
	public static BluetoothDevice[] bluetoothDevices = new BluetoothDevice[256];
	public static int bluetoothDeviceCount, escStatusCode, countX;
	public static String fcName;
	public static BluetoothDevice[] bleDevices = new BluetoothDevice[256];
	private static BluetoothDevice bluetoothDevice = null;
	public static BluetoothGatt bluetoothGatt = null;
	private static BluetoothGattService gattService = null;
	public static BluetoothGattCharacteristic bleCharacteristic = null;
	private static BluetoothGattCharacteristic gattCharacteristic = null;
	private static ArrayAdapter<CharSequence> bluetoothDeviceAdapter;
	private static boolean bluetoothConnected = false;
	public static boolean bleReady, escBusy = false;
	public static int countZ;
	public static int packetSize = 32;
	/**
	 * 20 bytes is the default BLE attribute payload: the 23-byte minimum MTU less 3 bytes of
	 * header.
	 */
	public static int bleWriteChunkSize = 20;
	public static boolean connectingInProgress = false;
	/**
	 * Incoming BLE notification data collects here, with escStatusCode as the write position.
	 */
	public static byte[] receiveBuffer = new byte[1200];
	public static byte[] transmitBuffer = new byte[1200];
	private static int[][]  cipherKeys = new int[1][4], cipherKeysAlt = new int[1][4]; 
	public static boolean multiEscMode;
	public static boolean[] escSelected = new boolean[4];
	public static byte[] 	bytesAJ = new byte[4];
	public static char[] charsAK = new char[4];
	/**
	 * These per-unit arrays are all sized 4, so valid indices run 0 to 3.
	 */
	public static byte[][] rawPages = new byte[4][256];
	public static byte[][] escSettings = new byte[4][256];
	public static byte[][] escTelemetry = new byte[4][16];
	public static byte[][] tableAO = new byte[4][16];
	public static boolean[] escRevisionValid = new boolean[4];
	public static boolean[] flagsAQ = new boolean[4];
	public static boolean[] activated = new boolean[4];
	public static boolean[] escFlags = new boolean[4];
	public static boolean[] escFlashFailed = new boolean[4];
	public static int[] valuesAX = new int[4];
	public static int[] keyOffsets = new int[4];
	public static int[] valuesAZ = new int[4];
	public static int[] valuesBA = new int[4];
	public static int[] valuesBB = new int[4];
	// </editor-fold>
	
	
	// <editor-fold defaultstate="collapsed" desc="Settings and buttons">
	protected class MusicResetListener implements View.OnClickListener {
 		public void onClick(View v) {
 			((EditText)findViewById(R.id.Music_Length)).setText(String.valueOf(SettingDefaults.musicLengthDefault), TextView.BufferType.EDITABLE);
 			((EditText)findViewById(R.id.Music_Interval)).setText(String.valueOf(SettingDefaults.musicIntervalDefault), TextView.BufferType.EDITABLE);
 			// The home marker is hidden once both music fields hold their defaults.
 			findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
 		}
	}
	protected class FullStallProtResetListener implements View.OnClickListener {
 		public void onClick(View v) {
 			((SwitchCompat)findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(SettingDefaults.fullStallProtDefault);
 		}
	}
	protected class MaxAccelDefaultListener implements View.OnClickListener {
 		public void onClick(View v) {
 			// The seek bar's progress counts from the setting's minimum, so the default is stored
 			// as an offset. For example, a default of 5 with a minimum of 1 gives progress 4.
 			int maxAccelerationDefault = SettingDefaults.maxAccelerationDefault - SettingDefaults.maxAccelerationMin;
 			((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(maxAccelerationDefault);
 		}
	}
	protected class MaxAccelerationDecrementListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int newMaxAccelerationValue = ((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).getProgress() - 1;
 			// Progress 0 is the setting's minimum, so stepping down stops there.
 			if (newMaxAccelerationValue < 0) newMaxAccelerationValue = 0;
 			((SeekBar)findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(newMaxAccelerationValue);
 		}
	}
	protected class CurrentProtResetListener implements View.OnClickListener {
 		public void onClick(View v) {
 			// Progress is counted from currentProtMin, so the default is shifted by that minimum.
 			int currentProtectionDefault = SettingDefaults.currentProtDefault - SettingDefaults.currentProtMin;
 			((SeekBar)findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(currentProtectionDefault);
 		}
	}
	protected class TempProtIncrement implements View.OnClickListener {
 		public void onClick(View v) {
 			int newTemperatureValue = ((SeekBar)findViewById(R.id.Temperature_Prot_Seek_Bar)).getProgress() + 1;
 			// The top of the bar is max minus min. For example, a range of 0 to 10 allows progress
 			// 0 to 10, and one step past that is held at 10.
 			if (newTemperatureValue > SettingDefaults.temperatureProtMax - SettingDefaults.temperatureProtMin) newTemperatureValue = SettingDefaults.temperatureProtMax - SettingDefaults.temperatureProtMin;
 			((SeekBar)findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(newTemperatureValue);
 		}
	}
	protected class DemagCompResetListener implements View.OnClickListener {
 		public void onClick(View v) {
 			int demagCompDefault = SettingDefaults.demagCompDefault - SettingDefaults.demagCompMin;
 			((SeekBar)findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(demagCompDefault);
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
 			int rampupPowerDefault = SettingDefaults.rampupPowerDefault - SettingDefaults.rampupPowerMin;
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
 			int timingDefault = SettingDefaults.timingDefault - SettingDefaults.timingMin;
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
							// the first failure is kept and the rest are skipped.
							if (serviceRegistrationSuccess) serviceRegistrationSuccess = bluetoothGatt.setCharacteristicNotification(bleCharacteristic, true);
							if (serviceRegistrationSuccess) serviceRegistrationSuccess = bluetoothGatt.setCharacteristicNotification(gattCharacteristic, true);
							
						    // 0x2902 is the standard client characteristic configuration
						    // descriptor. Writing ENABLE_NOTIFICATION_VALUE to it turns
						    // notifications on at the device, not just in the local stack.
						    BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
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
				// failed registration step. The controls are then unlocked, with Connect disabled.
				if ((status != 0 || bleCharacteristic == null || gattCharacteristic == null || !serviceRegistrationSuccess)) {
                	Toast.makeText(MainActivity.this, "Bluetooth connect failed", Toast.LENGTH_LONG).show();
			    	((TextView)findViewById(R.id.Connect )).setText("Connect");
					findViewById(R.id.Connect ).setEnabled(false);
					findViewById(R.id.Read    ).setEnabled(false);
					findViewById(R.id.Write   ).setEnabled(false);			// disable write while no device
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				} else {
					new BluetoothConnectTask().execute();
				}				
			}
			// This is set after the first discovery result, so later onServicesDiscovered calls
			// for the same connection do nothing. onConnectionStateChange clears it, so a new
			// connection runs this again.
			bluetoothConnected = true;
		}

	    @Override
	    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
	    	// A write acknowledgement from the peripheral clears escBusy, whatever the status.
	    	MainActivity.escBusy = false;
		}
 
	    @Override
	    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			final byte[] bleBuffer = characteristic.getValue();
			if (bleBuffer != null) {
				final int bytesRead = bleBuffer.length;
				// Each notified byte is copied to receiveBuffer at escStatusCode, which then
				// advances. Copying stops when escStatusCode is negative or reaches 1200, so any
				// excess bytes are dropped.
				for (int i = 0; i < bytesRead && escStatusCode >= 0 && escStatusCode < receiveBuffer.length; i++) receiveBuffer[escStatusCode++] = bleBuffer[i];
			}
	    }
 	};
	// </editor-fold>
	
}
