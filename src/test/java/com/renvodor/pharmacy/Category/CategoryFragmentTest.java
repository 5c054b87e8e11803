/*
 * Exercises the sections tab of MainActivity. It finds the CategoryFragment among the activity's
 * fragments, waits until its adapter holds the four seeded categories, then checks a tile's text
 * and the intents the tile and its overflow button start. Swipe-to-refresh is triggered by calling
 * the layout's private listener directly, and the wait ends when the spinner stops. The offline
 * test checks the Snackbar and the empty list. It then goes online and presses the Snackbar's
 * action, expecting a new fragment instance that loads the list.
 */
package com.renvodor.pharmacy.Category;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.Product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
    }

    /**
     * Returns the first CategoryFragment the manager lists, or null while none is attached yet;
     * callers treat null as "not ready".
     */
    private static CategoryFragment sections(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CategoryFragment) return (CategoryFragment) f;
        }
        return null;
    }

    /**
     * Each link is null-checked in turn because the fragment, its recycler and its adapter appear
     * at different moments during startup; 4 is the seeded category count.
     */
    private static boolean loaded(MainActivity main) {
        CategoryFragment page = sections(main);
        return page != null && page.recyclerView != null && page.recyclerView.getAdapter() != null
                && page.recyclerView.getAdapter().getItemCount() == 4;
    }

    /** Pulls the list down as a user does, and waits until its answer stops the spinner. */
    private static void pull(CategoryFragment page) throws Exception {
        // Setting the spinner on first gives the later wait something to see stop; without it
        // idleUntil could return at once, before the reload has even run.
        page.swipeRefresh.setRefreshing(true);
        // The listener is a private SwipeRefreshLayout field read by reflection, so this helper
        // depends on that field keeping the name mListener.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(page.swipeRefresh, "mListener").onRefresh();
        TestSupport.idleUntil(() -> !page.swipeRefresh.isRefreshing());
    }

    @Test
    public void sectionsTabLoadsCategoriesRefreshesAndOpensTiles() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        TestSupport.idleUntil(() -> loaded(main));
        CategoryFragment page = sections(main);
        View tile = TestSupport.rowAt(page.recyclerView, 0);
        assertEquals("Medicines", ((TextView) tile.findViewById(R.id.gridViewTitleText)).getText().toString());

        tile.performClick();
        Intent products = shadowOf(main).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), products.getComponent().getClassName());
        // Each int extra is read with a default of 0, so a missing value fails its check.
        assertEquals(1, products.getIntExtra("fragmentId", 0));
        assertEquals(1, products.getIntExtra("MarketID", 0));
        assertEquals(1, products.getIntExtra("CategoryID", 0));
        assertEquals("Medicines", products.getStringExtra("Name"));

        tile.findViewById(R.id.gridViewOverflowButton).performClick();
        Intent subCategories = shadowOf(main).getNextStartedActivity();
        assertEquals(SubCategoryActivity.class.getName(), subCategories.getComponent().getClassName());
        assertEquals(1, subCategories.getIntExtra("CategoryID", 0));
        assertEquals("uploads/categories/c1.png", subCategories.getStringExtra("Photo"));

        // A pull reloads the list and stops the spinner.
        pull(page);
        assertEquals(4, page.categories.length());
    }

    /** No page of the main screen still shows its loading bar: every first request has answered. */
    private static boolean settled(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // A page whose view isn't created yet, or that has no progress view, counts as
            // settled.
            View progress = f.getView() == null ? null : f.getView().findViewById(R.id.linlaHeaderProgress);
            if (progress != null && progress.getVisibility() == View.VISIBLE) return false;
        }
        return true;
    }

    @Test
    public void offlineShowsSnackbarWhoseRetryReloadsThePages() throws Exception {
        // Connectivity is turned off before the activity is built, so the first requests of every
        // page are made offline.
        TestSupport.setOnline(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        CategoryFragment offlinePage = sections(main);
        TestSupport.idleUntil(() -> settled(main));
        // The feed's Snackbar may have replaced the sections' one; a pull shows the sections' again.
        pull(offlinePage);
        TestSupport.idleFor(1000); // the replaced Snackbar slides out
        assertEquals("No internet connection", TestSupport.snackbarText(main));
        // Nothing could load while offline, so the categories array is still empty.
        assertEquals(0, offlinePage.categories.length());

        TestSupport.setOnline(true);
        // The Snackbar is attached to the window rather than the fragment, so its action button is
        // looked up from the decor view.
        main.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Both conditions are needed: the old fragment can't pass because it is the same instance,
        // and the new one must have its four categories.
        TestSupport.idleUntil(() -> sections(main) != offlinePage && loaded(main));
        assertNotSame(offlinePage, sections(main));
    }
}
