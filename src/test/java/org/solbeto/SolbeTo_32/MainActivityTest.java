/*
 * Exercises MainActivity's settings screen with no device attached. Each test gets a new activity
 * after UsbTest.resetLinks clears the app's static connection state. Seek bars, switches and
 * number fields are driven through their Dec, Inc and Home buttons or through typed text, and the
 * test reads back labels, clamped values and Home visibility. Typing goes through SoftKeyboard,
 * whose shadow makes the activity see the keyboard open and then close, because the field checks
 * run when it closes. Other tests cover the ESC selection boxes, the options menu and the one- or
 * two-column layout after a width change.
 */
package org.solbeto.SolbeTo_32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoftKeyboard.class)
public class MainActivityTest {
    /**
     * Kept so that the width test can send a configuration change to the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // Connection state lives in static fields of MainActivity, so it must be cleared before
        // setup. Otherwise an earlier test's link would leave Connect, Read and Write in a
        // different state.
        UsbTest.resetLinks();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int progress(int id) {
        return ((SeekBar) view(id)).getProgress();
    }

    @Test
    public void mainScreenOpensWithPanelsAndButtonsDisabled() {
        // Every settings panel starts visible, even though no ESC has been read yet.
        for (int id : new int[]{R.id.ESCs, R.id.Timing, R.id.Pwm, R.id.Rampup_Power, R.id.Demag_Comp, R.id.Temperature_Prot,
                R.id.Current_Sense_Cal, R.id.Current_Prot, R.id.Voltage_Prot, R.id.Max_Acceleration, R.id.Brake_On_Stop,
                R.id.Sine_Mode, R.id.Non_Damped_Mode, R.id.Low_Rpm_Power_Prot, R.id.Full_Stall_Prot, R.id.Auto_Telemetry,
                R.id.Beeps, R.id.Music, R.id.Direction, R.id.LEDs, R.id.Throttle_Cal}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals("Scan USB", ((Spinner) view(R.id.USB_Device_Spinner)).getSelectedItem().toString());
        assertEquals("Scan Bluetooth", ((Spinner) view(R.id.BLE_Device_Spinner)).getSelectedItem().toString());
        // With nothing connected or read, all three action buttons stay disabled.
        assertFalse(view(R.id.Connect).isEnabled());
        assertFalse(view(R.id.Read).isEnabled());
        assertFalse(view(R.id.Write).isEnabled());
        assertEquals("Timing 16 deg", text(R.id.Timing_Text));
        assertEquals("1040", text(R.id.Throttle_Cal_Min0));
    }

    @Test
    public void seekBarsStepAndReturnHome() {
        // Each row holds the seek bar, Dec, Inc and Home, in that order, and the loop indexes them
        // as bar[0] to bar[3].
        int[][] bars = {
                {R.id.Timing_Seek_Bar, R.id.Timing_Dec, R.id.Timing_Inc, R.id.Timing_Home},
                {R.id.Pwm_Seek_Bar, R.id.Pwm_Dec, R.id.Pwm_Inc, R.id.Pwm_Home},
                {R.id.Rampup_Power_Seek_Bar, R.id.Rampup_Power_Dec, R.id.Rampup_Power_Inc, R.id.Rampup_Power_Home},
                {R.id.Demag_Comp_Seek_Bar, R.id.Demag_Comp_Dec, R.id.Demag_Comp_Inc, R.id.Demag_Comp_Home},
                {R.id.Temperature_Prot_Seek_Bar, R.id.Temperature_Prot_Dec, R.id.Temperature_Prot_Inc, R.id.Temperature_Prot_Home},
                {R.id.Current_Sense_Cal_Seek_Bar, R.id.Current_Sense_Cal_Dec, R.id.Current_Sense_Cal_Inc, R.id.Current_Sense_Cal_Home},
                {R.id.Current_Prot_Seek_Bar, R.id.Current_Prot_Dec, R.id.Current_Prot_Inc, R.id.Current_Prot_Home},
                {R.id.Voltage_Prot_Seek_Bar, R.id.Voltage_Prot_Dec, R.id.Voltage_Prot_Inc, R.id.Voltage_Prot_Home},
                {R.id.Max_Acceleration_Seek_Bar, R.id.Max_Acceleration_Dec, R.id.Max_Acceleration_Inc, R.id.Max_Acceleration_Home},
                {R.id.Brake_On_Stop_Seek_Bar, R.id.Brake_On_Stop_Dec, R.id.Brake_On_Stop_Inc, R.id.Brake_On_Stop_Home}};
        for (int[] bar : bars) {
            SeekBar seekBar = (SeekBar) view(bar[0]);
            int home = seekBar.getProgress();
            // Home is hidden while the bar is at its starting value and appears as soon as the
            // value differs.
            assertEquals(View.INVISIBLE, view(bar[3]).getVisibility());
            view(bar[2]).performClick();
            assertEquals(home + 1, seekBar.getProgress());
            assertEquals(View.VISIBLE, view(bar[3]).getVisibility());
            view(bar[3]).performClick();
            assertEquals(home, seekBar.getProgress());
            assertEquals(View.INVISIBLE, view(bar[3]).getVisibility());
            // This makes home + 1 clicks: home of them reach 0 and the last one checks that Dec
            // stops at 0. For example, home 16 takes 17 clicks and ends at 0.
            for (int i = 0; i <= home; i++) view(bar[1]).performClick();
            assertEquals(0, seekBar.getProgress());
            view(bar[1]).performClick();
            assertEquals(0, seekBar.getProgress());
            // At the maximum, Inc must not go past getMax.
            seekBar.setProgress(seekBar.getMax());
            view(bar[2]).performClick();
            assertEquals(seekBar.getMax(), seekBar.getProgress());
            // Home puts the bar back at its starting value and hides itself, leaving the row as it
            // was found.
            view(bar[3]).performClick();
        }
    }

    /**
     * Some bars label their end values with words, and others show an offset or scaled value:
     * Voltage_Prot progress 30 reads 3.0 V/cell and Current_Sense_Cal 110 reads 10 %.
     * Max_Acceleration is first set to 5 because SeekBar notifies its listener only when the
     * progress actually changes, so setting 0 on a bar already at 0 would leave the label
     * untouched.
     */
    @Test
    public void seekBarLabelsNameTheirEnds() {
        ((SeekBar) view(R.id.Timing_Seek_Bar)).setProgress(0);
        // Timing progress 0 is labelled Auto instead of a number of degrees.
        assertEquals("Timing Auto", text(R.id.Timing_Text));
        ((SeekBar) view(R.id.Demag_Comp_Seek_Bar)).setProgress(0);
        assertEquals("Demag compensation Off", text(R.id.Demag_Comp_Text));
        ((SeekBar) view(R.id.Demag_Comp_Seek_Bar)).setProgress(2);
        assertEquals("Demag compensation High", text(R.id.Demag_Comp_Text));
        ((SeekBar) view(R.id.Temperature_Prot_Seek_Bar)).setProgress(0);
        assertEquals("Temperature protection Off", text(R.id.Temperature_Prot_Text));
        ((SeekBar) view(R.id.Voltage_Prot_Seek_Bar)).setProgress(30);
        assertEquals("Voltage protection 3.0 V/cell", text(R.id.Voltage_Prot_Text));
        ((SeekBar) view(R.id.Max_Acceleration_Seek_Bar)).setProgress(5);
        ((SeekBar) view(R.id.Max_Acceleration_Seek_Bar)).setProgress(0);
        assertEquals("Max acceleration Maximum", text(R.id.Max_Acceleration_Text));
        ((SeekBar) view(R.id.Current_Sense_Cal_Seek_Bar)).setProgress(110);
        assertEquals("Current sense calibration 10 %", text(R.id.Current_Sense_Cal_Text));
    }

