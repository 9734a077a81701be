package org.solbeto.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Shadow of UsbManager that answers a permission request as the system dialog would: granted or
 * denied as UsbStandIns.grantPermission says, through the PendingIntent the app gave.
 */
@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {
    /**
     * No dialog is shown: the answer comes from the flag and is sent before this returns, while
     * Android waits for the user.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        if (UsbStandIns.grantPermission) grantPermission(device);
        Intent answer = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, UsbStandIns.grantPermission);
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
