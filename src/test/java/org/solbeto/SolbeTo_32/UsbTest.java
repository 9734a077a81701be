/*
 * Drives MainActivity against devices attached through UsbStandIns, covering scanning, connecting,
 * reading, writing and disconnecting, plus the toasts and dialogs for refused or failing links.
 * Connection state is static in MainActivity, so resetLinks runs before every test and before each
 * loop round that starts a new activity. Background work is awaited with press and waitUntil,
 * which keep idling the main looper until a given button is enabled again. Each test attaches its
 * devices first and only then builds the activity with start, because the activity looks for USB
 * devices when it is created.
 */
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solbeto.standin.StandInEsc;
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
        resetLinks();
    }

    /** Links are static in the app: each test starts with none. */
    static void resetLinks() {
        MainActivity.bluetoothAdapter = null;
        MainActivity.connectingInProgress = false;
        MainActivity.bleConnected = false;
        MainActivity.usbConnection = null;
        // Also restores the USB permission grant, which the permission test turns off.
        UsbStandIns.grantPermission = true;
    }

    /** Presses a button whose work runs in the background, and waits until done re-enables. */
    static void press(MainActivity activity, int button, int done) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // done is usually the pressed button itself; writes wait on Read instead.
        waitUntil(() -> activity.findViewById(done).isEnabled());
    }

    static void waitUntil(BooleanSupplier done) {
        // Fails after 60 seconds of wall time. Each round idles the main looper so that posted
        // results reach the UI, then sleeps 5 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being ignored.
                throw new AssertionError(e);
            }
        }
    }

    private void start() {
        // setup creates and resumes the activity, which scans for devices at that point.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private String usbEntry() {
        return ((Spinner) activity.findViewById(R.id.USB_Device_Spinner)).getSelectedItem().toString();
    }

    private void connect() {
        press(activity, R.id.Connect, R.id.Connect);
    }

    @Test
    public void connectToEitherKindOfFlightController() {
        // Both kinds of flight controller go through the same steps, each with fresh link state
        // and a new activity. The kind is passed as the assertion message so that a failure names
        // it.
        for (String kind : new String[]{"STM VCP Device", "STM HID Device"}) {
            resetLinks();
            if (kind.equals("STM VCP Device")) UsbStandIns.attachFlightController();
            else UsbStandIns.attachHidFlightController();
            start();
            // Picks the entry for the kind that was just attached; after connecting, that entry
            // shows the controller's identity instead.
            select(kind);
            connect();
            assertEquals(kind, "FC - BTFL - 4.2.0", usbEntry());
            assertTrue(activity.findViewById(R.id.Read).isEnabled());
            assertEquals("Disconnect", ((TextView) activity.findViewById(R.id.Connect)).getText().toString());
        }
    }

    @Test
    public void scanUsbListsDevicesByKind() {
        start();
        // The scan at creation finds nothing and says so.
        assertEquals("No USB devices found", ShadowToast.getTextOfLatestToast());
        UsbStandIns.attachFlightController();
        UsbStandIns.attachAdapter(StandInAdapter.Chip.CP210X);
        UsbStandIns.attachAdapter(StandInAdapter.Chip.FT232);
        UsbStandIns.attachAdapter(StandInAdapter.Chip.CH34X);
        // 0x0483/0x3256 is listed as STM HID Device, while 0x2341/0x0043 is unknown and shown in
        // decimal as 9025/67.
        UsbStandIns.attachDevice(0x0483, 0x3256);
        UsbStandIns.attachDevice(0x2341, 0x0043);
        View spinner = activity.findViewById(R.id.USB_Device_Spinner);
        // The ACTION_UP touch opens the spinner, and the entries read afterwards show that the
        // device list has been rebuilt.
        spinner.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        // A set is used because the order of the listing is not asserted.
        java.util.Set<String> entries = new java.util.HashSet<>();
        for (int i = 0; i < ((Spinner) spinner).getCount(); i++) entries.add(((Spinner) spinner).getItemAtPosition(i).toString());
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("STM VCP Device", "CP210x Device", "FT232 Device",
                "CH34x Device", "STM HID Device", "Unknown Device: 9025/67")), entries);
        // With devices present, Connect becomes enabled.
        assertTrue(activity.findViewById(R.id.Connect).isEnabled());
    }

    @Test
    public void armedOrSpinningFlightControllerIsRefused() {
        StandInFc fc = UsbStandIns.attachFlightController();
        // The second connect on the same activity shows that a refusal leaves the spinner entry
        // unchanged.
        fc.armed = true;
        start();
        connect();
        assertEquals("Error: FC is armed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.Read).isEnabled());
        fc.armed = false;
        fc.runningMotor = 3;
        connect();
        assertEquals("Error: Motors are running", ShadowToast.getTextOfLatestToast());
        assertEquals("STM VCP Device", usbEntry());
    }

    @Test
    public void usbPermissionDeniedGivesNoConnection() {
        UsbStandIns.attachFlightController();
        UsbStandIns.grantPermission = false;
        start();
        // press is not used here; one idle of the main looper is enough to deliver the permission
        // answer.
        activity.findViewById(R.id.Connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("USB access denied", ShadowToast.getTextOfLatestToast());
        assertEquals("STM VCP Device", usbEntry());
    }

    @Test
    public void connectToSingleEscThroughEachAdapter() {
        // Covers every chip kind in turn, each with fresh links and a new activity. A single ESC
        // behind an adapter shows as Single ESC.
        for (StandInAdapter.Chip chip : StandInAdapter.Chip.values()) {
            resetLinks();
            UsbStandIns.attachAdapter(chip);
            start();
            connect();
            assertEquals(chip.name(), "Single ESC", usbEntry());
        }
    }

    private void read() {
        press(activity, R.id.Read, R.id.Read);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private java.util.List<String> dialogs() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
            texts.add(((TextView) d.findViewById(android.R.id.message)).getText().toString());
        }
        return texts;
    }

    @Test
    public void readShowsEachEscsSettings() {
        StandInFc fc = UsbStandIns.attachFlightController();
        for (StandInEsc esc : fc.escs) {
            // All four ESCs get the same values, so no difference warning appears. Byte 6 reads
            // back as Timing 20 deg and byte 20 as Beep_Volume 200.
            esc.settings[6] = 20;
            esc.settings[20] = (byte) 200;
            // Bytes 22 and 23 form one value, low byte first: 0x02 * 256 + 0xC8 = 512 + 200 = 712,
            // which is the Beacon_Delay shown.
            esc.settings[22] = (byte) 0xC8;
            esc.settings[23] = 0x02;
        }
        start();
        connect();
        read();
        assertEquals("StandIn_35A", text(R.id.ESC0_Signature));
        assertEquals("Rev32.7 StandIn ESC 2026", text(R.id.ESC3_Rev));
        assertEquals("Timing 20 deg", text(R.id.Timing_Text));
        assertEquals("712", text(R.id.Beacon_Delay));
        assertEquals("200", text(R.id.Beep_Volume));
        assertEquals("Read settings succeeded", ShadowToast.getTextOfLatestToast());
        // The first dialog reports the DShot frame counts for each ESC.
        assertTrue(dialogs().get(0).contains("ESC 4: DShot signal: \n     123456 Good / 7 Bad frames"));
        assertTrue(activity.findViewById(R.id.Write).isEnabled());
    }

    @Test
    public void readWarnsOfDifferentCorruptedAndUnsupportedEscs() {
        StandInFc fc = UsbStandIns.attachFlightController();
        // ESC 1 differs in timing, byte 2 of ESC 2 is altered and ESC 3 has another id. Messages
        // count ESCs from 1, so escs[2] is reported as ESC 3. Apart from the first dialog, the
        // order of the messages is not checked.
        fc.escs[1].settings[6] = 20;
        fc.escs[2].settings[2] = 50;
        fc.escs[3].id = 47;
        start();
        connect();
        read();
        java.util.List<String> shown = dialogs();
        assertTrue(shown.toString(), shown.get(0).startsWith("ESC 3 settings appear to be corrupted"));
        assertTrue(shown.toString(), shown.contains("Different ESC settings detected\nEnabling selection of individual ESCs only"));
        assertTrue(shown.toString(), shown.contains("Non-SolbeTo_32 ESC found. This app only supports SolbeTo_32"));
    }

    @Test
    public void writeStoresTheSelectedEscsSettings() {
        StandInFc fc = UsbStandIns.attachFlightController();
        start();
        connect();
        read();
        // Timing rises from 16 to 17 on every selected ESC. Unchecking ESC_Sel3 keeps escs[3] at
        // 16. Dir2 selection 1 is stored as 2 in byte 3 of escs[2], while escs[1] keeps 1.
        activity.findViewById(R.id.Timing_Inc).performClick();
        ((Spinner) activity.findViewById(R.id.Dir2_Spinner)).setSelection(1);
        ((android.widget.CheckBox) activity.findViewById(R.id.ESC_Sel3)).setChecked(false);
        // The write is awaited through Read, which comes back enabled when the write ends.
        press(activity, R.id.Write, R.id.Read);
        assertEquals("Write settings succeeded", ShadowToast.getTextOfLatestToast());
        assertEquals(17, fc.escs[0].settings[6]);
        assertEquals(16, fc.escs[3].settings[6]);
        assertEquals(2, fc.escs[2].settings[3]);
        assertEquals(1, fc.escs[1].settings[3]);
        // A second read shows the written timing coming back from the device.
        read();
        assertEquals("Timing 17 deg", text(R.id.Timing_Text));
    }

    @Test
    public void writeThatDoesNotVerifyFails() {
        StandInFc fc = UsbStandIns.attachFlightController();
        start();
        connect();
        read();
        // With escs[0] set readOnly after the read, the write must end in the message that the
        // settings were not properly written.
        fc.escs[0].readOnly = true;
        activity.findViewById(R.id.Timing_Inc).performClick();
        press(activity, R.id.Write, R.id.Read);
        assertEquals("Write settings failed. Settings were not properly written", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void disconnectLeavesTheFourWayInterface() {
        StandInFc fc = UsbStandIns.attachFlightController();
        start();
        connect();
        read();
        // Once connected, Connect acts as disconnect.
        activity.findViewById(R.id.Connect).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Disconnecting must take the flight controller out of four-way mode and clear the static
        // usbConnection.
        assertFalse(fc.inFourWayMode());
        assertEquals("STM VCP Device", usbEntry());
        assertEquals("Connect", text(R.id.Connect));
        assertFalse(activity.findViewById(R.id.Read).isEnabled());
        assertEquals(null, MainActivity.usbConnection);
    }

    @Test
    public void readMarksLegacyInactiveAndBrokenPages() {
        StandInFc fc = UsbStandIns.attachFlightController();
        // Byte 0 set to 31 shows as Rev31.7 and is marked unsupported. A changed byte 50 on
        // escs[2] makes its page show as corrupted.
        fc.escs[0].settings[0] = 31;
        fc.escs[0].legacyPage = true;
        fc.escs[1].setActivated(false);
        fc.escs[2].settings[50] = 5;
        start();
        connect();
        read();
        assertEquals("Rev31.7 Unsupported revision", text(R.id.ESC0_Rev));
        assertEquals("Rev32.7 Not activated", text(R.id.ESC1_Rev));
        assertEquals("Corrupted settings", text(R.id.ESC2_Rev));
        assertEquals("Rev32.7 StandIn ESC 2026", text(R.id.ESC3_Rev));
    }

    @Test
    public void singleEscReadAndWriteThroughTheBootloader() {
        StandInAdapter adapter = UsbStandIns.attachAdapter(StandInAdapter.Chip.FT232);
        // Byte 4 shows as Rampup power, and one Dec click must write 59 back through the adapter.
        adapter.esc.settings[4] = 60;
        start();
        connect();
        read();
        assertEquals("Rampup power 60 %", text(R.id.Rampup_Power_Text));
        activity.findViewById(R.id.Rampup_Power_Dec).performClick();
        press(activity, R.id.Write, R.id.Read);
        assertEquals("Write settings succeeded", ShadowToast.getTextOfLatestToast());
        assertEquals(59, adapter.esc.settings[4]);
    }

    /**
     * Selects the entry whose text matches; if none matches, the selection stays as it was.
     */
    private void select(String entry) {
        Spinner spinner = activity.findViewById(R.id.USB_Device_Spinner);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(entry)) spinner.setSelection(i);
        }
    }

    @Test
    public void noAnswerOrBadChecksumsGiveNoConnection() {
        // Two failures on one activity: the unpowered ESC behind the CH34x gives no answer, and
        // the noisy line to the flight controller fails the first reply's CRC check, as the error
        // message names.
        StandInAdapter adapter = UsbStandIns.attachAdapter(StandInAdapter.Chip.CH34X);
        adapter.escPowered = false;
        StandInFc fc = UsbStandIns.attachFlightController();
        fc.noisyLine = true;
        start();
        select("CH34x Device");
        connect();
        assertEquals("Unable to connect to ESC", ShadowToast.getTextOfLatestToast());
        select("STM VCP Device");
        connect();
        assertEquals("Error: MSP_FC_VARIANT CRC, received 10 bytes", ShadowToast.getTextOfLatestToast());
        // Read stays disabled after both failures.
        assertFalse(activity.findViewById(R.id.Read).isEnabled());
    }
}
