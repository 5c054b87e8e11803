/*
 * Opens the branch list with the extras its callers send and waits until the activity's branches
 * array holds the expected number of entries from the server. The tests read the activity's fields
 * directly (branches, adapter, recyclerView, titleView, emptyView). They check a row's name and
 * rating, the intent a row click starts, a row with no rating, and the empty view when the screen
 * loads offline.
 */
package com.renvodor.pharmacy.BranchListActivity;

import android.content.Intent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.SellerActivity.SellerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BranchListActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test loads branches from the server, so it must answer first.
        TestSupport.awaitServer();
    }

    @Test
    public void branchesOfAProductOpenTheirSeller() throws Exception {
        // ProductDetailsActivity sends the product id as a string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchListActivity.class).putExtra("ID", "101");
        BranchListActivity activity = Robolectric.buildActivity(BranchListActivity.class, intent).setup().get();
        // Product 101 has three branches; the wait ends when all three are loaded.
        TestSupport.idleUntil(() -> activity.branches.length() == 3);
        assertEquals("Available in branches", activity.titleView.getText().toString());
        // Position 1 is the second branch in the server's order.
        View row = TestSupport.rowAt(activity.recyclerView, 1);
        assertEquals("North Branch", ((TextView) row.findViewById(R.id.listViewTitleText)).getText().toString());
        // A delta of 0 requires the rating to match exactly.
        assertEquals(3.5f, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0);

        row.performClick();
        Intent seller = shadowOf(activity).getNextStartedActivity();
        assertEquals(SellerActivity.class.getName(), seller.getComponent().getClassName());
        // SellerID travels as an int; 0 is only the default for a missing extra, so 2 shows it was
        // sent.
        assertEquals(2, seller.getIntExtra("SellerID", 0));
        assertEquals("North Branch", seller.getStringExtra("Name"));
        // Photo is passed as the relative path found in the data, not as a full address.
        assertEquals("uploads/sellers/logo-2.png", seller.getStringExtra("Photo"));
    }

    @Test
    public void aSellerWithNoRatingShowsNoStars() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchListActivity.class).putExtra("ID", "101");
        BranchListActivity activity = Robolectric.buildActivity(BranchListActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> activity.branches.length() == 3);
        // Removing the rating key and rebinding shows how a row without a rating is drawn: zero
        // stars.
        activity.branches.getJSONObject(1).remove("SellerRatingValue");
        activity.adapter.notifyDataSetChanged();
        View row = TestSupport.rowAt(activity.recyclerView, 1);
        assertEquals(0f, ((RatingBar) row.findViewById(R.id.rating_bar)).getRating(), 0);
    }

    @Test
    public void barcodeSearchBranchesOrNoConnection() throws Exception {
        // SearchActivity's extras for its one known barcode.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BranchListActivity.class)
                .putExtra("ID", "4").putExtra("Name", "Hydromorphone HP");
        BranchListActivity activity = Robolectric.buildActivity(BranchListActivity.class, intent).setup().get();
        // The barcode product has two branches, and once rows exist the empty view is hidden.
        TestSupport.idleUntil(() -> activity.branches.length() == 2);
        assertEquals(View.GONE, activity.emptyView.getVisibility());

        // Going offline before building a second screen makes its load fail, and the empty view
        // then shows the no-connection text.
        TestSupport.setOnline(false);
        BranchListActivity offline = Robolectric.buildActivity(BranchListActivity.class, intent).setup().get();
        TestSupport.idleUntil(() -> offline.emptyView.getText().toString().equals("No internet connection"));
    }
}
