/*
 * Drives FlashActivity, opened from MainActivity's menu after a USB link to a flight controller
 * has been connected and read. Firmware comes from HttpsStandIn and from files placed in the
 * Download folder. Setup resets links, starts the server with an empty firmware map and a minimum
 * version of 1000, and grants storage reading, so each test adds only the files and conditions it
 * checks. Helpers build Intel HEX images, gather dialog and spinner texts, and wait for background
 * work by idling the looper and then polling until the window is touchable. Tests then check the
 * listed revisions, the dialog for each failure and what the ESCs hold afterwards.
 */
package org.solbeto.SolbeTo_32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.solbeto.standin.HttpsStandIn;
import org.solbeto.standin.StandInFc;
import org.solbeto.standin.UsbStandIns;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {
    /**
     * Kept so a test can stop and restart the main screen after leaving the flash screen.
     */
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    /**
     * The controller attached in setup. Tests change its ESCs before flashing and read them back
     * afterwards to see what a run did.
     */
    private StandInFc fc;

    @Before
    public void connectAndRead() throws Exception {
        UsbTest.resetLinks();
        HttpsStandIn.start();
        // The server's fields are static, so each one is reset here; otherwise a value set by one
        // test would carry into the next.
        HttpsStandIn.minimumVersion = 1000;
        HttpsStandIn.statusError = null;
        HttpsStandIn.FIRMWARE.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        fc = UsbStandIns.attachFlightController();
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        main = mainController.get();
        // Connect and Read both run before the flash screen opens. Tests that change an ESC press
        // Read again so the change is seen.
        UsbTest.press(main, R.id.Connect, R.id.Connect);
        UsbTest.press(main, R.id.Read, R.id.Read);
    }

    private FlashActivity openFlash() {
        // The menu item only records an intent. The flash activity is built by hand from that
        // intent, after checking that it names FlashActivity.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_flash));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(FlashActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<FlashActivity> controller = Robolectric.buildActivity(FlashActivity.class, intent).setup();
        return controller.get();
    }

    private static List<String> dialogs() {
        List<String> texts = new ArrayList<>();
        // Every dialog shown so far counts, not just the latest. Dialogs without a standard
        // message view are skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView message = d.findViewById(android.R.id.message);
            if (message != null) texts.add(message.getText().toString());
        }
        return texts;
    }

    /** A small Intel HEX image: 32 bytes at 0x2000, then the end record; bad spoils one checksum. */
    static byte[] hex(boolean bad) {
        return hex(2, bad);
    }

    /** An Intel HEX image of this many 16-byte records from 0x2000, then the end record. */
    static byte[] hex(int records, boolean bad) {
        StringBuilder text = new StringBuilder();
        for (int record = 0; record < records; record++) {
            /**
             * With 3000 records the last address is 0x2000 + 16*2999 = 0xDB70, still four hex
             * digits, so no extended address record is needed.
             */
            int address = 0x2000 + 16 * record;
            /**
             * The checksum sum starts from the header bytes: byte count 16 plus the high and low
             * address bytes. Record type 0 adds nothing.
             */
            int sum = 16 + (address >> 8) + (address & 0xFF);
            StringBuilder line = new StringBuilder(String.format(":10%04X00", address));
            for (int i = 0; i < 16; i++) {
                // Data bytes count 0, 1, 2 and so on across the whole image and wrap at 255, so
                // from record 16 onward the pattern repeats.
                line.append(String.format("%02X", (record * 16 + i) & 0xFF));
                sum += (record * 16 + i) & 0xFF;
            }
            /**
             * Intel HEX needs every byte of a record, checksum included, to sum to zero mod 256.
             * For record 0 the header gives 16+0x20+0 = 48 and the data 0..15 add 120, a total of
             * 168, so the checksum is -168 & 0xFF = 0x58. With bad set, 0x59 is written instead.
             */
            line.append(String.format("%02X", (-sum + (bad ? 1 : 0)) & 0xFF));
            text.append(line).append("\r\n");
        }
        // The end-of-file record closes the image. Every character is ASCII, so the default
        // charset gives one byte per character.
        return text.append(":00000001FF\r\n").toString().getBytes();
    }

    private static void waitForWork(FlashActivity flash) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first starts any work posted to the main thread. The FLAG_NOT_TOUCHABLE bit
        // clearing is then taken as the end of that work.
        UsbTest.waitUntil(() -> (flash.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
    }

    private static List<String> items(FlashActivity flash, int spinner) {
        Spinner s = flash.findViewById(spinner);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < s.getCount(); i++) items.add(s.getItemAtPosition(i).toString());
        return items;
    }

    private static File download() {
        // Local firmware files go under external storage's Download folder, and mkdirs creates it
        // on first use.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        return download;
    }

    @Test
    public void flashScreenOpensWithARowPerEsc() {
        // The last ESC is removed and read again, so its row and checkbox must be hidden while the
        // present ESCs start selected.
        fc.escs[3] = null;
        UsbTest.press(main, R.id.Read, R.id.Read);
        FlashActivity flash = openFlash();
        waitForWork(flash);
        assertEquals("StandIn_35A", ((TextView) flash.findViewById(R.id.Flash_ESC0_Signature)).getText().toString());
        assertEquals("Rev32.7 StandIn ESC 2026", ((TextView) flash.findViewById(R.id.Flash_ESC2_Current_Rev)).getText().toString());
        assertTrue(((android.widget.CheckBox) flash.findViewById(R.id.Flash_ESC_Sel0)).isChecked());
        assertFalse(flash.findViewById(R.id.Flash_ESC_Sel3).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    public void refusedStoragePermissionClosesTheScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        FlashActivity flash = openFlash();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(flash).getLastRequestedPermission().requestedPermissions[0]);
        flash.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{-1});
        assertTrue(flash.isFinishing());
    }

    @Test
    public void revisionsComeFromTheServerAndTheDownloadFolder() throws Exception {
        // Server and local files for Other_ESC must be left out. The five expected items show the
        // naming: 32_7 becomes Rev32.7, 32_75 becomes Rev32.7.5 Test code, and local files gain
        // Local.
        HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_7.Hex", hex(false));
        HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_8.Hex", hex(false));
        HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_75.Hex", hex(false));
        HttpsStandIn.FIRMWARE.put("Other_ESC_Multi_32_9.Hex", hex(false));
        Files.write(new File(download(), "StandIn_35A_Multi_32_9.Hex").toPath(), hex(false));
        Files.write(new File(download(), "StandIn_35A_Multi_32_95.Hex").toPath(), hex(false));
        Files.write(new File(download(), "Other_ESC_Multi_32_6.Hex").toPath(), hex(false));
        FlashActivity flash = openFlash();
        waitForWork(flash);
        List<String> revisions = items(flash, R.id.Flash_ESC0_Flash_Rev_Spinner);
        assertTrue(revisions.toString(), revisions.containsAll(java.util.Arrays.asList("Rev32.7", "Rev32.8",
                "Rev32.7.5 Test code", "Rev32.9 Local", "Rev32.9.5 Local test code")));
        assertEquals(revisions.toString(), 5, revisions.size());
        // ESC 3's row must offer exactly the same list as ESC 0's.
        assertEquals(revisions, items(flash, R.id.Flash_ESC3_Flash_Rev_Spinner));
        assertTrue(flash.findViewById(R.id.Flash_Flash).isEnabled());
    }

    @Test
    public void revisionListFillingItsSixteenBytesIsRead() throws Exception {
        // Seven revisions are served. The two-digit 13 appears as Rev32.1.3 Test code, and no
        // list-retrieval failure dialog may be shown.
        for (int revision : new int[]{7, 8, 9, 11, 12, 13, 14}) {
            HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_" + revision + ".Hex", hex(false));
        }
        FlashActivity flash = openFlash();
        waitForWork(flash);
        assertFalse(dialogs().toString(), dialogs().contains("Unable to retrieve online list of available FW"));
        assertTrue(items(flash, R.id.Flash_ESC0_Flash_Rev_Spinner).containsAll(java.util.Arrays.asList("Rev32.9", "Rev32.1.3 Test code")));
    }

    @Test
    public void tooOldAppOrNoServerBlocksFlashing() throws Exception {
        HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_7.Hex", hex(false));
        // A minimum of 1030 makes the server's answer reject this app, and Flash must stay
        // disabled.
        HttpsStandIn.minimumVersion = 1030;
        FlashActivity flash = openFlash();
        waitForWork(flash);
        assertTrue(dialogs().toString(), dialogs().contains("SolbeTo_32 APP version is too old, please update"));
        assertFalse(flash.findViewById(R.id.Flash_Flash).isEnabled());

        // The server is started again in finally, so it answers again even when an assertion
        // fails.
        HttpsStandIn.stopAnswering();
        try {
            flash = openFlash();
            waitForWork(flash);
            assertTrue(dialogs().toString(), dialogs().contains("Server not responding, check your internet connection"));
            assertFalse(flash.findViewById(R.id.Flash_Flash).isEnabled());
        } finally {
            HttpsStandIn.start();
        }
    }

    @Test
    public void escBoxesAndSettingsModeSwitch() {
        FlashActivity flash = openFlash();
        waitForWork(flash);
        ((android.widget.CheckBox) flash.findViewById(R.id.Flash_ESC_Sel1)).setChecked(false);
        assertEquals(flash.getResources().getColor(R.color.colorLightGrey),
                ((TextView) flash.findViewById(R.id.Flash_ESC1_Flash_Text)).getCurrentTextColor());
        ((android.support.v7.widget.SwitchCompat) flash.findViewById(R.id.Flash_Settings_Mode_Switch)).setChecked(true);
        assertEquals("Use default settings", ((TextView) flash.findViewById(R.id.Flash_Settings_Mode_Text)).getText().toString());
        ((android.support.v7.widget.SwitchCompat) flash.findViewById(R.id.Flash_Settings_Mode_Switch)).setChecked(false);
        assertEquals("Keep current settings", ((TextView) flash.findViewById(R.id.Flash_Settings_Mode_Text)).getText().toString());
    }

    @Test
    public void flashStopsAtTheRefusedSerialCheck() throws Exception {
        HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_8.Hex", hex(false));
        Files.write(new File(download(), "StandIn_35A_Multi_32_9.Hex").toPath(), hex(false));
        // ESC 1 is marked not activated and read again. Its row is then pointed at the local
        // revision and flashing is started.
        fc.escs[1].setActivated(false);
        UsbTest.press(main, R.id.Read, R.id.Read);
        // Snapshots of ESC 0 let the test check that its settings and flash end byte for byte
        // unchanged after the refused run.
        byte[] settingsBefore = fc.escs[0].settings.clone();
        byte[] flashBefore = fc.escs[0].flash.clone();
        FlashActivity flash = openFlash();
        waitForWork(flash);
        ((Spinner) flash.findViewById(R.id.Flash_ESC1_Flash_Rev_Spinner)).setSelection(
                items(flash, R.id.Flash_ESC1_Flash_Rev_Spinner).indexOf("Rev32.9 Local"));
        flash.findViewById(R.id.Flash_Flash).performClick();
        // Back is pressed while the flash runs and must not close the screen.
        flash.onBackPressed();
        assertFalse(flash.isFinishing());
        waitForWork(flash);
        assertTrue(dialogs().toString(), dialogs().contains("Serial number is not valid\nPlease try flashing again"));
        assertEquals("Flash firmware failed", ShadowToast.getTextOfLatestToast());
        assertTrue(java.util.Arrays.equals(settingsBefore, fc.escs[0].settings));
        assertTrue(java.util.Arrays.equals(flashBefore, fc.escs[0].flash));
        // ESC 1 keeps its old revision marked Not activated, and MainActivity's static activated
        // flag for it stays false.
        assertEquals("Rev32.7 Not activated", ((TextView) flash.findViewById(R.id.Flash_ESC1_Current_Rev)).getText().toString());
        assertFalse(MainActivity.activated[1]);
    }

    @Test
    public void brokenLocalHexIsRefused() throws Exception {
        // The only image offered is a local one with one spoiled checksum, so reading it must fail
        // with the dialog below.
        Files.write(new File(download(), "StandIn_35A_Multi_32_9.Hex").toPath(), hex(true));
        FlashActivity flash = openFlash();
        waitForWork(flash);
        flash.findViewById(R.id.Flash_Flash).performClick();
        waitForWork(flash);
        assertTrue(dialogs().toString(), dialogs().contains("Failed to read firmware file for ESC 4"));
    }

    @Test
    public void fullSizeLocalHexIsRead() throws Exception {
        // A 3000-record image must parse fully. Reaching the serial-check dialog shows that the
        // run got past reading the file.
        Files.write(new File(download(), "StandIn_35A_Multi_32_9.Hex").toPath(), hex(3000, false));
        FlashActivity flash = openFlash();
        waitForWork(flash);
        flash.findViewById(R.id.Flash_Flash).performClick();
        waitForWork(flash);
        assertTrue(dialogs().toString(), dialogs().contains("Serial number is not valid\nPlease try flashing again"));
    }

    @Test
    public void missingDownloadLeavesItsEscUntouched() throws Exception {
        HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_8.Hex", hex(false));
        FlashActivity flash = openFlash();
        waitForWork(flash);
        // The list was built from one server file. Clearing the map before Flash makes its
        // download fail, and no serial-check dialog may follow.
        HttpsStandIn.FIRMWARE.clear();
        flash.findViewById(R.id.Flash_Flash).performClick();
        waitForWork(flash);
        assertTrue(dialogs().toString(), dialogs().contains("Server not responding with OK"));
        assertFalse(dialogs().toString(), dialogs().contains("Serial number is not valid\nPlease try flashing again"));
    }

    @Test
    public void upReturnsToTheMainScreenWhichReloadsItsPanels() throws Exception {
        HttpsStandIn.FIRMWARE.put("StandIn_35A_Multi_32_8.Hex", hex(false));
        FlashActivity flash = openFlash();
        waitForWork(flash);
        flash.findViewById(R.id.Flash_Flash).performClick();
        waitForWork(flash);
        // Timing is raised from 16 to 17 on the main screen without writing it.
        main.findViewById(R.id.Timing_Inc).performClick();
        assertEquals("Timing 17 deg", ((TextView) main.findViewById(R.id.Timing_Text)).getText().toString());
        android.support.v7.widget.Toolbar toolbar = flash.findViewById(R.id.Flash_Toolbar);
        // The toolbar's up arrow is its ImageButton child, and clicking it finishes the flash
        // screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(flash.isFinishing());
        // Restarting the main screen must reload its panels from the ESCs. The unwritten timing
        // change is lost, and the revision row shows the ESC's current revision.
        mainController.stop().restart().start().resume();
        assertEquals("Timing 16 deg", ((TextView) main.findViewById(R.id.Timing_Text)).getText().toString());
        assertEquals("Rev32.7 StandIn ESC 2026", ((TextView) main.findViewById(R.id.ESC0_Rev)).getText().toString());
    }
}
