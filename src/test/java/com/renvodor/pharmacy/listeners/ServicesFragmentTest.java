/*
 * Robolectric tests of the services tab on MainActivity. setUp selects tab 1, finds the
 * ServicesFragment among the fragment manager's fragments and waits for its tilesRecycler to have
 * an adapter and eight child views. tap clicks a tile's card, runs pending transactions and
 * returns the next started activity's intent; opens checks that intent's class name and
 * "fragmentId" extra. Other tests rebuild the fragment's view by detaching and reattaching it,
 * remove it while tiles are still to be built, and check the dialogs shown by the inquiries and
 * account tiles. The insurance test shows the tile choosing between an installed launcher activity
 * and a Play Store page.
 */
package com.renvodor.pharmacy.listeners;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.MessageActivity.MessageActivity;
import com.renvodor.common.ServicesActivity.JobActivity;
import com.renvodor.common.ServicesActivity.SurveyActivity;
import com.renvodor.common.SettingActivity.SettingsActivity;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.ServicesActivity.ServiceListActivity;
import com.renvodor.pharmacy.account.AccountFragment;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The services tab of the main screen: its tiles and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class ServicesFragmentTest {
    /**
     * One package name serves both for the expected store URL and for the app registered as
     * installed.
     */
    private static final String INSURANCE = "com.renvodor.insurance.takaful";

    private MainActivity main;
    private ServicesFragment fragment;
    private RecyclerView tiles;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // Keeps the last ServicesFragment found; without one, fragment stays null and setUp fails
        // on tilesRecycler.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ServicesFragment) fragment = (ServicesFragment) f;
        }
        tiles = fragment.tilesRecycler;
        // All eight tiles must have views, because tile() relies on
        // findViewHolderForAdapterPosition returning a holder.
        TestSupport.idleUntil(() -> tiles.getAdapter() != null && tiles.getChildCount() == 8);
    }

    private View tile(int position) {
        return tiles.findViewHolderForAdapterPosition(position).itemView;
    }

    private Intent tap(int position) {
        tile(position).findViewById(R.id.gridViewCardView).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Removes and returns the started intent; it is null when a tile only shows a dialog, as
        // the account tile does.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Taps the tile and checks the screen it starts and the fragmentId it sends. */
    private void opens(int position, Class<?> screen, int fragmentId) {
        Intent started = tap(position);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // A missing extra reads as 0, so a fragmentId of 0 also passes when no extra was sent, as
        // for settings.
        assertEquals(fragmentId, started.getIntExtra("fragmentId", 0));
    }

    @Test
    public void eachTileShowsItsIconAndOpensItsScreen() throws Exception {
        // The array's order matches tile positions 0 to 7, so names[i] is the title expected at
        // tile i.
        int[] names = {R.string.drawer_item_inquiries, R.string.drawer_item_jobs,
                R.string.drawer_item_health_insurance, R.string.drawer_item_branches,
                R.string.drawer_item_service_centers, R.string.drawer_item_customer_satisfaction_survey,
                R.string.Account, R.string.Settings};
        for (int i = 0; i < names.length; i++) {
            final ImageView icon = tile(i).findViewById(R.id.gridViewImage);
            assertEquals(main.getString(names[i]), ((TextView) tile(i).findViewById(R.id.gridViewTitleText)).getText().toString());
            // Picasso's own drawable: the icon named by the tile was loaded, not the placeholder.
            TestSupport.idleUntil(() -> icon.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        }
        // These tiles are tapped as a guest; the inquiries and account tiles wait for sign-in,
        // because as a guest inquiries shows the login dialog instead.
        opens(1, JobActivity.class, 15);
        opens(3, ServiceListActivity.class, 14);
        opens(4, ServiceListActivity.class, 13);
        opens(5, SurveyActivity.class, 19);
        opens(7, SettingsActivity.class, 0);

        TestSupport.signInSara();
        opens(0, MessageActivity.class, 0);
        // The account tile starts no activity, so its result is the AccountFragment dialog checked
        // below.
        tap(6);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getSimpleName()));
    }

    @Test
    public void aViewMadeAgainShowsOneSetOfTiles() throws Exception {
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        // Detaching and attaching destroys and rebuilds the view, so the tiles are built a second
        // time.
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        TestSupport.idleUntil(() -> fragment.tilesRecycler.getAdapter() != null);
        // 8 rather than 16 shows the rebuilt view does not add the tiles again on top of the first
        // set.
        assertEquals(8, fragment.tilesRecycler.getAdapter().getItemCount());
    }

    @Test
    public void leavingBeforeTheTilesAreBuiltIsSafe() throws Exception {
        main.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
        // Removed while the new view's tiles are still to be built.
        main.getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
        // Lets pending work run for 500 ms after removal; the test passes only if nothing throws
        // in that time.
        TestSupport.idleFor(500);
    }

    @Test
    public void inquiriesAskAGuestToLogIn() throws Exception {
        tap(0);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getSimpleName()));
    }

    @Test
    public void healthInsuranceOpensTheAppElseItsStorePage() throws Exception {
        // With no app installed under that package, the tile falls back to a VIEW intent for the
        // store page.
        Intent store = tap(2);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + INSURANCE, store.getDataString());

        ComponentName app = new ComponentName(INSURANCE, INSURANCE + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registering an activity with a MAIN and LAUNCHER filter makes the package count as
        // installed, so the same tile now targets it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, launcher);
        assertEquals(app, tap(2).getComponent());
    }
}
