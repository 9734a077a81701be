/*
 * Unlike Android, which returns from writeCharacteristic and calls back later on another thread,
 * this calls onCharacteristicWrite and every notification on the caller's thread before returning.
 */
package org.solbeto.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.Arrays;

/**
 * Shadow of BluetoothGatt that joins the app to a stand-in BLE adapter: a write to the request
 * characteristic goes to the flight controller behind it and is confirmed, and the controller's
 * answer comes back as notifications of at most 20 bytes on the answer characteristic.
 */
@Implements(BluetoothGatt.class)
public class ShadowBleLink extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        StandInFc fc = BleStandIns.LINKS.get(gatt);
        if (fc == null || !characteristic.getUuid().equals(BleStandIns.REQUESTS)) return false;
        byte[] value = characteristic.getValue();
        fc.fromHost(value, 0, value.length);
        BluetoothGattCallback callback = getGattCallback();
        callback.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_SUCCESS);
        BluetoothGattCharacteristic answers = characteristic.getService().getCharacteristic(BleStandIns.ANSWERS);
        byte[] chunk = new byte[20];
        int n;
        while ((n = fc.toHost(chunk, 0, chunk.length)) > 0) {
            answers.setValue(Arrays.copyOf(chunk, n));
            callback.onCharacteristicChanged(gatt, answers);
        }
        return true;
    }
}
