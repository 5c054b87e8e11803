/*
 * Checks the stored user record through CommonApplication's static and instance accessors, in one
 * ordered run: nothing stored, a user without a login hash, a signed-in user, then cleared. In
 * these cases getUserInfoValue gives an empty string when the user or the key is missing.
 * isUserHashValid is true only while the signed-in user is stored.
 */
package com.renvodor.common.app;

import com.renvodor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The stored user and the login state that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class CommonApplicationTest {

    @Test
    public void storedUserInfoAndLoginState() {
        CommonApplication app = (CommonApplication) RuntimeEnvironment.getApplication();
        // A fresh Robolectric application has no stored user.
        assertNull(CommonApplication.getUserInfo());
        assertEquals("", app.getUserInfoValue("UserID"));
        assertFalse(CommonApplication.isUserHashValid(app));

        // A user without the login hash is stored but not signed in; the drawer reads the same key.
        String noHash = "{\"UserID\":\"2\",\"UserName\":\"Omar Khalid\"}";
        CommonApplication.saveUserInfo(noHash);
        // The JSON string is stored exactly as given under pref_user_info.
        assertEquals(noHash, app.getPrefs().getString("pref_user_info", null));
        assertEquals("Omar Khalid", app.getUserInfoValue("UserName"));
        // A key absent from the stored JSON also reads as an empty string.
        assertEquals("", app.getUserInfoValue("SellerLogo"));
        assertFalse(CommonApplication.isUserHashValid(app));

        TestSupport.signInSara();
        assertEquals("1", app.getUserInfoValue("UserID"));
        assertTrue(CommonApplication.isUserHashValid(app));

        // Saving null removes the user, which also ends the signed-in state.
        CommonApplication.saveUserInfo(null);
        assertNull(CommonApplication.getUserInfo());
        assertFalse(CommonApplication.isUserHashValid(app));
    }
}
