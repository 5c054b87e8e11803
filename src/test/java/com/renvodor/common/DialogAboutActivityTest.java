/*
 * Builds the About dialog through its full lifecycle and clicks the logo container, checking that
 * it asks the system to view a web address. It then clicks the dismiss text and checks that the
 * activity is finishing.
 */
package com.renvodor.common;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The developer's About dialog, as the settings' info page opens it. */
@RunWith(RobolectricTestRunner.class)
public class DialogAboutActivityTest {

    @Test
    public void logoOpensTheLinkAndDismissCloses() {
        DialogAboutActivity about = Robolectric.buildActivity(DialogAboutActivity.class).setup().get();
        about.findViewById(R.id.app_logo_container).performClick();
        // getNextStartedActivity removes the intent the click recorded, so a second call would
        // return null.
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.studio.example", link.getDataString());

        about.findViewById(R.id.dismiss_text).performClick();
        assertTrue(about.isFinishing());
    }
}
