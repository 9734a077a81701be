/*
 * A Robolectric shadow for ScrollView that lets tests open and close a soft keyboard. type sets
 * the static flag and fires a global layout, so the activity's listener sees the shrunken frame.
 * It then fills the fields, clears the flag and fires a second layout, so the listener sees the
 * keyboard gone and runs its checks.
 */
package org.solbeto.SolbeTo_32;

import android.graphics.Rect;
import android.view.View;
import android.widget.ScrollView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowScrollView;

/**
 * Test helper: while {@link #shown} is true the window's visible frame, as the scroll view sees it, ends half way down the
 * screen, as it does when the soft keyboard is up. MainActivity's layout listener reads that frame.
 */
@Implements(ScrollView.class)
public class SoftKeyboard extends ShadowScrollView {
    /**
     * Static because every shadowed ScrollView and the type helper read the same flag; type always
     * leaves it false.
     */
    static boolean shown;

    @Implementation
    protected void getWindowVisibleDisplayFrame(Rect rect) {
        super.getWindowVisibleDisplayFrame(rect);
        // For example, a frame with bottom 1000 becomes 500.
        if (shown) rect.bottom = rect.bottom / 2;
    }

    /** Shows the keyboard, types the texts into the fields by id, then hides it again. */
    static void type(MainActivity activity, Object... idsAndTexts) {
        // idsAndTexts alternates an Integer id with a String text. An odd count or another type
        // throws.
        View root = activity.findViewById(android.R.id.content);
        shown = true;
        // This first layout pass lets the activity record the keyboard as open before any text
        // changes arrive.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((android.widget.EditText) activity.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
        shown = false;
        root.getViewTreeObserver().dispatchOnGlobalLayout();
    }
}
