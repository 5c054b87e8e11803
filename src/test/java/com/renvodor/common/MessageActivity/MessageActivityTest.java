/*
 * Drives MessageActivity the way the app does, starting from MainActivity.showMessages. openChat
 * builds the main screen, takes the intent it recorded and builds the chat from it, so the chat
 * gets the same extras it gets in the app. The helpers read rows through the list adapter, report
 * which drawable a row's status icon was loaded from, and send text through the field and the send
 * button. The tests cover a signed-in send followed by polling, the absence of polls while paused,
 * blank and offline refusals, a message the server refuses, leaving the screen at once, and a
 * guest being sent to log in.
 */
package com.renvodor.common.MessageActivity;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The "contact us" chat, as seed user 2 (Omar), whose conversation no other test reads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class MessageActivityTest {

    @Before
    public void setUp() throws Exception {
        // Every screen here loads from the server, so each test first waits for it to be
        // reachable.
        TestSupport.awaitServer();
    }

    /** The chat as the main screen starts it (the drawer's and the inquiries tile's handler). */
    private static ActivityController<MessageActivity> openChat() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showMessages();
        // Robolectric only records the started intent, so the chat activity is built from it by
        // hand.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().visible();
    }

    /** The row the chat draws for position. */
    private static View row(MessageActivity chat, int position) {
        ListView list = chat.findViewById(R.id.browser_sub_list_view);
        // A null convertView makes the adapter inflate a new row, so any position in the data can
        // be read even if the ListView has not laid it out.
        return list.getAdapter().getView(position, null, list);
    }

    private static int statusIcon(View row) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so the result
        // can be compared with R.drawable constants.
        return shadowOf(((ImageView) row.findViewById(R.id.user_reply_status)).getDrawable()).getCreatedFromResId();
    }

    private static void send(MessageActivity chat, String text) {
        EditText field = chat.findViewById(R.id.chat_edit_text1);
        field.setText(text);
        chat.findViewById(R.id.fab).performClick();
        // The field is expected to clear on every click, including refused blank and offline
        // sends, which the second test relies on.
        assertEquals("", field.getText().toString());
    }

    @Test
    public void loadsPollsAndSendsAMessage() throws Exception {
        TestSupport.signInOmar();
        ActivityController<MessageActivity> controller = openChat();
        MessageActivity chat = controller.get();
        // The progress header going GONE marks the end of the first load, so the title and spinner
        // are filled by then.
        TestSupport.idleUntil(() -> chat.findViewById(R.id.linlaHeaderProgress).getVisibility() == View.GONE);
        assertEquals("Contact us", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        Spinner types = chat.findViewById(R.id.category_sort_spinner);
        assertEquals(2, types.getAdapter().getCount());
        assertNotNull(TestSupport.findText(types.getAdapter().getView(0, null, types), "Inquiries"));
        assertNotNull(TestSupport.findText(types.getAdapter().getView(1, null, types), "Medical consultations"));

        // The nanoTime suffix makes the text unique on each run, so the later lookup cannot match
        // a message an earlier run stored.
        String text = "Is the vitamin D offer still on? " + System.nanoTime();
        send(chat, text);
        // The message just sent is the last entry of messageArray, and it is shown before any
        // answer arrives.
        int last = chat.messageArray.length() - 1;
        // Shown at once, waiting.
        assertEquals(text, ((TextView) row(chat, last).findViewById(R.id.textview_message)).getText().toString());
        assertEquals(R.drawable.ic_access_time, statusIcon(row(chat, last)));
        // Then replaced by the message the server stored.
        TestSupport.idleUntil(() -> chat.pendingMessages.isEmpty());
        // A MessageID above zero shows the local entry was replaced by the record the server
        // returned.
        assertTrue(chat.messageArray.getJSONObject(last).getInt("MessageID") > 0);
        assertEquals(R.drawable.message_got_receipt_from_server, statusIcon(row(chat, last)));

        // The next poll, 5 seconds on, brings the conversation with the message in it.
        JSONArray sent = chat.messageArray;
        // This is a reference comparison: a poll is expected to replace messageArray with a new
        // array, so a different object means a poll has answered.
        TestSupport.idleUntil(() -> chat.messageArray != sent);
        assertEquals(text, chat.messageArray.getJSONObject(chat.messageArray.length() - 1).getString("MessageDetails"));

        // No polls while the screen is not shown.
        controller.pause();
        JSONArray shown = chat.messageArray;
        // Advancing the main looper clock by 11 seconds passes two 5-second poll intervals; the
        // extra 500 ms gives any request that did start time to land before the identity check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TestSupport.idleFor(500);
        assertSame(shown, chat.messageArray);
    }

    @Test
    public void refusesBlankAndOfflineMessagesAndAFailedSendDoesNotStopPolling() throws Exception {
        // A user the server does not know: it answers an empty conversation and refuses the message.
        CommonApplication.saveUserInfo("{\"UserID\":\"99\",\"Hash\":\"0\"}");
        TestSupport.setOnline(false);
        MessageActivity chat;
        // The finally block turns the network back on even if an assertion fails, so later tests
        // do not start offline.
        try {
            chat = openChat().get();
            TextView empty = chat.findViewById(R.id.empty_view_text);
            TestSupport.idleUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals("No internet connection", empty.getText().toString());
            send(chat, "Hello");
            // An offline send shows a toast and adds no entry to messageArray.
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
            assertEquals(0, chat.messageArray.length());
        } finally {
            TestSupport.setOnline(true);
        }
        // Whitespace-only text is refused even when online, leaving messageArray empty.
        send(chat, "   ");
        assertEquals(0, chat.messageArray.length());

        send(chat, "Hello");
        // The online send waits in pendingMessages until the server answers.
        assertEquals(1, chat.pendingMessages.size());
        TestSupport.idleUntil(() -> chat.pendingMessages.isEmpty());
        // The unsent row goes with the next poll.
        TestSupport.idleUntil(() -> chat.messageArray.length() == 0);
    }

    @Test
    public void leavingAtOnceDoesNotCrash() throws Exception {
        TestSupport.signInOmar();
        // Pause, stop and destroy run before the first load can finish; idling afterwards lets any
        // late callback reach the destroyed activity, and the test passes if nothing throws.
        openChat().pause().stop().destroy();
        TestSupport.idleFor(500);
    }

    @Test
    public void aGuestIsAskedToLogInFirst() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showMessages();
        // Runs the pending fragment transaction, so the login dialog can be found by its tag on
        // the next lines.
        main.getSupportFragmentManager().executePendingTransactions();
        // A guest gets no chat activity, only the login dialog.
        assertNull(shadowOf(main).getNextStartedActivity());
        Fragment login = main.getSupportFragmentManager().findFragmentByTag(LoginDialogFragment.class.getSimpleName());
        assertNotNull(login);
    }
}
