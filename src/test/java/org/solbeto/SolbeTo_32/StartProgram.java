/*
 * Launches the app the way a device launcher would, and leaves a picture and a text dump of the
 * first screen. It first loads firmware files into HttpsStandIn.FIRMWARE and attaches the device
 * chosen by the standin property. It then resolves the launcher activity through the package
 * manager instead of naming a class, and runs that activity to resumed. Once the main looper has
 * settled, it draws the decor view into a bitmap, saves the bitmap as a PNG and prints every
 * visible non-empty text.
 */
package org.solbeto.SolbeTo_32;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.solbeto.standin.BleStandIns;
import org.solbeto.standin.HttpsStandIn;
import org.solbeto.standin.StandInAdapter;
import org.solbeto.standin.UsbStandIns;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program as Android would: the manifest's launcher activity, under Robolectric, with
 * stand-in devices attached (-Dstandin=fc, the default: a flight controller with four ESCs on USB;
 * hid: the same flight controller as an STM HID device;
 * cp210x, ft232 or ch34x: that adapter with one ESC; ble: a Bluetooth LE adapter SBF4_StandIn in
 * front of the flight controller, Bluetooth on and location allowed; none) and the HTTPS server
 * stand-in answering (firmware files from -Dfirmware=DIR, if given). Leaves a PNG of the screen
 * (target/screen.png, or -Dscreen=FILE) and prints its visible texts.
 * Run with the README's start command; it is not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    @Test
    public void start() throws Exception {
        HttpsStandIn.start();
        // If the path is not a directory, listFiles returns null and the loop runs over an empty
        // array, so nothing is loaded.
        File[] firmware = new File(System.getProperty("firmware", "none")).listFiles();
        for (File file : firmware == null ? new File[0] : firmware) {
            // Each file is keyed by its bare name and read whole into memory.
            HttpsStandIn.FIRMWARE.put(file.getName(), java.nio.file.Files.readAllBytes(file.toPath()));
        }
        // Any value other than fc, hid, ble or none is upper-cased and taken as a
        // StandInAdapter.Chip name, so cp210x becomes CP210X. An unknown name makes valueOf throw
        // IllegalArgumentException.
        String standIn = System.getProperty("standin", "fc");
        if (standIn.equals("fc")) UsbStandIns.attachFlightController();
        else if (standIn.equals("hid")) UsbStandIns.attachHidFlightController();
        else if (standIn.equals("ble")) {
            BleStandIns.attach("SBF4_StandIn", "00:11:22:33:44:55");
            // Bluetooth is switched on and coarse location is granted before launch, so both are
            // already in place when the activity starts.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else if (!standIn.equals("none")) UsbStandIns.attachAdapter(StandInAdapter.Chip.valueOf(standIn.toUpperCase()));
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) takes the first match, and throws if the manifest declares no launcher activity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        System.out.println("Launcher activity: " + info.activityInfo.name);
        Class<? extends android.app.Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(android.app.Activity.class);
        // The launch intent is passed on so the activity receives what a launcher would send;
        // setup takes the activity through create, start and resume and makes it visible.
        ActivityController<? extends android.app.Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        // Runs the work already posted to the main thread, so its results are on screen before
        // drawing.
        ShadowLooper.idleMainLooper();
        View root = controller.get().getWindow().getDecorView();
        // The bitmap takes the size of the laid-out decor view. NATIVE graphics mode lets draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screen", "target/screen.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + png.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
        printTexts(root);
    }

    /**
     * Walks the view tree depth first and skips any subtree whose root is not VISIBLE, so texts on
     * hidden panels are left out. Buttons and edit fields are printed too, since they are
     * TextViews.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
