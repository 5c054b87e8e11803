/*
 * Drives the cart screen against the test server with seeded users and carts. The helpers open the
 * cart as the main screen does and wait for its progress view to hide. They find a product's row
 * by its ID in the activity's products array and add or remove server cart lines directly through
 * CartActivity.submitCartRequest. Tests that add lines remove them again at the end, and users
 * stored from raw JSON own carts kept for one test each. The edit and order dialogs share one tag,
 * UpdateCartItemDialog's simple name. Several tests recreate, pause or stop the activity to show
 * that a pending result still reaches it.
 */
package com.renvodor.pharmacy.CartActivity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.design.widget.TextInputLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.baoyachi.stepview.bean.StepBean;
import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cart as MainActivity.showCart opens it: its lines, editing, deleting and ordering. */
@RunWith(RobolectricTestRunner.class)
public class CartActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test reads or changes a cart on the server.
        TestSupport.awaitServer();
    }

    /** Opens the cart as MainActivity.showCart does for a signed-in user, and waits for its lines. */
    private static CartActivity openCart() throws Exception {
        return cartScreen().get();
    }

    /**
     * Returns the controller, not just the activity, so tests can recreate, pause or resume the
     * same screen.
     */
    private static ActivityController<CartActivity> cartScreen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(context, CartActivity.class)
                .putExtra("Title", context.getString(R.string.Shopping_cart));
        final ActivityController<CartActivity> screen = Robolectric.buildActivity(CartActivity.class, intent).setup().visible();
        // A hidden progress view marks the cart load as done, so lines and footer are only read
        // afterwards.
        TestSupport.idleUntil(() -> screen.get().progressView.getVisibility() == View.GONE);
        return screen;
    }

    /** The dialog that the cart shows under the tag UpdateCartItemDialog: editing or ordering. */
    private static <T> T shownDialog(CartActivity activity) {
        // Showing a dialog commits its fragment asynchronously, so pending transactions run before
        // the lookup.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The unchecked cast lets a caller take either dialog type; a wrong type fails with
        // ClassCastException where the result is assigned.
        return (T) activity.getSupportFragmentManager().findFragmentByTag(UpdateCartItemDialog.class.getSimpleName());
    }

    /** Adds ("1") or removes ("0") a cart line the way the product details screen and the cart do. */
    private static void cartLine(String process, String productId) throws Exception {
        Map<String, String> params = new HashMap<>();
        // The line belongs to the stored user, so a user must be signed in first; with none
        // stored, building the JSONObject fails.
        params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).getString("UserID"));
        params.put("Process", process);
        params.put("ProductID", productId);
        // A one-element array lets the anonymous callback set a flag that the lambda below can
        // read.
        final boolean[] added = {false};
        CartActivity.submitCartRequest((CommonApplication) RuntimeEnvironment.getApplication(), params, "product_requests",
                new DownloadCallback() {
                    @Override
                    public void onDownloadProgress(long value) {
                        // Progress is taken as the sign the request answered; an error status
                        // never sets the flag, so a failed call never satisfies the wait below.
                        added[0] = true;
                    }

                    @Override
                    public void onDownloadStatus(VolleyError error, int status) {
                    }
                });
        TestSupport.idleUntil(() -> added[0]);
    }

    /**
     * Linear search by product ID; -1 when the product is not in the cart.
     */
    private static int positionOf(CartActivity activity, String productId) throws Exception {
        for (int i = 0; i < activity.products.length(); i++) {
            if (activity.products.getJSONObject(i).getString("ID").equals(productId)) return i;
        }
        return -1;
    }

    private static View row(CartActivity activity, int position) throws Exception {
        final RecyclerView recycler = activity.findViewById(R.id.cart_recycler);
        // A row has a view holder only once the recycler binds it, so this waits for that before
        // reading it.
        TestSupport.idleUntil(() -> recycler.findViewHolderForAdapterPosition(position) != null);
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheOpenCartWithPricesAndQuantities() throws Exception {
        TestSupport.signInSara();   // seed cart 2: 101 x1 and 109 x2, not ordered yet
        CartActivity activity = openCart();

        assertEquals("Shopping cart", ((TextView) activity.findViewById(R.id.title)).getText().toString());
        // Rows are found by product ID, so the test does not depend on the order the server
        // returns.
        View line = row(activity, positionOf(activity, "109"));
        assertEquals("Nasal Spray 15 ml", text(line, R.id.cart_product_name));
        // The unit price is shown with the currency appended and no space between.
        assertEquals("11.00SAR", text(line, R.id.cart_product_price));
        assertEquals("Quantity: 2", text(line, R.id.cart_product_quantity));
        assertEquals(View.VISIBLE, line.findViewById(R.id.cart_product_update).getVisibility());
        assertEquals(View.VISIBLE, activity.orderButton.getVisibility());
        assertEquals(View.GONE, activity.stepView.getVisibility());
        // The footer sums line quantities: 1 + 2 = 3.
        assertEquals("Quantity: 3", text(activity.rootView, R.id.cart_footer_quantity));
        // The total sums price times quantity: product 109 gives 2 x 11.00 = 22, so product 101
        // makes up the other 10.5 of 32.5.
        assertEquals("Total: 32.5", text(activity.rootView, R.id.cart_footer_price));
    }

    @Test
    public void editingALineSavesItsQuantityAndNote() throws Exception {
        TestSupport.signInOmar();
        // Adds product 204 with quantity 1 so there is a line to edit.
        cartLine("1", "204");
        final CartActivity activity = openCart();
        TestSupport.click(row(activity, positionOf(activity, "204")).findViewById(R.id.cart_product_update));
        activity.getSupportFragmentManager().executePendingTransactions();
        UpdateCartItemDialog dialog = (UpdateCartItemDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(UpdateCartItemDialog.class.getSimpleName());
        View form = dialog.getView();
        ((Spinner) form.findViewById(R.id.dialog_update_cart_item_quantity_spin)).setSelection(2);
        CommonApplication.setInputText((TextInputLayout) form.findViewById(R.id.details_wrapper), "After lunch");
        TestSupport.click(form.findViewById(R.id.dialog_update_cart_item_save_btn));

        // The saved quantity is written back into the activity's products, so this wait ends only
        // once the server's answer is applied.
        TestSupport.idleUntil(() -> activity.products.getJSONObject(positionOf(activity, "204")).getInt("ProductQTY") == 3);
        JSONObject line = activity.products.getJSONObject(positionOf(activity, "204"));
        assertEquals("After lunch", line.getString("ProductNote"));
        assertEquals("Quantity: 3", text(row(activity, positionOf(activity, "204")), R.id.cart_product_quantity));
        // Three of product 204 make 54.0, and the dialog is gone after saving.
        assertEquals("Total: 54.0", text(activity.rootView, R.id.cart_footer_price));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(UpdateCartItemDialog.class.getSimpleName()));
        // Removes the line again so the server cart is as it was before the test.
        cartLine("0", "204");
    }

    @Test
    public void deletingEveryLineLeavesAnEmptyCartWhoseGoShoppingOpensTheSections() throws Exception {
        TestSupport.signInOmar();
        // MainActivity is built first because the empty cart's action switches its pager.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        cartLine("1", "402");
        final CartActivity activity = openCart();
        assertTrue(positionOf(activity, "402") >= 0);

        // Each delete drops the row from products at once, so clicking row 0 until none remain
        // empties the cart; a delete that left its row would keep this loop going.
        while (activity.products.length() > 0) {
            TestSupport.click(row(activity, 0).findViewById(R.id.cart_product_delete));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cart_empty).getVisibility());
        assertEquals("Quantity: 0", text(activity.rootView, R.id.cart_footer_quantity));
        // A second of idling lets the delete requests reach the server before the cart is
        // reloaded.
        TestSupport.idleFor(1000);
        final CartActivity reopened = openCart();
        assertEquals(-1, positionOf(reopened, "402"));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.cart_empty).getVisibility());

        TestSupport.click(reopened.findViewById(R.id.cart_empty_action));
        // The go-shopping action moves the main pager to page 2 and closes the cart.
        assertEquals(2, ((ViewPager) main.findViewById(R.id.container)).getCurrentItem());
        assertTrue(reopened.isFinishing());
    }

    @Test
    public void deleteAllEmptiesTheCartOnTheServerAndRefreshesTheBadge() throws Exception {
        TestSupport.signInOmar();
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The badge is the count text inside the cart item's action view in the main toolbar.
        final TextView badge = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_cart)
                .getActionView().findViewById(R.id.shopping_cart_notify);
        cartLine("1", "402");
        cartLine("1", "204");
        // The static refresh updates the badge of the main activity built above.
        MainActivity.refreshCartCountStatic();
        TestSupport.idleUntil(() -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);
        final CartActivity activity = openCart();
        // Two lines, one of each product, total 34.0.
        assertEquals("Total: 34.0", text(activity.rootView, R.id.cart_footer_price));

        // The footer action deletes every line; the local list is empty right after the click,
        // before any server answer.
        TestSupport.click(activity.findViewById(R.id.cart_footer_action));
        assertEquals(0, activity.products.length());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cart_empty).getVisibility());
        assertEquals("Quantity: 0", text(activity.rootView, R.id.cart_footer_quantity));
        // The badge hides once the count drops to zero.
        TestSupport.idleUntil(() -> badge.getVisibility() == View.GONE);
        // A freshly opened cart confirms the server's cart is empty too.
        assertEquals(0, openCart().products.length());

        // With no user stored, the same action only shows the login toast.
        CommonApplication.saveUserInfo(null);
        TestSupport.click(activity.findViewById(R.id.cart_footer_action));
        assertEquals("Please log in to use this feature", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void orderingRefusesEmptyFieldsThenSendsTheFormAndShowsTheOrderState() throws Exception {
        // The stored user's name, email and address are what the order form fills in.
        CommonApplication.saveUserInfo("{\"UserID\":\"3\",\"UserName\":\"Lina Hassan\",\"UserEmail\":\"lina@example.com\","
                + "\"UserAddress\":\"Corniche Road 5, Dammam\",\"UserMobile\":\"0539876543\",\"SellerLogo\":\"\","
                + "\"Hash\":\"c71e0b5d94a2f8e36d1b7a0c5e9f2d84\"}");   // seed cart 3, kept for this test
        final CartActivity activity = openCart();
        TestSupport.click(activity.orderButton);
        activity.getSupportFragmentManager().executePendingTransactions();
        final ConfirmOrderDialog dialog = (ConfirmOrderDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(UpdateCartItemDialog.class.getSimpleName());
        View form = dialog.getView();
        TextInputLayout name = form.findViewById(R.id.account_edit_name_wrapper);
        TextInputLayout street = form.findViewById(R.id.account_edit_street_wrapper);
        // The form starts from the stored user's fields.
        assertEquals("Lina Hassan", CommonApplication.getInputText(name));
        assertEquals("lina@example.com", CommonApplication.getInputText(
                (TextInputLayout) form.findViewById(R.id.account_edit_email_wrapper)));

        // An empty street must be refused before any request: an error on the field and no
        // progress fragment.
        CommonApplication.setInputText(street, "");
        View confirm = form.findViewById(R.id.account_edit_confirm_button);
        TestSupport.click(confirm);
        assertEquals("Required field", String.valueOf(street.getError()));
        // progressRequest is the tag of the fragment shown while a request runs.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progressRequest"));

        CommonApplication.setInputText(street, "Gulf Road 9, Dammam");
        CommonApplication.setInputText((TextInputLayout) form.findViewById(R.id.account_edit_email_wrapper), "lina.h@example.com");
        // The current network is saved so it can be restored after the app is made to see none.
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        TestSupport.click(confirm);
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        // Restored before the real send below.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        TestSupport.click(confirm);
        // The step view appears once the server accepts the order.
        TestSupport.idleUntil(() -> activity.stepView.getVisibility() == View.VISIBLE);
        assertFalse(dialog.isAdded());
        // Fields edited in the form are written back into the stored user.
        assertEquals("Gulf Road 9, Dammam", new JSONObject(CommonApplication.getUserInfo()).getString("UserAddress"));
        assertEquals("lina.h@example.com", new JSONObject(CommonApplication.getUserInfo()).getString("UserEmail"));
        // CartState 1 goes with the first step, Ordered, being current, and the order button is
        // hidden.
        assertEquals(1, activity.products.getJSONObject(0).getInt("CartState"));
        assertEquals(View.GONE, activity.orderButton.getVisibility());
        // steps is a private field of the step view, read through reflection.
        List<StepBean> steps = ReflectionHelpers.getField(activity.stepView, "steps");
        assertEquals("Ordered", steps.get(0).getName());
        // The first step is current and the second is not reached yet.
        assertEquals(StepBean.STEP_CURRENT, steps.get(0).getState());
        assertEquals(StepBean.STEP_UNDO, steps.get(1).getState());
    }

    @Test
    public void anExpiredSessionClosesTheCartInsteadOfOrdering() throws Exception {
        TestSupport.signInSara();   // her cart 2 has lines; nothing is sent
        // An empty hash keeps the user stored but no longer valid, which is how an expired session
        // looks.
        CommonApplication.saveUserInfo(new JSONObject(CommonApplication.getUserInfo()).put("Hash", "").toString());
        CartActivity activity = openCart();
        TestSupport.click(activity.orderButton);
        activity.getSupportFragmentManager().executePendingTransactions();
        ConfirmOrderDialog dialog = (ConfirmOrderDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(UpdateCartItemDialog.class.getSimpleName());
        TestSupport.click(dialog.getView().findViewById(R.id.account_edit_confirm_button));

        // Confirming with that session signs the user out and closes the cart instead of sending
        // the order.
        assertEquals("Your session has expired. Please log in again.", ShadowToast.getTextOfLatestToast());
        assertNull(CommonApplication.getUserInfo());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingALineBelowApi19KeepsTheOtherLines() throws Exception {
        TestSupport.signInOmar();
        cartLine("1", "402");
        cartLine("1", "204");
        CartActivity activity = openCart();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is lowered to 18 so the delete takes its below-API-19 path; the finally puts the
        // real value back for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 18);
        try {
            TestSupport.click(row(activity, positionOf(activity, "402")).findViewById(R.id.cart_product_delete));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Only the deleted line is gone; the other line stays.
        assertEquals(1, activity.products.length());
        assertEquals("204", activity.products.getJSONObject(0).getString("ID"));
        // Lets the delete reach the server before the remaining line is removed.
        TestSupport.idleFor(1000);
        cartLine("0", "204");
    }

    @Test
    public void theEditDialogKeepsItsLineAndReportsAfterARotation() throws Exception {
        TestSupport.signInOmar();
        cartLine("1", "204");
        ActivityController<CartActivity> screen = cartScreen();
        // Opens the edit dialog; recreate() then destroys and rebuilds the activity as a rotation
        // does.
        TestSupport.click(row(screen.get(), positionOf(screen.get(), "204")).findViewById(R.id.cart_product_update));
        assertNotNull(shownDialog(screen.get()));
        final CartActivity activity = screen.recreate().get();
        // The fragment manager restores the dialog into the new activity, so it is found there
        // again.
        View form = ((UpdateCartItemDialog) shownDialog(activity)).getView();
        ((Spinner) form.findViewById(R.id.dialog_update_cart_item_quantity_spin)).setSelection(1);
        TestSupport.click(form.findViewById(R.id.dialog_update_cart_item_save_btn));

        // The result must reach the new activity's products, not those of the destroyed one.
        TestSupport.idleUntil(() -> positionOf(activity, "204") >= 0
                && activity.products.getJSONObject(positionOf(activity, "204")).getInt("ProductQTY") == 2);
        cartLine("0", "204");
    }

    @Test
    public void anOrderAnsweredWhileTheAppIsAwayClosesItsFormAndTellsTheCart() throws Exception {
        TestSupport.signInOmar();
        cartLine("1", "402");
        ActivityController<CartActivity> screen = cartScreen();
        final CartActivity activity = screen.get();
        // The dialog is shown before the server cart is emptied, so the form is then sent for a
        // cart with nothing left.
        TestSupport.click(activity.orderButton);
        ConfirmOrderDialog dialog = shownDialog(activity);
        for (int i = 0; i < activity.products.length(); i++) {   // the cart empties meanwhile, so the server refuses the order
            cartLine("0", activity.products.getJSONObject(i).getString("ID"));
        }
        TestSupport.click(dialog.getView().findViewById(R.id.account_edit_confirm_button));
        // The activity stops right after sending, so the server's refusal arrives while it is in
        // the background.
        screen.pause().stop();

        // The form closes even though the activity is stopped.
        TestSupport.idleUntil(() -> !dialog.isAdded());
        screen.start().resume();
        // After resuming, no progress fragment is left and the latest dialog is the error.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("progressRequest"));
        // The error is shown in a MaterialDialog, whose title view holds the text.
        assertEquals("Error", ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void theOrderFormSendsItsCartAndReportsAfterARotation() throws Exception {
        CommonApplication.saveUserInfo("{\"UserID\":\"4\",\"UserName\":\"Huda Saleh\",\"UserEmail\":\"huda@example.com\","
                + "\"UserAddress\":\"King Fahd Road 8, Khobar\",\"UserMobile\":\"0541122334\",\"SellerLogo\":\"\","
                + "\"Hash\":\"e4b7a1d9c3f2086e5a9d1c7b4f3e2a60\"}");   // seed cart 4, kept for this test
        ActivityController<CartActivity> screen = cartScreen();
        TestSupport.click(screen.get().orderButton);
        assertNotNull(shownDialog(screen.get()));
        // The order dialog survives recreation and is confirmed in the new activity.
        final CartActivity activity = screen.recreate().get();
        TestSupport.click(((ConfirmOrderDialog) shownDialog(activity)).getView().findViewById(R.id.account_edit_confirm_button));

        TestSupport.idleUntil(() -> activity.stepView.getVisibility() == View.VISIBLE);
        // The ordered state is applied to the new activity's lines.
        assertEquals(1, activity.products.getJSONObject(0).getInt("CartState"));
    }
}
