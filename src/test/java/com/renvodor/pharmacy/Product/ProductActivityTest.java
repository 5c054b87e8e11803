/*
 * Tests ProductActivity opened from a category tile. It covers the first page of 15 products, the
 * extra product fetched on scrolling to the end, tile text, the details intent, a discount label,
 * sorting and the grid column switch. It also covers the wishlist heart. Each test starts from
 * loaded(), which waits for the first page in the activity's products array; the assertions read
 * that array directly. Wish changes are checked there as an immediate flip on click, then the
 * server's answer either keeping or reverting it. The last test covers the empty-state text for an
 * unreachable server and for no connection.
 */
package com.renvodor.pharmacy.Product;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.lid.lib.LabelTextView;
import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
    }

    /** The extras CategoryFragment sends for a category tile. */
    private static Intent fromCategory() {
        return new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class)
                .putExtra("fragmentId", 1).putExtra("MarketID", 1).putExtra("CategoryID", 1)
                .putExtra("Name", "Medicines").putExtra("Desc", "16").putExtra("Photo", "uploads/categories/c1.png");
    }

    /**
     * The wait is for the 15 products of the first page; visible() gives the list real dimensions,
     * so scrolling and row lookups work.
     */
    private static ProductActivity loaded() throws Exception {
        ProductActivity activity = Robolectric.buildActivity(ProductActivity.class, fromCategory()).setup().visible().get();
        TestSupport.idleUntil(() -> activity.products.length() == 15);
        return activity;
    }

    @Test
    public void firstPageNextPageAndDetails() throws Exception {
        ProductActivity activity = loaded();
        assertEquals("Medicines", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        View tile = TestSupport.rowAt(activity.recyclerView, 0);
        assertEquals("Simethicone Drops for Infants", ((TextView) tile.findViewById(R.id.gridViewTitleText)).getText().toString());
        // Price and currency are joined with no space between them.
        assertEquals("16.0SAR", ((TextView) tile.findViewById(R.id.gridViewSubText)).getText().toString());

        // Scrolling far past the end reaches the last row, which triggers the next request; the
        // count going from 15 to 16 shows it arrived.
        activity.recyclerView.scrollBy(0, 100000);
        TestSupport.idleUntil(() -> activity.products.length() == 16);

        tile.performClick();
        // Details open for a result under request code 3, which lets a returned result reload the
        // list.
        ShadowActivity.IntentForResult details = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(ProductDetailsActivity.class.getName(), details.intent.getComponent().getClassName());
        assertEquals(3, details.requestCode);
        assertEquals("116", details.intent.getStringExtra("ID"));
        assertEquals(13, details.intent.getIntExtra("MRID", 0));
        assertEquals(16.0, details.intent.getDoubleExtra("Price", 0), 0);
        assertEquals("SAR", details.intent.getStringExtra("Currency"));
        assertEquals(1, details.intent.getIntExtra("ProductPriceState", 0));
    }

    @Test
    public void discountedTileShowsItsLabel() throws Exception {
        ProductActivity activity = loaded();
        int position = 0;
        while (!activity.products.getJSONObject(position).getString("ID").equals("104")) position++;
        // Scrolled into view first so its row is bound and laid out before it is read.
        activity.recyclerView.scrollToPosition(position);
        LabelTextView label = TestSupport.rowAt(activity.recyclerView, position).findViewById(R.id.gridViewItemLayout2);
        // A non-zero size shows the label is laid out; its text is a private field read by
        // reflection.
        assertTrue(label.getWidth() > 0 && label.getHeight() > 0);
        assertEquals("-18%", ReflectionHelpers.getField(label, "labelText"));
    }

    @Test
    public void sortAndColumnSwitch() throws Exception {
        ProductActivity activity = loaded();
        assertEquals(1, activity.sortSpinner.getAdapter().getCount());
        // Calls the listener directly as a selection of the only entry, position 0.
        activity.sortSpinner.getOnItemSelectedListener().onItemSelected(activity.sortSpinner, null, 0, 0);
        // A new sort starts over with a page of 16.
        TestSupport.idleUntil(() -> activity.products.length() == 16);
        assertEquals(0, activity.sortPosition);

        GridLayoutManager layout = (GridLayoutManager) activity.recyclerView.getLayoutManager();
        // The grid starts with two columns, and each click on the switcher toggles the count; the
        // 900 ms idle separates the two clicks.
        assertEquals(2, layout.getSpanCount());
        TestSupport.click(activity.layoutSwitcher);
        TestSupport.idleUntil(() -> layout.getSpanCount() == 1);
        TestSupport.idleFor(900);
        TestSupport.click(activity.layoutSwitcher);
        TestSupport.idleUntil(() -> layout.getSpanCount() == 2);
    }

    @Test
    public void wishToggleAndChangedDetailsReloadTheList() throws Exception {
        // A signed-in user the server knows is needed for the wish request to succeed.
        TestSupport.signInOmar();
        ProductActivity activity = loaded();
        View tile = TestSupport.rowAt(activity.recyclerView, 0);
        tile.performClick();
        Intent detailsIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // The details screen wishes the product and says so; the list then reloads it.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class, detailsIntent).setup().get();
        TestSupport.idleUntil(() -> details.recommendedList.length() > 0);
        details.findViewById(com.renvodor.pharmacy.R.id.product_add_to_wish_list).performClick();
        // 101 is the result code the details screen sets after the wish change; passing it to the
        // list triggers the reload checked next.
        TestSupport.idleUntil(() -> shadowOf(details).getResultCode() == 101);
        shadowOf(activity).receiveResult(detailsIntent, 101, null);
        TestSupport.idleUntil(() -> activity.products.getJSONObject(0).optInt("WishFlag") == 1);

        // The heart on the tile takes the wish back at once and keeps it when the server agrees.
        TestSupport.rowAt(activity.recyclerView, 0).findViewById(R.id.gridViewOverflowButton).performClick();
        // Read right after the click with no idling, then again after 1500 ms, so both the
        // immediate change and the server's confirmed state are 0.
        assertEquals(0, activity.products.getJSONObject(0).optInt("WishFlag"));
        TestSupport.idleFor(1500);
        assertEquals(0, activity.products.getJSONObject(0).optInt("WishFlag"));
    }

    @Test
    public void wishToggleRefusedForGuestAndPutBackOnFailure() throws Exception {
        ProductActivity activity = loaded();
        View heart = TestSupport.rowAt(activity.recyclerView, 0).findViewById(R.id.gridViewOverflowButton);
        heart.performClick();
        // A guest gets a toast and the flag stays at 0.
        assertEquals(activity.getString(R.string.please_login_before_you_can_use_this_feature), ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.products.getJSONObject(0).optInt("WishFlag"));

        // A user the server doesn't know: the request fails and the flag goes back.
        CommonApplication.saveUserInfo("{\"UserID\":\"99\",\"Hash\":\"0\"}");
        heart.performClick();
        // The flag flips to 1 synchronously, then returns to 0 once the failed request is handled.
        assertEquals(1, activity.products.getJSONObject(0).optInt("WishFlag"));
        TestSupport.idleUntil(() -> activity.products.getJSONObject(0).optInt("WishFlag") == 0);
    }

    @Test
    public void failedLoadSaysNotFoundOrNoConnection() throws Exception {
        // With the server unreachable but the device online, the failure must show "not found".
        TestSupport.serverUnreachable();
        ProductActivity online = Robolectric.buildActivity(ProductActivity.class, fromCategory()).setup().get();
        TestSupport.idleUntil(() -> online.emptyText.length() > 0);
        assertEquals("Items not found", online.emptyText.getText().toString());

        // Turning connectivity off switches the same failure to the connection message.
        TestSupport.setOnline(false);
        ProductActivity offline = Robolectric.buildActivity(ProductActivity.class, fromCategory()).setup().get();
        TestSupport.idleUntil(() -> offline.emptyText.length() > 0);
        assertEquals("No internet connection", offline.emptyText.getText().toString());
    }
}
