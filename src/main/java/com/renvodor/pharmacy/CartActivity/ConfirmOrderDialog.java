/*
 * Shows a full-screen form, prefilled from the stored user info, where the user checks name,
 * address, phone and email before an order for the given cart is confirmed. The confirm button
 * checks the network, then submit validates all four inputs and the stored user hash, shows a
 * progress dialog and posts the form plus UserID and CartID to the confirmOrderUserProfile
 * endpoint. Each outcome closes the progress dialog and this dialog and reports to the listener:
 * onDownloadProgress(0L) on success, onDownloadStatus(null, 0) on a rejected or unreadable reply
 * or a network error, and onDownloadStatus(null, -1) when the session has expired. The request
 * carries a tag so that onDestroy can cancel it.
 */
package com.renvodor.pharmacy.CartActivity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;
import com.renvodor.pharmacy.callbacks.SafeClickListener;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmOrderDialog extends DialogFragment {

    /**
     * Set in onCreate from the activity's application context; every typeface lookup, network
     * check and request queue call in this dialog goes through it.
     */
    public CommonApplication app;

    /**
     * cartId is kept in the fragment arguments. A fragment that the system recreates has no
     * listener, so it reports to its activity when that is a DownloadCallback.
     */
    public String cartId;
    public DownloadCallback listener;

    private LinearLayout formLayout;
    private TextInputLayout nameLayout;
    private TextInputLayout streetLayout;
    private TextInputLayout phoneLayout;
    private TextInputLayout emailLayout;

    /**
     * One progress fragment per dialog, created in onCreate, shown by submit and dismissed with
     * state loss allowed in every response path, so it can close even after the activity has saved
     * its state.
     */
    private ProgressDialogFragment progressManager;

    // Factory Method to create a new instance of this fragment using the provided parameters.
    public static ConfirmOrderDialog newInstance(String cartId, DownloadCallback listener) {
        // The listener can only be passed through the field, because the arguments Bundle holds
        // just the cart id; onCreate reads cartId back from the arguments.
        ConfirmOrderDialog fragment = new ConfirmOrderDialog();
        fragment.cartId = cartId;
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putString("CartID", cartId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The system recreates the fragment through this empty constructor, so any state the dialog
     * needs after recreation has to come from the arguments that newInstance sets.
     */
    public ConfirmOrderDialog() {

    }

    /**
     * getActivity is non-null here because onCreate runs after the fragment is attached. setStyle
     * is called here, before onCreateDialog builds the dialog, because the no-title full-screen
     * theme only applies to a dialog that has not been created yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Getting app instance
        app = (CommonApplication) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        cartId = getArguments().getString("CartID");
        if (listener == null && getActivity() instanceof DownloadCallback)
            listener = (DownloadCallback) getActivity();
        // Using custom theme for the dialog fragment
        setStyle(STYLE_NO_TITLE, R.style.dialogFullscreen);
        progressManager = new ProgressDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // Resetting fullscreen size for the dialog
        if (dialog != null) {
            Window win = dialog.getWindow();
            // DialogFragment.onStart has just shown the dialog, so setting the window to
            // MATCH_PARENT in both directions after super.onStart makes it fill the screen instead
            // of wrapping its content.
            win.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            win.setWindowAnimations(R.style.dialogFragmentAnimation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("%s - OnCreateView", getClass().getSimpleName());
        final View rootView = inflater.inflate(R.layout.fragment_confirm_order, container, false);

        formLayout = (LinearLayout) rootView.findViewById(R.id.account_edit_form);
        nameLayout = (TextInputLayout) rootView.findViewById(R.id.account_edit_name_wrapper);
        streetLayout = (TextInputLayout) rootView.findViewById(R.id.account_edit_street_wrapper);
        phoneLayout = (TextInputLayout) rootView.findViewById(R.id.account_edit_phone_wrapper);
        emailLayout = (TextInputLayout) rootView.findViewById(R.id.account_edit_email_wrapper);

        // The localized "Regular" typeface goes on all four input wrappers; the name and street
        // EditTexts also get it directly, while phone and email get it only through their
        // wrappers.
        nameLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        streetLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        phoneLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        emailLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));

        ((EditText) rootView.findViewById(R.id.account_edit_name_et)).setTypeface(
                FontLoader.getLocalizedTypeface(app, "Regular"));
        ((EditText) rootView.findViewById(R.id.account_edit_street_et)).setTypeface(
                FontLoader.getLocalizedTypeface(app, "Regular"));

        // The stored user info is a JSON string; when it is present, fillFields copies its name,
        // address, email and mobile into the four inputs, otherwise the form starts empty and an
        // error is logged.
        final String user = CommonApplication.getUserInfo();
        if (user != null) {
            fillFields(user);
            Timber.d("user: %s", user.toString());
        } else
            Timber.e(new RuntimeException(), "No active user. Shouldn't happen.");

        Button confirm = (Button) rootView.findViewById(R.id.account_edit_confirm_button);
        confirm.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        confirm.setOnClickListener(new SafeClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    // submit runs only when the network is available; otherwise a short toast is
                    // shown and nothing is sent.
                    if (app.isNetworkAvailable())
                        submit();
                    else {
                        Toast.makeText(
                                getActivity(),
                                R.string.no_internet_connection,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } catch (Exception e) {
                    // Any exception thrown by submit, including one raised while building the
                    // request, is logged and answered with a short toast instead of escaping the
                    // click handler.
                    Timber.e(e, "Update user information exception.");
                    Toast.makeText(
                            getActivity(),
                            "TOAST_TYPE_INTERNAL_ERROR",
                            Toast.LENGTH_SHORT
                    ).show();
                }
                // Hide virtual keyboard
                if (getActivity().getCurrentFocus() != null) {
                    // The keyboard is hidden after every click, whatever the outcome, and only
                    // when some view holds focus, because its window token is needed.
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity()
                            .getCurrentFocus().getWindowToken(), 0);
                }
            }

            @Override
            public void onDebouncedClickWithData(View v, JSONObject data) {

            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        // Hide virtual keyboard
        if (getActivity().getCurrentFocus() != null) {
            // The same keyboard hiding runs before super.onPause, so the keyboard closes when the
            // dialog leaves the foreground.
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity()
                    .getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Fill all fields from the stored user info.
     *
     * @param info User info.
     */
    private void fillFields(String info) {
        try {
            // optString returns an empty string for a missing key, so a record without UserMobile,
            // for example, leaves that input blank instead of failing; only malformed JSON reaches
            // the catch, and then none of the inputs is filled.
            JSONObject jsonData = new JSONObject(info);
            CommonApplication.setInputText(nameLayout, jsonData.optString("UserName"));
            CommonApplication.setInputText(streetLayout, jsonData.optString("UserAddress"));
            CommonApplication.setInputText(emailLayout, jsonData.optString("UserEmail"));
            CommonApplication.setInputText(phoneLayout, jsonData.optString("UserMobile"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Verify required fields.
     *
     * @return True if all fields not empty.
     */
    private boolean validateFields() {
        String errorMessage = getString(R.string.Required_field);
        // Each check is stored in its own variable before the results are combined, so all four
        // inputs reach validateInput even when an earlier one fails; a single chained && would
        // stop at the first failure.
        boolean isNameValid = CommonApplication.validateInput(nameLayout, errorMessage);
        boolean isStreetValid = CommonApplication.validateInput(streetLayout, errorMessage);
        boolean isPhoneValid = CommonApplication.validateInput(phoneLayout, errorMessage);
        boolean isEmailValid = CommonApplication.validateInput(emailLayout, errorMessage);
        return isNameValid && isStreetValid && isPhoneValid && isEmailValid;
    }

    /**
     * Request for update user information.
     */
    private void submit() {
        // An incomplete form sends nothing, and the session is checked only once the form is
        // complete; the required-field message has already gone to every input through
        // validateFields.
        if (validateFields()) {
            // A valid stored user hash leads to the request; the else branch handles an expired
            // session.
            if (CommonApplication.isUserHashValid(app)) {

                // The progress dialog is shown before the request is queued and stays until one of
                // the response callbacks dismisses it.
                progressManager.show(getActivity().getSupportFragmentManager(), "progressRequest");

                Map<String, String> params = new HashMap<>();
                try {
                    // UserID comes from the stored user info, not from the form; the four editable
                    // values are read from the inputs as typed, and CartID comes from the
                    // fragment's arguments.
                    JSONObject userInfo = new JSONObject(CommonApplication.getUserInfo());
                    params.put("UserID", userInfo.optString("UserID"));
                    params.put("UserName", CommonApplication.getInputText(nameLayout));
                    params.put("UserAddress", CommonApplication.getInputText(streetLayout));
                    params.put("UserMobile", CommonApplication.getInputText(phoneLayout));
                    params.put("UserEmail", CommonApplication.getInputText(emailLayout));
                    params.put("CartID", cartId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The endpoint path is appended to the value of app.getAppId(), the same way as in
                // the other requests of this app.
                String url = app.getAppId() + "restapi/confirmOrderUserProfile";
                CacheStringRequest request = new CacheStringRequest<>(Request.Method.POST, params, true, app, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            CommonApplication.logDebug("ConfirmOrderDialogFragment", response);
                            JSONObject jsonData = new JSONObject(response);
                            // optString gives "" when state is missing, so only an explicit "1"
                            // counts as success; any other value, including a missing one, takes
                            // the failure branch.
                            if (jsonData.optString("state").equals("1")) {

                                // On success the reply's data field replaces the stored user info,
                                // so the next prefill shows the confirmed details.
                                CommonApplication.saveUserInfo(jsonData.optString("data"));

                                // The listener is optional in every path; a recreated dialog whose
                                // activity is not a DownloadCallback reports to no one.
                                if (listener != null)
                                    listener.onDownloadProgress(0L);
                                if (progressManager != null)
                                    progressManager.dismissAllowingStateLoss();
                                // dismissAllowingStateLoss lets the callback close the dialog even
                                // if the reply arrives after the activity has saved its state,
                                // where a plain dismiss would throw.
                                dismissAllowingStateLoss();
                            } else {
                                if (listener != null)
                                    listener.onDownloadStatus(null, 0);
                                if (progressManager != null)
                                    progressManager.dismissAllowingStateLoss();
                                dismissAllowingStateLoss();
                            }
                        } catch (JSONException e) {
                            // An unparsable reply is handled like a rejected one: the listener
                            // gets 0, and the progress dialog and this dialog close.
                            e.printStackTrace();
                            if (listener != null)
                                listener.onDownloadStatus(null, 0);
                            if (progressManager != null)
                                progressManager.dismissAllowingStateLoss();
                            dismissAllowingStateLoss();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError e) {
                        // Network and server errors end the same way as a rejected reply.
                        if (listener != null)
                            listener.onDownloadStatus(null, 0);
                        if (progressManager != null)
                            progressManager.dismissAllowingStateLoss();
                        dismissAllowingStateLoss();
                    }
                });
                // The tag lets onDestroy cancel the request. Once it is cancelled, Volley delivers
                // neither callback.
                VolleySingleton.getInstance(app).addToRequestQueueWithTag(request, "insurance_requests");
            } else {
                // An expired session logs the user out and closes the dialog with a plain dismiss,
                // since this runs from a click while the dialog is in the foreground; the -1 sets
                // this case apart from the 0 used for failed requests.
                LoginDialogFragment.logout();
                Toast.makeText(getActivity(),
                        R.string.Your_session_has_expired_Please_log_in_again,
                        Toast.LENGTH_LONG).show();

                if (listener != null)
                    listener.onDownloadStatus(null, -1);
                dismiss();
            }
        } else
            Timber.d("Missing required fields.");
    }

    @Override
    public void onDestroy() {
        // Cancels every queued request tagged "insurance_requests", so no response is handled
        // after the dialog is destroyed. A stopped dialog still gets its answer.
        VolleySingleton.getInstance(app).getRequestQueue().cancelAll("insurance_requests");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
