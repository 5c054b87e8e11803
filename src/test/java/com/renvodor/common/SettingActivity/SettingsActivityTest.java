/*
 * Opens the settings activity and walks its preference pages the way a user would. Each page is
 * found by the tag the activity gives its fragment, a preference is tapped by clicking its row in
 * the page's ListView, and back must return to the page before. Along the way it checks the push
 * switch's stored value, the version summary, and the intents that the help, update, feedback and
 * developer rows start. The pages are framework PreferenceFragments, so the framework fragment
 * manager is used throughout, not the support one.
 */
package com.renvodor.common.SettingActivity;

import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renvodor.TestSupport;
import com.renvodor.common.R;
import com.renvodor.common.DialogAboutActivity;
import com.renvodor.common.app.CommonApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings pages, as the drawer's settings link opens them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The application holds the shared preferences that the push switch writes to.
     */
    private CommonApplication app;
    /**
     * Built afresh before each test, so every test starts on the first page with an empty back
     * stack.
     */
    private SettingsActivity settings;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** The page on screen, found by the tag the activity gives it. */
    private Fragment page(String tag) {
        // Fragment transactions run asynchronously; executing them first lets the tag lookup see
        // the page a click or back has just asked for.
        settings.getFragmentManager().executePendingTransactions();
        Fragment page = settings.getFragmentManager().findFragmentByTag(tag);
        // Visible, not merely present: a page kept on the back stack can still be found by its tag
        // while hidden.
        assertTrue(tag + " on screen", page != null && page.isVisible());
        return page;
    }

    /** Taps the preference's row in the page's list. */
    private void click(String tag, String key) {
        PreferenceFragment page = (PreferenceFragment) page(tag);
        // android.R.id.list is the ListView a PreferenceFragment lays its rows in.
        ListView list = (ListView) page.getView().findViewById(android.R.id.list);
        ListAdapter rows = list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Rows are matched by identity because the adapter's items are the Preference objects
            // themselves, so only the row for this key is clicked.
            if (rows.getItem(i) == page.findPreference(key)) list.performItemClick(null, i, rows.getItemId(i));
        }
        // A click can post work to the main looper, such as a page change or an intent start, so
        // the looper is idled before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Goes back one step and asserts which page is then on screen.
     */
    private void back(String expectedTag) {
        settings.onBackPressed();
        page(expectedTag);
    }

    @Test
    public void pushSwitchAndAboutPage() {
        SwitchPreference push = (SwitchPreference) ((PreferenceFragment) page("SettingsFragment"))
                .findPreference("preference_key_push_notification");
        // The starting value is read rather than assumed, so the test holds for whichever default
        // is stored.
        boolean wasOn = push.isChecked();
        click("SettingsFragment", "preference_key_push_notification");
        // The old value is the default passed to getBoolean, so a key that was never written fails
        // this instead of passing by chance.
        assertEquals(!wasOn, app.getPrefs().getBoolean("preference_key_push_notification", wasOn));
        assertEquals(!wasOn, push.isChecked());

        click("SettingsFragment", "preference_key_about");
        // Tapping about replaces the first page; page() runs the pending transaction and checks
        // that the new page shows.
        PreferenceFragment about = (PreferenceFragment) page("SettingsAboutFragment");
        assertEquals("1.0 (1)", about.findPreference("preference_key_version").getSummary().toString());

        click("SettingsAboutFragment", "preference_key_help");
        // getNextStartedActivity removes the intent it returns, so each check sees only the
        // activity started by the latest click.
        assertEquals("http://company.example/", shadowOf(settings).getNextStartedActivity().getDataString());
        click("SettingsAboutFragment", "preference_key_update");
        assertEquals("https://play.google.com/store/apps/details?id=com.renvodor.pharmacy.pharmacyworld",
                shadowOf(settings).getNextStartedActivity().getDataString());

        // The feedback report reads the stored user, so a user is signed in before the row is
        // tapped.
        TestSupport.signInSara();
        click("SettingsAboutFragment", "preference_key_feedback");
        // Feedback starts a chooser, and the mail intent it offers is carried inside as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The rfc822 type narrows the chooser to mail apps.
        assertEquals("message/rfc822", mail.getType());
        assertEquals(Arrays.asList("android.support@company.example"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Pharmacy Android App Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The report is checked piece by piece; the message argument prints the whole text if any
        // piece is missing, and the Build ID must end its line.
        assertTrue(report, report.contains("Device Info v1.0(1)") && report.contains("UserID: 1")
                && report.contains("UserName: Sara Ahmed") && report.contains("com.renvodor.pharmacy.pharmacyworld 1.0 (1)")
                && report.contains("Build ID: " + Build.ID + "\n"));

        // From about, back returns to the first page; one more back has no page left and finishes
        // the activity.
        back("SettingsFragment");
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void infoPageAndBackToThePageBefore() {
        click("SettingsFragment", "preference_key_about");
        click("SettingsAboutFragment", "preference_key_info");
        click("SettingsInfoFragment", "preference_key_developer");
        // The developer row starts a separate activity instead of opening a page.
        assertEquals(DialogAboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        click("SettingsInfoFragment", "preference_key_content");
        Fragment privacy = page("SettingsContentFragment");
        // The privacy page's WebView is the first child of the first child of its container.
        WebView web = (WebView) ((android.view.ViewGroup) ((android.view.ViewGroup) privacy.getView()
                .findViewById(R.id.fullscreen_custom_content2)).getChildAt(0)).getChildAt(0);
        // The shadow records the last URL handed to the WebView without loading anything.
        assertEquals("http://pharmacy.example/main/privacy/pharmacy.pharmacyworld", shadowOf(web).getLastLoadedUrl());
        // Back from a page opened on info returns to info, not to the first page.
        back("SettingsInfoFragment");

        click("SettingsInfoFragment", "preference_key_credits");
        page("SettingsCreditsFragment");
        back("SettingsInfoFragment");
        back("SettingsAboutFragment");
        back("SettingsFragment");
        // Three backs unwind the three pages opened above, leaving the activity open on its first
        // page.
        assertFalse(settings.isFinishing());
    }
}
