/*
 * Robolectric tests of MainActivity's navigation drawer. tapInOpenDrawer opens the drawer without
 * animation, sends a down and up touch at a view's centre, then steps the drawer's closing until a
 * caller-given condition holds. It first asserts the condition is still false after the tap, so
 * each action is shown to wait for the drawer to close. Rows are taken from the RecyclerView's
 * layout manager by position: row 0 is the header, rows 1 to 3 start messages, start research and
 * pick a market. The settings link is a separate child of the drawer fragment's view.
 */
package com.renvodor.pharmacy.drawer;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.MessageActivity.MessageActivity;
import com.renvodor.common.ResearchActivity.ResearchActivity;
import com.renvodor.common.SettingActivity.SettingsActivity;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.account.AccountFragment;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's drawer: its header, its rows and the settings link, each run once it has closed. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    private CommonApplication app;
    private MainActivity main;
    private DrawerLayout drawer;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        list = (RecyclerView) main.findViewById(R.id.drawerList);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the drawer, taps the view, and waits for the drawer to close and the action to run. */
    private void tapInOpenDrawer(View view, Callable<Boolean> done) throws Exception {
        // false opens the drawer at once with no animation, so the rows are in place before the
        // touch.
        drawer.openDrawer(GravityCompat.START, false);
        // Both events share this down time; the up comes 50 ms later, which makes a tap.
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        // A row inside the list gets its touch through the RecyclerView, so the centre is moved
        // into the list's coordinates; a row at top 120 and 56 high gets y = 28 + 120 = 148.
        if (view.getParent() == list) {
            x += view.getLeft();
            y += view.getTop();
            view = list;
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap and a full idle the action must not have run yet, because it waits for the
        // drawer to close.
        assertFalse(done.call());
        // Robolectric draws no frames, so the drawer's closing slide is stepped here as a frame would.
        TestSupport.idleUntil(() -> {
            drawer.computeScroll();
            return done.call();
        });
        // The drawer must be fully closed once the action has run.
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private View row(int position) {
        return list.getLayoutManager().findViewByPosition(position);
    }

    private boolean shown(Class<?> dialog) {
        // Dialogs are tagged with their class's simple name, so the class alone finds them.
        return main.getSupportFragmentManager().findFragmentByTag(dialog.getSimpleName()) != null;
    }

    @Test
    public void headerShowsGuestPromptOrSignedInUser() throws Exception {
        assertEquals("Hello", ((TextView) row(0).findViewById(R.id.title_name)).getText().toString());
        assertEquals("Log in / Sign up", ((TextView) row(0).findViewById(R.id.title_email)).getText().toString());

        TestSupport.signInSara();
        MainActivity.refreshDrawerHeaderStatic();
        // The account icon's drawable may arrive after the name, so the wait covers both before
        // the email is checked.
        TestSupport.idleUntil(() -> "Sara Ahmed".equals(((TextView) row(0).findViewById(R.id.title_name)).getText().toString())
                && ((ImageView) row(0).findViewById(R.id.account_icon)).getDrawable() != null);
        assertEquals("sara@example.com", ((TextView) row(0).findViewById(R.id.title_email)).getText().toString());
    }

    @Test
    public void headerRowAsksGuestToLogIn() throws Exception {
        tapInOpenDrawer(row(0), () -> shown(LoginDialogFragment.class));
        // A guest's header tap shows the login dialog and starts no activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void rowsOpenAccountMessagesResearchAndStoreTheMarket() throws Exception {
        TestSupport.signInSara();
        tapInOpenDrawer(row(0), () -> shown(AccountFragment.class));
        ((AccountFragment) main.getSupportFragmentManager().findFragmentByTag("AccountFragment")).dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        tapInOpenDrawer(row(1), () -> shadowOf(main).peekNextStartedActivity() != null);
        // getNextStartedActivity takes the intent off the queue, so the next row's peek sees only
        // what that row starts.
        assertEquals(MessageActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        tapInOpenDrawer(row(2), () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent research = shadowOf(main).getNextStartedActivity();
        assertEquals(ResearchActivity.class.getName(), research.getComponent().getClassName());
        // getIntExtra falls back to 0, so 9 proves the extra was actually sent.
        assertEquals(9, research.getIntExtra("fragmentId", 0));
        assertEquals("Scientific research", research.getStringExtra("Title"));

        // The wait watches the "SelectedMarket" preference the row writes; "MarketID" is then
        // checked as a second stored value.
        tapInOpenDrawer(row(3), () -> app.getPrefs().getInt("SelectedMarket", 0) == 3);
        assertEquals(1, app.getPrefs().getInt("MarketID", 0));
    }

    @Test
    public void settingsLinkOpensSettings() throws Exception {
        // The settings link is the drawer's second part, below the rows (which share its id).
        View settings = ((ViewGroup) main.drawerFragment.getView()).getChildAt(1);
        tapInOpenDrawer(settings, () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
