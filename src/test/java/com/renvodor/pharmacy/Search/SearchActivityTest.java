/*
 * Robolectric tests drive the search screen against a test server, in text mode and in barcode
 * mode. A search is started by typing into the toolbar's search view, and the helpers wait for the
 * header progress to go, then wait for recycler rows to bind before clicking them. Assertions read
 * the products JSON array that the activity fills from the server, plus started intents and
 * toasts. The wish test stores a wish and removes it again, so the seeded data stays as it was.
 */
package com.renvodor.pharmacy.Search;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.renvodor.TestSupport;
import com.renvodor.pharmacy.BranchListActivity.BranchListActivity;
import com.renvodor.pharmacy.Product.ProductDetailsActivity;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.SellerActivity.SellerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Text search (fragmentId 6) and barcode search (fragmentId 7, or a scan inside search). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
    }

    /** Starts search as MainActivity does: its search action (6) or a scan's result (7). */
    private static SearchActivity start(Intent intent) throws Exception {
        final SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().visible().get();
        // The product adapter is created once setup has finished; searching before then would have
        // nowhere to show results.
        TestSupport.idleUntil(() -> activity.productAdapter != null);
        return activity;
    }

    private static SearchActivity startTextSearch() throws Exception {
        return start(new Intent().putExtra("fragmentId", 6));
    }

    /** Types into the toolbar's search field and waits for the answer. */
    private static void type(final SearchActivity activity, String query) throws Exception {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView()).setQuery(query, false);
        // setQuery without submitting still changes the query text, which starts the search; the
        // hidden header progress marks the answer.
        TestSupport.idleUntil(() -> activity.headerProgress.getVisibility() == View.GONE);
    }

    private static View row(SearchActivity activity, int position) throws Exception {
        final RecyclerView recycler = activity.findViewById(R.id.category_products_recycler);
        // Rows bind only after the adapter changes and the recycler lays out, so the helper polls
        // for the holder at that position.
        TestSupport.idleUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void typingListsMatchingProductsAndAnEmptyQueryShowsTheHint() throws Exception {
        SearchActivity activity = startTextSearch();
        type(activity, "paracetamol");
        assertEquals(2, activity.products.length());
        assertEquals("Paracetamol Syrup for Children",
                ((TextView) row(activity, 0).findViewById(R.id.gridViewTitleText)).getText().toString());

        type(activity, "");
        // An empty query clears the list and shows the section's hint instead of results.
        assertEquals(0, activity.productAdapter.getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_text).getVisibility());
        assertEquals("Search for a specific product", text(activity, R.id.empty_view_text));
    }

    @Test
    public void aProductRowOpensItsDetails() throws Exception {
        SearchActivity activity = startTextSearch();
        type(activity, "aspirin");
        TestSupport.click(row(activity, 0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), started.getComponent().getClassName());
        // The row passes the same keys the product details tests use, so the details screen loads
        // the product with id "103".
        assertEquals("103", started.getStringExtra("ID"));
        assertEquals("Aspirin 81 mg Tablets", started.getStringExtra("Name"));
        assertEquals("SAR", started.getStringExtra("Currency"));
    }

    @Test
    public void theSectionSpinnerSwitchesToSellersAndASellerRowOpensTheSeller() throws Exception {
        SearchActivity activity = startTextSearch();
        ((Spinner) activity.findViewById(R.id.category_sort_spinner)).setSelection(1);
        // The new hint is read after a short idle, so that the spinner's selection callback has
        // run.
        TestSupport.idleFor(100);
        assertEquals("Search for a seller", text(activity, R.id.empty_view_text));

        type(activity, "branch");
        assertEquals(2, activity.products.length());
        // In the seller section, result rows carry Type 3, and SellerID and SellerName are passed
        // on as SellerID and Name.
        assertEquals(3, activity.products.getJSONObject(0).getInt("Type"));
        JSONObject seller = activity.products.getJSONObject(0);
        TestSupport.click(row(activity, 0));

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SellerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(seller.getInt("SellerID"), started.getIntExtra("SellerID", -1));
        assertEquals(seller.getString("SellerName"), started.getStringExtra("Name"));
    }

    @Test
    public void theWishToggleAsksAGuestToLogInAndStoresASignedInUsersWish() throws Exception {
        final SearchActivity activity = startTextSearch();
        type(activity, "sunscreen");
        TestSupport.click(row(activity, 0).findViewById(R.id.gridViewOverflowButton));
        assertEquals("Please log in to use this feature", ShadowToast.getTextOfLatestToast());
        // A guest's tap shows the toast and leaves the flag at 0.
        assertEquals(0, activity.products.getJSONObject(0).getInt("WishFlag"));

        TestSupport.signInOmar();
        TestSupport.click(row(activity, 0).findViewById(R.id.gridViewOverflowButton));
        // After signing in, the flag changes in the local JSON at once, before the server answers.
        assertEquals(1, activity.products.getJSONObject(0).getInt("WishFlag"));
        TestSupport.idleFor(1000);
        // The alternating case gives each search a query text that differs from the one before.
        type(activity, "Sunscreen");   // a new search reads the flag back from the server
        assertEquals(1, activity.products.getJSONObject(0).getInt("WishFlag"));

        TestSupport.click(row(activity, 0).findViewById(R.id.gridViewOverflowButton));
        TestSupport.idleFor(1000);
        type(activity, "sunscreen");
        // The second tap removes the wish, so after a fresh search the flag reads 0 again, as the
        // seed has it.
        assertEquals(0, activity.products.getJSONObject(0).getInt("WishFlag"));
    }

    @Test
    public void aScanResultListsTheProductWithThatBarcode() throws Exception {
        // The code that SearchActivity's own scan takes for product 4 lists that product here too.
        final SearchActivity activity = start(new Intent().putExtra("fragmentId", 7).putExtra("Barcode", "6281006476349"));
        // start() waits only for the adapter, so this waits for the barcode's results to arrive.
        TestSupport.idleUntil(() -> activity.products.length() > 0);
        assertEquals(1, activity.products.length());
        assertEquals("4", activity.products.getJSONObject(0).getString("ID"));
        assertEquals("Lifebuoy 70g", activity.products.getJSONObject(0).getString("Name"));

        final SearchActivity unknown = start(new Intent().putExtra("fragmentId", 7).putExtra("Barcode", "0000000000000"));
        // The wait lasts until the empty view shows the no-results text rather than a hint.
        TestSupport.idleUntil(() -> unknown.findViewById(R.id.empty_view_text).getVisibility() == View.VISIBLE
                && text(unknown, R.id.empty_view_text).startsWith("Sorry"));
        assertEquals("Sorry, no products found for this search", text(unknown, R.id.empty_view_text));
    }

    @Test
    public void aScanInSearchOpensTheBranchListForTheKnownCodeAndTellsOfAnyOther() throws Exception {
        SearchActivity activity = startTextSearch();
        // onActivityResult is called directly with the scanner's request code, and SCAN_RESULT
        // carries the code. A known code starts the branch list, and building that intent into a
        // real BranchListActivity shows that its extras are enough to load branches.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "6281006476349"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BranchListActivity.class.getName(), started.getComponent().getClassName());
        final BranchListActivity branches = Robolectric.buildActivity(BranchListActivity.class, started).setup().get();
        final RecyclerView recycler = branches.findViewById(R.id.category_products_recycler);
        TestSupport.idleUntil(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);

        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "1234567890123"));
        // An unknown code shows only a toast with the code and starts nothing.
        assertEquals("Scanned: 1234567890123", ShadowToast.getTextOfLatestToast());
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());
        // The branch list intent was already taken at the first check, so null here means neither
        // of the last two results started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void quickTypingPagesOnFromTheLastQuerysFirstPage() throws Exception {
        final SearchActivity activity = startTextSearch();
        SearchView search = (SearchView) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("6281", false);
        search.setQuery("62810", false);
        // The two quick queries before this one are overtaken; the list holds 16 items, the first
        // page for the last query only.
        type(activity, "628100647");   // every seed barcode starts so
        TestSupport.idleFor(1000);
        assertEquals(16, activity.products.length());

        final RecyclerView recycler = activity.findViewById(R.id.category_products_recycler);
        TestSupport.idleUntil(() -> {
            // Scrolling inside the condition moves to the end again on each poll, until the next
            // page is asked for. 26 items means 10 more came on page two of the same query.
            recycler.scrollBy(0, 100000);
            return activity.products.length() > 16;
        });
        assertEquals(26, activity.products.length());
    }
}
