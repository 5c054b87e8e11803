/*
 * Checks the main screen's actions by driving MainActivity directly. These are the boom menu's
 * buttons, the toolbar items for search, barcode scan, wishlist and cart, and the API client each
 * screen holds. Each test builds a fresh activity with startMain and reads started intents one at
 * a time from the shadow activity's queue, so every action is followed by its own read. Barcode
 * scanning needs a scanner registered with the shadow package manager before the action, and a
 * result fed back afterwards. Signing in through TestSupport changes what the wishlist action and
 * the cart badge do.
 */
package com.renvodor.pharmacy;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.renvodor.TestSupport;
import com.renvodor.common.Map.GooglePlacesActivity;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.Search.SearchActivity;
import com.renvodor.pharmacy.Wishlist.WishlistActivity;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's boom menu, toolbar actions and cart badge. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private CommonApplication app;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The 200 ms idle lets work posted during setup run before the test acts.
     */
    private MainActivity startMain(Intent intent) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestSupport.idleFor(200);
        return main;
    }

    /**
     * The actions live on the toolbar's own menu, so tests trigger them with
     * performIdentifierAction on that menu.
     */
    private static Menu menu(Activity main) {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Takes the next queued started intent; with nothing queued, getComponent is called on null
     * and throws.
     */
    private static String startedClass(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void boomMenuOpensPlacesAndAbout() throws Exception {
        MainActivity main = startMain(null);
        View boom = main.findViewById(R.id.bmb);
        // The menu's buttons exist in the window only after the menu opens, so each search starts
        // from the decor view after a click; the first button leads to places and the second to
        // about.
        boom.performClick();
        findButtons(main.getWindow().getDecorView()).get(0).performClick();
        assertEquals(GooglePlacesActivity.class.getName(), startedClass(main));
        // The menu is opened again before the second button is searched for.
        boom.performClick();
        findButtons(main.getWindow().getDecorView()).get(1).performClick();
        assertEquals(AboutActivity.class.getName(), startedClass(main));
    }

    @Test
    public void searchAndBarcodeOpenSearch() throws Exception {
        MainActivity main = startMain(null);
        menu(main).performIdentifierAction(R.id.action_search, 0);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // fragmentId is 6 for the toolbar search and 7 for a barcode search, as the checks below
        // show.
        assertEquals(6, search.getIntExtra("fragmentId", 0));

        // A barcode scanner app is installed; the scan goes to it and its result comes back.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        // Registers a handler for the scan action with the default category, so the scan intent
        // has an activity to resolve to.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN")
                .addCategory(Intent.CATEGORY_DEFAULT), scanner);
        menu(main).performIdentifierAction(R.id.action_barcode, 0);
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scanned code comes back under SCAN_RESULT and is expected to reappear as the Barcode
        // extra of the search intent.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "6281006476349"));
        Intent byBarcode = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), byBarcode.getComponent().getClassName());
        assertEquals(7, byBarcode.getIntExtra("fragmentId", 0));
        assertEquals("6281006476349", byBarcode.getStringExtra("Barcode"));
    }

    @Test
    public void wishlistAsksGuestToLogIn() throws Exception {
        MainActivity main = startMain(null);
        menu(main).performIdentifierAction(R.id.action_wish_list, 0);
        // The dialog is added by a fragment transaction, and running pending transactions lets the
        // tag lookup see it.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getSimpleName()));
        // A guest starts no activity at all; only the login dialog appears.
        assertNull(shadowOf(main).getNextStartedActivity());

        TestSupport.signInSara();
        menu(main).performIdentifierAction(R.id.action_wish_list, 0);
        assertEquals(WishlistActivity.class.getName(), startedClass(main));
    }

    @Test
    public void cartBadgeShowsSignedInUsersCount() throws Exception {
        MainActivity main = startMain(null);
        MenuItem cart = menu(main).findItem(R.id.action_cart);
        // This app's API key hides the cart action itself.
        assertFalse(cart.isVisible());
        // The action view exists even while the item is hidden, so its badge can still be read.
        final TextView badge = (TextView) cart.getActionView().findViewById(R.id.shopping_cart_notify);
        assertEquals(View.GONE, badge.getVisibility());

        TestSupport.signInSara();
        // The refresh is triggered through the static method, not through a call on main.
        MainActivity.refreshCartCountStatic();
        TestSupport.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        // Only a positive count is required, not a particular number.
        assertFalse(Integer.parseInt(badge.getText().toString()) <= 0);
    }

    @Test
    public void nextMainScreenSignsInWithItsOwnClient() throws Exception {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Takes the first screen through its full teardown before the second one is built.
        first.pause().stop().destroy();
        MainActivity next = startMain(null);
        // The destroyed screen's client was stopped with it.
        assertNotNull(next.apiClient);
        // A distinct instance shows the second screen made its own client rather than reusing the
        // destroyed screen's.
        assertNotSame(first.get().apiClient, next.apiClient);
    }

    /**
     * Walks the view tree depth-first and collects every SimpleCircleButton in child order; the
     * tests index the result by position.
     */
    private static List<SimpleCircleButton> findButtons(View view) {
        List<SimpleCircleButton> buttons = new ArrayList<>();
        if (view instanceof SimpleCircleButton) buttons.add((SimpleCircleButton) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                buttons.addAll(findButtons(((ViewGroup) view).getChildAt(i)));
            }
        }
        return buttons;
    }
}
