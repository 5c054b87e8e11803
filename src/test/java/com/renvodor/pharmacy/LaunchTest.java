/*
 * Covers the app's start-up path. The package's launch intent resolves to LauncherActivity, which
 * after a delay starts MainActivity and finishes. When the "Force" preference is set, it goes
 * straight to ForceCloseActivity instead. The main screen's three tabs are checked for title, the
 * bold typeface and the fragment behind each. A login link resolves to the same launcher and
 * passes the same delay and gate, after which MainActivity signs the user in and shows the account
 * page.
 */
package com.renvodor.pharmacy;

import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.FeedActivity.FeedFragment;
import com.renvodor.common.ForceCloseActivity;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.font.FontLoader;
import com.renvodor.pharmacy.LauncherActivity.LauncherActivity;
import com.renvodor.pharmacy.account.AccountFragment;
import com.renvodor.pharmacy.listeners.ServicesFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start: the launcher, its licence gate, login links, and the main screen's three tabs. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The application under test, used by all tests for preferences, the package manager and
     * stored user info.
     */
    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
    }

    @Test
    public void launcherOpensMainScreenWithItsThreeTabs() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LauncherActivity.class.getName(), launch.getComponent().getClassName());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, launch).setup().get();
        // Right after setup nothing has been started yet, because the hand-off to the main screen
        // is delayed.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // The test relies on the launcher's delay being shorter than 1100 ms of idle time.
        TestSupport.idleFor(1100);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // BaseActivity.onStart's silent Google sign-in runs here too, without Play services.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        String[] titles = {"New", "Service", "Sections"};
        // The tab strip is the TabLayout's first child, and each of its children is a tab view
        // holding the label that findText picks out.
        ViewGroup strip = (ViewGroup) tabs.getChildAt(0);
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            TextView text = findText((ViewGroup) strip.getChildAt(i));
            assertEquals(titles[i], text.getText().toString());
            // assertSame requires the very typeface instance FontLoader returns, not merely an
            // equal one loaded again.
            assertSame(FontLoader.getLocalizedTypeface(main, "Bold"), text.getTypeface());
        }
        List<Class<?>> pages = new ArrayList<>();
        for (Fragment page : main.getSupportFragmentManager().getFragments()) pages.add(page.getClass());
        assertTrue(pages.contains(FeedFragment.class));
        assertTrue(pages.contains(ServicesFragment.class));
        assertTrue(pages.contains(com.renvodor.pharmacy.Category.CategoryFragment.class));
    }

    @Test
    public void forcePreferenceOpensTheLicenceScreen() {
        // commit writes the flag synchronously, so it is in place when the launcher checks it
        // during setup.
        app.getPrefs().edit().putBoolean("Force", true).commit();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // No idling is needed: the gate starts ForceCloseActivity during setup, before any delay
        // runs.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(ForceCloseActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void loginLinkGoesThroughTheLauncherAndItsGate() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://pharmacy.example/login?email=omar@example.com&hash=a3c8e6f1b2d94705c6e1f8a2b7d03c49"));
        // Resolving the link through the package manager shows that the manifest routes it to the
        // launcher.
        assertEquals(LauncherActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        TestSupport.idleFor(1100);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // The wait ends when the account fragment, tagged with its simple class name, is added;
        // only then is the stored user ID checked.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getSimpleName()) != null);
        assertEquals("2", app.getUserInfoValue("UserID"));

        // The gate is set after a successful pass to show the same link is then stopped by it.
        app.getPrefs().edit().putBoolean("Force", true).commit();
        LauncherActivity gated = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        assertEquals(ForceCloseActivity.class.getName(), shadowOf(gated).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Returns the first direct TextView child, or null if there is none; only one level is
     * searched.
     */
    private static TextView findText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView) return (TextView) child;
        }
        return null;
    }
}
