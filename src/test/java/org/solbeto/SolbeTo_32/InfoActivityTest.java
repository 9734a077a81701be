/*
 * Builds InfoActivity under Robolectric and checks the toolbar title, the revision line that ends
 * the info text, and that the link text is clickable with exactly one URL span. It then clicks the
 * toolbar's navigation button and expects the activity to be finishing.
 */
package org.solbeto.SolbeTo_32;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    @Test
    public void infoShowsTextAndLinkAndUpEndsIt() {
        InfoActivity activity = Robolectric.setupActivity(InfoActivity.class);
        Toolbar toolbar = activity.findViewById(R.id.Info_Toolbar);
        assertEquals("SolbeTo_32 Info", toolbar.getTitle().toString());
        String text = ((TextView) activity.findViewById(R.id.Info_Text)).getText().toString();
        assertTrue(text.endsWith("The app revision is: 1.0.14"));
        TextView link = activity.findViewById(R.id.Link_Text);
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.length(), URLSpan.class);
        assertEquals(1, spans.length);

        // The up arrow has no id to look it up by, so every ImageButton child of the toolbar is
        // clicked, and one of them must leave the activity finishing.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }
}
