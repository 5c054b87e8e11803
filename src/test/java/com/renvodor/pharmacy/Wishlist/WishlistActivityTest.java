/*
 * Runs WishlistActivity for signed-in user 2, with its wishes created directly through
 * WishlistActivity.postWishlistRequest, the same call the app's wish toggles use. The tests cover
 * paging, grid and list switching, the remove toggle and the result coming back from product
 * details. Each test adds its wishes with wish("1", …) before opening the screen. The
 * multi-product tests remove theirs with wish("0", …) at the end. open builds the activity and
 * waits until the first page is loaded.
 */
package com.renvodor.pharmacy.Wishlist;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.VolleyError;
import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.Product.ProductDetailsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wishlist as MainActivity.showWishlist opens it for a signed-in user (seed user 2). */
@RunWith(RobolectricTestRunner.class)
public class WishlistActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        TestSupport.signInOmar();
    }

    /** Adds ("1") or removes ("0") a wish the way the app's wish toggles send it. */
    private static void wish(String process, String productId) throws Exception {
        Map<String, String> params = new HashMap<>();
        // UserID 2 matches the signed-in seed user, so the wishes land in the list the activity
        // loads.
        params.put("UserID", "2");
        params.put("Process", process);
        params.put("ProductID", productId);
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        final boolean[] done = {false};
        WishlistActivity.postWishlistRequest((CommonApplication) RuntimeEnvironment.getApplication(), params, "product_requests",
                new DownloadCallback() {
                    @Override
                    public void onDownloadProgress(long value) {
                        // Completion is signalled only by progress; onDownloadStatus is ignored,
                        // so a failed request leaves done false and the wait does not end.
                        done[0] = true;
                    }

                    @Override
                    public void onDownloadStatus(VolleyError error, int status) {
                    }
                });
        TestSupport.idleUntil(() -> done[0]);
    }

    private static WishlistActivity open() throws Exception {
        final WishlistActivity activity = Robolectric.buildActivity(WishlistActivity.class).setup().visible().get();
        // The adapter set and the header progress hidden together mark the first page as loaded.
        TestSupport.idleUntil(() -> activity.mAdapter != null && activity.mHeaderProgress.getVisibility() == View.GONE);
        return activity;
    }

    /**
     * Linear scan comparing string IDs; -1 when the product is not in the loaded pages.
     */
    private static int positionOf(WishlistActivity activity, String productId) throws Exception {
        for (int i = 0; i < activity.mProducts.length(); i++) {
            if (activity.mProducts.getJSONObject(i).getString("ID").equals(productId)) return i;
        }
        return -1;
    }

    private static View row(WishlistActivity activity, int position) throws Exception {
        final RecyclerView recycler = activity.findViewById(R.id.category_products_recycler);
        // Scrolling then waiting is needed because the holder exists only after the RecyclerView
        // lays out that position.
        recycler.scrollToPosition(position);
        TestSupport.idleUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listsTheWishesPageByPageAndSwitchesBetweenGridAndList() throws Exception {
        String[] wished = {"110", "111", "112", "113", "114", "115", "116", "203"};
        for (String id : wished) wish("1", id);
        final WishlistActivity activity = open();
        // Eight wishes with a page size of six: the first page holds the newest six, so 203,
        // wished last, is first.
        assertEquals(6, activity.mProducts.length());   // the newest wishes first
        assertEquals("203", activity.mProducts.getJSONObject(0).getString("ID"));

        final RecyclerView recycler = activity.findViewById(R.id.category_products_recycler);
        // Each pass scrolls far past the end to trigger the next page, repeating until more than
        // six items are loaded; then all eight must be present.
        TestSupport.idleUntil(() -> {
            recycler.scrollBy(0, 100000);
            return activity.mProducts.length() > 6;
        });
        for (String id : wished) assertTrue(id, positionOf(activity, id) >= 0);

        View switcher = activity.findViewById(R.id.category_switch_layout_manager);
        assertTrue(switcher.isShown());
        // The switcher flips the span count from 2 (grid) to 1 (list) and back to 2.
        TestSupport.click(switcher);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, activity.mLayoutManager.getSpanCount());
        TestSupport.click(switcher);
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, activity.mLayoutManager.getSpanCount());
        for (String id : wished) wish("0", id);
    }

    @Test
    public void theWishToggleRemovesAProduct() throws Exception {
        wish("1", "401");
        final WishlistActivity activity = open();
        // The toggle drops 401 from mProducts at once; reopening a fresh activity a second later
        // shows the removal also held on the server.
        TestSupport.click(row(activity, positionOf(activity, "401")).findViewById(R.id.gridViewOverflowButton));
        assertEquals(-1, positionOf(activity, "401"));

        TestSupport.idleFor(1000);
        assertEquals(-1, positionOf(open(), "401"));
    }

    @Test
    public void aProductOpensItsDetailsAndItsChangedResultReloadsTheList() throws Exception {
        wish("1", "304");
        final WishlistActivity activity = open();
        TestSupport.click(row(activity, positionOf(activity, "304")));
        // The product must be started for a result with request code 5 and its ID as a string
        // extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProductDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("304", started.intent.getStringExtra("ID"));
        assertEquals(5, started.requestCode);

        wish("0", "304");   // as the details screen's wish toggle does, before it answers 101
        // Result code 101 makes the list reload, and since 304 was already unwished, the reloaded
        // list lacks it.
        shadowOf(activity).receiveResult(started.intent, 101, null);
        TestSupport.idleUntil(() -> positionOf(activity, "304") == -1);
    }

    @Test
    public void theNextPageAfterARemovalSkipsNoWish() throws Exception {
        String[] wished = {"110", "111", "112", "113", "114", "115", "116", "203"};
        for (String id : wished) wish("1", id);
        final WishlistActivity activity = open();
        // Removing 203 leaves five of the first page loaded and seven wishes on the server (116
        // down to 110). Had the next page started at offset six, it would return only 110 and 111
        // would be skipped; all seven must be present.
        TestSupport.click(row(activity, positionOf(activity, "203")).findViewById(R.id.gridViewOverflowButton));
        TestSupport.idleFor(1000);

        TestSupport.idleUntil(() -> {
            activity.mRecyclerView.scrollBy(0, 100000);
            return activity.mProducts.length() > 5;
        });
        assertEquals(7, activity.mProducts.length());
        for (int i = 0; i < 7; i++) assertTrue(wished[i], positionOf(activity, wished[i]) >= 0);
        for (int i = 0; i < 7; i++) wish("0", wished[i]);
    }
}
