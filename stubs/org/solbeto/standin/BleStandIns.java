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
 * characteristic 0x1001 and the notifying characteristic 0x1002 that carries the answers.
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
        return attach(name, address, true);
    }

    /** As attach, but withService false offers only a battery service (0x180F), so the set-up fails. */
    public static StandInFc attach(String name, String address, boolean withService) {
        StandInFc fc = new StandInFc();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(gatt -> {
            LINKS.put(gatt, fc);
            BluetoothGattService service = new BluetoothGattService(withService ? SERVICE : uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            shadowOf(gatt).addDiscoverableService(service);
            if (withService) {
                BluetoothGattCharacteristic requests = new BluetoothGattCharacteristic(REQUESTS,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_WRITE);
                BluetoothGattCharacteristic answers = new BluetoothGattCharacteristic(ANSWERS,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
                answers.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
                service.addCharacteristic(requests);
                service.addCharacteristic(answers);
                shadowOf(gatt).allowCharacteristicNotification(requests);
                shadowOf(gatt).allowCharacteristicNotification(answers);
            }
            new Handler(Looper.getMainLooper()).post(() ->
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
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
