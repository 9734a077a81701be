/*
 * Drives MainActivity under Robolectric through its Bluetooth LE path. A touch on the device
 * spinner starts a scan. Connect opens a link to a device registered with BleStandIns. Read and
 * Write then carry settings both ways, and a second Connect closes the link. Each test gets a new
 * activity, built after the shared link state is cleared, the default adapter is switched on and
 * coarse location is granted, so a test that needs either off must change it itself. Asynchronous
 * work is awaited by idling the main looper or by polling the window's touchable flag.
 */
package org.solbeto.SolbeTo_32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solbeto.standin.BleStandIns;
import org.solbeto.standin.StandInFc;

@RunWith(RobolectricTestRunner.class)
public class BleTest {
    private MainActivity activity;

    @Before
    public void reset() {
        // Order matters: devices are cleared, the adapter enabled and location granted before
        // setup, so the new activity starts with Bluetooth on and location already allowed.
        UsbTest.resetLinks();
        BleStandIns.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Spinner bleSpinner() {
        return activity.findViewById(R.id.BLE_Device_Spinner);
    }

    private void scan() {
        // A bare ACTION_UP at (0,0) is what starts a scan. Idling the main looper then runs the
        // queued scan results and the spinner update before any assertion.
        bleSpinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connect() {
        UsbTest.press(activity, R.id.Connect, R.id.Connect);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanListsMatchingAdapters() {
        // Headphones sits between two recognised names. The count of 2 and the order show that it
        // is dropped, while the other two keep their attach order.
        BleStandIns.attach("SBF4_1234", "00:11:22:33:44:55");
        BleStandIns.attach("Headphones", "00:11:22:33:44:56");
        BleStandIns.attach("SBBUA_9", "00:11:22:33:44:57");
        scan();
        assertEquals(2, bleSpinner().getCount());
        assertEquals("SBF4_1234", bleSpinner().getItemAtPosition(0).toString());
        assertEquals("SBBUA_9", bleSpinner().getItemAtPosition(1).toString());
        assertTrue(activity.findViewById(R.id.Connect).isEnabled());
    }

    @Test
    public void scanWithoutAdaptersSaysSo() {
        scan();
        // With nothing found, the spinner falls back to its prompt entry and Connect stays
        // disabled, so no connect can start without a device.
        assertEquals("No Bluetooth devices found", ShadowToast.getTextOfLatestToast());
        assertEquals("Scan Bluetooth", bleSpinner().getSelectedItem().toString());
        assertFalse(activity.findViewById(R.id.Connect).isEnabled());
    }

    @Test
    public void scanAsksToEnableBluetoothAndForLocation() {
        // The steps follow the order the activity asks for them: the enable request, then the
        // location permission, then the scan. Each answer is fed back by calling the callback
        // directly.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scan();
        assertEquals("android.bluetooth.adapter.action.REQUEST_ENABLE",
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        // Location is denied and the adapter switched on before the enable result arrives, so the
        // activity goes on to ask for the permission instead of scanning.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleStandIns.attach("SBF4_1234", "00:11:22:33:44:55");
        activity.onActivityResult(13, Activity.RESULT_OK, null);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Granting first lets the follow-up permission check pass. The scan it starts finishes on
        // the looper idle below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(11, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SBF4_1234", bleSpinner().getSelectedItem().toString());
    }

    @Test
    public void connectReadWriteAndDisconnect() {
        StandInFc fc = BleStandIns.attach("SBF4_1234", "00:11:22:33:44:55");
        // Byte 7 set to 3 on every ESC is what the Read below shows as Demag compensation High.
        for (int i = 0; i < 4; i++) fc.escs[i].settings[7] = 3;
        scan();
        connect();
        assertEquals("FC - BTFL - 4.2.0", bleSpinner().getSelectedItem().toString());
        assertTrue(activity.findViewById(R.id.Read).isEnabled());

        UsbTest.press(activity, R.id.Read, R.id.Read);
        assertEquals("Demag compensation High", text(R.id.Demag_Comp_Text));
        assertEquals("StandIn_35A", text(R.id.ESC2_Signature));

        // One decrement takes the value from 3 to 2, and the check on ESC 3 shows that Write
        // carried it to the last ESC.
        activity.findViewById(R.id.Demag_Comp_Dec).performClick();
        UsbTest.press(activity, R.id.Write, R.id.Read);
        assertEquals("Write settings succeeded", ShadowToast.getTextOfLatestToast());
        assertEquals(2, fc.escs[3].settings[7]);

        // Over Bluetooth the flash menu item shows a refusal dialog instead of opening the flash
        // screen.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_flash));
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()
                .startsWith("Flashing over Bluetooth is not supported"));

        // A second Connect click disconnects. The controller must leave four-way mode, the spinner
        // returns to its prompt and the static bluetoothGatt is cleared.
        activity.findViewById(R.id.Connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fc.inFourWayMode());
        assertEquals("Scan Bluetooth", bleSpinner().getSelectedItem().toString());
        assertEquals(null, MainActivity.bluetoothGatt);
    }

    @Test
    public void failedServiceSetUpIsReported() {
        // Runs once with 0 and once with 1 as the third attach argument. Each round clears devices
        // and toasts and uses its own address, so its assertions see only that round's outcome.
        for (int characteristics = 0; characteristics < 2; characteristics++) {
            BleStandIns.clear();
            ShadowToast.reset();
            BleStandIns.attach("SBF4_1234", "00:11:22:33:44:5" + characteristics, characteristics);
            scan();
            activity.findViewById(R.id.Connect).performClick();
            // The window becoming touchable again is the sign that the connect attempt has ended.
            // Read must stay disabled after the failed set-up.
            UsbTest.waitUntil(() -> (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
            assertEquals("Bluetooth connect failed", ShadowToast.getTextOfLatestToast());
            assertFalse(activity.findViewById(R.id.Read).isEnabled());
        }
    }
}
