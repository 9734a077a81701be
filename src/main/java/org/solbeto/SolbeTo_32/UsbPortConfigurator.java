/*
 * Configures a USB serial adapter with a fixed series of vendor control transfers. A common block
 * of writes comes first, then one or two writes chosen by the baud, then a closing write. The
 * method returns true only if every transfer it issues returns a non-negative result. Any
 * exception also yields false.
 */
package org.solbeto.SolbeTo_32;

import android.hardware.usb.UsbDeviceConnection;

public class UsbPortConfigurator {

    // Vendor control transfers that initialise the UART and set its baud rate
    public boolean configureBaud(UsbDeviceConnection usbDeviceConnection, int baud) {
        try {
            // The arguments are request type, request, value, index, no data buffer, no length,
            // and a 100 ms timeout. A negative return marks a failed transfer.
            if (usbDeviceConnection.controlTransfer(64, 161, 49820, 45753, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 164, 223, 0, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 164, 159, 0, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 154, 10023, 0, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 154, 4882, 45698, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 154, 3884, 8, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 154, 9496, 195, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 154, 10023, 0, null, 0, 100) < 0) {
                return false;
            }
            // Only 19200 and 115200 get their own writes. Any other baud skips all four
            // conditional blocks and keeps the values from the common writes.
            if (baud == 19200) {
                if (usbDeviceConnection.controlTransfer(64, 154, 4882, 55682, null, 0, 100) < 0) {
                    return false;
                }
            }
            if (baud == 115200) {
                if (usbDeviceConnection.controlTransfer(64, 154, 4882, 52355, null, 0, 100) < 0) {
                    return false;
                }
            }
            if (baud == 19200) {
                if (usbDeviceConnection.controlTransfer(64, 154, 3884, 6, null, 0, 100) < 0) {
                    return false;
                }
            }
            // For 115200 this repeats the value 3884 with index 8 that the common block already
            // sent.
            if (baud == 115200) {
                if (usbDeviceConnection.controlTransfer(64, 154, 3884, 8, null, 0, 100) < 0) {
                    return false;
                }
            }
            // The write with value 10023 that closed the common block is issued again after the
            // baud-specific writes.
            return usbDeviceConnection.controlTransfer(64, 154, 10023, 0, null, 0, 100) >= 0;
        } catch (Exception e) {
            return false;
        }
    }
}
