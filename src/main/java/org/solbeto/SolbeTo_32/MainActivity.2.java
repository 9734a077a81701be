package org.solbeto.SolbeTo_32;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    public static Context appContext;

    private static UsbManager usbManager;
    private static PendingIntent usbPermissionIntent;
    private static int screenWidthDp;

    private static UsbInterface usbInterface, usbInterface1, usbInterface2;
    public static UsbEndpoint usbOutEndpoint, usbInEndpoint;
    public static UsbDeviceConnection usbConnection;
    private static ArrayAdapter<CharSequence> usbDeviceAdapter;
    /**
     * These have a fixed capacity of 256 slots. usbDeviceIds runs in step with usbDevices.
     */
    public static UsbDevice[] usbDevices = new UsbDevice[256];
    public static int[] usbDeviceIds = new int[256];
    private static UsbDevice selectedUsbDevice;
    private static boolean connected;

    public static UsbBootloaderSetup eepromLayout = new UsbBootloaderSetup();

    public static UsbSerialInitializer escResponseParser = new UsbSerialInitializer();

    public static UsbPortConfigurator portConfigurator = new UsbPortConfigurator();

    private static ArrayAdapter<CharSequence> bluetoothDeviceAdapter;
    public static BluetoothAdapter bluetoothAdapter = null;
    /**
     * Both arrays have a fixed capacity of 256 slots.
     */
    public static BluetoothDevice[] bluetoothDevices = new BluetoothDevice[256], bleDevices = new BluetoothDevice[256];
    public static BluetoothGatt bluetoothGatt = null;
    private static BluetoothDevice bluetoothDevice = null;
    private static BluetoothGattService gattService = null;
    public static BluetoothGattCharacteristic bleCharacteristic = null;
    private static BluetoothGattCharacteristic gattCharacteristic = null;
    private static boolean bluetoothConnected = false;

    public static boolean escBusy = false;
    public static boolean activityReady;
    private static boolean busy;
    public static int packetSize = 32, bleWriteChunkSize = 20, assembledKey, usbDeviceCount, escStatusCode, bluetoothDeviceCount;
    private static boolean keyboardVisible;
    public static boolean connectingInProgress = false;
    private static int[][] cipherKeys;
    private static int[][] cipherKeysAlt;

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

        findViewById(R.id.USB_Device_Spinner).setOnTouchListener(new UsbDeviceSpinnerTouchListener());

        usbDeviceAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_blue);
        usbDeviceAdapter.clear();
        // "Scan USB" is the first spinner entry and is added before refreshUsbDevices runs.
        usbDeviceAdapter.add("Scan USB");
        refreshUsbDevices();

        findViewById(R.id.BLE_Device_Spinner).setOnTouchListener(new BleDeviceSpinnerTouchListener());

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
        if (EscConfig.timing == 0)
            ((TextView) findViewById(R.id.Timing_Text)).setText(appContext.getString(R.string.timing) + " " + "Auto");
        else
            ((TextView) findViewById(R.id.Timing_Text)).setText(appContext.getString(R.string.timing) + " " + String.valueOf(EscConfig.timing) + " deg");

        cipherKeys[0][0] = 1911670295;
        findViewById(R.id.Timing_Dec).setOnClickListener(new TimingDecListener());

        findViewById(R.id.Timing_Inc).setOnClickListener(new TimingIncListener());

        findViewById(R.id.Timing_Home).setOnClickListener(new TimingResetListener());

        ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setMax(EscConfig.timingMax - EscConfig.timingMin);
        ((SeekBar) findViewById(R.id.Timing_Seek_Bar)).setProgress(EscConfig.timing - EscConfig.timingMin);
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
                if (value == EscConfig.timing)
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

        ((TextView) findViewById(R.id.Pwm_Text)).setText(appContext.getString(R.string.pwm_frequency) + " " + String.valueOf(EscConfig.pwmFrequency) + " kHz");

        findViewById(R.id.Pwm_Dec).setOnClickListener(new PwmDecListener());

        findViewById(R.id.Pwm_Inc).setOnClickListener(new PwmIncListener());

        findViewById(R.id.Pwm_Home).setOnClickListener(new PwmResetListener());
        cipherKeysAlt[0][1] = -1635661567;
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setMax(EscConfig.pwmFrequencyMax - EscConfig.pwmFrequencyMin);
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setProgress(EscConfig.pwmFrequency - EscConfig.pwmFrequencyMin);
        ((SeekBar) findViewById(R.id.Pwm_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the same offset scheme: progress 0 is pwmFrequencyMin.
                value = progress + EscConfig.pwmFrequencyMin;

                if (value == EscConfig.pwmFrequency)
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

        ((TextView) findViewById(R.id.Rampup_Power_Text)).setText(appContext.getString(R.string.rampup_power) + " " + String.valueOf(EscConfig.rampupPower) + " %");

        findViewById(R.id.Rampup_Power_Dec).setOnClickListener(new RampupPowerDecListener());

        findViewById(R.id.Rampup_Power_Inc).setOnClickListener(new RampupPowerIncListener());

        findViewById(R.id.Rampup_Power_Home).setOnClickListener(new RampupPowerResetListener());

        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setMax(EscConfig.rampupPowerMax - EscConfig.rampupPowerMin);
        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setProgress(EscConfig.rampupPower - EscConfig.rampupPowerMin);
        ((SeekBar) findViewById(R.id.Rampup_Power_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the same offset scheme: progress 0 is rampupPowerMin.
                value = progress + EscConfig.rampupPowerMin;

                if (value == EscConfig.rampupPower)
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
        if (EscConfig.demagComp == 1)
            ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "Off");
        else if (EscConfig.demagComp == 2)
            ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "Low");
        else
            ((TextView) findViewById(R.id.Demag_Comp_Text)).setText(appContext.getString(R.string.demag_comp) + " " + "High");

        findViewById(R.id.Demag_Comp_Dec).setOnClickListener(new DemagCompDecListener());

        findViewById(R.id.Demag_Comp_Inc).setOnClickListener(new DemagCompIncListener());
        cipherKeys[0][1] = 512280833;
        findViewById(R.id.Demag_Comp_Home).setOnClickListener(new DemagCompResetListener());

        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setMax(EscConfig.demagCompMax - EscConfig.demagCompMin);
        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setProgress(EscConfig.demagComp - EscConfig.demagCompMin);
        ((SeekBar) findViewById(R.id.Demag_Comp_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.demagCompMin;

                if (value == EscConfig.demagComp)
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
        if (EscConfig.temperatureProt == EscConfig.temperatureProtMin)
            ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + "Off");
        else
            ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + String.valueOf(EscConfig.temperatureProt) + " deg C");

        findViewById(R.id.Temperature_Prot_Dec).setOnClickListener(new TemperatureProtDecListener());

        findViewById(R.id.Temperature_Prot_Inc).setOnClickListener(new TemperatureProtIncListener());

        findViewById(R.id.Temperature_Prot_Home).setOnClickListener(new TemperatureProtResetListener());

        cipherKeysAlt[0][2] = 698481236;
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setMax(EscConfig.temperatureProtMax - EscConfig.temperatureProtMin);
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setProgress(EscConfig.temperatureProt - EscConfig.temperatureProtMin);
        ((SeekBar) findViewById(R.id.Temperature_Prot_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.temperatureProtMin;

                if (value == EscConfig.temperatureProt)
                    findViewById(R.id.Temperature_Prot_Home).setVisibility(View.INVISIBLE);
                else
                    findViewById(R.id.Temperature_Prot_Home).setVisibility(View.VISIBLE);

                // The bottom of the bar reads "Off", matching the initial label.
                if (value == EscConfig.temperatureProtMin)
                    ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + "Off");
                else
                    ((TextView) findViewById(R.id.Temperature_Prot_Text)).setText(appContext.getString(R.string.temperature_prot) + " " + String.valueOf(value) + " deg C");
            }

            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((TextView) findViewById(R.id.Current_Sense_Cal_Text)).setText(appContext.getString(R.string.current_sense_cal) + " " + String.valueOf(EscConfig.currentSenseCal) + " %");
        cipherKeys[0][2] = 547746900;

        findViewById(R.id.Current_Sense_Cal_Dec).setOnClickListener(new CurrentSenseCalDecListener());

        findViewById(R.id.Current_Sense_Cal_Inc).setOnClickListener(new CurrentSenseCalIncListener());

        findViewById(R.id.Current_Sense_Cal_Home).setOnClickListener(new CurrentSenseCalResetListener());

        ((SeekBar) findViewById(R.id.Current_Sense_Cal_Seek_Bar)).setMax(EscConfig.maxByteValue - EscConfig.currentSenseCalMin);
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
        if (EscConfig.currentProt == EscConfig.currentProtMin)
            ((TextView) findViewById(R.id.Current_Prot_Text)).setText(appContext.getString(R.string.current_prot) + " " + "Off");
        else
            ((TextView) findViewById(R.id.Current_Prot_Text)).setText(appContext.getString(R.string.current_prot) + " " + String.valueOf(EscConfig.currentProt) + " A");

        findViewById(R.id.Current_Prot_Dec).setOnClickListener(new CurrentProtDecListener());

        findViewById(R.id.Current_Prot_Inc).setOnClickListener(new CurrentProtIncListener());
        assembledKey = -1644167168;
        findViewById(R.id.Current_Prot_Home).setOnClickListener(new CurrentProtResetListener());
        ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setMax(EscConfig.defaultTimeout - EscConfig.currentProtMin);
        ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setProgress(EscConfig.currentProt - EscConfig.currentProtMin);
        ((SeekBar) findViewById(R.id.Current_Prot_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.currentProtMin;

                if (value == EscConfig.currentProt)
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
        if (EscConfig.voltageProt == EscConfig.voltageProtMin)
            ((TextView) findViewById(R.id.Voltage_Prot_Text)).setText(appContext.getString(R.string.voltage_prot) + " " + "Off");
        else
            ((TextView) findViewById(R.id.Voltage_Prot_Text)).setText(appContext.getString(R.string.voltage_prot) + " " + String.valueOf(((float) EscConfig.voltageProt) / 10f) + " V/cell");

        findViewById(R.id.Voltage_Prot_Dec).setOnClickListener(new VoltageProtDecListener());

        findViewById(R.id.Voltage_Prot_Inc).setOnClickListener(new VoltageProtIncListener());
        cipherKeysAlt[0][3] = 830616756;

        findViewById(R.id.Voltage_Prot_Home).setOnClickListener(new VoltageProtResetListener());
        ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setMax(EscConfig.voltageProtMax - EscConfig.voltageProtMin);
        ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setProgress(EscConfig.voltageProt - EscConfig.voltageProtMin);
        ((SeekBar) findViewById(R.id.Voltage_Prot_Seek_Bar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int value = 0;

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                value = progress + EscConfig.voltageProtMin;

                if (value == EscConfig.voltageProt)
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

        findViewById(R.id.Max_Acceleration_Dec).setOnClickListener(new MaxAccelerationDecListener());

        findViewById(R.id.Max_Acceleration_Inc).setOnClickListener(new MaxAccelerationIncListener());

        findViewById(R.id.Max_Acceleration_Home).setOnClickListener(new MaxAccelerationResetListener());

        ((SeekBar) findViewById(R.id.Max_Acceleration_Seek_Bar)).setMax(EscConfig.maxSetting - EscConfig.maxAccelerationMin);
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

        findViewById(R.id.Brake_On_Stop_Dec).setOnClickListener(new BrakeOnStopDecListener());
        cipherKeys[0][3] = 827667636;

        findViewById(R.id.Brake_On_Stop_Inc).setOnClickListener(new BrakeOnStopIncListener());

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

        assembledKey |= 0x300000 | 0x70000;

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

        if (!EscConfig.fullStallProt)
            ((TextView) findViewById(R.id.Full_Stall_Prot_Text)).setText("Off");
        else
            ((TextView) findViewById(R.id.Full_Stall_Prot_Text)).setText("On");

        ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(EscConfig.fullStallProt);

        findViewById(R.id.Full_Stall_Prot_Home).setOnClickListener(new FullStallProtResetListener());

        ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This is the same Home rule as the other switches.
                if (isChecked == EscConfig.fullStallProt)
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

        ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(EscConfig.beepVolume), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(EscConfig.beaconVolume), TextView.BufferType.EDITABLE);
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
        assembledKey |= 0x7900;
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
        assembledKey |= 0xb9;

        ((EditText) findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(EscConfig.pulseMid), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(EscConfig.pulseMid), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(EscConfig.pulseMid), TextView.BufferType.EDITABLE);
        ((EditText) findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(EscConfig.pulseMid), TextView.BufferType.EDITABLE);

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
                            beepVolume = EscConfig.beepVolume;
                        }
                        // The value written back is the clamped one, so the field always shows
                        // what will be compared against the loaded value.
                        if (beepVolume == 0)
                            ((EditText) findViewById(R.id.Beep_Volume)).setText("Off", TextView.BufferType.EDITABLE);
                        else
                            ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(beepVolume), TextView.BufferType.EDITABLE);
                        // Beeps_Home is hidden above and shown again if any of the three beep
                        // fields differs from its loaded value.
                        if (beepVolume != EscConfig.beepVolume)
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
                            beaconVolume = EscConfig.beaconVolume;
                        }
                        if (beaconVolume == 0)
                            ((EditText) findViewById(R.id.Beacon_Volume)).setText("Off", TextView.BufferType.EDITABLE);
                        else
                            ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(beaconVolume), TextView.BufferType.EDITABLE);
                        if (beaconVolume != EscConfig.beaconVolume)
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

                        musicNotesToBytes(false);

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
                            center0 = EscConfig.pulseMid;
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
                        if (center0 != EscConfig.pulseMid)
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
                            center1 = EscConfig.pulseMid;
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
                        if (center1 != EscConfig.pulseMid)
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
                            center2 = EscConfig.pulseMid;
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
                        if (center2 != EscConfig.pulseMid)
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
                            center3 = EscConfig.pulseMid;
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
                        if (center3 != EscConfig.pulseMid)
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
            ((EditText) findViewById(R.id.Beep_Volume)).setText(String.valueOf(EscConfig.beepVolume), TextView.BufferType.EDITABLE);
            ((EditText) findViewById(R.id.Beacon_Volume)).setText(String.valueOf(EscConfig.beaconVolume), TextView.BufferType.EDITABLE);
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
            ((SwitchCompat) findViewById(R.id.Full_Stall_Prot_Switch)).setChecked(EscConfig.fullStallProt);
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

    protected class BrakeOnStopResetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Progress is the stored value minus brakeOnStopMin. Setting it fires
            // onProgressChanged, which hides Home and refreshes the label.
            int x = EscConfig.brakeOnStop - EscConfig.brakeOnStopMin;

            ((SeekBar) findViewById(R.id.Brake_On_Stop_Seek_Bar)).setProgress(x);
        }
    }

}