    @Test
    public void switchesReturnHome() {
        // Each row pairs a switch with its Home button.
        int[][] switches = {
                {R.id.Sine_Mode_Switch, R.id.Sine_Mode_Home},
                {R.id.Non_Damped_Mode_Switch, R.id.Non_Damped_Mode_Home},
                {R.id.Low_Rpm_Power_Prot_Switch, R.id.Low_Rpm_Power_Prot_Home},
                {R.id.Full_Stall_Prot_Switch, R.id.Full_Stall_Prot_Home},
                {R.id.Auto_Telemetry_Switch, R.id.Auto_Telemetry_Home}};
        for (int[] s : switches) {
            SwitchCompat sw = (SwitchCompat) view(s[0]);
            boolean home = sw.isChecked();
            // Flipping the switch away from its start shows Home. Clicking Home restores the start
            // value and hides Home again.
            sw.setChecked(!home);
            assertEquals(View.VISIBLE, view(s[1]).getVisibility());
            view(s[1]).performClick();
            assertEquals(home, sw.isChecked());
            assertEquals(View.INVISIBLE, view(s[1]).getVisibility());
        }
        ((SwitchCompat) view(R.id.Sine_Mode_Switch)).setChecked(true);
        // A checked switch shows On in its label.
        assertEquals("On", text(R.id.Sine_Mode_Text));
    }

