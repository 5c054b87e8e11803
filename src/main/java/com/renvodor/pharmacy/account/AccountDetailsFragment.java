package com.renvodor.pharmacy.account;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.renvodor.pharmacy.callbacks.SafeClickListener;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Account details form: the signed-in user's name, address, email and mobile, filled from the
 * stored user info. Save sends them to the server, stores the updated user info it answers,
 * refreshes the drawer header and closes; on an error the form stays with a message.
 */
public class AccountDetailsFragment extends DialogFragment {

    private TextInputLayout nameLayout;
    private TextInputLayout addressLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout phoneLayout;
    private TextView errorText;
    private Button saveButton;

    public CommonApplication app;
    private ProgressDialogFragment progressHelper;


    public static AccountDetailsFragment newInstance() {
        return new AccountDetailsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        app = (CommonApplication) getActivity().getApplicationContext();
        super.onCreate(savedInstanceState);

        setStyle(STYLE_NO_TITLE, 0);
        progressHelper = new ProgressDialogFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("%s - OnCreateView", this.getClass().getSimpleName());
        View view = inflater.inflate(R.layout.dialog_account_details, container, false);

        TextView titleText = (TextView) view.findViewById(R.id.account_edit_title);
        titleText.setTypeface(FontLoader.getLocalizedTypeface(app, "Bold"));

        nameLayout = (TextInputLayout) view.findViewById(R.id.account_edit_name_wrapper);
        addressLayout = (TextInputLayout) view.findViewById(R.id.account_edit_street_wrapper);
        emailLayout = (TextInputLayout) view.findViewById(R.id.account_edit_email_wrapper);
        phoneLayout = (TextInputLayout) view.findViewById(R.id.account_edit_phone_wrapper);

        nameLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        addressLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        emailLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        phoneLayout.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));

        errorText = (TextView) view.findViewById(R.id.account_edit_error);

        // Filled once; a recreated view keeps what the user typed.
        if (savedInstanceState == null) {
            CommonApplication.setInputText(nameLayout, app.getUserInfoValue("UserName"));
            CommonApplication.setInputText(addressLayout, app.getUserInfoValue("UserAddress"));
            CommonApplication.setInputText(emailLayout, app.getUserInfoValue("UserEmail"));
            CommonApplication.setInputText(phoneLayout, app.getUserInfoValue("UserMobile"));
        }

        saveButton = (Button) view.findViewById(R.id.account_edit_confirm_button);
        saveButton.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
        saveButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (validateFields()) {
                    updateUserInfo();
                }
            }

            @Override
            public void onDebouncedClickWithData(View v, JSONObject data) {

            }
        });

        return view;
    }

    /**
     * Every field is required. All four are checked, so each empty one shows its error at once.
     */
    private boolean validateFields() {
        String requiredField = getString(R.string.Required_field);
        boolean nameValid = CommonApplication.validateInput(nameLayout, requiredField);
        boolean addressValid = CommonApplication.validateInput(addressLayout, requiredField);
        boolean emailValid = CommonApplication.validateInput(emailLayout, requiredField);
        boolean phoneValid = CommonApplication.validateInput(phoneLayout, requiredField);
        return nameValid && addressValid && emailValid && phoneValid;
    }

    /**
     * Posts the form. The server answers the updated user info object, which replaces the stored one.
     */
    private void updateUserInfo() {
        errorText.setVisibility(View.GONE);
        progressHelper.show(getActivity().getSupportFragmentManager(), "progressAccountDetails");

        Map<String, String> params = new HashMap<>();
        params.put("UserID", app.getUserInfoValue("UserID"));
        params.put("UserName", CommonApplication.getInputText(nameLayout));
        params.put("UserAddress", CommonApplication.getInputText(addressLayout));
        params.put("UserEmail", CommonApplication.getInputText(emailLayout));
        params.put("UserMobile", CommonApplication.getInputText(phoneLayout));

        String url = app.getAppId() + "restapi/Users/UpdateUserInfo";
        CacheStringRequest request = new CacheStringRequest(Request.Method.POST, params, true,
                app, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                CommonApplication.saveUserInfo(response);
                hideProgress();
                // The drawer header shows the stored name and email.
                MainActivity.refreshDrawerHeaderStatic();
                AccountDetailsFragment.this.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The stored user info and the form are kept.
                hideProgress();
                errorText.setText(R.string.account_details_save_failed);
                errorText.setVisibility(View.VISIBLE);
            }
        });
        // One try only, so an update is never posted twice.
        request.setRetryPolicy(CommonApplication.createRetryPolicy());
        // This tag must match the string used in onStop.
        VolleySingleton.getInstance(app).addToRequestQueueWithTag(request, "account_details_requests");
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
        VolleySingleton.getInstance(app).getRequestQueue().cancelAll("account_details_requests");
        hideProgress();
    }

}
