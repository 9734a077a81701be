package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Hosts the ESC settings screen. State lives in static fields, so it is shared by every instance
 * of this Activity and outlives any single instance while the class stays loaded.
 */
public class MainActivity extends AppCompatActivity {

  public static Context appContext;
  public static UsbDeviceConnection usbConnection;
  public static UsbEndpoint usbOutEndpoint;
  public static UsbEndpoint usbInEndpoint;
  public static int usbDeviceCount;
  public static int bluetoothDeviceCount;
  public static int escStatusCode;
  private static int selectedDeviceIndex;
  private static PendingIntent usbPermissionIntent;
  private static boolean usbAttached;
  private static boolean usbOpened;
  private static UsbManager usbManager;
  private static UsbInterface primaryUsbInterface;
  private static UsbInterface secondaryUsbInterface;
  private static UsbInterface auxUsbInterface;
  private static ArrayAdapter<CharSequence> usbDeviceAdapter;
  private static UsbDevice usbDevice;
  private static boolean connected;
  private static ArrayAdapter<CharSequence> bluetoothDeviceAdapter;
  /**
   * Fixed capacity of 256 entries. Writing at index 256 or above throws
   * ArrayIndexOutOfBoundsException, so every index stored here must stay in 0..255.
   */
  public static UsbDevice[] usbDevices = new UsbDevice[256];
  public static int[] usbDeviceTypes = new int[256];
  public static UsbBootloaderSetup eepromLayout = new UsbBootloaderSetup();
  public static UsbSerialInitializer escResponseParser = new UsbSerialInitializer();
  public static UsbPortConfigurator escTelemetry2 = new UsbPortConfigurator();
  public static BluetoothAdapter bluetoothAdapter = null;
  /**
   * Same 256-entry limit as the USB arrays.
   */
  public static BluetoothDevice[] bluetoothDevices = new BluetoothDevice[256];
  private static BluetoothDevice bluetoothDevice = null;
  public static BluetoothGatt bluetoothGatt = null;
  private static BluetoothGattService gattService = null;
  private static BluetoothGattCharacteristic gattCharacteristic = null;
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
      ((EditText) findViewById(R.id.Throttle_Cal_Min0)).setText(String.valueOf(EscSettings.defaultThrottleCalMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Min1)).setText(String.valueOf(EscSettings.defaultThrottleCalMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Min2)).setText(String.valueOf(EscSettings.defaultThrottleCalMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Min3)).setText(String.valueOf(EscSettings.defaultThrottleCalMin), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(EscSettings.defaultThrottleCalCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(EscSettings.defaultThrottleCalCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(EscSettings.defaultThrottleCalCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(EscSettings.defaultThrottleCalCenter), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max0)).setText(String.valueOf(EscSettings.defaultThrottleCalMax), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max1)).setText(String.valueOf(EscSettings.defaultThrottleCalMax), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max2)).setText(String.valueOf(EscSettings.defaultThrottleCalMax), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Throttle_Cal_Max3)).setText(String.valueOf(EscSettings.defaultThrottleCalMax), TextView.BufferType.EDITABLE);
      // Runs only after all twelve fields are reset. Nothing in this class shows the view again.
      findViewById(R.id.Throttle_Cal_Home).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Writes both defaults before hiding Music_Home, the same order as the throttle reset.
   */
  protected class MusicResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((EditText) findViewById(R.id.Music_Length)).setText(String.valueOf(EscSettings.defaultMusicLength), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Music_Interval)).setText(String.valueOf(EscSettings.defaultMusicInterval), TextView.BufferType.EDITABLE);
      findViewById(R.id.Music_Home).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Resets beep volume, beacon volume and beacon delay, then hides Beeps_Home.
   */
  protected class BeepSettingsReset implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(EscSettings.defaultBeepVolume), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(EscSettings.defaultBeaconVolume), TextView.BufferType.EDITABLE);
      ((EditText) findViewById(R.id.Beacon_Delay)).setText(String.valueOf(EscSettings.defaultBeaconDelay), TextView.BufferType.EDITABLE);
      findViewById(R.id.Beeps_Home).setVisibility(View.INVISIBLE);
    }
  }

  /**
   * setChecked notifies a checked-change listener only when the state actually changes. Resetting
   * a switch that already holds its default has no visible effect.
   */
  protected class AutoTelemetryListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((android.support.v7.widget.SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(EscSettings.defaultAutoTelemetry);
    }
  }

  /**
   * Same pattern as AutoTelemetryListener. Unlike the text-field resets, no Home view is hidden.
   */
  protected class FullStallProtResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((android.support.v7.widget.SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(EscSettings.defaultFullStallProt);
    }
  }

  protected class LowRpmPowerProtHomeClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((android.support.v7.widget.SwitchCompat) findViewById(R.id.Low_Rpm_Power_Prot_Switch)).setChecked(EscSettings.defaultLowRpmPowerProt);
    }
  }

  protected class NonDampedModeListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((android.support.v7.widget.SwitchCompat) findViewById(R.id.Non_Damped_Mode_Switch)).setChecked(EscSettings.defaultNonDampedMode);
    }
  }

  protected class SineModeHomeClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      ((android.support.v7.widget.SwitchCompat) findViewById(R.id.Sine_Mode_Switch)).setChecked(EscSettings.defaultSineMode);
    }
  }

  protected class BrakeOnStopResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Seek-bar progress is offset from the minimum: progress = value - min, so progress 0 means
      // the minimum. For example, min 1 and default 4 give progress 3. Every seek-bar listener
      // below uses this mapping. If the value changes, setProgress reports it to a seek-bar
      // listener with fromUser false.
      int progress = EscSettings.defaultBrakeOnStop - EscSettings.minBrakeOnStop;
      ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(progress);
    }
  }

  protected class BrakeOnStopIncrementListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Steps one unit. The top position is max - min (min 1 and max 6 give 5), so a click at the
      // top leaves the bar where it is.
      int progress = ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() + 1;
      if (progress > EscSettings.maxBrakeOnStop - EscSettings.minBrakeOnStop) {
        progress = EscSettings.maxBrakeOnStop - EscSettings.minBrakeOnStop;
      }
      ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(progress);
    }
  }

  protected class BrakeOnStopDecreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Clamps at 0, the position that stands for minBrakeOnStop, so progress never goes negative.
      int progress = ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(progress);
    }
  }

  protected class MaxAccelDefaultListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Same offset as Brake On Stop: default minus minimum.
      int progress = EscSettings.defaultMaxAcceleration - EscSettings.minMaxAcceleration;
      ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(progress);
    }
  }

  protected class MaxAccelIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).getProgress() + 1;
      // Bound is the span max - min, not the raw maximum, because progress counts from the
      // minimum.
      if (progress > EscSettings.maxMaxAcceleration - EscSettings.minMaxAcceleration) {
        progress = EscSettings.maxMaxAcceleration - EscSettings.minMaxAcceleration;
      }
      ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(progress);
    }
  }

  protected class MaxAccelerationDecrementListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).getProgress() - 1;
      // Floor of 0 matches minMaxAcceleration under the offset mapping.
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setProgress(progress);
    }
  }

  protected class VoltageProtResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Default position is defaultVoltageProt - minVoltageProt. A default below the minimum would
      // give a negative progress.
      int progress = EscSettings.defaultVoltageProt - EscSettings.minVoltageProt;
      ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class VoltageProtIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).getProgress() + 1;
      // Clamp keeps the step within max - min regardless of the bar's own configured maximum.
      if (progress > EscSettings.maxVoltageProt - EscSettings.minVoltageProt) {
        progress = EscSettings.maxVoltageProt - EscSettings.minVoltageProt;
      }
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

  protected class CurrentProtResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Same default-minus-minimum offset for current protection.
      int progress = EscSettings.defaultCurrentProt - EscSettings.minCurrentProt;
      ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class CurrentProtIncrementListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).getProgress() + 1;
      // A click at max - min recomputes the same value, so the bar does not move.
      if (progress > EscSettings.maxCurrentProt - EscSettings.minCurrentProt) {
        progress = EscSettings.maxCurrentProt - EscSettings.minCurrentProt;
      }
      ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class CurrentProtDecrementListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class CurrentSenseCalResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Offset mapping as above. For example, min 0 and default 100 give progress 100.
      int progress = EscSettings.defaultCurrentSenseCal - EscSettings.minCurrentSenseCal;
      ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(progress);
    }
  }

  protected class CurrentSenseCalIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).getProgress() + 1;
      // The parentheses do not change evaluation. The bound is max - min, as in the other
      // increment listeners.
      if (progress > (EscSettings.maxCurrentSenseCal - EscSettings.minCurrentSenseCal)) {
        progress = EscSettings.maxCurrentSenseCal - EscSettings.minCurrentSenseCal;
      }
      ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(progress);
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
      int progress = EscSettings.defaultTemperatureProt - EscSettings.minTemperatureProt;
      ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(progress);
    }
  }

  protected class TempProtIncrement implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).getProgress() + 1;
      // Upper clamp is the temperature span, maxTemperatureProt - minTemperatureProt.
      if (progress > EscSettings.maxTemperatureProt - EscSettings.minTemperatureProt) {
        progress = EscSettings.maxTemperatureProt - EscSettings.minTemperatureProt;
      }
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

  protected class DemagCompResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Demag compensation default, offset from minDemagComp.
      int progress = EscSettings.defaultDemagComp - EscSettings.minDemagComp;
      ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(progress);
    }
  }

  protected class DemagCompIncrementListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() + 1;
      // A step beyond the span is pulled back to max - min.
      if (progress > EscSettings.maxDemagComp - EscSettings.minDemagComp) {
        progress = EscSettings.maxDemagComp - EscSettings.minDemagComp;
      }
      ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(progress);
    }
  }

  protected class DemagCompDecrementListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(progress);
    }
  }

  protected class RampupPowerDefaultListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Rampup power default position is default minus minimum.
      int progress = EscSettings.defaultRampupPower - EscSettings.minRampupPower;
      ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(progress);
    }
  }

  protected class RampupPowerIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).getProgress() + 1;
      // Clamp to max - min, the last valid position for rampup power.
      if (progress > EscSettings.maxRampupPower - EscSettings.minRampupPower) {
        progress = EscSettings.maxRampupPower - EscSettings.minRampupPower;
      }
      ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(progress);
    }
  }

  protected class RampupPowerDecreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).getProgress() - 1;
      if (progress < 0) {
        progress = 0;
      }
      ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(progress);
    }
  }

  protected class PwmResetListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // PWM default, offset from minPwm.
      int progress = EscSettings.defaultPwm - EscSettings.minPwm;
      ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(progress);
    }
  }

  protected class PwmIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).getProgress() + 1;
      // Keeps PWM progress at or below maxPwm - minPwm.
      if (progress > EscSettings.maxPwm - EscSettings.minPwm) {
        progress = EscSettings.maxPwm - EscSettings.minPwm;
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

  protected class TimingDefaultListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      // Timing default, offset from minTiming.
      int progress = EscSettings.defaultTiming - EscSettings.minTiming;
      ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setProgress(progress);
    }
  }

  protected class TimingIncreaseListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      int progress = ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).getProgress() + 1;
      // Clamp to maxTiming - minTiming, the top position for timing.
      if (progress > EscSettings.maxTiming - EscSettings.minTiming) {
        progress = EscSettings.maxTiming - EscSettings.minTiming;
      }
      ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setProgress(progress);
    }
  }
}
