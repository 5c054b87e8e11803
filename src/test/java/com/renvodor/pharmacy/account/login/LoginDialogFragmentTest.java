/*
 * Robolectric tests of the login dialog that MainActivity.showAccount opens when no user is
 * stored. setUp builds the activity without signing in, shows the dialog, idles the looper and
 * keeps the dialog's view. logIn fills email and password through the TextInputLayout wrappers and
 * taps the login button after passing its guard. Success is seen as the account dialog replacing
 * the login dialog, stored UserID "1" with a valid hash and the drawer header showing the name.
 * The failure test covers the local required-field check and a wrong password rejected by the
 * server.
 */
package com.renvodor.pharmacy.account.login;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.account.AccountFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The login dialog, as the drawer's header row opens it for a guest. */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogFragmentTest {

    private CommonApplication app;
    private MainActivity main;
    private View form;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No user is signed in before this call, so showAccount shows the login dialog rather than
        // the account dialog.
        main.showAccount();
        shadowOf(Looper.getMainLooper()).idle();
        form = main.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment").getView();
    }

    private TextInputLayout field(int id) {
        return (TextInputLayout) form.findViewById(id);
    }

    /** Fills the form and taps log in, past the button's 800 ms guard against double taps. */
    private void logIn(String email, String password) {
        field(R.id.login_email_wrapper).getEditText().setText(email);
        field(R.id.login_password_wrapper).getEditText().setText(password);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void seedUserSignsInAndAccountOpens() throws Exception {
        logIn("sara@example.com", "sara1234");
        // The account dialog appearing marks the end of the login round trip; the stored user is
        // read only after this.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("AccountFragment") != null);
        assertEquals("1", app.getUserInfoValue("UserID"));
        // The stored hash is checked against the application, not just the presence of a UserID.
        assertTrue(CommonApplication.isUserHashValid(app));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));
        RecyclerView drawer = (RecyclerView) main.findViewById(R.id.drawerList);
        TestSupport.idleUntil(() -> "Sara Ahmed".equals(((TextView) drawer.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.title_name)).getText().toString()));
    }

    @Test
    public void emptyFieldOrWrongPasswordStoresNothing() throws Exception {
        final TextView error = (TextView) form.findViewById(R.id.login_error);
        logIn("sara@example.com", "");
        // An empty password is refused on the form itself, with the error set on its wrapper.
        assertEquals("Required field", field(R.id.login_password_wrapper).getError().toString());
        // No progress fragment means no request was sent for the empty field.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("progressLogin"));

        logIn("sara@example.com", "wrong");
        // The second try clears the previous field error before sending, so the wrapper has no
        // error now.
        assertNull(field(R.id.login_password_wrapper).getError());
        // The error label turning visible is the sign the server's rejection came back.
        TestSupport.idleUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Wrong email or password", error.getText().toString());
        assertNull(CommonApplication.getUserInfo());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("LoginDialogFragment"));
        // Dialogs are tagged with their class's simple name, the same "AccountFragment" tag other
        // tests use as a literal.
        assertNull(main.getSupportFragmentManager().findFragmentByTag(AccountFragment.class.getSimpleName()));
    }
}
