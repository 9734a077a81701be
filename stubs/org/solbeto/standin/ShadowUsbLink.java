package org.solbeto.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shadow of UsbDeviceConnection that joins the app to the stand-in device it opened: OUT
 * transfers go to the device's Link, IN transfers are answered from it, and control transfers
 * (adapter set-up) succeed as on a real adapter after the Link has seen them.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbLink {
    @RealObject
    private UsbDeviceConnection realConnection;

    private Link link() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return UsbStandIns.LINKS.get(device.getDeviceName());
    }

    /**
     * This always succeeds, while Android's claim can fail.
     */
    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        link().control(request, value, index, buffer);
        return length;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        Link link = link();
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            link.fromHost(buffer, offset, length);
            return length;
        }
        return link.toHost(buffer, offset, length);
    }
}
