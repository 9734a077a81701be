package org.solbeto.SolbeTo_32;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * The static per-ESC arrays are shared by all instances and indexed by ESC id. The revision-text
 * methods read them, so they must exist and be long enough for the id used.
 */
public class MainActivity extends AppCompatActivity {
    /** Raw settings block of each ESC: revision in bytes 0 and 1, name (32 bytes) at 0x40,
     * signature text (16 bytes) at 0x80. */
    public static byte[][] escSettings;

    /**
     * When false, getRevisionText shows "Unsupported revision". This check takes precedence over
     * the activation check.
     */
    public static boolean[] escRevisionValid;
    /**
     * When false for an ESC, getRevisionText skips its settings bytes and reports "Corrupted
     * settings".
     */
    public static boolean[] escFlags;
    /**
     * When false, getRevisionText shows "Not activated" instead of the signature.
     */
    public static boolean[] activated;

    /**
     * Each click applies the stored AppSettings.autoTelemetry value to the switch; this listener
     * never changes that value.
     */
    protected class AutoTelemetryListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            boolean enabled = AppSettings.autoTelemetry;
            ((SwitchCompat) findViewById(R.id.Auto_Telemetry_Switch)).setChecked(enabled);
        }
    }

    /**
     * Greys out and disables one ESC's controls while leaving them visible. Only esc 0 to 3 have
     * controls; any other value does nothing.
     */
    private void setEscControlsDimmed(int esc) {
        if (esc == 0) {
            ((TextView)findViewById(R.id.ESC0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC0_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC0_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir0_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir0_Spinner);
            // Items and drop-down both use the light grey layout, so the direction text matches
            // the dimmed labels.
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir0_Spinner)).setSelection(selected);
            // Only disabled, not hidden; the restored direction stays readable.
            findViewById(R.id.Dir0_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            // Four LEDs per ESC, indices 0 to 3, all disabled.
            setLedEnabled(0, 0, false);
            setLedEnabled(0, 1, false);
            setLedEnabled(0, 2, false);
            setLedEnabled(0, 3, false);
            ((TextView)findViewById(R.id.Cal0_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min0)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center0)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max0)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            // Disabling the calibration fields keeps their text from being edited while dimmed.
            findViewById(R.id.Throttle_Cal_Min0).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center0).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max0).setEnabled(false);
        }
        if (esc == 1) {
            ((TextView) findViewById(R.id.ESC1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC1_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC1_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir1_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir1_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir1_Spinner)).setSelection(selected);
            findViewById(R.id.Dir1_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            setLedEnabled(1, 0, false);
            setLedEnabled(1, 1, false);
            setLedEnabled(1, 2, false);
            setLedEnabled(1, 3, false);
            ((TextView)findViewById(R.id.Cal1_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min1)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center1)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max1)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Throttle_Cal_Min1).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center1).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max1).setEnabled(false);
        }
        if (esc == 2) {
            ((TextView) findViewById(R.id.ESC2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC2_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC2_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir2_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir2_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir2_Spinner)).setSelection(selected);
            findViewById(R.id.Dir2_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            setLedEnabled(2, 0, false);
            setLedEnabled(2, 1, false);
            setLedEnabled(2, 2, false);
            setLedEnabled(2, 3, false);
            ((TextView)findViewById(R.id.Cal2_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min2)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center2)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max2)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Throttle_Cal_Min2).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center2).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max2).setEnabled(false);
        }
        if (esc == 3) {
            ((TextView) findViewById(R.id.ESC3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC3_Signature)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.ESC3_Rev)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((TextView)findViewById(R.id.Dir3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            int selected = ((Spinner)findViewById(R.id.Dir3_Spinner)).getSelectedItemPosition();
            Spinner spinner = (Spinner)findViewById(R.id.Dir3_Spinner);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.direction_array_soft, R.layout.spinner_item_light_grey);
            adapter.setDropDownViewResource(R.layout.spinner_item_light_grey);
            spinner.setAdapter(adapter);
            ((Spinner)findViewById(R.id.Dir3_Spinner)).setSelection(selected);
            findViewById(R.id.Dir3_Spinner).setEnabled(false);
            ((TextView)findViewById(R.id.LEDs3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            setLedEnabled(3, 0, false);
            setLedEnabled(3, 1, false);
            setLedEnabled(3, 2, false);
            setLedEnabled(3, 3, false);
            ((TextView)findViewById(R.id.Cal3_Text)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Min3)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Center3)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            ((EditText)findViewById(R.id.Throttle_Cal_Max3)).setTextColor(getResources().getColor(R.color.colorLightGrey));
            findViewById(R.id.Throttle_Cal_Min3).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Center3).setEnabled(false);
            findViewById(R.id.Throttle_Cal_Max3).setEnabled(false);
        }
    }

    /**
     * Hides one ESC's controls with INVISIBLE, so the layout keeps their space. Values outside 0
     * to 3 do nothing.
     */
    private void hideEscControls(int esc) {
        if (esc == 0) {
            findViewById(R.id.ESC_Sel0).setVisibility(View.INVISIBLE);
        }
        if (esc == 1) {
            findViewById(R.id.ESC_Sel1).setVisibility(View.INVISIBLE);
        }
        if (esc == 2) {
            findViewById(R.id.ESC_Sel2).setVisibility(View.INVISIBLE);
        }
        if (esc == 3) {
            findViewById(R.id.ESC_Sel3).setVisibility(View.INVISIBLE);
        }
        if (esc == 0) {
            findViewById(R.id.Dir0_Spinner).setVisibility(View.INVISIBLE);
        }
        if (esc == 1) {
            findViewById(R.id.Dir1_Spinner).setVisibility(View.INVISIBLE);
        }
        if (esc == 2) {
            findViewById(R.id.Dir2_Spinner).setVisibility(View.INVISIBLE);
        }
        if (esc == 3) {
            findViewById(R.id.Dir3_Spinner).setVisibility(View.INVISIBLE);
        }
        // Each ESC has four LEDs with separate R, G and B views, 12 views in all.
        if (esc == 0) {
            findViewById(R.id.LED00R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED00G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED00B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED01R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED01G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED01B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED02R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED02G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED02B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED03R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED03G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED03B).setVisibility(View.INVISIBLE);
        }
        if (esc == 1) {
            findViewById(R.id.LED10R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED10G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED10B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED11R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED11G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED11B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED12R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED12G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED12B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED13R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED13G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED13B).setVisibility(View.INVISIBLE);
        }
        if (esc == 2) {
            findViewById(R.id.LED20R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED20G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED20B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED21R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED21G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED21B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED22R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED22G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED22B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED23R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED23G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED23B).setVisibility(View.INVISIBLE);
        }
        if (esc == 3) {
            findViewById(R.id.LED30R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED30G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED30B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED31R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED31G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED31B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED32R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED32G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED32B).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED33R).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED33G).setVisibility(View.INVISIBLE);
            findViewById(R.id.LED33B).setVisibility(View.INVISIBLE);
        }
        // The hidden calibration fields are also refilled with AppSettings.pulseMin, pulseMid and
        // pulseMax, so any edited values are overwritten.
        if (esc == 0) {
            findViewById(R.id.Throttle_Cal_Min0).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center0).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max0).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min0)).setText(String.valueOf(AppSettings.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center0)).setText(String.valueOf(AppSettings.pulseMid));
            ((EditText)findViewById(R.id.Throttle_Cal_Max0)).setText(String.valueOf(AppSettings.pulseMax));
        }
        if (esc == 1) {
            findViewById(R.id.Throttle_Cal_Min1).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center1).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max1).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min1)).setText(String.valueOf(AppSettings.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center1)).setText(String.valueOf(AppSettings.pulseMid));
            ((EditText)findViewById(R.id.Throttle_Cal_Max1)).setText(String.valueOf(AppSettings.pulseMax));
        }
        if (esc == 2) {
            findViewById(R.id.Throttle_Cal_Min2).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center2).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max2).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min2)).setText(String.valueOf(AppSettings.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center2)).setText(String.valueOf(AppSettings.pulseMid));
            ((EditText)findViewById(R.id.Throttle_Cal_Max2)).setText(String.valueOf(AppSettings.pulseMax));
        }
        if (esc == 3) {
            findViewById(R.id.Throttle_Cal_Min3).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Center3).setVisibility(View.INVISIBLE);
            findViewById(R.id.Throttle_Cal_Max3).setVisibility(View.INVISIBLE);
            ((EditText)findViewById(R.id.Throttle_Cal_Min3)).setText(String.valueOf(AppSettings.pulseMin));
            ((EditText)findViewById(R.id.Throttle_Cal_Center3)).setText(String.valueOf(AppSettings.pulseMid));
            ((EditText)findViewById(R.id.Throttle_Cal_Max3)).setText(String.valueOf(AppSettings.pulseMax));
        }
    }

    /**
     * Reads the 32-byte name at offset 0x40, so the array must hold at least 0x60 bytes. A name
     * with any byte above 0x7F comes back as "Unknown".
     */
    public static String getEscName(byte[] escSettings) {
        // Extract NAME
        byte[] escName = new byte[32];
        boolean printable = true;
        for (int i = 0; i < 32; i++) {
            escName[i] = escSettings[i + 0x40];
            // The mask turns the signed byte into 0..255, so any byte at 0x80 or above clears
            // printable; an unmasked byte would never exceed 0x7F.
            if ((escName[i] & 255) > 0x7F)
                printable = false;
        }
        // Decodes with the platform default charset, which gives the same text for ASCII-only
        // names.
        String s = new String(escName, 0, 32);
        // "#Unknown#" loses its '#' characters in the next step, so the caller sees "Unknown".
        if (!printable)
            s = "#Unknown#";
        // Remove padding characters
        s = s.replace("#", "");
        // Spaces are removed everywhere, not only at the ends, so a name stored as "My ESC"
        // returns "MyESC".
        s = s.replace(" ", "");
        // Patches
        if (s.equals("iFLight_Force32"))
            s = "iFlight_Force32";
        // Exact matches only, done after padding is removed; a name that differs by one character
        // passes through unchanged.
        if (s.equals("Hobbywing_XRotor_40A_SolbeTo32"))
            s = "Hobbywing_XRotor_SolbeTo32";
        if (s.equals("DALRC_ENGING_40A"))
            s = "DALRC_ENGINE_40A";
        if (s.equals("HAKRC_45A"))
            s = "HAKRC_E45A";
        return s;
    }

    /**
     * escId must be a valid index into escFlags, escSettings, activated and escRevisionValid. Byte
     * 0 is the major number and byte 1 holds the minor number times ten plus an optional
     * sub-digit.
     */
    public static String getRevisionText(int escId) {

        String S;
        // When escFlags is false the settings bytes are never read and only "Corrupted settings"
        // is returned.
        if (escFlags[escId]) {
            // Byte 0 = 32 and byte 1 = 70 give "Rev32.7"; byte 1 = 75 gives "Rev32.7.5", because a
            // zero last digit is left out.
            S = "Rev" + String.valueOf(escSettings[escId][0]) + "." + String.valueOf(escSettings[escId][1] / 10)
                    + ((escSettings[escId][1] % 10) == 0 ? "" : "." + String.valueOf((escSettings[escId][1] % 10)))
                    + " " + getEscSignature(escId);

            // Replaces the text above, dropping the signature.
            if (!activated[escId]) {
                // byte + "." is string concatenation, so the text matches the format above.
                S = "Rev" + String.valueOf(
                        escSettings[escId][0] + "." + escSettings[escId][1] / 10
                                + ((escSettings[escId][1] % 10) == 0 ? "" : "." + String.valueOf((escSettings[escId][1] % 10)))
                ) + " Not activated";
            }
            // Checked last, so an unsupported revision overrides "Not activated" when both apply.
            if (!escRevisionValid[escId]) {
                S =
                        "Rev" + String.valueOf(
                                escSettings[escId][0] + "." + escSettings[escId][1] / 10
                                        + ((escSettings[escId][1] % 10) == 0 ? "" : "." + String.valueOf((escSettings[escId][1] % 10)))
                        ) + " Unsupported revision";
            }
        } else {
            S = "Corrupted settings";
        }
        return S;
    }

    /**
     * Returns the 16 bytes at 0x80 as-is, with no padding removal or printable check, so the array
     * must hold at least 0x90 bytes.
     */
    public static String getEscSignature(int esc_id) {
        byte[] escSig = new byte[16];
        // Indices 0x80 to 0x8F of the settings block.
        for (int i = 0; i < 16; i++)
            escSig[i] = escSettings[esc_id][i + 0x80];
        // Decoded with the platform default charset; trailing padding bytes stay in the string.
        return new String(escSig, 0, 16);
    }

}
