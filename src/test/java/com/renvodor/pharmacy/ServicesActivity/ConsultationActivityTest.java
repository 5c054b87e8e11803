/*
 * Drives ConsultationActivity under Robolectric through three stages: its clinics list, one
 * clinic's question thread, and the add-question dialog, each checked against the expected seed
 * data. The helpers chain together: start builds the activity from an intent and waits for an
 * exact row count; clinic opens the clinics list (fragmentId 29) and replays a row's click intent
 * to reach the questions screen (fragmentId 30). askPaediatrics skips the list with a fixed
 * intent, opens the form, can recreate the activity, and submits. Signed-in and offline state is
 * set through TestSupport before the screens are built, and row, text and open come from
 * ServiceListActivityTest.
 */
package com.renvodor.pharmacy.ServicesActivity;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renvodor.TestSupport;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.renvodor.pharmacy.ServicesActivity.ServiceListActivityTest.open;
import static com.renvodor.pharmacy.ServicesActivity.ServiceListActivityTest.row;
import static com.renvodor.pharmacy.ServicesActivity.ServiceListActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Clinics, a clinic's questions and replies, and asking a question. */
@RunWith(RobolectricTestRunner.class)
public class ConsultationActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
    }

    /**
     * The wait needs all three conditions because the adapter can exist and report the count
     * before the RecyclerView has laid out children, and row() only finds laid-out holders. With
     * rows 0 it waits for an adapter-backed empty list, which is what the dermatology clinic is
     * expected to show.
     */
    private static ConsultationActivity start(Intent intent, int rows) throws Exception {
        ConsultationActivity activity = Robolectric.buildActivity(ConsultationActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.category_products_recycler);
        TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return activity;
    }

    /** The clinic at position, opened from the clinics list as the consultations tile opens it. */
    private static ConsultationActivity clinic(int position, int rows) throws Exception {
        // The clinics list must show exactly three rows; the tests pick position 0 (general) and 2
        // (dermatology).
        ConsultationActivity clinics = start(new Intent().putExtra("fragmentId", 29).putExtra("Title", "Consultations"), 3);
        // The click is not launched by Robolectric, so the returned intent is started again below
        // to get the questions screen.
        Intent questions = open(clinics, position);
        assertEquals(30, questions.getIntExtra("fragmentId", 0));
        return start(questions, rows);
    }

    @Test
    public void aClinicShowsItsQuestionsAndReplies() throws Exception {
        // Clinic 0 is expected to hold two questions, row 0 still unanswered and row 1 answered.
        ConsultationActivity general = clinic(0, 2);
        assertEquals("General Medicine", text(general.getWindow().getDecorView(), R.id.title));
        View pending = row(general, 0), answered = row(general, 1);
        assertEquals("How long should I take vitamin D?", text(pending, R.id.textview_message_ask));
        // The outgoing bubble's visibility is what tells the rows apart: GONE on the pending
        // question, VISIBLE on the answered one, which also shows a time.
        assertEquals(View.GONE, pending.findViewById(R.id.outgoing_layout_bubble).getVisibility());
        assertEquals(View.VISIBLE, answered.findViewById(R.id.outgoing_layout_bubble).getVisibility());
        assertEquals("2024-03-01 12:30", text(answered, R.id.textview_time));
    }

    @Test
    public void aSignedInUserAsksAQuestion() throws Exception {
        TestSupport.signInOmar();
        ConsultationActivity dermatology = clinic(2, 0);
        // clickMenuItem only schedules the dialog fragment; executePendingTransactions commits it
        // so the tag lookup below finds it with a view.
        shadowOf(dermatology).clickMenuItem(R.id.action_add);
        dermatology.getSupportFragmentManager().executePendingTransactions();
        View form = dermatology.getSupportFragmentManager()
                .findFragmentByTag(AddConsultationDialogFragment.class.getSimpleName()).getView();
        // Saving with the details empty must keep the form open and set Required_field on the
        // details wrapper.
        TestSupport.click(form.findViewById(R.id.dialog_update_cart_item_save_btn));
        TextInputLayout details = form.findViewById(R.id.details_wrapper);
        assertEquals(dermatology.getString(R.string.Required_field), details.getError().toString());

        details.getEditText().setText("Is this rash an allergy?");
        TestSupport.click(form.findViewById(R.id.dialog_update_cart_item_save_btn));
        RecyclerView list = dermatology.findViewById(R.id.category_products_recycler);
        // The clinic started with zero rows, so a single child means the submitted question came
        // back into the list.
        TestSupport.idleUntil(() -> list.getChildCount() == 1);
        assertEquals("Is this rash an allergy?", text(row(dermatology, 0), R.id.textview_message_ask));
        assertEquals(dermatology.getString(R.string.thank_you_you_will_be_answered_as_soon_as_possible),
                text(dermatology.getWindow().getDecorView(), android.support.design.R.id.snackbar_text));
    }

    @Test
    public void aFailedQuestionShowsTheErrorDialog() throws Exception {
        TestSupport.signInOmar();
        ConsultationActivity general = clinic(0, 2);
        shadowOf(general).clickMenuItem(R.id.action_add);
        general.getSupportFragmentManager().executePendingTransactions();
        View form = general.getSupportFragmentManager()
                .findFragmentByTag(AddConsultationDialogFragment.class.getSimpleName()).getView();
        ((TextInputLayout) form.findViewById(R.id.details_wrapper)).getEditText().setText("Any news?");
        // Going offline only after the form is filled makes the submission itself the step that
        // fails.
        TestSupport.setOnline(false);
        TestSupport.click(form.findViewById(R.id.dialog_update_cart_item_save_btn));
        // The progress dialog is a MaterialDialog too: wait for the one with a title.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().length() > 0);
        assertEquals(general.getString(R.string.error_dialog_title),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
    }

    @Test
    public void aGuestGetsTheLoginDialog() throws Exception {
        // No sign-in here, so the add action is expected to open the login dialog and toast the
        // session-expired text instead of the form.
        ConsultationActivity general = clinic(0, 2);
        shadowOf(general).clickMenuItem(R.id.action_add);
        general.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(general.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getSimpleName()));
        assertEquals(general.getString(R.string.Your_session_has_expired_Please_log_in_again),
                ShadowToast.getTextOfLatestToast());
    }

    /** Paediatrics, signed in, with the question form open and filled in. */
    private static ActivityController<ConsultationActivity> askPaediatrics(String question, boolean rotate) throws Exception {
        // Waiting on items rather than child count means Paediatrics must already hold at least
        // one question before the form is opened.
        TestSupport.signInOmar();
        ActivityController<ConsultationActivity> controller = Robolectric.buildActivity(ConsultationActivity.class, PAEDIATRICS).setup();
        TestSupport.idleUntil(() -> controller.get().items.length() > 0);
        shadowOf(controller.get()).clickMenuItem(R.id.action_add);
        controller.get().getSupportFragmentManager().executePendingTransactions();
        // recreate comes after the dialog is committed and before typing, so the text goes into
        // the form the fragment manager restored on the new activity.
        if (rotate) controller.recreate();
        View form = controller.get().getSupportFragmentManager()
                .findFragmentByTag(AddConsultationDialogFragment.class.getSimpleName()).getView();
        ((TextInputLayout) form.findViewById(R.id.details_wrapper)).getEditText().setText(question);
        TestSupport.click(form.findViewById(R.id.dialog_update_cart_item_save_btn));
        return controller;
    }

    /**
     * Goes straight to the questions mode for clinic ID 602 without the clinics list; being static
     * final it is ready before any test runs.
     */
    private static final Intent PAEDIATRICS = new Intent().putExtra("fragmentId", 30).putExtra("ID", 602).putExtra("Title", "Paediatrics");

    private static boolean asked(ConsultationActivity clinic, String question) throws Exception {
        // Only item 0 is checked, so the new question must be first in items; its text sits under
        // the ConsultationDetails key.
        return clinic.items.length() > 0 && clinic.items.getJSONObject(0).getString("ConsultationDetails").equals(question);
    }

    @Test
    public void aQuestionAskedAfterARotationGoesToItsClinic() throws Exception {
        ConsultationActivity rotated = askPaediatrics("Is honey safe for a baby?", true).get();
        // Waiting for the form to leave the rotated activity's fragment manager shows the result
        // reached the new instance, not the destroyed one.
        TestSupport.idleUntil(() -> rotated.getSupportFragmentManager()
                .findFragmentByTag(AddConsultationDialogFragment.class.getSimpleName()) == null);
        // The turned screen is told, thanks the user and lists the question under its clinic.
        TestSupport.idleUntil(() -> "Thank you, you will be answered as soon as possible".equals(TestSupport.snackbarText(rotated)));
        TestSupport.idleUntil(() -> asked(rotated, "Is honey safe for a baby?"));
    }

    @Test
    public void aQuestionSentJustBeforeLeavingTheAppIsAnsweredOnReturn() throws Exception {
        ActivityController<ConsultationActivity> controller = askPaediatrics("Which vaccines are due at one year?", false);
        // Pausing and stopping right after submitting, then idling a second, lets the reply arrive
        // while the activity is stopped; after restart the question must be listed and the form
        // gone.
        controller.pause().stop();
        TestSupport.idleFor(1000);
        controller.restart().start().resume();
        ConsultationActivity clinic = controller.get();
        TestSupport.idleUntil(() -> asked(clinic, "Which vaccines are due at one year?"));
        assertNull(clinic.getSupportFragmentManager().findFragmentByTag(AddConsultationDialogFragment.class.getSimpleName()));
    }
}