    /**
     * Values typed while the keyboard is up are all checked together when it closes. Beep_Volume
     * 300 is clamped to 254, Beacon_Volume 0 reads Off, and the non-number in Beacon_Delay falls
     * back to 600 with a toast. With Music_Length 15, an interval of 15 comes back as 14.
     */
    @Test
    public void fieldsAreCheckedWhenTheKeyboardCloses() {
        SoftKeyboard.type(activity, R.id.Beep_Volume, "300", R.id.Beacon_Volume, "0", R.id.Beacon_Delay, "abc",
                R.id.Music_Length, "15", R.id.Music_Interval, "15");
        assertEquals("254", text(R.id.Beep_Volume));
        assertEquals("Off", text(R.id.Beacon_Volume));
        assertEquals("600", text(R.id.Beacon_Delay));
        assertEquals("Not a valid number, reset to default", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, view(R.id.Beeps_Home).getVisibility());
        assertEquals("14", text(R.id.Music_Interval));
        // Beeps_Home restores the panel's defaults, which gives Beep_Volume 40 again.
        view(R.id.Beeps_Home).performClick();
        assertEquals("40", text(R.id.Beep_Volume));
        assertEquals(View.INVISIBLE, view(R.id.Beeps_Home).getVisibility());
    }

    /**
     * The expected values show the rules: min, center and max stay at least 70 apart and within
     * 900 to 2100. In row 0, min 1500 is not below center 1500, so it drops to 1430. In row 1,
     * center 1020 rises to 1000 + 70 = 1070 and max 1050 rises to 1070 + 70 = 1140. In row 2, min
     * 800 rises to 900, max 2500 drops to 2100, and center 2100 drops to 2100 - 70 = 2030.
     */
    @Test
    public void throttleCalibrationKeepsItsSpacing() {
        SoftKeyboard.type(activity, R.id.Throttle_Cal_Min0, "1500", R.id.Throttle_Cal_Center0, "1500", R.id.Throttle_Cal_Max0, "1900",
                R.id.Throttle_Cal_Min1, "1000", R.id.Throttle_Cal_Center1, "1020", R.id.Throttle_Cal_Max1, "1050",
                R.id.Throttle_Cal_Min2, "800", R.id.Throttle_Cal_Center2, "2100", R.id.Throttle_Cal_Max2, "2500");
        assertEquals("1430", text(R.id.Throttle_Cal_Min0));
        assertEquals("1070", text(R.id.Throttle_Cal_Center1));
        assertEquals("1140", text(R.id.Throttle_Cal_Max1));
        assertEquals("900", text(R.id.Throttle_Cal_Min2));
        assertEquals("2030", text(R.id.Throttle_Cal_Center2));
        assertEquals("2100", text(R.id.Throttle_Cal_Max2));
        assertEquals(View.VISIBLE, view(R.id.Throttle_Cal_Home).getVisibility());
        // Home resets all three rows, so row 2 returns to 1040 and 1500.
        view(R.id.Throttle_Cal_Home).performClick();
        assertEquals("1040", text(R.id.Throttle_Cal_Min2));
        assertEquals("1500", text(R.id.Throttle_Cal_Center2));
    }

