/*
 * Robolectric tests of the account details form for the signed-in user Omar. setUp waits for the
 * test server, signs Omar in, builds MainActivity and asks it for the details form. The looper is
 * idled before the form's view is looked up by tag. field() reads the form's TextInputLayout
 * wrappers, and save() advances the main looper clock before tapping confirm. One test follows an
 * edited phone number into the stored user and into a fresh server load by the account dialog; the
 * other checks that an empty name is refused without contacting the server.
 */
package com.renvodor.pharmacy.account;

import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.TextView;

import com.renvodor.TestSupport;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;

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
import static org.robolectric.Shadows.shadowOf;

/** The account details form, as the account dialog's Update button opens it (user 2, Omar). */
@RunWith(RobolectricTestRunner.class)
public class AccountDetailsFragmentTest {

    private CommonApplication app;
    private MainActivity main;
    private View form;

    @Before
    public void setUp() throws Exception {
        TestSupport.awaitServer();
        app = (CommonApplication) RuntimeEnvironment.getApplication();
        TestSupport.signInOmar();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showAccountDetails();
        // Showing the form goes through a fragment transaction on the main looper, so the fragment
        // is only findable by tag after the looper has run its pending work.
        shadowOf(Looper.getMainLooper()).idle();
        form = main.getSupportFragmentManager().findFragmentByTag("AccountDetailsFragment").getView();
    }

    private TextInputLayout field(int id) {
        return (TextInputLayout) form.findViewById(id);
    }

    /** Taps save, past the button's 800 ms guard against double taps. */
    private void save() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        form.findViewById(R.id.account_edit_confirm_button).performClick();
    }

    @Test
    public void savesEditsToServerAndStoredUser() throws Exception {
        assertEquals("Omar Khalid", field(R.id.account_edit_name_wrapper).getEditText().getText().toString());
        assertEquals("omar@example.com", field(R.id.account_edit_email_wrapper).getEditText().getText().toString());
        field(R.id.account_edit_phone_wrapper).getEditText().setText("0550000002");
        save();
        // The form fragment going away is the only sign the save round trip finished, so the
        // stored values are read only after this wait.
        TestSupport.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("AccountDetailsFragment") == null);
        assertEquals("0550000002", app.getUserInfoValue("UserMobile"));
        // The address was never edited, yet it must still be stored after the save, so fields the
        // user left alone are kept.
        assertEquals("Tahlia Street 3, Jeddah", app.getUserInfoValue("UserAddress"));

        // The account dialog loads the user from the server again and shows the new number.
        main.showAccount();
        shadowOf(Looper.getMainLooper()).idle();
        final View account = main.getSupportFragmentManager().findFragmentByTag("AccountFragment").getView();
        TestSupport.idleUntil(() -> account.findViewById(R.id.account_user_info).getVisibility() == View.VISIBLE);
        assertEquals("0550000002", ((TextView) account.findViewById(R.id.account_phone)).getText().toString());
    }

    @Test
    public void emptyRequiredFieldIsRefused() {
        field(R.id.account_edit_name_wrapper).getEditText().setText("");
        save();
        assertEquals("Required field", field(R.id.account_edit_name_wrapper).getError().toString());
        // No "progressAccountDetails" fragment means no request was started: the empty field was
        // caught before any network call.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("progressAccountDetails"));
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("AccountDetailsFragment"));
        // The stored name is unchanged, so nothing from the refused form was written.
        assertEquals("Omar Khalid", app.getUserInfoValue("UserName"));
    }
}
