/*
 * The ACTION_FOUND broadcasts and then the finish are posted to the main looper, so discovery ends
 * when that looper runs, not after seconds as on a device.
 */
package org.solbeto.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/**
 * Shadow of BluetoothAdapter whose discovery reports the stand-in adapters of BleStandIns, as
 * the system does: one ACTION_FOUND broadcast each, then ACTION_DISCOVERY_FINISHED.
 */
@Implements(BluetoothAdapter.class)
public class ShadowBleDiscovery extends ShadowBluetoothAdapter {
    @Implementation
    @Override
    protected boolean startDiscovery() {
        super.startDiscovery();
        Handler main = new Handler(Looper.getMainLooper());
        for (String[] found : BleStandIns.FOUND) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(found[1]);
            main.post(() -> RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)));
        }
        main.post(() -> {
            cancelDiscovery();
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        });
        return true;
    }
}
