/*
 * Robolectric tests of the account dialog that MainActivity.showAccount opens for a stored user.
 * setUp keeps the ActivityController so tests can recreate, pause, stop, restart and resume the
 * same activity. openAccount shows the dialog, waits for the user info section to turn visible,
 * then passes the button guard. Several tests steer HTTP by setting the http.proxyPort system
 * property: to a ServerSocket that listens but never replies, to a local HttpServer that answers
 * with HTML, or back to the "server.port" property. They then check that the "progressAccount"
 * fragment is taken down and that the shown or stored user is as expected.
 */
package com.renvodor.pharmacy.account;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.sun.net.httpserver.HttpServer;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The account dialog, as the drawer's header row opens it for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        // The controller, not just the activity, is kept because recreate, pause, stop, restart
        // and resume are called on it later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Opens the account and waits for the user's info from the server. */
    private View openAccount() throws Exception {
        main.showAccount();
        shadowOf(Looper.getMainLooper()).idle();
        final View account = main.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
        // The user info section turning visible is the signal that the server reply was applied;
        // the field assertions depend on this wait.
        TestSupport.idleUntil(() -> account.findViewById(R.id.account_user_info).getVisibility() == View.VISIBLE);
        // Past the buttons' 800 ms guard against double taps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return account;
    }

    private static String text(View view, int id) {
        // Looks the TextView up by id under the given view and returns its text as a String.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsUserAndUpdateOpensDetailsForm() throws Exception {
        TestSupport.signInSara();
        View account = openAccount();
        assertEquals("Sara Ahmed", text(account, R.id.account_name));
        assertEquals("Olaya Street 12, Riyadh", text(account, R.id.account_address));
        assertEquals("sara@example.com", text(account, R.id.account_email));
        assertEquals("0501234567", text(account, R.id.account_phone));
        // This app's API key keeps "my orders" hidden.
        assertEquals(View.GONE, account.findViewById(R.id.account_my_orders).getVisibility());

        account.findViewById(R.id.account_update).performClick();
        // Runs the committed transactions at once, so the tag lookups below see the details form
        // replacing the account dialog.
        main.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AccountDetailsFragment"));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AccountFragment"));
    }

    @Test
    public void turningTheScreenKeepsTheUserShown() throws Exception {
        TestSupport.signInSara();
        openAccount();
        // recreate builds a new MainActivity, so main is fetched again; the old reference would
        // point to the destroyed instance.
        controller.recreate();
        main = controller.get();
        // The name is read straight after recreation with no wait, so the user must already be
        // shown on the recreated dialog.
        View account = main.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
        assertEquals("Sara Ahmed", text(account, R.id.account_name));
    }

    @Test
    public void turningTheScreenWhileLoadingTakesTheProgressDown() throws Exception {
        TestSupport.signInSara();
        // The socket listens but never writes, so the load is still pending when the activity is
        // recreated; leaving the block closes the socket and ends that connection.
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            main.showAccount();
            main.getSupportFragmentManager().executePendingTransactions();
            controller.recreate();
        }
        main = controller.get();
        // Waits for the progress fragment from the interrupted load to be removed in the recreated
        // activity.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("progressAccount") == null);
        View account = main.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
        assertEquals("Sara Ahmed", text(account, R.id.account_name));
    }

    @Test
    public void logOutClearsStoredUserAndTheDrawerShowsTheGuest() throws Exception {
        TestSupport.signInSara();
        RecyclerView drawer = main.findViewById(R.id.drawerList);
        TextView badge = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_cart).getActionView().findViewById(R.id.shopping_cart_notify);
        // Both refreshes are triggered and waited for, so the header name and cart badge are
        // filled first and the later "Hello" and GONE results can only come from logging out.
        MainActivity.refreshDrawerHeaderStatic();
        MainActivity.refreshCartCountStatic();
        TestSupport.idleUntil(() -> "Sara Ahmed".equals(text(drawer.getLayoutManager().findViewByPosition(0), R.id.title_name))
                && badge.getVisibility() == View.VISIBLE);
        View account = openAccount();
        account.findViewById(R.id.account_login_logout_btn).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // Logging out clears the stored user and dismisses the dialog in the same step; the header
        // and badge are then checked as updated afterwards.
        assertNull(CommonApplication.getUserInfo());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("AccountFragment"));
        TestSupport.idleUntil(() -> "Hello".equals(text(drawer.getLayoutManager().findViewByPosition(0), R.id.title_name)));
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void userUnknownToServerIsSignedOut() throws Exception {
        // Stores a user with id 99, which the server's data does not contain.
        CommonApplication.saveUserInfo("{\"UserID\":\"99\",\"Hash\":\"0\"}");
        main.showAccount();
        // The dialog closing is the point where the server's rejection has been handled; only then
        // is the stored user expected to be gone.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("AccountFragment") == null);
        assertNull(CommonApplication.getUserInfo());
    }

    @Test
    public void replyThatIsNotJsonTakesTheProgressDown() throws Exception {
        TestSupport.signInSara();
        // Set only after the reply is written, so the wait below cannot pass on the progress
        // fragment being absent before the server answered.
        AtomicBoolean answered = new AtomicBoolean();
        // Port 0 asks for any free port; the real one is read back from getAddress for the proxy
        // property.
        HttpServer errorPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        errorPage.createContext("/", exchange -> {
            byte[] page = "<html><body>Service unavailable</body></html>".getBytes("UTF-8");
            // Status 200 with an HTML body makes the failure one of reading the reply, not an HTTP
            // error status.
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
            answered.set(true);
        });
        errorPage.start();
        System.setProperty("http.proxyPort", String.valueOf(errorPage.getAddress().getPort()));
        try {
            main.showAccount();
            main.getSupportFragmentManager().executePendingTransactions();
            // The progress fragment must exist right after the transactions run, so its later
            // removal is an observed change.
            assertNotNull(main.getSupportFragmentManager().findFragmentByTag("progressAccount"));
            TestSupport.idleUntil(() -> answered.get() && main.getSupportFragmentManager().findFragmentByTag("progressAccount") == null);
        } finally {
            // Stopping in finally frees the port and the server thread even if the wait above
            // fails.
            errorPage.stop(0);
        }
    }

    @Test
    public void loadCancelledByLeavingIsSentAgainOnReturn() throws Exception {
        TestSupport.signInSara();
        try (ServerSocket silent = new ServerSocket(0)) {
            // The server has the request but no answer yet when the user leaves the app.
            System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
            main.showAccount();
            main.getSupportFragmentManager().executePendingTransactions();
            // The activity is paused and stopped while the request is still unanswered, and the
            // silent socket closes after that.
            controller.pause().stop();
        }
        // Points HTTP back at the test server, whose port is kept in the "server.port" property.
        System.setProperty("http.proxyPort", System.getProperty("server.port"));
        controller.restart().resume();
        View account = main.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
        // Waits for both the user info and the progress fragment's removal, which only a load sent
        // again after resume can bring about.
        TestSupport.idleUntil(() -> account.findViewById(R.id.account_user_info).getVisibility() == View.VISIBLE
                && main.getSupportFragmentManager().findFragmentByTag("progressAccount") == null);
        assertEquals("Sara Ahmed", text(account, R.id.account_name));
    }
}
