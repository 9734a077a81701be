/*
 * attach adds each adapter to FOUND, which ShadowBleDiscovery reports, and on connection maps the
 * BluetoothGatt to its StandInFc in LINKS, which ShadowBleLink looks up on every write. clear
 * empties both, so adapters from an earlier test are neither found nor answered.
 */
package org.solbeto.standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in Bluetooth LE adapters (devices, not rebuilt) in front of a stand-in flight controller:
 * discovery finds them by name, and a GATT connection offers service 0x1000 with the request
 * characteristic 0x1001 and the notifying characteristic 0x1002 that carries the answers. As on a
 * device, the connection's callbacks come on a thread of their own, not the main thread, and only
 * after connectGatt has returned.
 */
public final class BleStandIns {
    static final UUID SERVICE = uuid(0x1000), REQUESTS = uuid(0x1001), ANSWERS = uuid(0x1002), CCCD = uuid(0x2902);
    static final List<String[]> FOUND = new ArrayList<>();
    static final Map<BluetoothGatt, StandInFc> LINKS = new HashMap<>();

    private BleStandIns() {
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", shortId));
    }

    /** An adapter with this name and address, carrying a new stand-in flight controller. */
    public static StandInFc attach(String name, String address) {
        return attach(name, address, 2);
    }

    /**
     * As attach, but with fewer than the two characteristics (0x1001, then 0x1002), so the set-up
     * fails; with none, only a battery service (0x180F) is offered.
     */
    public static StandInFc attach(String name, String address, int characteristics) {
        StandInFc fc = new StandInFc();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(gatt -> {
            LINKS.put(gatt, fc);
            BluetoothGattService service = new BluetoothGattService(characteristics > 0 ? SERVICE : uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            shadowOf(gatt).addDiscoverableService(service);
            if (characteristics > 0) {
                BluetoothGattCharacteristic requests = new BluetoothGattCharacteristic(REQUESTS,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                service.addCharacteristic(requests);
                shadowOf(gatt).allowCharacteristicNotification(requests);
            }
            if (characteristics > 1) {
                BluetoothGattCharacteristic answers = new BluetoothGattCharacteristic(ANSWERS,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                answers.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(answers);
                shadowOf(gatt).allowCharacteristicNotification(answers);
            }
            // Started once connectGatt has returned and its caller has kept the BluetoothGatt.
            new Handler(Looper.getMainLooper()).post(() -> new Thread(() -> shadowOf(gatt).getGattCallback()
                    .onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED),
                    "gatt-callbacks").start());
        });
        FOUND.add(new String[]{name, address});
        return fc;
    }

    /** Removes every stand-in adapter. */
    public static void clear() {
        FOUND.clear();
        LINKS.clear();
    }
}
