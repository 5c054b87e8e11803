/*
 * Shows the signed-in user's account in a full-screen dialog: name, address, email and phone, with
 * buttons to update details, view order history and log out. When the session is valid and the
 * fragment starts fresh, it posts a user-info request, shows a progress dialog, stores the reply
 * in the application's user info and fills the views from it. After the fragment is recreated, it
 * fills the views from the stored values instead. The requested flag and the progress dialog
 * tagged "progressAccount" link onCreateView, onStop and onStart: onStop cancels the tagged
 * request, and onStart sends it again.
 */
package com.renvodor.pharmacy.account;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;
import com.renvodor.pharmacy.callbacks.SafeClickListener;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountFragment extends DialogFragment {

    private LinearLayout userInfoLayout;
    private TextView nameText;
    private TextView addressText;
    private TextView phoneText;
    private TextView emailText;
    private TextView titleText;
    private Button loginLogoutButton;
    private Button myOrdersButton;
    private Button updateButton;

    /**
     * Set to true once a load has been sent. onStop clears it only while the progress dialog is
     * still added, which means no answer has arrived yet. onStart and onCreateView check it so the
     * same load is not sent twice.
     */
    private boolean requested = false;

    /**
     * Set in onCreate from the activity's application context. It is then used for fonts, stored
     * user info, the request URL and the request queue.
     */
    public CommonApplication app;
    /**
     * Shared with the request listeners and showUserInfo, which is why they check it for null
     * before dismissing.
     */
    private ProgressDialogFragment progressHelper;


    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (CommonApplication) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);

        // no title, with the full-screen theme
        setStyle(STYLE_NO_TITLE, R.style.dialogFullscreen);
        // After the screen turns, the progress dialog shown before is restored under its tag.
        progressHelper = (ProgressDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("progressAccount");
        // A new progress dialog is made only when none is found under the tag.
        if (progressHelper == null) progressHelper = new ProgressDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // safety check
        Dialog dialog = getDialog();
        // The window is resized and animated only when getDialog() returns a dialog.
        if (dialog != null) {
            // FILL_PARENT in both directions makes the dialog window cover the whole screen.
            int width = ViewGroup.LayoutParams.FILL_PARENT;
            int height = ViewGroup.LayoutParams.FILL_PARENT;
            Window window = dialog.getWindow();
            window.setLayout(width, height);
            window.setWindowAnimations(R.style.dialogFragmentAnimation);
        }
        // A load that onStop cancelled before its answer is sent again.
        if (!requested && progressHelper.isAdded()) {
            requested = true;
            // The old progress dialog is dismissed first because loadUserInfo shows it again under
            // the same tag.
            progressHelper.dismiss();
            loadUserInfo();
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        Timber.d("%s - OnCreateView", this.getClass().getSimpleName());
        // attachToRoot is false because the DialogFragment adds the returned view itself.
        View view = inflater.inflate(R.layout.fragment_account, container, false);

        userInfoLayout = (LinearLayout) view.findViewById(R.id.account_user_info);
        nameText = (TextView) view.findViewById(R.id.account_name);
        addressText = (TextView) view.findViewById(R.id.account_address);
        emailText = (TextView) view.findViewById(R.id.account_email);
        phoneText = (TextView) view.findViewById(R.id.account_phone);

        titleText = (TextView) view.findViewById(R.id.action_bar_title);
        titleText.setTypeface(FontLoader.getLocalizedTypeface(app, "Bold"));

        updateButton = (Button) view.findViewById(R.id.account_update);
        updateButton.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        updateButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Navigation only happens when hosted by MainActivity, but dismiss() runs either way.
                if (AccountFragment.this.getActivity() instanceof MainActivity) {
                    ((MainActivity) AccountFragment.this.getActivity()).showAccountDetails();
                }
                AccountFragment.this.dismiss();

            }

            @Override
            public void onDebouncedClickWithData(View v, JSONObject data) {

            }
        });

        myOrdersButton = (Button) view.findViewById(R.id.account_my_orders);
        myOrdersButton.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        myOrdersButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (AccountFragment.this.getActivity() instanceof MainActivity) {
                    ((MainActivity) AccountFragment.this.getActivity()).showOrderHistory();
                }
                AccountFragment.this.dismiss();
            }

            @Override
            public void onDebouncedClickWithData(View v, JSONObject data) {

            }
        });

        loginLogoutButton = (Button) view.findViewById(R.id.account_login_logout_btn);
        loginLogoutButton.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        loginLogoutButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                // Logout happens only when user info is stored; otherwise the click does nothing
                // and the dialog stays open.
                if (CommonApplication.getUserInfo() != null) {
                    LoginDialogFragment.logout();
                    AccountFragment.this.dismiss();

                }
            }

            @Override
            public void onDebouncedClickWithData(View v, JSONObject data) {

            }
        });


        // With a valid hash on a fresh open, the info is loaded. After recreation,
        // savedInstanceState is non-null, so the stored values are shown and onStart resends any
        // load that onStop cancelled.
        if (CommonApplication.isUserHashValid(app)) {
            if (savedInstanceState == null && !requested) {
                requested = true;
                loadUserInfo();
            } else {
                showUserInfo();
            }
        } else {
            // An expired session shows a toast and logs out, but the dialog is not dismissed here,
            // so the views keep their layout defaults.
            Toast.makeText(getActivity(), R.string.Your_session_has_expired_Please_log_in_again, Toast.LENGTH_LONG).show();
            LoginDialogFragment.logout();
        }

        return view;
    }

    private void loadUserInfo() {
        // The progress dialog is shown under the same tag that onCreate looks up, so it can be
        // found after recreation.
        progressHelper.show(getActivity().getSupportFragmentManager(), "progressAccount");
        Map<String, String> params = new HashMap<>();
        // The user id comes from the stored user info and is posted as the only parameter.
        params.put("UserID", app.getUserInfoValue("UserID"));
        // The endpoint path is appended directly to the app id.
        String url = app.getAppId() + "restapi/getUserInfo";
        CacheStringRequest request = new CacheStringRequest(Request.Method.POST, params, true,
                app, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObj = new JSONObject(response);
                    // optString gives an empty string when "state" is missing, so only an explicit
                    // "1" counts as success.
                    if (responseObj.optString("state").equals("1")) {
                        // The stored info is cleared before the "data" string is saved.
                        // showUserInfo then reads the new values back through getUserInfoValue.
                        CommonApplication.saveUserInfo(null);
                        CommonApplication.saveUserInfo(responseObj.optString("data"));
                        showUserInfo();
                        if (progressHelper != null) progressHelper.dismiss();
                    } else {
                        // Any other state clears the stored info and closes the account dialog
                        // along with the progress dialog.
                        CommonApplication.saveUserInfo(null);
                        if (progressHelper != null) progressHelper.dismiss();
                        AccountFragment.this.dismiss();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not JSON, such as an error page, is handled as a network error.
                    if (progressHelper != null) progressHelper.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    if (progressHelper != null) progressHelper.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The request is tagged "account_requests" so that onStop can cancel it with cancelAll.
        VolleySingleton.getInstance(app).addToRequestQueueWithTag(request, "account_requests");
    }

    private void showUserInfo() {
        // showUserInfo runs only with a valid session, so the button is labelled for logging out.
        loginLogoutButton.setText(getString(R.string.Log_out));

        userInfoLayout.setVisibility(View.VISIBLE);
        updateButton.setVisibility(View.VISIBLE);

        // For one specific API key, the orders button is never made visible, so it keeps the
        // layout's visibility.
        if (!app.getApiKey().equals("pharmacy.pharmacyworld")) {
            myOrdersButton.setVisibility(View.VISIBLE);
        }

        // The fields show whatever user info was saved last, either from this load or from an
        // earlier one.
        nameText.setText(app.getUserInfoValue("UserName"));
        addressText.setText(app.getUserInfoValue("UserAddress"));
        emailText.setText(app.getUserInfoValue("UserEmail"));
        phoneText.setText(app.getUserInfoValue("UserMobile"));

        //hide progress dialog, if shown: on recreation it never was
        if (progressHelper != null && progressHelper.isAdded()) progressHelper.dismiss();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The progress dialog is up until the answer comes, so a load in flight is cancelled here
        // and onStart sends it again.
        if (progressHelper.isAdded()) requested = false;
        // Volley does not deliver responses for cancelled requests, so the listeners will not
        // touch views after the stop.
        VolleySingleton.getInstance(app).getRequestQueue().cancelAll("account_requests");
    }

    @Override
    public void onDetach() {
        // Only the framework's own detach handling runs here.
        super.onDetach();
    }

}
