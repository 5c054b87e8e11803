/*
 * Tests the feed tab of the main screen against the server's seed data: banners and cards built
 * from the response, reloading by pull, a feed without a type, banners that open a link only when
 * they have one, leaving before the first load, and an offline reload. setUp waits for the server,
 * builds the visible main screen, finds the feed fragment among its fragments and runs the main
 * looper until the adapter holds rows. The tests then read the fragment's adapter, response and
 * swipeRefresh fields directly.
 */
package com.renvodor.common.FeedActivity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvodor.TestSupport;
import com.renvodor.common.R;
import com.renvodor.pharmacy.MainActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import static com.renvodor.TestSupport.clickableWithText;
import static com.renvodor.TestSupport.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The feed tab, the main screen's first page, with the server stand-in's seed feeds and banners. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FeedFragmentTest {
    private MainActivity main;
    private FeedFragment feed;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        feed = feedTab(main);
        // Every test here assumes the first load has arrived, except
        // leavingBeforeTheFirstLoadDoesNotCrash, which builds its own host.
        TestSupport.idleUntil(() -> feed.adapter != null && feed.adapter.getItemCount() > 0);
    }

    /** The main screen's feed page, once the screen has set up its pager. */
    static FeedFragment feedTab(MainActivity main) {
        // Returns null if the pager has not added the fragment yet; callers do not check for null.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FeedFragment) return (FeedFragment) fragment;
        }
        return null;
    }

    /** What the swipe gesture ends in: the layout shows its spinner and calls its refresh listener. */
    private void pullToRefresh() throws Exception {
        // The listener is private, so reflection reads it; calling it directly skips the touch
        // gesture that would normally trigger it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first so the test can later see it cleared when the reload ends.
        feed.swipeRefresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(feed.swipeRefresh)).onRefresh();
    }

    @Test
    public void showsBannersAndCardsAndReloadsOnPull() throws Exception {
        RecyclerView list = feed.getView().findViewById(R.id.browser_sub_list_view);
        // The banner row and the five seed feeds, newest first: a big card (type 1), then a small one (type 2).
        assertEquals(6, feed.adapter.getItemCount());
        View banners = list.getChildAt(0);
        assertNotNull(findText(banners, "Spring offers"));
        assertNotNull(findText(banners, "Free delivery over 100 SAR"));
        assertNull("an inactive banner", findText(banners, "Last year's offers"));
        View bigCard = list.getChildAt(1);
        assertNotNull(findText(bigCard, "Winter flu season: how to stay well"));
        assertNotNull(findText(bigCard, "Central Pharmacy"));
        assertNotNull(findText(bigCard, "2024-03-10 09:00"));
        assertNotNull(findText(list.getChildAt(2), "Vitamin D week"));
        assertEquals(2, feed.adapter.getItemViewType(2));

        // The reload is detected by reference: the fragment must replace response with a new
        // object, not change the old one.
        JSONObject before = feed.response;
        pullToRefresh();
        TestSupport.idleUntil(() -> feed.response != before && !feed.swipeRefresh.isRefreshing());
        // Five feeds again plus the banner row gives six items, so the reload replaced the list
        // instead of appending to it.
        assertEquals(5, feed.response.getJSONArray("data").length());
        assertEquals(6, feed.adapter.getItemCount());
    }

    @Test
    public void aFeedWithoutATypeIsACardNotASecondBanner() throws Exception {
        // With FeedType gone from the first feed, that feed must still render as a card at
        // position 1, not as banners.
        feed.response.getJSONArray("data").getJSONObject(0).remove("FeedType");
        feed.adapter.notifyDataSetChanged();
        RecyclerView list = feed.getView().findViewById(R.id.browser_sub_list_view);
        // rowAt lays the list out so the changed row is bound before it is searched.
        assertNotNull(findText(TestSupport.rowAt(list, 1), "Winter flu season: how to stay well"));
    }

    @Test
    public void leavingBeforeTheFirstLoadDoesNotCrash() throws Exception {
        // The feed page alone, as the main screen's pager adds it.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // commitNow attaches the fragment at once, so it is created and started before the host is
        // torn down.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, FeedFragment.newInstance(0)).commitNow();
        host.pause().stop().destroy();
        // Running the looper afterwards delivers any late answer to the destroyed fragment; the
        // test passes if nothing throws.
        TestSupport.idleFor(500);
    }

    @Test
    public void onlyALinkBannerOpensItsLink() throws Exception {
        // This banner has no link, so clicking it must start nothing.
        clickableWithText(feed.getView(), "Free delivery over 100 SAR").performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        clickableWithText(feed.getView(), "Spring offers").performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://storefront.example/offers/spring", view.getDataString());
    }

    @Test
    public void reloadingOfflineShowsSnackbarAndKeepsTheFeed() throws Exception {
        // The finally block restores the online state so later tests do not start offline.
        TestSupport.setOnline(false);
        try {
            pullToRefresh();
            // The message is searched anywhere in the window's view tree, not only in the
            // snackbar's text view.
            TestSupport.idleUntil(() -> findText(main.getWindow().getDecorView(), "No internet connection") != null);
            // The spinner must stop, and the six rows from the first load stay in place.
            assertFalse(feed.swipeRefresh.isRefreshing());
            assertEquals(6, feed.adapter.getItemCount());
        } finally {
            TestSupport.setOnline(true);
        }
    }
}
