/*
 * Robolectric tests drive the seller screen against a test server. Each test builds it from the
 * extras a seller row sends, waits for the progress bar to go, then checks texts, colours and
 * slider images, and drives the rating bar, the share button, contact mode and offline retry.
 * Ratings go through the bar's listener, called directly as a user change, with a dialog shown
 * while the request runs.
 */
package com.renvodor.pharmacy.SellerActivity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.renvodor.TestSupport;
import com.renvodor.common.ServicesActivity.SendEmailDialogFragment;
import com.renvodor.pharmacy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SellerActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        // A fresh image loader for each test lets the logo and slider images load anew.
        TestSupport.newImageLoader();
    }

    /** The extras BranchListActivity and SearchActivity send for a seller row. */
    private static Intent fromRow(int sellerId, String name) {
        // Photo is built from the seller id: 2 gives uploads/sellers/logo-2.png.
        return new Intent(RuntimeEnvironment.getApplication(), SellerActivity.class)
                .putExtra("SellerID", sellerId).putExtra("Name", name).putExtra("NameEn", name)
                .putExtra("Photo", "uploads/sellers/logo-" + sellerId + ".png");
    }

    private static SellerActivity loaded(Intent intent) throws Exception {
        SellerActivity activity = Robolectric.buildActivity(SellerActivity.class, intent).setup().visible().get();
        TestSupport.idleUntil(() -> activity.progressBar.getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void showsSellerWithLogoColoursAndOpensLinks() throws Exception {
        SellerActivity activity = loaded(fromRow(2, "North Branch"));
        // mColorDark stays 0 until the logo's colour is set, which can come after the progress bar
        // is gone, so it gets its own wait.
        TestSupport.idleUntil(() -> activity.mColorDark != 0);
        assertEquals("North Branch", activity.titleText.getText().toString());
        // The colour strip's background must use that same dark colour.
        assertEquals(activity.mColorDark, ((ColorDrawable) activity.findViewById(R.id.color_child_view).getBackground()).getColor());
        assertEquals("North Branch serves customers every day from 8 am to midnight.", activity.detailsText.getText().toString());
        assertEquals("Riyadh Olaya Street 45", activity.addressText.getText().toString());
        assertEquals("011 400 0222", activity.landPhoneText.getText().toString());
        assertEquals("050 100 0222", activity.mobilePhoneText.getText().toString());
        assertEquals("north-branch@pharmacy.example", activity.emailText.getText().toString());
        assertEquals("3.5 / 5", activity.ratingText.getText().toString());
        assertEquals("from 1 users", activity.ratingSubText.getText().toString());
        // The slider's current image comes from this seller's uploads, here seller 2.
        assertTrue(((SliderLayout) activity.findViewById(R.id.slider)).getCurrentSlider().getUrl()
                .startsWith("http://pharmacy.example/uploads/sellers/s2-"));

        activity.findViewById(R.id.social_icon_1).performClick();
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        // The first social icon opens its link with a plain view intent.
        assertEquals("http://company.example/facebook/north-branch", link.getDataString());
    }

    @Test
    public void ratingBySignedInUserUpdatesTotals() throws Exception {
        SellerActivity guest = loaded(fromRow(5, "Health Plus Pharmacy"));
        // Calling the listener with fromUser true stands for a user's drag. For a guest, the bar
        // is reset to 0 and the login toast shows.
        guest.ratingBar.getOnRatingBarChangeListener().onRatingChanged(guest.ratingBar, 3f, true);
        assertEquals(0f, guest.ratingBar.getRating(), 0);
        assertEquals(guest.getString(R.string.please_login_before_you_can_use_this_feature), ShadowToast.getTextOfLatestToast());

        TestSupport.signInOmar();
        SellerActivity activity = loaded(fromRow(5, "Health Plus Pharmacy"));
        assertEquals("from 0 users", activity.ratingSubText.getText().toString());
        // The rating is set on the bar first, because calling the listener alone does not move it.
        activity.ratingBar.setRating(4f);
        activity.ratingBar.getOnRatingBarChangeListener().onRatingChanged(activity.ratingBar, 4f, true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("4.0 / 5", activity.ratingText.getText().toString());
        // Seller 5 starts with no ratings, so one rating of 4 gives "4.0 / 5" from 1 users.
        assertEquals("from 1 users", activity.ratingSubText.getText().toString());

        // A rating the server refuses puts the bar back.
        com.renvodor.common.app.CommonApplication.saveUserInfo("{\"UserID\":\"99\",\"Hash\":\"0\"}");
        activity.ratingBar.setRating(1f);
        activity.ratingBar.getOnRatingBarChangeListener().onRatingChanged(activity.ratingBar, 1f, true);
        TestSupport.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        // After the refusal the bar is expected at 0, not at the 4 given before.
        assertEquals(0f, activity.ratingBar.getRating(), 0);
    }

    @Test
    public void shareSendsPhotoAndDetails() throws Exception {
        TestSupport.shareTarget("com.whatsapp", "com.whatsapp.ContactPicker");
        SellerActivity activity = loaded(fromRow(1, "Central Pharmacy"));
        activity.overflowButton.performClick();
        TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", share.getPackage());
        Uri image = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing from the overflow button writes the seller's picture under the file provider's
        // share path before the target starts.
        assertEquals("content://com.renvodor.pharmacy.pharmacyworld.fileprovider/share/news101.jpg", image.toString());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Central Pharmacy\nCentral Pharmacy serves customers"));
    }

    @Test
    public void contactModeHidesSellerPartsAndOpensTheMailForm() throws Exception {
        // Type 1 opens the screen in contact mode.
        SellerActivity activity = loaded(fromRow(3, "Coast Branch").putExtra("Type", 1));
        assertEquals(View.GONE, activity.findViewById(R.id.slider).getVisibility());
        assertEquals(View.GONE, activity.ratingBar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.listViewLeftIconRelativeLayout).getVisibility());
        assertNotNull(activity.toolbar.getMenu().findItem(R.id.action_send_msg));
        shadowOf(activity).clickMenuItem(R.id.action_send_msg);
        activity.getSupportFragmentManager().executePendingTransactions();
        // The send-message menu item opens the mail form, tagged with its class's simple name;
        // pending transactions are run first so the lookup can find it.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(SendEmailDialogFragment.class.getSimpleName()));
    }

    @Test
    public void offlineOffersRetry() throws Exception {
        TestSupport.setOnline(false);
        SellerActivity activity = loaded(fromRow(2, "North Branch"));
        // With the connection off, the load shows a snackbar instead of data.
        assertEquals("No internet connection", TestSupport.snackbarText(activity));
        TestSupport.setOnline(true);
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // After coming back online, tapping the snackbar's action loads the seller, and filled
        // details text proves it.
        TestSupport.idleUntil(() -> activity.detailsText.length() > 0);
    }
}
