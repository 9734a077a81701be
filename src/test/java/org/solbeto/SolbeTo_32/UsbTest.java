package org.solbeto.SolbeTo_32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.solbeto.standin.StandInAdapter;
import org.solbeto.standin.StandInFc;
import org.solbeto.standin.UsbStandIns;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UsbTest {
    private MainActivity activity;

    @Before
    public void reset() {
        MainActivity.bluetoothAdapter = null;
        MainActivity.connectingInProgress = false;
        MainActivity.usbConnection = null;
        UsbStandIns.grantPermission = true;
    }

    static void waitUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String usbEntry() {
        return ((Spinner) activity.findViewById(R.id.USB_Device_Spinner)).getSelectedItem().toString();
    }

    private void connect() {
        activity.findViewById(R.id.Connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitUntil(() -> activity.findViewById(R.id.Connect).isEnabled());
    }

    @Test
    public void connectToFlightController() {
        UsbStandIns.attachFlightController();
        start();
        assertEquals("STM VCP Device", usbEntry());
        connect();
        assertEquals("FC - BTFL - 4.2.0", usbEntry());
        assertTrue(activity.findViewById(R.id.Read).isEnabled());
        assertEquals("Disconnect", ((TextView) activity.findViewById(R.id.Connect)).getText().toString());
    }

    @Test
    public void armedFlightControllerIsRefused() {
        StandInFc fc = UsbStandIns.attachFlightController();
        fc.armed = true;
        start();
        connect();
        assertEquals("Error: FC is armed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.Read).isEnabled());
    }

    @Test
    public void connectToSingleEscThroughEachAdapter() {
        for (StandInAdapter.Chip chip : StandInAdapter.Chip.values()) {
            reset();
            UsbStandIns.attachAdapter(chip);
            start();
            connect();
            assertEquals(chip.name(), "Single ESC", usbEntry());
        }
    }
}
