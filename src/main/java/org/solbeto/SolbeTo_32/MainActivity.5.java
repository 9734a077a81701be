package org.solbeto.SolbeTo_32;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {


    /**
     * Parses the Music_Notes text into up to 48 packed note bytes. Each note is a letter, an
     * optional '#' or 'B' (flat), an octave from 4 to 7 (omitted for pause P), and a duration 1,
     * 2, 4 or 8, optionally written as "1/n". When silently is false, only the first error is
     * reported: the offending character is coloured red, a toast gives its 1-based position, and
     * the soft keyboard is toggled.
     */
    private byte[] parseMusicNotes(boolean silently) {
        byte tempNote[] = new byte[48];
        byte tempOctave[] = new byte[48];
        byte tempDuration[] = new byte[48];

        final EditText musicNotesText = ((EditText) findViewById(R.id.Music_Notes));
        String inputString = musicNotesText.getText().toString();
        // Upper-casing means lower-case input is accepted, and a lower-case flat 'b' is read as
        // 'B'. Error highlighting still uses inputString, so the user's original case is kept.
        String upString = inputString.toUpperCase();
        int length = upString.length();
        // The ten trailing spaces keep look-ahead reads such as charAt(c + 1) and the
        // space-skipping loops inside the string once c reaches the end of the input. The space
        // loops read charAt(c) before testing c < length, so they depend on this padding too.
        String str = upString + "          "; // Pad with spaces

        boolean parsingError = false;
        int c = 0;
        int i;
        for (i = 0; !parsingError && c < length && i < 48; i++) {
            // Skip spaces
            while (str.charAt(c) == ' ' && c < length) c++;
            // Note
            switch (str.charAt(c)) {
                // Note values are semitones within the octave, from C=0 to B=11. P (pause) is 12.
                case 'A':
                    tempNote[i] = 9;
                    break;
                case 'B':
                    tempNote[i] = 11;
                    break;
                case 'C':
                    tempNote[i] = 0;
                    break;
                case 'D':
                    tempNote[i] = 2;
                    break;
                case 'E':
                    tempNote[i] = 4;
                    break;
                case 'F':
                    tempNote[i] = 5;
                    break;
                case 'G':
                    tempNote[i] = 7;
                    break;
                case 'P':
                    tempNote[i] = 12;
                    break;
                default:
                    if (!parsingError && !silently) {
                        // When c has run into the padding, no character can be highlighted, so the
                        // error is reported as being at the end.
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                    break;
            }
            c++;
            // The accidental must follow the letter directly, because spaces are skipped only
            // afterwards. Sharp is allowed only on C, D, F, G and A, and flat only on D, E, G, A
            // and B. This keeps the result within 1-10, so it never reaches the pause codes 12/13
            // or goes below 0.
            if (str.charAt(c) == '#') {
                if (tempNote[i] == 0 || tempNote[i] == 2 || tempNote[i] == 5 || tempNote[i] == 7 || tempNote[i] == 9) {
                    tempNote[i]++;
                } else {
                    if (!parsingError && !silently) {
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                }
                c++;
            } else if (str.charAt(c) == 'B') {
                if (tempNote[i] == 2 || tempNote[i] == 4 || tempNote[i] == 7 || tempNote[i] == 9 || tempNote[i] == 11) {
                    tempNote[i]--;
                } else {
                    if (!parsingError && !silently) {
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                }
                c++;
            }
            // Skip spaces
            while (str.charAt(c) == ' ' && c < length) c++;
            // Octave
            if (tempNote[i] != 12) {
                // A pause takes no octave, so its octave slot stays 0. Octaves 4-7 map to 0-3 to
                // fit in two bits.
                switch (str.charAt(c)) {
                    case '4':
                        tempOctave[i] = 0;
                        break;
                    case '5':
                        tempOctave[i] = 1;
                        break;
                    case '6':
                        tempOctave[i] = 2;
                        break;
                    case '7':
                        tempOctave[i] = 3;
                        break;
                    default:
                        if (!parsingError && !silently) {
                            if (c < length) {
                                SpannableString str2 = new SpannableString(inputString);
                                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                                ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                                Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                                c++;
                            } else {
                                Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                            }
                        }
                        parsingError = true;
                        break;
                }
                c++;
                // Skip spaces
                while (str.charAt(c) == ' ' && c < length) c++;
            }
            // Duration
            if (str.charAt(c) == '1' && str.charAt(c + 1) == '/')
                c += 2;
            // Durations 8, 4, 2 and 1 map to 0, 1, 2 and 3. Pauses may also use 16, 32, 64 and
            // 128. These reuse durations 3, 2, 1 and 0 with note code 13 instead of 12, so 16 and
            // 1 share a duration value and are told apart only by the note code.
            switch (str.charAt(c)) {
                case '1':
                    tempDuration[i] = 3;
                    c++;
                    // For a non-pause, a '1' followed by '6' or '2' is taken as a whole note. The
                    // c-- steps back so the following character is parsed as the start of the next
                    // note.
                    if (str.charAt(c) == '6' && tempNote[i] == 12) {
                        tempDuration[i] = 3;
                        tempNote[i] = 13; // 1/16
                    } else if (str.charAt(c) == '2' && str.charAt(c + 1) == '8' && tempNote[i] == 12) {
                        c++;
                        tempDuration[i] = 0;
                        tempNote[i] = 13; // 1/128
                    } else c--;
                    break;
                case '2':
                    tempDuration[i] = 2;
                    break;
                case '3':
                    // "3" is valid only as 32 on a pause. Stepping back makes the highlight point
                    // at the '3' itself.
                    c++;
                    if (str.charAt(c) == '2' && tempNote[i] == 12) {
                        tempDuration[i] = 2;
                        tempNote[i] = 13; // 1/32
                    } else {
                        c--;
                        if (!parsingError && !silently) {
                            if (c < length) {
                                SpannableString str2 = new SpannableString(inputString);
                                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                                ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                                Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                                c++;
                            } else {
                                Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                            }
                        }
                        parsingError = true;
                    }
                    break;
                case '4':
                    tempDuration[i] = 1;
                    break;
                case '6':
                    c++;
                    if (str.charAt(c) == '4' && tempNote[i] == 12) {
                        tempDuration[i] = 1;
                        tempNote[i] = 13; // 1/64
                    } else {
                        c--;
                        if (!parsingError && !silently) {
                            if (c < length) {
                                SpannableString str2 = new SpannableString(inputString);
                                str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                                ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                                Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                                c++;
                            } else {
                                Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                            }
                        }
                        parsingError = true;
                    }
                    break;
                case '8':
                    tempDuration[i] = 0;
                    break;
                default:
                    if (!parsingError && !silently) {
                        if (c < length) {
                            SpannableString str2 = new SpannableString(inputString);
                            str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                            ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                            Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                            c++;
                        } else {
                            Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                        }
                    }
                    parsingError = true;
                    break;
            }
            c++;
            // Skip spaces
            while (str.charAt(c) == ' ' && c < length) c++;
        }
        // Text left over here means there were more than 48 notes, or parsing stopped at an error.
        // Either way the result is marked as an error, and a report is shown only if none was
        // shown before.
        if (c < length) {
            if (!parsingError && !silently) {
                if (c < length) {
                    SpannableString str2 = new SpannableString(inputString);
                    str2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorDarkRed)), c, c + 1, 0);
                    ((EditText) findViewById(R.id.Music_Notes)).setText(str2);
                    Toast.makeText(this, "Syntax error at character " + (c + 1), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Syntax error at the end", Toast.LENGTH_LONG).show();
                }
            }
            parsingError = true;
        }
        // Resetting the text on success clears any red span left by an earlier failed parse.
        if (!silently) {
            if (parsingError) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            } else musicNotesText.setText(inputString);
        }
        // Pack note, octave and duration into one byte; unused slots are filled with -1
        for (int j = 0; j < 48; j++) {
            if (j >= i) tempNote[j] = -1;
            else
                tempNote[j] = (byte) (((tempNote[j] & 0xF) + ((tempOctave[j] << 4) & 0x30) + ((tempDuration[j] << 6) & 0xC0)) & 0xFF);
        }
        // The array is returned even when parsing failed. Entries below i may then include the
        // partly parsed note at which the error was found.
        return tempNote;
    }

    /**
     * Enables or disables the R, G and B controls of LED i in group led_group. Both values are
     * expected to be 0-3. Any other value changes nothing.
     */
    private void setLedEnabled(int led_group, int i, boolean enableLed) {
        if (led_group == 0) {
            if (i == 0) {
                findViewById(R.id.LED00R).setEnabled(enableLed);
                findViewById(R.id.LED00G).setEnabled(enableLed);
                findViewById(R.id.LED00B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED01R).setEnabled(enableLed);
                findViewById(R.id.LED01G).setEnabled(enableLed);
                findViewById(R.id.LED01B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED02R).setEnabled(enableLed);
                findViewById(R.id.LED02G).setEnabled(enableLed);
                findViewById(R.id.LED02B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED03R).setEnabled(enableLed);
                findViewById(R.id.LED03G).setEnabled(enableLed);
                findViewById(R.id.LED03B).setEnabled(enableLed);
            }
        }
        if (led_group == 1) {
            if (i == 0) {
                findViewById(R.id.LED10R).setEnabled(enableLed);
                findViewById(R.id.LED10G).setEnabled(enableLed);
                findViewById(R.id.LED10B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED11R).setEnabled(enableLed);
                findViewById(R.id.LED11G).setEnabled(enableLed);
                findViewById(R.id.LED11B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED12R).setEnabled(enableLed);
                findViewById(R.id.LED12G).setEnabled(enableLed);
                findViewById(R.id.LED12B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED13R).setEnabled(enableLed);
                findViewById(R.id.LED13G).setEnabled(enableLed);
                findViewById(R.id.LED13B).setEnabled(enableLed);
            }
        }
        if (led_group == 2) {
            if (i == 0) {
                findViewById(R.id.LED20R).setEnabled(enableLed);
                findViewById(R.id.LED20G).setEnabled(enableLed);
                findViewById(R.id.LED20B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED21R).setEnabled(enableLed);
                findViewById(R.id.LED21G).setEnabled(enableLed);
                findViewById(R.id.LED21B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED22R).setEnabled(enableLed);
                findViewById(R.id.LED22G).setEnabled(enableLed);
                findViewById(R.id.LED22B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED23R).setEnabled(enableLed);
                findViewById(R.id.LED23G).setEnabled(enableLed);
                findViewById(R.id.LED23B).setEnabled(enableLed);
            }
        }
        if (led_group == 3) {
            if (i == 0) {
                findViewById(R.id.LED30R).setEnabled(enableLed);
                findViewById(R.id.LED30G).setEnabled(enableLed);
                findViewById(R.id.LED30B).setEnabled(enableLed);
            }
            if (i == 1) {
                findViewById(R.id.LED31R).setEnabled(enableLed);
                findViewById(R.id.LED31G).setEnabled(enableLed);
                findViewById(R.id.LED31B).setEnabled(enableLed);
            }
            if (i == 2) {
                findViewById(R.id.LED32R).setEnabled(enableLed);
                findViewById(R.id.LED32G).setEnabled(enableLed);
                findViewById(R.id.LED32B).setEnabled(enableLed);
            }
            if (i == 3) {
                findViewById(R.id.LED33R).setEnabled(enableLed);
                findViewById(R.id.LED33G).setEnabled(enableLed);
                findViewById(R.id.LED33B).setEnabled(enableLed);
            }
        }
    }
}
