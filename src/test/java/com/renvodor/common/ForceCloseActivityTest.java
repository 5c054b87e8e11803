/*
 * Checks what ForceCloseActivity does when the "Force" preference is true, once with the licence
 * check off and once with it on. setUp waits for the server and sets "Force" before each test, so
 * every activity built here starts with the flag set. With the check off, the screen is expected
 * to clear the flag, start LauncherActivity with option 0 and finish. With the check on and the
 * licence refused, the flag stays set, the screen stays open and a tap on the try-again text runs
 * the check again.
 */
package com.renvodor.common;

import android.content.Intent;
import android.view.View;

import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.LauncherActivity.LauncherActivity;
import com.renvodor.pharmacy.pharmacyworld.App;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence screen, as LauncherActivity opens it when the "Force" preference is set. */
@RunWith(RobolectricTestRunner.class)
public class ForceCloseActivityTest {

    /** The app with its licence check turned on; the server stand-in refuses every licence. */
    public static class LicensedApp extends App {
        @Override
        public boolean isLicenseCheckEnabled() {
            return true;
        }
    }

    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the flag is stored before buildActivity runs in the
        // test.
        app.getPrefs().edit().putBoolean("Force", true).commit();
    }

    @Test
    public void checkOffReopensTheLauncher() {
        // setup() runs create, start and resume, so whatever the screen does on start has already
        // happened by the next line.
        ForceCloseActivity screen = Robolectric.buildActivity(ForceCloseActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        // With -1 as the default, a missing "option" extra fails this check instead of reading as
        // 0.
        assertEquals(0, next.getIntExtra("option", -1));
        assertTrue(screen.isFinishing());
        assertFalse(app.getPrefs().getBoolean("Force", false));
    }

    @Test
    @Config(application = LicensedApp.class)
    public void checkOnRefusedOffersTryAgain() throws Exception {
        final ForceCloseActivity screen = Robolectric.buildActivity(ForceCloseActivity.class).setup().get();
        final View progress = screen.findViewById(R.id.linlaHeaderProgress);
        // The progress header going GONE marks the end of the first check, so the tap below starts
        // a fresh attempt from an idle screen.
        TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);

        screen.findViewById(R.id.required_update_try_again_text).performClick();
        // No idling happens between the click and this assertion, so the retry must show the
        // progress header synchronously.
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.idleUntil(() -> progress.getVisibility() == View.GONE);
        // A refused retry starts no activity, leaves the screen open and keeps "Force" true.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
        assertTrue(app.getPrefs().getBoolean("Force", false));
    }
}
