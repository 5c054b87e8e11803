/*
 * Collects free-text consultation details for one clinic and posts them, with the logged-in user's
 * id, to the app's restapi/setConsultation endpoint. newInstance stores the clinic id in the
 * arguments, and onCreate reads it back and falls back to the host activity as callback. The save
 * button validates the field, swaps the form for a progress view through setLoading, and queues a
 * tagged Volley request. Each response or error path reports to the callback when there is one,
 * restores the form and dismisses the dialog. onDestroy cancels requests by that same tag.
 */
package com.renvodor.pharmacy.ServicesActivity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.callbacks.SafeClickListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class AddConsultationDialogFragment extends DialogFragment
{
    /**
     * Success is reported as onDownloadProgress(0) and any failure as onDownloadStatus, so the
     * caller tells the outcome by which method is called.
     */
    private DownloadCallback callback;

    /**
     * Assigned in onCreate and then used for fonts in onCreateView and for the request queue in
     * submitConsultation and onDestroy, so it must be set before any of those run.
     */
    public CommonApplication appContext;
    private View                        progressView, contentView;
    private int                         clinicId;

    private TextInputLayout             detailsWrapper;

    /**
     * clinicId is kept in the arguments bundle too, so a fragment recreated by the system still
     * posts for its clinic. A recreated fragment reports to its activity when that is a
     * DownloadCallback; else its callback is null, which is why every callback use checks for null.
     */
    public static AddConsultationDialogFragment newInstance(int clinicId, DownloadCallback callback)
    {
        AddConsultationDialogFragment fragment = new AddConsultationDialogFragment();

        fragment.clinicId = clinicId;
        fragment.callback = callback;

        Bundle args = new Bundle();
        args.putInt("ClinicID", clinicId);
        fragment.setArguments(args);

        return fragment;
    }






    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        appContext = (CommonApplication) getActivity().getApplicationContext();

        super.onCreate(savedInstanceState);

        // Reads the id from the bundle set in newInstance, so this fragment must be built through
        // newInstance for the bundle to exist.
        clinicId = getArguments().getInt("ClinicID");
        // A callback given to newInstance is kept; the activity is used only when none survived.
        if (callback == null && getActivity() instanceof DownloadCallback)
            callback = (DownloadCallback) getActivity();

        // No title bar, plus a minimum-width dialog theme so the short form is not squeezed to its
        // content width.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
    }






    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A transparent window background lets the inflated layout supply the dialog's visible
        // shape, and the custom animation style replaces the default enter and exit animation.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setWindowAnimations(R.style.dialogFragmentAnimation);

        return dialog;
    }






    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Timber.d("%s - OnCreateView", getClass().getSimpleName());

        View view = inflater.inflate(R.layout.fragment_add_consultation, container, false);

        // These two views are the pair that setLoading toggles; it dereferences them, so
        // setLoading is only usable after this point.
        progressView = view.findViewById(R.id.dialog_update_cart_item_progress);
        contentView  = view.findViewById(R.id.dialog_update_cart_item_content);

        (detailsWrapper = (TextInputLayout) view.findViewById(R.id.details_wrapper)).setTypeface(FontLoader.getLocalizedTypeface(appContext, "Regular"));

        ((EditText) view.findViewById(R.id.details_et)).setTypeface(FontLoader.getLocalizedTypeface(appContext, "Regular"));

        Button addBtn = (Button) view.findViewById(R.id.dialog_update_cart_item_save_btn);
        addBtn.setTypeface(FontLoader.getLocalizedTypeface(appContext, "Regular"));
        // submitConsultation runs before the keyboard is hidden, so the keyboard goes away whether
        // or not validation passed.
        addBtn.setOnClickListener(new SafeClickListener()
        {
            @Override
            public void onDebouncedClick(View view)
            {
                submitConsultation();

                // Only a focused view gives a window token for hideSoftInputFromWindow, so nothing
                // is hidden when focus is absent.
                if (getActivity().getCurrentFocus() != null)
                {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                }
            }

            @Override
            public void onDebouncedClickWithData(View view, JSONObject jsonObject) {
            }
        });

        view.findViewById(R.id.dialog_update_cart_item_cancel_btn).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        // Starts with the form visible and the progress view gone.
        setLoading(false);

        return view;
    }






    @Override
    public void onPause()
    {
        // Hides the keyboard when the dialog leaves the foreground, so it does not stay open over
        // the host screen.
        if (getActivity().getCurrentFocus() != null)
        {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }

        super.onPause();
    }






    /**
     * Passes the wrapper and the required-field message to CommonApplication.validateInput; when
     * it returns false, submitConsultation sends nothing.
     */
    private boolean validateDetails()
    {
        String errorMessage = AddConsultationDialogFragment.this.getString(R.string.Required_field);

        return CommonApplication.validateInput(detailsWrapper, errorMessage);
    }









    /**
     * Runs only on a valid form. It builds the POST parameters, shows progress, and queues the
     * request, whose listeners end the dialog.
     */
    private void submitConsultation()
    {
        if (validateDetails())
        {
            // Shown before the request is queued; every listener path below calls
            // setLoading(false) again.
            setLoading(true);

            Map<String, String> params = new HashMap<>();

            try
            {
                // If the stored user info is not valid JSON, the exception is printed and the
                // request is still sent, with whatever parameters were added before the failure.
                JSONObject userInfo = new JSONObject(CommonApplication.getUserInfo());

                params.put("UserID", userInfo.optString("UserID"));
                params.put("ClinicID", String.valueOf(clinicId));
                params.put("ConsultationDetails", CommonApplication.getInputText(detailsWrapper));
            }

            catch (JSONException e) {
                e.printStackTrace();
            }


            // getAppId() serves as the base URL, and the REST path is appended straight to it.
            String requestUrl = appContext.getAppId() + "restapi/setConsultation";


            CacheStringRequest<String> request = new CacheStringRequest<>(Request.Method.POST, params, true, appContext, requestUrl, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    try
                    {
                        CommonApplication.logDebug("CartUpdateDialogFragment", response);

                        JSONObject jsonObject = new JSONObject(response);

                        // optString returns an empty string for a missing "state", so a reply
                        // without that key takes the failure branch.
                        if (jsonObject.optString("state").equals("1"))
                        {
                            if (callback != null) {
                                callback.onDownloadProgress(0);
                            }

                            setLoading(false);
                            // dismissAllowingStateLoss is used because the reply can arrive after
                            // the activity has saved its state, where a plain dismiss would throw.
                            dismissAllowingStateLoss();
                        }

                        else
                        {
                            if (callback != null) {
                                callback.onDownloadStatus(null, 0);
                            }

                            setLoading(false);
                            dismissAllowingStateLoss();
                        }
                    }
                    catch (JSONException e)
                    {
                        // A reply that is not JSON is reported as a failure, the same way a state
                        // other than "1" is.
                        e.printStackTrace();

                        if (callback != null) {
                            callback.onDownloadStatus(null, 0);
                        }

                        setLoading(false);
                        dismissAllowingStateLoss();
                    }
                }
            }, new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {
                    if (callback != null) {
                        // Only this path passes the VolleyError on; the other failure paths pass
                        // null.
                        callback.onDownloadStatus(error, 0);
                    }

                    setLoading(false);
                    dismissAllowingStateLoss();
                }
            });

            // This tag must match the one cancelAll uses in onDestroy. Changing one without the
            // other leaves requests running after the dialog is destroyed.
            VolleySingleton.getInstance(appContext).addToRequestQueueWithTag(request, "update_cart_item_requests");
        }
    }










    @Override
    public void onDestroy()
    {
        // Cancels pending requests so no response handler touches this fragment's views after it
        // is destroyed. A request pending while the app is only stopped still gets its answer.
        VolleySingleton.getInstance(appContext).getRequestQueue().cancelAll("update_cart_item_requests");

        super.onDestroy();
    }






    @Override
    public void onDetach()
    {
        super.onDetach();
    }






    /**
     * The form is made INVISIBLE rather than GONE while loading so it keeps its space and the
     * dialog does not resize; the progress view is GONE when idle.
     */
    private void setLoading(boolean loading)
    {
        if(loading)
        {
            progressView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.INVISIBLE);
        }
        else
        {
            progressView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }
}
