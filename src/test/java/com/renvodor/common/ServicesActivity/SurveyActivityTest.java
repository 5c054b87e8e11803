/*
 * Drives the survey screen under Robolectric against the server that TestSupport waits for. Each
 * test builds the activity with the same two extras and waits until the recycler has bound its
 * four question rows, then reads or sets answers through each row's radio group. Saving goes
 * through the toolbar's save item. The tests wait for the fragment tagged survey_submit_tag to go
 * away, then open a fresh survey to see that the answer came back from the server. The last test
 * checks that a destroyed survey can be garbage collected.
 */
package com.renvodor.common.ServicesActivity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The satisfaction survey: questions with the user's answers, and saving them. */
@RunWith(RobolectricTestRunner.class)
public class SurveyActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every test loads questions from the server, so it must be reachable before any activity
        // is built.
        TestSupport.awaitServer();
    }

    /** The survey as its tile opens it, once its questions show. */
    private static SurveyActivity start() throws Exception {
        // setup() takes the activity through create, start, resume and visible, so the recycler
        // exists when the next line looks it up.
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class,
                new Intent().putExtra("fragmentId", 19).putExtra("Title", "Survey")).setup().get();
        RecyclerView list = survey.findViewById(R.id.category_products_recycler);
        // The questions arrive asynchronously, so the helper idles until exactly four rows are
        // bound; a test expecting a different number of questions must change this count.
        TestSupport.idleUntil(() -> list.getChildCount() == 4);
        return survey;
    }

    private static RadioGroup answers(SurveyActivity survey, int position) {
        RecyclerView list = survey.findViewById(R.id.category_products_recycler);
        // Only bound rows have a view holder; this works because all four rows are bound by
        // start(), otherwise findViewHolderForAdapterPosition gives null and this throws
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.welcome_radio_group);
    }

    @Test
    public void aSignedInUserAnswersAndSaves() throws Exception {
        // The signed-in user already has stored answers on the server: positive for the first
        // question, normal for the second, none for the third.
        TestSupport.signInOmar();
        SurveyActivity survey = start();
        // The radio group's parent is the row itself, which also holds the question's title text.
        assertEquals("How satisfied are you with our prices?", ((TextView) ((View) answers(survey, 0).getParent())
                .findViewById(R.id.listViewTitleText)).getText().toString());
        assertEquals(R.id.positive_radio, answers(survey, 0).getCheckedRadioButtonId());
        assertEquals(R.id.normal_radio, answers(survey, 1).getCheckedRadioButtonId());
        // -1 is the id RadioGroup reports when no button is checked.
        assertEquals(-1, answers(survey, 2).getCheckedRadioButtonId());

        // Clicking the button checks it, and this is the change the save below must send.
        answers(survey, 2).findViewById(R.id.negative_radio).performClick();
        shadowOf(survey).clickMenuItem(R.id.action_save);
        // The submit fragment stays while the request runs, so its removal marks the save as
        // finished.
        TestSupport.idleUntil(() -> survey.getSupportFragmentManager().findFragmentByTag("survey_submit_tag") == null);

        // A fresh survey reloads answers from the server, so the third answer proves the save
        // reached it, and the untouched fourth stays empty.
        SurveyActivity later = start();
        TestSupport.idleUntil(() -> answers(later, 2).getCheckedRadioButtonId() == R.id.negative_radio);
        assertEquals(-1, answers(later, 3).getCheckedRadioButtonId());
    }

    @Test
    public void aGuestIsToldToLogInAndAFailedSaveOffersRetry() throws Exception {
        // No user is signed in yet, so save only shows the login toast.
        SurveyActivity survey = start();
        shadowOf(survey).clickMenuItem(R.id.action_save);
        assertEquals(survey.getString(R.string.please_login_before_you_can_use_this_feature),
                ShadowToast.getTextOfLatestToast());

        TestSupport.signInSara();
        // Offline, the save fails and a snackbar reports it with a retry action.
        TestSupport.setOnline(false);
        answers(survey, 3).findViewById(R.id.positive_radio).performClick();
        shadowOf(survey).clickMenuItem(R.id.action_save);
        TestSupport.idleUntil(() -> survey.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(survey.getString(R.string.no_internet_connection),
                ((TextView) survey.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());

        TestSupport.setOnline(true);
        // The snackbar action repeats the save now that the network is back.
        survey.findViewById(android.support.design.R.id.snackbar_action).performClick();
        TestSupport.idleUntil(() -> survey.getSupportFragmentManager().findFragmentByTag("survey_submit_tag") == null);
        SurveyActivity later = start();
        TestSupport.idleUntil(() -> answers(later, 3).getCheckedRadioButtonId() == R.id.positive_radio);
    }

    @Test
    public void aClosedSurveyIsLetGo() throws Exception {
        // An AtomicReference lets the lambda below read the controller and also lets the test
        // clear it, which a plain local could not do because lambdas need effectively final
        // variables.
        AtomicReference<ActivityController<SurveyActivity>> survey = new AtomicReference<>(Robolectric.buildActivity(SurveyActivity.class,
                new Intent().putExtra("fragmentId", 19).putExtra("Title", "Survey")).setup());
        // surveyData is read straight from the activity; four entries means loading finished
        // before the screen is torn down.
        TestSupport.idleUntil(() -> survey.get().get().surveyData.length() == 4);
        // After destroy only this weak reference should point at the activity, so it becomes
        // collectable once nothing else holds it.
        WeakReference<SurveyActivity> closed = new WeakReference<>(survey.get().pause().stop().destroy().get());
        survey.set(null);
        // System.gc is only a request, so it is retried up to 20 times with 50 ms pauses, about a
        // second in all, stopping as soon as the activity is gone.
        for (int tries = 0; tries < 20 && closed.get() != null; tries++) {
            System.gc();
            Thread.sleep(50);
        }
        // Anything still holding the destroyed activity keeps it reachable and fails this.
        assertNull(closed.get());
    }
}
