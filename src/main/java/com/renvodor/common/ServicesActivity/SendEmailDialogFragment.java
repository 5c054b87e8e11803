/*
 * Shows a full-screen dialog where the user writes a message that is posted to the server for a
 * given recipient address. newInstance stores the recipient in the arguments and onCreate reads it
 * back. onCreateView prefills name and email from the stored user info and wires the OK button. A
 * click builds a JSON string from the three inputs plus the recipient and checks the network;
 * sendMail then validates the fields, turns that JSON back into form parameters and queues a
 * tagged Volley POST. The progress dialog made in onCreate is shown before the request and hidden
 * by its listeners, and onDestroy cancels the tag.
 */
package com.renvodor.common.ServicesActivity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvodor.common.R;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.listener.DebouncedClickListener;
import com.renvodor.common.request.CacheStringRequest;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailDialogFragment extends DialogFragment {

    /**
     * Created once in onCreate and reused: sendMail shows it, and the response and error listeners
     * dismiss it.
     */
    private ProgressDialogFragment loadingDialog;
    private boolean pending = false;

    /**
     * The three input wrappers are assigned only in onCreateView, so buildRequestJson,
     * restoreUserInfo and validateRequiredFields work only after the view exists.
     */
    private TextInputLayout nameWrapper;

    private TextInputLayout msgWrapper;

    private TextInputLayout emailWrapper;

    /**
     * Set directly by newInstance and set again from the arguments in onCreate, so a fragment the
     * system recreates gets the address back from the Bundle.
     */
    public String recipientEmail;

    public CommonApplication appState;

    /**
     * The address is kept in the arguments Bundle too, so an instance the system recreates still
     * sends to it.
     */
    public static SendEmailDialogFragment newInstance(String recipientEmail) {
        SendEmailDialogFragment fragment = new SendEmailDialogFragment();
        fragment.recipientEmail = recipientEmail;
        Bundle args = new Bundle();
        args.putString("ToEmail", recipientEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The application context is cast to CommonApplication, so this only works when that class
        // is the app's Application; the result is used for fonts, the network check and the
        // request queue.
        appState = (CommonApplication) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);
        recipientEmail = getArguments().getString("ToEmail");

        // setStyle has to run before the dialog is created, so it sits here and not in
        // onCreateView; with the size set in onStart it makes the dialog fill the screen.
        setStyle(STYLE_NO_TITLE, R.style.dialogFullscreen);

        loadingDialog = new ProgressDialogFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown as an embedded view rather than as a
        // dialog, so the window is only touched when one exists.
        if (dialog != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.dialogFragmentAnimation);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("%s - OnCreateView", getClass().getSimpleName());

        View rootView = inflater.inflate(R.layout.fragment_send_email, container, false);

        nameWrapper = (TextInputLayout) rootView.findViewById(R.id.name_wrapper);
        msgWrapper = (TextInputLayout) rootView.findViewById(R.id.msg_wrapper);
        emailWrapper = (TextInputLayout) rootView.findViewById(R.id.email_wrapper);

        nameWrapper.setTypeface(FontLoader.getLocalizedTypeface(appState, "Regular"));
        msgWrapper.setTypeface(FontLoader.getLocalizedTypeface(appState, "Regular"));

        EditText nameET = (EditText) rootView.findViewById(R.id.name_et);
        nameET.setTypeface(FontLoader.getLocalizedTypeface(appState, "Regular"));

        EditText msgET = (EditText) rootView.findViewById(R.id.msg_et);
        msgET.setTypeface(FontLoader.getLocalizedTypeface(appState, "Regular"));


        // Only name and email are prefilled; the message always starts empty. A null user info
        // logs an error and leaves the fields blank.
        String userInfo = CommonApplication.getUserInfo();
        if (userInfo != null) {
            restoreUserInfo(userInfo);
            Timber.d("user: %s", userInfo.toString());
        } else {
            Timber.e(new RuntimeException(), "No active user. Shouldn't happen.");
        }

        Button okButton = (Button) rootView.findViewById(R.id.account_edit_confirm_button);
        okButton.setTypeface(FontLoader.getLocalizedTypeface(appState, "Regular"));
        // DebouncedClickListener hands the click to the method below; mail is sent only when the
        // network is up and the validation in sendMail passes.
        okButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                String requestJson = null;

                try {
                    // buildRequestJson returns null if a put fails; the network check then chooses
                    // between sending and a toast, and required fields are checked later, inside
                    // sendMail.
                    requestJson = buildRequestJson();
                    if (appState.isNetworkAvailable()) {
                        sendMail(requestJson);
                    } else {
                        Toast.makeText(
                                getActivity(),
                                R.string.no_internet_connection,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                } catch (Exception e) {
                    // Any exception thrown while building or queuing the request ends here, with a
                    // log entry and a short toast.
                    Timber.e(e, "Update user information exception.");
                    Toast.makeText(
                            getActivity(),
                            "TOAST_TYPE_INTERNAL_ERROR",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                // The keyboard is hidden after every click, whether the mail was queued, stopped
                // by validation or refused for lack of network; getCurrentFocus is checked first
                // because its window token is needed.
                if (getActivity().getCurrentFocus() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }

            }

            @Override
            public void onSafeClickWithData(View v, JSONObject data) {

            }
        });

        return rootView;
    }

    @Override
    public void onPause() {

        // Hidden here too, so the keyboard does not stay up when the dialog is paused or
        // dismissed.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
        super.onPause();
    }

    /**
     * Puts the three field values and the recipient under the keys the server form uses; a
     * JSONException is only printed, and null is returned.
     */
    private String buildRequestJson() {
        JSONObject jObject;
        String requestJson = null;

        try {
            jObject = new JSONObject();
            jObject.put("UserName", CommonApplication.getInputText(nameWrapper));
            jObject.put("UserEmail", CommonApplication.getInputText(emailWrapper));
            jObject.put("UserMsg", CommonApplication.getInputText(msgWrapper));
            jObject.put("ToEmail", recipientEmail);

            requestJson = jObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestJson;
    }

    /**
     * optString turns a missing key into an empty string, so a partial record leaves only that
     * field empty; malformed JSON leaves both fields untouched.
     */
    private void restoreUserInfo(String userInfo) {
        JSONObject jObject;

        try {
            jObject = new JSONObject(userInfo);

            CommonApplication.setInputText(nameWrapper, jObject.optString("UserName"));
            CommonApplication.setInputText(emailWrapper, jObject.optString("UserEmail"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * All three validateInput calls run before the results are combined, so every field is checked
     * and gets its required-field message, instead of stopping at the first failure.
     */
    private boolean validateRequiredFields() {
        String requiredFieldMsg = getString(R.string.Required_field);
        boolean nameOk = CommonApplication.validateInput(nameWrapper, requiredFieldMsg);
        boolean msgOk = CommonApplication.validateInput(msgWrapper, requiredFieldMsg);
        boolean emailOk = CommonApplication.validateInput(emailWrapper, requiredFieldMsg);
        return nameOk && msgOk && emailOk;
    }

    private void sendMail(String requestJSON) {
        // When validation fails nothing happens except a debug log: no progress dialog and no
        // request.
        if (validateRequiredFields()) {
            loadingDialog.show(getActivity().getSupportFragmentManager(), "progressSendMail");

            // The JSON string is parsed back into a flat map because the request sends form
            // parameters; optString gives an empty string for any missing key.
            final Map<String, String> postParams = new HashMap<>();

            try {
                JSONObject jsonRequest = new JSONObject(requestJSON);
                postParams.put("ToEmail", jsonRequest.optString("ToEmail"));
                postParams.put("UserName", jsonRequest.optString("UserName"));
                postParams.put("UserEmail", jsonRequest.optString("UserEmail"));
                postParams.put("UserMsg", jsonRequest.optString("UserMsg"));
            } catch (JSONException e) {
                e.printStackTrace();
                CommonApplication.logDebug(
                        "AccountDialogFragment",
                        "Parse new user registration exception."
                );
            }

            // The endpoint is the server base from getAppId with the service path appended, the
            // same base PrivacyPolicyFragment uses.
            final String requestUrl = appState.getAppId() + "restapi/sendMailToServiceCenter";

            Response.Listener<String> responseListener = new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    try {
                        CommonApplication.logDebug(
                                "AccountDialogFragment",
                                response
                        );

                        JSONObject jsonObject = new JSONObject(response);
                        String state = jsonObject.optString("state");
                        // Only a state equal to the string "1" counts as sent; any other value,
                        // including a missing state, shows the error dialog.
                        if (state.equals("1")) {
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.success_dialog_title)
                                    .content(R.string.success_msg_dialog_desc)
                                    .positiveText(R.string.Ok)
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            // Closing the success dialog also closes this
                                            // fragment; the error dialog leaves the form open so
                                            // the user can edit it and send again.
                                            SendEmailDialogFragment.this.dismiss();
                                        }
                                    })
                                    .show();
                        } else {
                            new MaterialDialog.Builder(getActivity())
                                    .title(R.string.error_dialog_title)
                                    .content(R.string.error_dialog_desc)
                                    .positiveText(R.string.Ok)
                                    .show();
                        }
                        // loadingDialog is dismissed on success, on any other state, on an unparsable
                        // body and, in the error listener, on a network failure, so every outcome
                        // ends with the same call.
                        if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
                    }
                }
            };

            // A network or server error only hides the progress dialog; no message is shown and
            // the form keeps its input.
            Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (loadingDialog != null) loadingDialog.dismissAllowingStateLoss();
                }
            };

            CacheStringRequest request = new CacheStringRequest(
                    Request.Method.POST,
                    postParams,
                    true,
                    appState,
                    requestUrl,
                    responseListener,
                    errorListener
            );

            // This tag must match the one used in onDestroy, where it is passed to the request
            // queue when the fragment is destroyed.
            VolleySingleton.getInstance(appState).addToRequestQueueWithTag(request, "send_mail_requests");

        } else {
            Timber.d("Missing required fields.");
        }

    }


    @Override
    public void onDestroy() {
        // Cancelled Volley requests deliver no response, so neither listener runs after the
        // fragment is destroyed and neither builds dialogs on a finished activity.
        VolleySingleton.getInstance(appState).getRequestQueue().cancelAll("send_mail_requests");
        super.onDestroy();

    }


    @Override
    public void onDetach() {
        super.onDetach();
    }



}
