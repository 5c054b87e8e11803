/*
 * Opens the About screen and clicks its two controls: the logo container must start a VIEW intent
 * for the developer link, and the dismiss text must finish the activity.
 */
package com.renvodor.pharmacy;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The About screen, as the main screen's boom menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void logoOpensTheLinkAndDismissCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // performClick runs the listener directly; the shadow records the started intent instead
        // of opening it.
        about.findViewById(R.id.app_logo_container).performClick();
        Intent link = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://www.developer.example", link.getDataString());

        about.findViewById(R.id.dismiss_text).performClick();
        // isFinishing turns true once the click has called finish().
        assertTrue(about.isFinishing());
    }
}
