/*
 * Prepares a USB serial adapter with vendor control transfers, then sets a rate for 19200 or
 * 115200 baud. It stops with false at the first transfer that fails or throws.
 */
package org.solbeto.SolbeTo_32;

import android.hardware.usb.UsbDeviceConnection;

public class UsbSerialInitializer {

    // Resets the adapter, sets 8 data bits, modem and flow control, then the baud rate
    public boolean initDevice(UsbDeviceConnection usbDeviceConnection, int baud) {
        try {
            if (usbDeviceConnection.controlTransfer(64, 0, 0, 0, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 4, 8, 0, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 1, 0, 0, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(64, 2, 0, 0, null, 0, 100) < 0) {
                return false;
            }
            // Any baud other than these two sends no rate-setting transfer at all, yet the method
            // still returns true.
            if (baud == 19200) {
                if (usbDeviceConnection.controlTransfer(64, 3, 32924, 0, null, 0, 100) < 0) {
                    return false;
                }
            }
            if (baud == 115200) {
                if (usbDeviceConnection.controlTransfer(64, 3, 26, 0, null, 0, 100) < 0) {
                    return false;
                }
            }
            // True means every transfer issued succeeded, not that the requested baud was set.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
