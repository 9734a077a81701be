/*
 * Sets up a USB serial adapter for a baud rate through four control transfers in order, and can
 * reset the port with one transfer. Each method returns false as soon as a transfer gives a
 * negative result or throws.
 */
package org.solbeto.SolbeTo_32;

import android.hardware.usb.UsbDeviceConnection;

public class UsbBootloaderSetup {

    public boolean sendBaudSetup(UsbDeviceConnection usbDeviceConnection, int baud) {
        byte[] buffer = new byte[4];
        try {
            // For example, 115200 is 0x0001C200, so the buffer becomes 0x00, 0xC2, 0x01, 0x00.
            encodeBaud(baud, buffer);
            // The encoded rate travels in the 4-byte data stage, with a 100 ms timeout. A negative
            // return ends the sequence before any later step runs.
            if (usbDeviceConnection.controlTransfer(65, 30, 0, 0, buffer, 4, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(65, 3, 2048, 0, null, 0, 100) < 0) {
                return false;
            }
            if (usbDeviceConnection.controlTransfer(65, 7, 0, 0, null, 0, 100) < 0) {
                return false;
            }
            return usbDeviceConnection.controlTransfer(65, 0, 1, 0, null, 0, 100) >= 0;
        } catch (Exception e) {
            return false;
        }
    }

    // Writes the baud rate into the buffer, least significant byte first
    private void encodeBaud(int baud, byte[] buffer) {
        // Shifting by 8 bits per position and masking with 255 keeps exactly one byte of the rate
        // in each slot.
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = (byte) ((baud >> (i * 8)) & 255);
        }
    }

    public boolean resetPort(UsbDeviceConnection usbDeviceConnection) {
        try {
            // Uses the same request number as the last setup step, but with value 0 instead of 1.
            return usbDeviceConnection.controlTransfer(65, 0, 0, 0, null, 0, 100) >= 0;
        } catch (Exception e) {
            return false;
        }
    }
}
