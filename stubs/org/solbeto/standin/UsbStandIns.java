package org.solbeto.standin;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Attaches stand-in USB devices to Robolectric's UsbManager: each UsbDevice gets the vendor and
 * product ids, interfaces and endpoints the app opens, and a Link that ShadowUsbLink routes its
 * transfers to. Permission requests are answered as set here (granted by default).
 */
public final class UsbStandIns {
    static final Map<String, Link> LINKS = new HashMap<>();
    public static boolean grantPermission = true;
    private static int next = 1;

    private UsbStandIns() {
    }

    /** A flight controller with STM virtual COM port ids (0483:5740) and four ESCs. */
    public static StandInFc attachFlightController() {
        StandInFc fc = new StandInFc();
        // Interface 0 is the CDC control interface; interface 1 carries the data, OUT then IN.
        attach(0x0483, 0x5740, fc, new int[0], new int[]{UsbConstants.USB_DIR_OUT, UsbConstants.USB_DIR_IN});
        return fc;
    }

    /** The same flight controller as an STM HID device (0483:3256). */
    public static StandInFc attachHidFlightController() {
        StandInFc fc = new StandInFc();
        // Interfaces 0 and 1 have no data endpoints; interface 2 carries the data, OUT then IN.
        attach(0x0483, 0x3256, fc, new int[0], new int[0], new int[]{UsbConstants.USB_DIR_OUT, UsbConstants.USB_DIR_IN});
        return fc;
    }

    /** A USB-UART adapter of the given chip with one ESC behind it. */
    public static StandInAdapter attachAdapter(StandInAdapter.Chip chip) {
        StandInAdapter adapter = new StandInAdapter(chip, new StandInEsc(51, 'f', "StandIn_35A"));
        int vendor = chip == StandInAdapter.Chip.CP210X ? 0x10C4 : chip == StandInAdapter.Chip.FT232 ? 0x0403 : 0x1A86;
        int product = chip == StandInAdapter.Chip.CP210X ? 0xEA60 : chip == StandInAdapter.Chip.FT232 ? 0x6001 : 0x7523;
        attach(vendor, product, adapter, new int[]{UsbConstants.USB_DIR_IN, UsbConstants.USB_DIR_OUT});
        return adapter;
    }

    /** A device of any other kind, attached with the given ids and no line behind it. */
    public static void attachDevice(int vendor, int product) {
        attach(vendor, product, null);
    }

    private static void attach(int vendor, int product, Link link, int[]... interfaceEndpoints) {
        String name = "/dev/bus/usb/001/00" + next++;
        UsbConfiguration configuration = new UsbConfiguration(1, "standin", 0, 100);
        UsbInterface[] interfaces = new UsbInterface[interfaceEndpoints.length];
        for (int i = 0; i < interfaces.length; i++) {
            // Every interface reports class 0xFF, and every endpoint below is bulk, unlike a real
            // STM virtual COM port, whose interfaces report the CDC classes and whose control
            // interface has an interrupt endpoint, or a real HID device, which reports the HID
            // class and moves its data over interrupt endpoints.
            interfaces[i] = new UsbInterface(i, 0, "standin", 0xFF, 0, 0);
            UsbEndpoint[] endpoints = new UsbEndpoint[interfaceEndpoints[i].length];
            for (int e = 0; e < endpoints.length; e++) {
                endpoints[e] = new UsbEndpoint(interfaceEndpoints[i][e] | (e + 1), UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
            }
            interfaces[i].setEndpoints(endpoints);
        }
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, "standin", "standin", "1.0",
                new UsbConfiguration[]{configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
        LINKS.put(name, link);
        UsbManager manager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(manager).addOrUpdateUsbDevice(device, false);
    }
}
