/*
 * Checks SubCategoryActivity opened with the extras a category's overflow button sends. The first
 * test covers its collapsing header title and backdrop image, the sub-category grid read from the
 * server, and the product screen a sub-category starts. A second test covers the empty-state text
 * after a failed request, first with the server unreachable while online and then with
 * connectivity off.
 */
package com.renvodor.pharmacy.Category;

import android.content.Intent;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.Product.ProductActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubCategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        // The backdrop wait in the first test relies on an image loader set up for this run.
        TestSupport.newImageLoader();
    }

    /** The extras CategoryFragment sends from a category's overflow. */
    private static Intent fromCategory() {
        return new Intent(RuntimeEnvironment.getApplication(), SubCategoryActivity.class)
                .putExtra("MarketID", 1).putExtra("CategoryID", 1).putExtra("Name", "Medicines")
                .putExtra("Desc", "16").putExtra("Photo", "uploads/categories/c1.png");
    }

    @Test
    public void headerAndSubCategoriesOpenTheirProducts() throws Exception {
        SubCategoryActivity activity = Robolectric.buildActivity(SubCategoryActivity.class, fromCategory()).setup().get();
        ImageView backdrop = activity.findViewById(R.id.backdrop);
        // The list and the backdrop load separately and either may finish first, so the wait
        // covers both.
        TestSupport.idleUntil(() -> activity.subCategories.length() == 3 && backdrop.getDrawable() != null);
        // The expected title carries two leading spaces before the category name.
        assertEquals("  Medicines", ((CollapsingToolbarLayout) activity.findViewById(R.id.collapsing_toolbar)).getTitle().toString());

        View row = TestSupport.rowAt(activity.subCategoriesRecycler, 0);
        assertEquals("Pain Relief", ((TextView) row.findViewById(R.id.gridViewTitleText)).getText().toString());
        assertEquals("6 items", ((TextView) row.findViewById(R.id.gridViewSubText)).getText().toString());

        row.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductActivity.class.getName(), started.getComponent().getClassName());
        // A sub-category sends fragmentId 2 and passes its ID as MRID, where a category tile sends
        // fragmentId 1 with CategoryID.
        assertEquals(2, started.getIntExtra("fragmentId", 0));
        assertEquals(11, started.getIntExtra("MRID", 0));
        assertEquals("Pain Relief", started.getStringExtra("Name"));
    }

    @Test
    public void failedLoadSaysNotFoundOrNoConnection() throws Exception {
        TestSupport.serverUnreachable();
        SubCategoryActivity online = Robolectric.buildActivity(SubCategoryActivity.class, fromCategory()).setup().get();
        // The wait ends once any text is set, so the message is read only after this activity's
        // request has failed.
        TestSupport.idleUntil(() -> online.emptyView.length() > 0);
        assertEquals("Items not found", online.emptyView.getText().toString());

        // With connectivity off, the same kind of failure must yield the connection message
        // instead of "not found".
        TestSupport.setOnline(false);
        SubCategoryActivity offline = Robolectric.buildActivity(SubCategoryActivity.class, fromCategory()).setup().get();
        TestSupport.idleUntil(() -> offline.emptyView.length() > 0);
        assertEquals("No internet connection", offline.emptyView.getText().toString());
    }
}
