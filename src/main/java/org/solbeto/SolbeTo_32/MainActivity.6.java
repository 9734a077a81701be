package org.solbeto.SolbeTo_32;

import android.view.View;
import android.widget.CheckBox;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    // Sets the checkbox of one colour channel (1 = red, 2 = green, 3 = blue) of an LED
    // and shows only that channel's checkbox for the LED.
    private void setLedChannel(int group, int index, int color, boolean on){
        // group and index are each expected in 0..3, which covers 16 LEDs whose boxes follow the
        // id pattern LED<group><index><R|G|B>. For example, group 2, index 1, color 3 touches
        // LED21B. Any other group or index, or a color outside 1..3, matches no branch, so the
        // call changes nothing, not even visibility.
        if (group == 0) {
            // Each findViewById looks the box up again in the current content view. If the layout
            // lacks one of these ids, it returns null and the cast or setVisibility throws
            // NullPointerException. So this must run after setContentView with a layout that holds
            // all 48 boxes, and on the UI thread, since it changes views.
            if (index == 0) {
                // The three colour tests are separate ifs rather than else-if, but color holds one
                // value, so at most one of them runs per call.
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED00R)).setChecked(on);
                    // Only the chosen channel's box gets setChecked. The other two keep whatever
                    // checked state they had while hidden, so showing one of them later brings
                    // that old state back unless it is set again. If the box has an
                    // OnCheckedChangeListener, setChecked calls it when the state actually
                    // changes, so code that handles user clicks also runs for these updates.
                    findViewById(R.id.LED00R).setVisibility(View.VISIBLE);
                    // INVISIBLE rather than GONE keeps the hidden boxes' space in the layout, so
                    // switching channel does not move neighbouring views.
                    findViewById(R.id.LED00G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00B).setVisibility(View.INVISIBLE);
                }
                // Visibility switches the same way whether on is true or false, so clearing a
                // channel still makes it the one shown for this LED.
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED00G)).setChecked(on);
                    findViewById(R.id.LED00R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED00B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED00B)).setChecked(on);
                    findViewById(R.id.LED00R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED00B).setVisibility(View.VISIBLE);
                }
            }
            // Same pattern as index 0, using the LED01 boxes.
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED01R)).setChecked(on);
                    findViewById(R.id.LED01R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED01G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED01G)).setChecked(on);
                    findViewById(R.id.LED01R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED01B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED01B)).setChecked(on);
                    findViewById(R.id.LED01R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED01B).setVisibility(View.VISIBLE);
                }
            }
            // Same pattern as index 0, using the LED02 boxes.
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED02R)).setChecked(on);
                    findViewById(R.id.LED02R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED02G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED02G)).setChecked(on);
                    findViewById(R.id.LED02R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED02B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED02B)).setChecked(on);
                    findViewById(R.id.LED02R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED02B).setVisibility(View.VISIBLE);
                }
            }
            // Same pattern as index 0, using the LED03 boxes.
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED03R)).setChecked(on);
                    findViewById(R.id.LED03R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED03G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED03G)).setChecked(on);
                    findViewById(R.id.LED03R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED03B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED03B)).setChecked(on);
                    findViewById(R.id.LED03R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED03B).setVisibility(View.VISIBLE);
                }
            }
        }

        // Group 1 repeats the group 0 layout with ids LED1<index><R|G|B>. For example, index 3,
        // color 2 checks LED13G and hides LED13R and LED13B.
        if (group == 1) {
            if (index == 0) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED10R)).setChecked(on);
                    findViewById(R.id.LED10R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED10G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED10G)).setChecked(on);
                    findViewById(R.id.LED10R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED10B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED10B)).setChecked(on);
                    findViewById(R.id.LED10R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED10B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED11R)).setChecked(on);
                    findViewById(R.id.LED11R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED11G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED11G)).setChecked(on);
                    findViewById(R.id.LED11R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED11B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED11B)).setChecked(on);
                    findViewById(R.id.LED11R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED11B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED12R)).setChecked(on);
                    findViewById(R.id.LED12R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED12G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED12G)).setChecked(on);
                    findViewById(R.id.LED12R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED12B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED12B)).setChecked(on);
                    findViewById(R.id.LED12R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED12B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED13R)).setChecked(on);
                    findViewById(R.id.LED13R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED13G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED13G)).setChecked(on);
                    findViewById(R.id.LED13R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED13B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED13B)).setChecked(on);
                    findViewById(R.id.LED13R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED13B).setVisibility(View.VISIBLE);
                }
            }
        }

        // Group 2 repeats the group 0 layout with ids LED2<index><R|G|B>.
        if (group == 2) {
            if (index == 0) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED20R)).setChecked(on);
                    findViewById(R.id.LED20R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED20G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED20G)).setChecked(on);
                    findViewById(R.id.LED20R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED20B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED20B)).setChecked(on);
                    findViewById(R.id.LED20R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED20B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED21R)).setChecked(on);
                    findViewById(R.id.LED21R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED21G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED21G)).setChecked(on);
                    findViewById(R.id.LED21R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED21B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED21B)).setChecked(on);
                    findViewById(R.id.LED21R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED21B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED22R)).setChecked(on);
                    findViewById(R.id.LED22R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED22G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED22G)).setChecked(on);
                    findViewById(R.id.LED22R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED22B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED22B)).setChecked(on);
                    findViewById(R.id.LED22R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED22B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED23R)).setChecked(on);
                    findViewById(R.id.LED23R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED23G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED23G)).setChecked(on);
                    findViewById(R.id.LED23R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED23B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED23B)).setChecked(on);
                    findViewById(R.id.LED23R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED23B).setVisibility(View.VISIBLE);
                }
            }
        }

        // Group 3 repeats the group 0 layout with ids LED3<index><R|G|B>. It is the last group
        // tested, so group 4 or above, like a negative group, falls through with no effect.
        if (group == 3) {
            if (index == 0) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED30R)).setChecked(on);
                    findViewById(R.id.LED30R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED30G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED30G)).setChecked(on);
                    findViewById(R.id.LED30R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED30B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED30B)).setChecked(on);
                    findViewById(R.id.LED30R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED30B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 1) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED31R)).setChecked(on);
                    findViewById(R.id.LED31R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED31G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED31G)).setChecked(on);
                    findViewById(R.id.LED31R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED31B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED31B)).setChecked(on);
                    findViewById(R.id.LED31R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED31B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 2) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED32R)).setChecked(on);
                    findViewById(R.id.LED32R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED32G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED32G)).setChecked(on);
                    findViewById(R.id.LED32R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED32B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED32B)).setChecked(on);
                    findViewById(R.id.LED32R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED32B).setVisibility(View.VISIBLE);
                }
            }
            if (index == 3) {
                if (color == 1) {
                    ((CheckBox)findViewById(R.id.LED33R)).setChecked(on);
                    findViewById(R.id.LED33R).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED33G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33B).setVisibility(View.INVISIBLE);
                }
                if (color == 2) {
                    ((CheckBox)findViewById(R.id.LED33G)).setChecked(on);
                    findViewById(R.id.LED33R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33G).setVisibility(View.VISIBLE);
                    findViewById(R.id.LED33B).setVisibility(View.INVISIBLE);
                }
                if (color == 3) {
                    ((CheckBox)findViewById(R.id.LED33B)).setChecked(on);
                    findViewById(R.id.LED33R).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33G).setVisibility(View.INVISIBLE);
                    findViewById(R.id.LED33B).setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
