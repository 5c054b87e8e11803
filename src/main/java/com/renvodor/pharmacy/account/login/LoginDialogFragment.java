package com.renvodor.pharmacy.account.login;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.callbacks.PasswordRevealTouchListener;
import com.renvodor.pharmacy.callbacks.SafeClickListener;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Login dialog: signs a user in with email and password, or at once with the email and hash of a
 * login link. On success the user info the server answers is stored, the drawer header refreshed,
 * the dialog closed and the listener (if any) called with that user info. On failure the form shows
 * an error and nothing is stored.
 */
public class LoginDialogFragment extends DialogFragment {

    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private TextView errorText;
    private Button loginButton;

    private LoginSuccessListener listener;
    // Email first, then hash, as MainActivity.loginWithLink passes them; null for the form login.
    private String[] emailAndHash;
    // True until the link login has an answer; a request cancelled in onStop is sent again in onStart.
    private boolean linkPending = false;

    public CommonApplication app;
    private ProgressDialogFragment progressHelper;

    public interface LoginSuccessListener {
        void onLoginSuccess(String userInfo);
    }

    public static LoginDialogFragment newInstance(LoginSuccessListener listener) {
        return newInstance(listener, null);
    }

    public static LoginDialogFragment newInstance(LoginSuccessListener listener, String[] emailAndHash) {
        LoginDialogFragment fragment = new LoginDialogFragment();
        fragment.listener = listener;
        fragment.emailAndHash = emailAndHash;
        fragment.linkPending = emailAndHash != null;
        return fragment;
    }

    /**
     * Clears the stored user info.
     */
    public static void logout() {
        CommonApplication.saveUserInfo(null);
        MainActivity.refreshDrawerHeaderStatic();
        MainActivity.refreshCartCountStatic();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (CommonApplication) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, R.style.AppTheme_Dialog);
        progressHelper = new ProgressDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("%s - OnCreateView", this.getClass().getSimpleName());
        View view = inflater.inflate(R.layout.dialog_login, container, false);

        TextView titleText = (TextView) view.findViewById(R.id.login_title);
        titleText.setTypeface(FontLoader.getLocalizedTypeface(app, "Bold"));

        emailLayout = (TextInputLayout) view.findViewById(R.id.login_email_wrapper);
        passwordLayout = (TextInputLayout) view.findViewById(R.id.login_password_wrapper);
        emailLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        passwordLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));

        // Holding the reveal text shows the password; releasing it hides the password again.
        EditText passwordEdit = (EditText) view.findViewById(R.id.login_password_et);
        view.findViewById(R.id.login_password_reveal)
                .setOnTouchListener(new PasswordRevealTouchListener(passwordEdit));

        errorText = (TextView) view.findViewById(R.id.login_error);

        // A link login starts with the link's email in the form, so a failed link leaves only the
        // password to type.
        if (emailAndHash != null) {
            CommonApplication.setInputText(emailLayout, emailAndHash[0]);
        }

        loginButton = (Button) view.findViewById(R.id.login_button);
        loginButton.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        loginButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Both fields are checked, so each empty one shows its error; nothing is sent then.
                String requiredField = getString(R.string.Required_field);
                boolean emailValid = CommonApplication.validateInput(emailLayout, requiredField);
                boolean passwordValid = CommonApplication.validateInput(passwordLayout, requiredField);
                if (emailValid && passwordValid) {
                    Map<String, String> params = new HashMap<>();
                    params.put("Email", CommonApplication.getInputText(emailLayout));
                    params.put("Password", CommonApplication.getInputText(passwordLayout));
                    sendLogin("restapi/Users/Login", params, R.string.login_wrong_credentials);
                }
            }

            @Override
            public void onDebouncedClickWithData(View v, JSONObject data) {

            }
        });

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A link logs in at once, without the form.
        if (linkPending) {
            Map<String, String> params = new HashMap<>();
            params.put("Email", emailAndHash[0]);
            params.put("Hash", emailAndHash[1]);
            sendLogin("restapi/Users/LoginByHash", params, R.string.login_link_failed);
        }
    }

    /**
     * Posts the login. The server answers the user info object, or HTTP 401 for wrong credentials.
     *
     * @param path           Path after getAppId().
     * @param params         Email with Password or Hash.
     * @param wrongMessageId Message shown when the server refuses the credentials.
     */
    private void sendLogin(String path, Map<String, String> params, final int wrongMessageId) {
        errorText.setVisibility(View.GONE);
        progressHelper.show(getActivity().getSupportFragmentManager(), "progressLogin");

        String url = app.getAppId() + path;
        // Not kept: the answer and its key hold the user's credentials.
        CacheStringRequest request = new CacheStringRequest(Request.Method.POST, params, true, false,
                app, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                linkPending = false;
                CommonApplication.saveUserInfo(response);
                hideProgress();
                LoginDialogFragment.this.dismiss();
                MainActivity.refreshDrawerHeaderStatic();
                if (listener != null) {
                    listener.onLoginSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                linkPending = false;
                hideProgress();
                // 401 means the server refused the credentials; anything else is a failed request.
                boolean refused = error.networkResponse != null && error.networkResponse.statusCode == 401;
                errorText.setText(refused ? wrongMessageId : R.string.login_failed);
                errorText.setVisibility(View.VISIBLE);
            }
        });
        // One try only, so a login is never posted twice.
        request.setRetryPolicy(CommonApplication.createRetryPolicy());
        // This tag must match the string used in onStop.
        VolleySingleton.getInstance(app).addToRequestQueueWithTag(request, "login_requests");
    }

    private void hideProgress() {
        if (progressHelper != null && progressHelper.isAdded()) {
            progressHelper.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled request calls neither listener, so its progress is closed here.
        VolleySingleton.getInstance(app).getRequestQueue().cancelAll("login_requests");
        hideProgress();
    }

}
