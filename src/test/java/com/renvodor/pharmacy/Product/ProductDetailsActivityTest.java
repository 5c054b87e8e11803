/*
 * Robolectric tests run the product details screen against a test server. Each test builds the
 * screen from the extras the product list sends, waits for the load to end, then clicks views and
 * checks texts, icons, started intents and the activity result. fromList builds the intent and
 * loaded blocks until the progress view is gone, so every text check sees loaded data. Tests that
 * change server data, such as wishes and cart lines, undo the change before they end, so the next
 * test starts from the seeded data.
 */
package com.renvodor.pharmacy.Product;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.lid.lib.LabelTextView;
import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.BranchListActivity.BranchListActivity;
import com.renvodor.pharmacy.CartActivity.CartActivity;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductDetailsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test waits on answers to the activity's requests, so the shared server is awaited
        // before any activity is built.
        TestSupport.awaitServer();
    }

    /** The extras ProductActivity sends for a product tile. */
    private static Intent fromList(String id, int mrid, String name, double price, double priceAfterDiscount) {
        // Name and NameEn carry the same text, so the title checks hold whichever language the
        // screen picks. Photo is built from the id: "101" gives uploads/products/p101.jpg.
        // ProductPriceState 1 is the value under which prices show; the last part of the first
        // test passes 0 and the price layout is gone.
        return new Intent(RuntimeEnvironment.getApplication(), ProductDetailsActivity.class)
                .putExtra("ID", id).putExtra("MRID", mrid).putExtra("Name", name).putExtra("NameEn", name)
                .putExtra("Price", price).putExtra("PriceAfterDiscount", priceAfterDiscount).putExtra("Desc", "")
                .putExtra("Photo", "uploads/products/p" + id + ".jpg").putExtra("Currency", "SAR")
                .putExtra("ProductPriceState", 1);
    }

    private static ProductDetailsActivity loaded(Intent intent) throws Exception {
        // visible() attaches the window so views are laid out; the recycler rows and the label
        // size check in the last test depend on it.
        ProductDetailsActivity activity = Robolectric.buildActivity(ProductDetailsActivity.class, intent).setup().visible().get();
        // A GONE progress view marks the end of the load; checking texts before it would race the
        // request.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.product_progress).getVisibility() == View.GONE);
        return activity;
    }

    private static String text(ProductDetailsActivity activity, int id) {
        // The id must name a TextView, or the cast throws.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The icon the wish button shows. */
    private static int wishIcon(ProductDetailsActivity activity) {
        ViewGroup button = activity.findViewById(R.id.product_add_to_wish_list);
        // The wish button's icon is its second child (index 1). Comparing the resource the
        // drawable was created from lets the tests tell the two icons apart without comparing
        // bitmaps; reordering the layout's children breaks this helper.
        return shadowOf(((ImageView) button.getChildAt(1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsProductDetailsAndRecommendations() throws Exception {
        ProductDetailsActivity activity = loaded(fromList("101", 11, "Paracetamol 500 mg Tablets", 12.0, 10.5));
        assertEquals("Paracetamol 500 mg Tablets", text(activity, R.id.title));
        assertEquals("Paracetamol 500 mg Tablets", text(activity, R.id.product_name));
        // The currency is appended with no space, and a double prints with one decimal, so 12.0
        // reads "12.0SAR".
        assertEquals("10.5SAR", text(activity, R.id.product_price_discount));
        assertEquals("12.0SAR", text(activity, R.id.product_price));
        TextView price = activity.findViewById(R.id.product_price);
        // The original price is crossed out: the strike-through bit must be set among the paint
        // flags.
        assertTrue((price.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        TextView info = activity.findViewById(R.id.product_info);
        assertTrue(info.getText().toString().startsWith("Pain and fever relief"));
        // The description's first link points at the guide page for this product's id, 101.
        assertEquals("http://guide.example/products/101", ((Spanned) info.getText()).getSpans(0, info.length(), URLSpan.class)[0].getURL());
        assertEquals("Available in 3 branches", text(activity, R.id.listViewSubTitleText));
        assertEquals(2, activity.imagesAdapter.getItemCount());
        assertEquals(5, activity.recommendAdapter.getItemCount());

        // A recommended product opens its own details.
        View tile = TestSupport.rowAt(activity.findViewById(R.id.product_recommended_images_recycler), 0);
        tile.performClick();
        // A recommended product is started for a result, with request code 4 and the first
        // recommendation's id, "106".
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, next.requestCode);
        assertEquals("106", next.intent.getStringExtra("ID"));

        // The branch-list row (hidden on release builds) sends the product id as a string.
        assertEquals(View.GONE, activity.findViewById(R.id.listViewDetialesItem).getVisibility());
        // The row is GONE, yet performClick still runs its listener, so the branch list intent can
        // be checked.
        activity.findViewById(R.id.listViewDetialesItem).performClick();
        Intent branches = shadowOf(activity).getNextStartedActivity();
        assertEquals(BranchListActivity.class.getName(), branches.getComponent().getClassName());
        assertEquals("101", branches.getStringExtra("ID"));

        // Without price state 1 no price shows.
        ProductDetailsActivity noPrice = Robolectric.buildActivity(ProductDetailsActivity.class,
                fromList("106", 11, "Migraine Relief Caplets", 27.0, 24.0).putExtra("ProductPriceState", 0)).setup().get();
        // This activity gets no wait after setup, so the price layout is already hidden from the
        // extra alone, before any request is answered.
        assertEquals(View.GONE, noPrice.findViewById(R.id.product_price_layout).getVisibility());
    }

    @Test
    public void wishButtonTogglesAndReportsTheChange() throws Exception {
        ProductDetailsActivity guest = loaded(fromList("105", 11, "Paracetamol Syrup for Children", 14.5, 14.5));
        guest.findViewById(R.id.product_add_to_wish_list).performClick();
        assertEquals(guest.getString(R.string.please_login_before_you_can_use_this_feature), ShadowToast.getTextOfLatestToast());
        // A guest's click only shows the toast; the flag stays 0.
        assertEquals(0, guest.wishFlag);

        TestSupport.signInOmar();
        // A fresh activity is built after signing in, and the guest activity is left alone.
        ProductDetailsActivity activity = loaded(fromList("105", 11, "Paracetamol Syrup for Children", 14.5, 14.5));
        assertEquals(R.drawable.wish_list, wishIcon(activity));
        activity.findViewById(R.id.product_add_to_wish_list).performClick();
        // The flag turns to 1 on the click itself, before the server answers; the wait below then
        // checks that the change is reported back as result code 101.
        assertEquals(1, activity.wishFlag);
        TestSupport.idleUntil(() -> shadowOf(activity).getResultCode() == 101);
        assertEquals(R.drawable.wish_list_pressed, wishIcon(activity));
        activity.findViewById(R.id.product_add_to_wish_list).performClick();
        // The wait is on the icon, since the flag flips back at once and would pass before the
        // server has answered.
        TestSupport.idleUntil(() -> wishIcon(activity) == R.drawable.wish_list);
        assertEquals(0, activity.wishFlag);

        // A wish the server refuses is put back, flag and icon.
        CommonApplication.saveUserInfo("{\"UserID\":\"99\",\"Hash\":\"0\"}");
        // The stored user is now one the server refuses. The flag still turns to 1 on the click,
        // then returns to 0 when the refusal comes back, and the icon goes back with it.
        activity.findViewById(R.id.product_add_to_wish_list).performClick();
        assertEquals(1, activity.wishFlag);
        TestSupport.idleUntil(() -> activity.wishFlag == 0);
        assertEquals(R.drawable.wish_list, wishIcon(activity));
    }

    @Test
    public void recommendedWishAsksGuestToLogInAndReportsTheChange() throws Exception {
        ProductDetailsActivity guest = loaded(fromList("201", 21, "Vitamin D3 1000 IU", 35.0, 29.0));
        // Row 1 is the second recommendation; its overflow button is the heart that toggles the
        // wish.
        View heart = TestSupport.rowAt(guest.findViewById(R.id.product_recommended_images_recycler), 1)
                .findViewById(R.id.gridViewOverflowButton);
        heart.performClick();
        assertEquals(guest.getString(R.string.please_login_before_you_can_use_this_feature), ShadowToast.getTextOfLatestToast());

        TestSupport.signInOmar();
        ProductDetailsActivity activity = loaded(fromList("201", 21, "Vitamin D3 1000 IU", 35.0, 29.0));
        heart = TestSupport.rowAt(activity.findViewById(R.id.product_recommended_images_recycler), 1)
                .findViewById(R.id.gridViewOverflowButton);
        heart.performClick();
        // The click writes the new flag into the JSON object at index 1 of recommendedList.
        assertEquals(1, activity.recommendedList.getJSONObject(1).optInt("WishFlag"));
        TestSupport.idleUntil(() -> shadowOf(activity).getResultCode() == 101);
        // Put the seed back.
        TestSupport.rowAt(activity.findViewById(R.id.product_recommended_images_recycler), 1)
                .findViewById(R.id.gridViewOverflowButton).performClick();
        // A fixed one-second wait gives the removal time to be answered before the flag is read.
        TestSupport.idleFor(1000);
        assertEquals(0, activity.recommendedList.getJSONObject(1).optInt("WishFlag"));
    }

    @Test
    public void addToCartLogsInAddsOnceAndOffersTheCart() throws Exception {
        ProductDetailsActivity guest = loaded(fromList("113", 13, "Oral Rehydration Salts", 6.0, 6.0));
        View cart = guest.findViewById(R.id.product_add_to_cart_layout);
        // This app's API key hides the button; its handler still works.
        assertEquals(View.GONE, cart.getVisibility());
        TestSupport.click(cart);
        // Fragment commits are asynchronous; without executing pending transactions,
        // findFragmentByTag would still return null.
        guest.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(guest.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getSimpleName()));

        TestSupport.signInOmar();
        ProductDetailsActivity activity = loaded(fromList("113", 13, "Oral Rehydration Salts", 6.0, 6.0));
        TestSupport.click(activity.findViewById(R.id.product_add_to_cart_layout));
        TestSupport.idleUntil(() -> TestSupport.snackbarText(activity) != null);
        assertEquals("Product added to cart", TestSupport.snackbarText(activity));
        // After the first add is answered, a second tap is refused locally with the already-added
        // toast.
        TestSupport.idleFor(1000);
        TestSupport.click(activity.findViewById(R.id.product_add_to_cart_layout));
        assertEquals(activity.getString(R.string.this_product_is_already_add), ShadowToast.getTextOfLatestToast());

        // Take the line out again, so that user 2's cart is as the seed has it.
        Map<String, String> remove = new HashMap<>();
        remove.put("UserID", "2");
        remove.put("Process", "0");
        remove.put("ProductID", "113");
        boolean[] removed = {false};
        // The flag is a one-element array because the anonymous callback can only change a final
        // local through its contents. Only the progress callback sets it; the error callback is
        // empty.
        CartActivity.submitCartRequest(activity.appContext, remove, "cart_requests", new DownloadCallback() {
            @Override
            public void onDownloadProgress(long result) {
                removed[0] = true;
            }

            @Override
            public void onDownloadStatus(VolleyError error, int type) {
            }
        });
        TestSupport.idleUntil(() -> removed[0]);
    }

    @Test
    public void sendToAFriendSharesDetailsPriceAndSeller() throws Exception {
        // With this share target in place, the send button's intent is expected to name that
        // package.
        TestSupport.shareTarget("com.google.android.gm", "com.google.android.gm.ComposeActivityGmail");
        ProductDetailsActivity activity = loaded(fromList("101", 11, "Paracetamol 500 mg Tablets", 12.0, 10.5));
        activity.findViewById(R.id.product_send_to_a_friend).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.android.gm", share.getComponent().getPackageName());
        // The subject is the product name followed by a newline.
        assertEquals("Paracetamol 500 mg Tablets\n", share.getStringExtra(Intent.EXTRA_SUBJECT));
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        // Passing the text as the message prints the whole share text if any part is missing.
        assertTrue(text, text.contains("Price: 10.5SAR") && text.contains("Seller: Central Pharmacy") && text.endsWith("Shared by Pharmacy"));
    }

    @Test
    public void whatsAppGetsTheWholeDownloadedPictureFromTheFileProvider() throws Exception {
        TestSupport.shareTarget("com.whatsapp", "com.whatsapp.ContactPicker");
        ProductDetailsActivity activity = loaded(fromList("101", 11, "Paracetamol 500 mg Tablets", 12.0, 10.5));
        File picture = new File(activity.appContext.getStorageFile(activity.appContext, "share"), "news102.jpg");
        // The picture is deleted first, so a length above zero afterwards proves this share wrote
        // it.
        picture.delete();
        activity.findViewById(R.id.product_send_to_a_friend).performClick();
        // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity below
        // still returns it.
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // WhatsApp starts only once the picture is written.
        assertTrue(picture.length() > 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content URI from the app's file provider, under its share path, not a
        // plain file path.
        assertEquals("content://com.renvodor.pharmacy.pharmacyworld.fileprovider/share/news102.jpg", image.toString());
    }

    @Test
    public void anAddedImageIsReportedAtItsPosition() throws Exception {
        ProductDetailsActivity activity = loaded(fromList("101", 11, "Paracetamol 500 mg Tablets", 12.0, 10.5));
        int[] inserted = {-1};
        activity.imagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted[0] = positionStart;
            }
        });
        activity.imagesAdapter.addImage("uploads/products/p101.jpg");
        // The product loaded with 2 images, so an added image goes in at position 2 and the count
        // becomes 3.
        assertEquals(2, inserted[0]);
        assertEquals(3, activity.imagesAdapter.getItemCount());
    }

    @Test
    public void discountLabelShowsThePercentOff() throws Exception {
        ProductDetailsActivity activity = loaded(fromList("104", 11, "Diclofenac Gel 50 g", 22.0, 18.0));
        LabelTextView label = activity.findViewById(R.id.product_price_discount_percent);
        // A laid-out label has a width and a height above zero, which proves it is shown.
        assertTrue(label.getWidth() > 0 && label.getHeight() > 0);
        // labelText is private, so it is read by reflection. A price going from 22.0 to 18.0 is 4
        // off, about 18.2 percent, and the label is expected to read -18%.
        assertEquals("-18%", ReflectionHelpers.getField(label, "labelText"));
    }
}