    /**
     * A note string with an error gets one colour span at the first bad character. The span start
     * counts from 0 and the toast counts from 1, so the X at index 9 is reported as character 10.
     */
    @Test
    public void musicNotesMarkTheirFirstError() {
        SoftKeyboard.type(activity, R.id.Music_Notes, "C54 D#52 X4 H1");
        Spanned notes = (Spanned) ((EditText) view(R.id.Music_Notes)).getText();
        ForegroundColorSpan[] marks = notes.getSpans(0, notes.length(), ForegroundColorSpan.class);
        assertEquals(1, marks.length);
        assertEquals(9, notes.getSpanStart(marks[0]));
        assertEquals("Syntax error at character 10", ShadowToast.getTextOfLatestToast());

        // Here the report is character 2, so the first bad character found in this string is at
        // index 1.
        SoftKeyboard.type(activity, R.id.Music_Notes, "E#5 4");
        assertEquals("Syntax error at character 2", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Unchecking an ESC's box disables that ESC's direction spinner, LED and throttle fields and
     * greys its label. Checking it again enables them, and ESC 0's box stays checked throughout.
     */
    @Test
    public void escSelectBoxesDimAndEnableTheirEsc() {
        CheckBox esc1 = (CheckBox) view(R.id.ESC_Sel1);
        esc1.setChecked(false);
        assertFalse(view(R.id.Dir1_Spinner).isEnabled());
        assertFalse(view(R.id.LED10R).isEnabled());
        assertFalse(view(R.id.Throttle_Cal_Min1).isEnabled());
        int grey = activity.getResources().getColor(R.color.colorLightGrey);
        assertEquals(grey, ((TextView) view(R.id.ESC1_Text)).getCurrentTextColor());

        esc1.setChecked(true);
        assertTrue(view(R.id.Dir1_Spinner).isEnabled());
        assertTrue(view(R.id.Throttle_Cal_Min1).isEnabled());
        assertTrue(view(R.id.LED10R).isEnabled());
        assertTrue(((CheckBox) view(R.id.ESC_Sel0)).isChecked());
        // The direction spinner offers four choices.
        assertEquals(4, ((Spinner) view(R.id.Dir1_Spinner)).getAdapter().getCount());
    }

    @Test
    public void menuOpensInfoAndRefusesFlashWithoutAConnection() {
        // onOptionsItemSelected is called directly with a RoboMenuItem instead of opening the
        // menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());

        // Without a USB connection, the flash item starts no activity and explains why in a
        // dialog.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_flash));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("USB is not connected"));
    }

    @Test
    public void widthChangeLaysOutOneOrTwoColumns() {
        // Changing the qualifiers alone does not reach the activity; configurationChange delivers
        // the new configuration so the layout is redone.
        RuntimeEnvironment.setQualifiers("w900dp-h600dp");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        RelativeLayout.LayoutParams sine = (RelativeLayout.LayoutParams) view(R.id.Sine_Mode).getLayoutParams();
        // In the wide layout Sine_Mode sits at the top of the right column, with a start margin of
        // half the 900 width plus 25, which is 475.
        assertEquals(10, sine.topMargin);
        assertEquals(900 / 2 + 25, sine.getMarginStart());

        RuntimeEnvironment.setQualifiers("w600dp-h900dp");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        sine = (RelativeLayout.LayoutParams) view(R.id.Sine_Mode).getLayoutParams();
        // In the narrow layout it moves down to a top margin of 950, with a start margin of 600 /
        // 2 - 175 = 125.
        assertEquals(950, sine.topMargin);
        assertEquals(600 / 2 - 175, sine.getMarginStart());
    }
}
