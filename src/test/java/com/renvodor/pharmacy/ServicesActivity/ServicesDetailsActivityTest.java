/*
 * Checks ServicesDetailsActivity for one customer-service item: the rating bar for guests,
 * signed-in users and failed requests, and the send-message dialog with validation, success and
 * recreation. details builds Riyadh's services list, then the details screen from a row's click
 * intent. rate reproduces a tap by setting the bar and calling its listener as a user change. The
 * list activity stays alive behind the details screen, so the rating test reads its row through
 * ServiceListActivity.getInstance to see the new average.
 */
package com.renvodor.pharmacy.ServicesActivity;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.RatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvodor.TestSupport;
import com.renvodor.common.ServicesActivity.SendEmailDialogFragment;
import com.renvodor.pharmacy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.renvodor.pharmacy.ServicesActivity.ServiceListActivityTest.open;
import static com.renvodor.pharmacy.ServicesActivity.ServiceListActivityTest.row;
import static com.renvodor.pharmacy.ServicesActivity.ServiceListActivityTest.startList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A service centre's details: rating it and writing to it. */
@RunWith(RobolectricTestRunner.class)
public class ServicesDetailsActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
    }

    /** Riyadh's services, as the provinces list opens them, and the details of the row at position. */
    private static ServicesDetailsActivity details(int position) throws Exception {
        // The list must be built first because open needs its row to produce the intent with ID,
        // email and rating extras.
        ServiceListActivity services = startList(new Intent().putExtra("fragmentId", 12).putExtra("ID", 1)
                .putExtra("Title", "Customer service Riyadh"));
        ServicesDetailsActivity screen = Robolectric.buildActivity(ServicesDetailsActivity.class, open(services, position)).setup().get();
        // Advances the main looper by one second so the details request completes before callers
        // read the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    /** What a user's tap on the bar does. */
    private static RatingBar rate(ServicesDetailsActivity screen, float stars) {
        RatingBar bar = screen.findViewById(R.id.rating_bar);
        bar.setRating(stars);
        // setRating alone reports the change with fromUser false, so the listener is called
        // directly with true, as a real tap would.
        bar.getOnRatingBarChangeListener().onRatingChanged(bar, stars, true);
        return bar;
    }

    @Test
    public void aSignedInUserRatesAServiceCentre() throws Exception {
        TestSupport.signInOmar();
        ServicesDetailsActivity screen = details(1);
        // Three stars must give the thank-you toast, then the list's row 1 average must become 3
        // and the progress dialog be closed.
        rate(screen, 3f);
        assertEquals(screen.getString(R.string.thank_you_for_feedback), ShadowToast.getTextOfLatestToast());

        RatingBar average = row(ServiceListActivity.getInstance(), 1).findViewById(R.id.rating_bar);
        TestSupport.idleUntil(() -> average.getRating() == 3f);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aGuestIsToldToLogInAndAFailurePutsTheBarBack() throws Exception {
        ServicesDetailsActivity guest = details(0);
        // For a guest, the bar must be back at 0 as soon as rate returns, with a login toast.
        assertEquals(0f, rate(guest, 2f).getRating(), 0f);
        assertEquals(guest.getString(R.string.please_login_before_you_can_use_this_feature),
                ShadowToast.getTextOfLatestToast());

        TestSupport.signInOmar();
        ServicesDetailsActivity screen = details(0);
        RatingBar bar = screen.findViewById(R.id.rating_bar);
        // The signed-in user's earlier rating is expected to show as 4.
        assertEquals(4f, bar.getRating(), 0f);
        TestSupport.setOnline(false);
        // Offline, the rating of 1 fails and the bar must return to the previous 4.
        rate(screen, 1f);
        TestSupport.idleUntil(() -> bar.getRating() == 4f);
    }

    @Test
    public void theMessageFormRefusesEmptyFieldsAndSends() throws Exception {
        TestSupport.signInOmar();
        ServicesDetailsActivity screen = details(0);
        shadowOf(screen).clickMenuItem(R.id.action_send_msg);
        screen.getSupportFragmentManager().executePendingTransactions();
        SendEmailDialogFragment form = (SendEmailDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag(SendEmailDialogFragment.class.getSimpleName());
        View view = form.getView();
        TextInputLayout name = view.findViewById(com.renvodor.common.R.id.name_wrapper);
        TextInputLayout msg = view.findViewById(com.renvodor.common.R.id.msg_wrapper);
        // The name field is prefilled from the signed-in account, and the recipient comes from the
        // intent's seller email.
        assertEquals("Omar Khalid", name.getEditText().getText().toString());
        assertEquals("care.riyadh@pharmacy.example", form.recipientEmail);

        // Whitespace only counts as empty: the error is set and no progressSendMail fragment
        // appears, so nothing was sent.
        msg.getEditText().setText("   ");
        TestSupport.click(view.findViewById(com.renvodor.common.R.id.account_edit_confirm_button));
        assertEquals(screen.getString(R.string.Required_field), msg.getError().toString());
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("progressSendMail"));

        msg.getEditText().setText("When do you open on Fridays?");
        TestSupport.click(view.findViewById(com.renvodor.common.R.id.account_edit_confirm_button));
        // The progress dialog is a MaterialDialog too: wait for the one with the success title.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().length() > 0);
        MaterialDialog done = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.success_dialog_title), done.getTitleView().getText().toString());
        // The success dialog's positive button must close the form; either check covers the form
        // being mid-removal or already gone.
        done.getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isRemoving() || !form.isAdded());
    }

    @Test
    public void theMessageFormStillSendsAfterARotation() throws Exception {
        TestSupport.signInOmar();
        ActivityController<ServicesDetailsActivity> controller = Robolectric.buildActivity(ServicesDetailsActivity.class,
                open(startList(new Intent().putExtra("fragmentId", 12).putExtra("ID", 1)), 0)).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.action_send_msg);
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // Recreating with the form open means the form must be fetched from the new activity's
        // fragment manager; it must still send and reach the success dialog.
        ServicesDetailsActivity screen = controller.recreate().get();
        View view = screen.getSupportFragmentManager().findFragmentByTag(SendEmailDialogFragment.class.getSimpleName()).getView();
        ((TextInputLayout) view.findViewById(com.renvodor.common.R.id.msg_wrapper)).getEditText().setText("Is there parking?");
        TestSupport.click(view.findViewById(com.renvodor.common.R.id.account_edit_confirm_button));
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().length() > 0);
        assertEquals(screen.getString(R.string.success_dialog_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }
}
