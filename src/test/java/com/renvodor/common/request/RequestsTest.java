/*
 * Sends the app's request types through the shared Volley queue to the test server and counts what
 * reaches their listeners: every success goes to answers and every failure to errors. send() waits
 * for an expected total and then idles a little longer to show no extra delivery comes. Because
 * the lists are never cleared within a test, the counts passed to send are running totals. The
 * tests cover kept array requests with and without refresh, plain requests, and the variants that
 * join a new page to rows already held.
 */
package com.renvodor.common.request;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The rules of the app's requests, against the server stand-in: kept answers, refresh, and joined pages. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {
    private CommonApplication app;
    private String researches;
    /**
     * Shared by every request in a test and never cleared within it, so their sizes add up across
     * calls.
     */
    private final List<Object> answers = new ArrayList<>();
    private final List<VolleyError> errors = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
        // The getResearches endpoint under the app's base address returns three rows, which the
        // counts below rely on.
        researches = app.getAppId() + "restapi/getResearches";
    }

    private void send(Request<?> request, int answersAfter) throws Exception {
        VolleySingleton.getInstance(app).addToRequestQueue(request);
        // Waits for at least the expected total, then idles 200 ms more: a late extra delivery
        // would push the sum past it and fail the assert.
        TestSupport.idleUntil(() -> answers.size() + errors.size() >= answersAfter);
        TestSupport.idleFor(200);
        assertEquals("no further answers", answersAfter, answers.size() + errors.size());
    }

    private CachedJsonArrayRequest<JSONArray> kept(boolean refresh) {
        // The boolean is the refresh flag these tests vary; both listeners append to the shared
        // lists.
        return new CachedJsonArrayRequest<>(Request.Method.GET, null, refresh, app, researches, answers::add, errors::add);
    }

    @Test
    public void aKeptAnswerComesFirstUnlessRefreshedAndIsWhatOfflineGets() throws Exception {
        // Nothing is kept yet, so the first request gives one answer from the server.
        send(kept(false), 1);
        // The kept answer at once, then the server's.
        send(kept(false), 3);
        // Refresh skips the kept answer and gives only the server's: 3 + 1 = 4.
        send(kept(true), 4);
        TestSupport.setOnline(false);
        try {
            // Offline, the kept copy still arrives and the network call then fails: 4 + 1 answer +
            // 1 error = 6.
            send(kept(false), 6);
            // Five answers out of six deliveries shows the sixth was the error.
            assertEquals(5, answers.size());
            // The offline answer is the kept three-row list.
            assertEquals(3, ((JSONArray) answers.get(4)).length());
        } finally {
            // Restored in finally so later steps and tests are not left offline.
            TestSupport.setOnline(true);
        }

        // Answers that are not kept come once each.
        send(new JsonArrayRequest<JSONArray>(Request.Method.GET, null, false, app, researches, answers::add, errors::add), 7);
        // A second plain request again gives exactly one answer, so nothing was kept for the
        // first.
        send(new JsonArrayRequest<JSONArray>(Request.Method.GET, null, false, app, researches, answers::add, errors::add), 8);
    }

    @Test
    public void morePagesJoinTheCurrentRows() throws Exception {
        JSONArray current = new JSONArray().put("a row shown before");
        // With the flag true, the page's three rows are joined after the one row already shown: 1
        // + 3 = 4.
        send(new AppendJsonArrayRequest<JSONArray>(Request.Method.GET, null, true, current, app, researches, answers::add, errors::add), 1);
        JSONArray joined = (JSONArray) answers.get(0);
        assertEquals(4, joined.length());
        assertEquals("a row shown before", joined.get(0));
        // With the flag false the current rows are left out and only the page's three come back.
        send(new AppendJsonArrayRequest<JSONArray>(Request.Method.GET, null, false, current, app, researches, answers::add, errors::add), 2);
        assertEquals(3, ((JSONArray) answers.get(1)).length());

        // The feed's first two rows, then the next two joined to them.
        String feeds = app.getAppId() + "restapi/getFeedsV2/";
        send(new JsonObjectRequest<JSONObject>(Request.Method.POST, null, false, new JSONObject(), app, feeds + "0/2/", answers::add, errors::add), 3);
        JSONObject first = (JSONObject) answers.get(2);
        // The first answer is passed in as the object to join, so its data array grows from 2 rows
        // to 4.
        send(new JsonObjectRequest<JSONObject>(Request.Method.POST, null, true, first, app, feeds + "2/2/", answers::add, errors::add), 4);
        JSONArray rows = ((JSONObject) answers.get(3)).getJSONArray("data");
        assertEquals(4, rows.length());
        // The first page's rows stay first, and the last row comes from the second page.
        assertEquals("Winter flu season: how to stay well", rows.getJSONObject(0).getString("FeedTitle"));
        assertEquals("Sun care tips", rows.getJSONObject(3).getString("FeedTitle"));
    }
}
