/*
 * Shows the details of one service item from Intent extras and lets the user rate it. onCreate
 * reads the name, type id, item id and current rating, and sets up the toolbar and the rating bar.
 * About 200 ms later it dispatches on fragmentId 12, 24 or 26 to one of three show methods, each
 * of which reveals its own layout section. A rating changed by the user goes, if logged in,
 * through sendRating to the static postSatisfaction. On success ServiceListActivity is asked to
 * reload; on failure the original rating is restored. satisfactionId is set only by
 * showCustomerService and showServiceCenter. The options menu offers an email action only for type
 * 12.
 */
package com.renvodor.pharmacy.ServicesActivity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.common.ServicesActivity.SendEmailDialogFragment;
import com.renvodor.pharmacy.R;

import java.util.HashMap;
import java.util.Map;

import me.zhanghai.android.materialratingbar.MaterialRatingBar;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServicesDetailsActivity extends AppCompatActivity
{
    /**
     * satisfactionId stays null until showCustomerService or showServiceCenter runs, and
     * sendRating sends whatever value it holds.
     */
    String              name, satisfactionId;
    TextView            titleText;
    Toolbar             toolbar;
    ActionBar           actionBar;
    /**
     * The rating passed in by the caller; a failed send puts the bar back to this value.
     */
    float               satisfactionRatingValue;
    /**
     * fragmentId selects which section is shown, and itemId is sent as ToID with each rating.
     */
    int                 itemId, fragmentId;


    MaterialRatingBar   ratingBar;

    View                rootView, customersSatisfactionView;

    /**
     * Created when the activity is constructed, on the main thread, and used only to delay
     * deferredDispatch.
     */
    Handler             		handler = new Handler();
    CommonApplication           app;


    JSONObject                  json = new JSONObject();
    /**
     * Kept so that deferredDispatch and onOptionsItemSelected read the same extras that onCreate
     * read.
     */
    Intent                      intent;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        app = (CommonApplication) getApplicationContext();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_services_details);

        // Missing extras default to 0, and a fragmentId of 0 matches no case in deferredDispatch,
        // so no detail section is shown.
        intent           = getIntent();
        name                    = intent.getStringExtra("Name");
        fragmentId              = intent.getIntExtra("fragmentId", 0);
        itemId                  = intent.getIntExtra("ID", 0);
        satisfactionRatingValue = intent.getFloatExtra("SatisfactionRatingValue", 0);




        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The toolbar's own title is cleared because the name is shown in the separate titleText
        // view instead.
        toolbar.setTitle("");

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The up arrow behaves exactly like the back button.
                onBackPressed();
            }
        });

        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(name);



        /******************************   Customers Satisfaction   *****************************/

        rootView = findViewById(R.id.root_view);

        customersSatisfactionView = findViewById(R.id.customers_satisfaction);

        ratingBar = (MaterialRatingBar) findViewById(R.id.rating_bar);

        // Setting the rating in code reaches the listener with fromUser false, so this does not
        // send a rating.
        ratingBar.setRating(satisfactionRatingValue);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
        {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser)
            {
                if (fromUser)
                {
                    // Without a valid user hash, the bar is reset to 0 instead of the stored value
                    // and the user is told to log in.
                    if(CommonApplication.isUserHashValid(app)) {
                        sendRating(rating);
                    } else {
                        ServicesDetailsActivity.this.ratingBar.setRating(0);

                        Toast.makeText(app, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });



        // The field initializer has already created deferredDispatch when onCreate runs, so it can
        // be posted here.
        handler.postDelayed(deferredDispatch, 200);
    }





    /**
     * Fills in one detail section for the type in fragmentId. Values other than 12, 24 and 26 do
     * nothing.
     */
    private Runnable deferredDispatch = new Runnable()
    {
        @Override
        public void run()
        {
            switch (fragmentId)
            {
                case 12: // Customer Service
                    ServicesDetailsActivity.this.showCustomerService(intent);
                    break;


                case 24: // Service Center
                    ServicesDetailsActivity.this.showServiceCenter(intent);
                    break;


                case 26: // Medical Services
                    ServicesDetailsActivity.this.showMedicalService(intent);
                    break;
            }
        }
    };





    public void sendRating(float rating)
    {
        // The progress dialog stays up until one of the callback methods below dismisses it. The
        // thank-you toast is shown before any reply arrives.
        final ProgressDialog progressDialog = new ProgressDialog(this);

        progressDialog.setMessage("Please wait..");
        progressDialog.show();

        Toast.makeText(app, R.string.thank_you_for_feedback, Toast.LENGTH_LONG).show();

        Map<String, String> params = new HashMap<>();

        try
        {
            JSONObject userInfo = new JSONObject(CommonApplication.getUserInfo());

            params.put("UserID", userInfo.optString("UserID"));
            // For type 26, and for any type the dispatch did not handle, satisfactionId is still
            // null here.
            params.put("SatisfactionID", satisfactionId);
            params.put("ToID", String.valueOf(itemId));
            // String.valueOf on the float gives, for example, a rating of 3.5 sent as "3.5" and 4
            // sent as "4.0".
            params.put("SatisfactionRatingValue", String.valueOf(rating));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }





        // postSatisfaction only checks this tag for null; it queues the request without it.
        postSatisfaction(app, params, "product_requests", new DownloadCallback()
        {
            @Override
            public void onDownloadProgress(long value)
            {
                CommonApplication.logDebug("requestSuccess", "Success");

                // Asks the ServiceListActivity instance to reload its data.
                ServiceListActivity.getInstance().loadData(false);


                progressDialog.dismiss();
            }



            @Override
            public void onDownloadStatus(VolleyError error, int responseCode)
            {
                // Restores the value from the Intent; fromUser is false here, so nothing is sent
                // again.
                ratingBar.setRating(satisfactionRatingValue);

                progressDialog.dismiss();
            }
        });
    }





    /**
     * Static, so the request holds no reference to an activity. Every outcome reaches the callback,
     * 500 ms after the response through a Handler created in the listener, or at once when the
     * reply is not JSON. A "state" equal to "1"
     * is success. Any other state goes to onDownloadStatus with a null error and code 0.
     */
    public static void postSatisfaction(final CommonApplication   app,
                                        final Map<String, String> params,
                                        final String              requestTag,
                                        final DownloadCallback    callback)
    {
        // All four arguments are required. For example, null params with a callback present gives
        // an immediate onDownloadStatus(null, 0) and no request is made.
        if ((app == null) || (params == null) || (requestTag == null) || (callback == null))
        {
            if (callback != null) {
                callback.onDownloadStatus(null, 0);
            }

            // The new RuntimeException is logged only to capture a stack trace of the caller.
            Timber.e(new RuntimeException(), "setSatisfaction with null parameters.");

            return;
        }



        String requestUrl = app.getAppId() + "restapi/setSatisfaction";



        final CacheStringRequest<String> request = new CacheStringRequest<>(
                Request.Method.POST, params, true, app, requestUrl,

                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        try
                        {
                            JSONObject jsonObject = new JSONObject(response);

                            // A missing "state" key yields an empty string through optString,
                            // which counts as failure.
                            if (jsonObject.optString("state").equals("1"))
                            {
                                new Handler().postDelayed(new Runnable()
                                {

                                    @Override
                                    public void run()
                                    {
                                        callback.onDownloadProgress(0);
                                    }
                                }, 500);
                            }

                            else
                            {
                                new Handler().postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        callback.onDownloadStatus(null, 0);
                                    }
                                }, 500);
                            }
                        }

                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            callback.onDownloadStatus(null, 0);
                        }
                    }
                },

                new Response.ErrorListener ()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        try
                        {
                            // The error is printed, and the callback receives null rather than the
                            // VolleyError.
                            error.printStackTrace();

                            new Handler().postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    callback.onDownloadStatus(null, 0);
                                }
                            }, 500);
                        }

                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

        // setShouldCache(false) keeps Volley from storing this POST's reply.
        request.setRetryPolicy(CommonApplication.createRetryPolicy());
        request.setShouldCache(false);

        // Queued without a tag, so nothing in this activity cancels it, and the callback can run
        // after the activity has finished.
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }





    /**
     * Records satisfactionId, shows the rating section with the customer-service title and fills
     * the seller section from extras. A missing extra gives null, which TextView.setText shows as
     * empty text.
     */
    public void showCustomerService(Intent intent)
    {
        satisfactionId = intent.getStringExtra("SatisfactionID");


        customersSatisfactionView.setVisibility(View.VISIBLE);

        TextView customersSatisfactionTitle = (TextView) findViewById(R.id.customers_satisfaction_title);
        customersSatisfactionTitle.setText(R.string.rate_customer_service);


        findViewById(R.id.customers_service).setVisibility(View.VISIBLE);


        TextView sellerName = (TextView) findViewById(R.id.seller_name);
        sellerName.setText(intent.getStringExtra("Name"));

        TextView sellerNameSub = (TextView) findViewById(R.id.seller_name_sub);
        sellerNameSub.setText(intent.getStringExtra("ProvinceName"));

        ImageView iconPhoto = (ImageView) findViewById(R.id.listViewLeftIcon);

        // The same drawable serves as placeholder and error image, so a missing or failed photo
        // shows a plain patch.
        Picasso.with(this).load(CommonApplication.getImageUrl(this, intent.getStringExtra("Photo"))).fit().centerCrop().placeholder(R.drawable.empty_color_patch).error(R.drawable.empty_color_patch).into(iconPhoto);

        TextView address = (TextView) findViewById(R.id.tvNumber2);
        address.setText(intent.getStringExtra("SellerAddress"));

        TextView landPhone = (TextView) findViewById(R.id.tvNumber3);
        landPhone.setText(intent.getStringExtra("SellerLandPhone"));

        TextView mobilePhone = (TextView) findViewById(R.id.tvNumber4);
        mobilePhone.setText(intent.getStringExtra("SellerMobilePhone"));

        TextView email = (TextView) findViewById(R.id.tvNumber5);
        email.setText(intent.getStringExtra("SellerEmail"));

        TextView postCode = (TextView) findViewById(R.id.tvNumber6);
        postCode.setText(intent.getStringExtra("SellerPostalCode"));
    }










    /**
     * Does the same steps as showCustomerService, but with the service-center title, views and
     * extras.
     */
    public void showServiceCenter(Intent intent)
    {
        satisfactionId = intent.getStringExtra("SatisfactionID");


        customersSatisfactionView.setVisibility(View.VISIBLE);


        TextView customersSatisfactionTitle = (TextView) findViewById(R.id.customers_satisfaction_title);
        customersSatisfactionTitle.setText(R.string.rate_service_center);


        findViewById(R.id.medical_networks).setVisibility(View.VISIBLE);

        TextView sellerName = (TextView) findViewById(R.id.seller_name2);
        sellerName.setText(intent.getStringExtra("Name"));

        TextView sellerNameSub = (TextView) findViewById(R.id.seller_name_sub2);
        sellerNameSub.setText(intent.getStringExtra("ProvinceName"));

        ImageView iconPhoto2 = (ImageView) findViewById(R.id.listViewLeftIcon2);

        Picasso.with(this).load(CommonApplication.getImageUrl(this, intent.getStringExtra("Photo"))).fit().centerCrop().placeholder(R.drawable.empty_color_patch).error(R.drawable.empty_color_patch).into(iconPhoto2);

        TextView centerDetails = (TextView) findViewById(R.id.tvNumber12);
        centerDetails.setText(intent.getStringExtra("ServiceCenterDetails"));

        TextView centerAddress = (TextView) findViewById(R.id.tvNumber22);
        centerAddress.setText(intent.getStringExtra("ServiceCenterAddress"));

        TextView centerPhone = (TextView) findViewById(R.id.tvNumber32);
        centerPhone.setText(intent.getStringExtra("ServiceCenterPhone"));
    }









    /**
     * Shows the medical-services section only; it neither reveals the rating view nor sets
     * satisfactionId.
     */
    public void showMedicalService(final Intent intent)
    {
        findViewById(R.id.medical_services).setVisibility(View.VISIBLE);


        TextView sellerName = (TextView) findViewById(R.id.seller_name3);
        sellerName.setText(intent.getStringExtra("Name"));

        TextView sellerNameSub = (TextView) findViewById(R.id.seller_name_sub3);
        sellerNameSub.setText(intent.getStringExtra("ContractName"));


        ImageView iconPhoto3 = (ImageView) findViewById(R.id.listViewLeftIcon3);

        Picasso.with(this).load(CommonApplication.getImageUrl(this, intent.getStringExtra("Photo"))).fit().centerCrop().placeholder(R.drawable.empty_color_patch).error(R.drawable.empty_color_patch).into(iconPhoto3);


        Button downloadInfo = (Button) findViewById(R.id.download_info);
        downloadInfo.setTypeface(FontLoader.getLocalizedTypeface(this, "Bold"));

        downloadInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // intent here is the method parameter captured by the listener. The file path is
                // appended to the same base URL as the REST calls.
                android.net.Uri uri = android.net.Uri.parse(app.getAppId() + intent.getStringExtra("ServiceInfoFile"));

                // Hands the file URL to whichever app handles ACTION_VIEW for it.
                ServicesDetailsActivity.this.startActivity(new Intent(android.content.Intent.ACTION_VIEW, uri));
            }
        });


        TextView contractInternalRate = (TextView) findViewById(R.id.tvNumber23);
        contractInternalRate.setText(intent.getStringExtra("ContractInternalRate"));

        TextView contractExternalRate = (TextView) findViewById(R.id.tvNumber33);
        contractExternalRate.setText(intent.getStringExtra("ContractExternalRate"));

        TextView overheadInternalRate = (TextView) findViewById(R.id.tvNumber43);
        overheadInternalRate.setText(intent.getStringExtra("OverheadInternalRate"));

        TextView overheadExternalRate = (TextView) findViewById(R.id.tvNumber53);
        overheadExternalRate.setText(intent.getStringExtra("OverheadExternalRate"));
    }







    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Reads fragmentId from the Intent again, so the contact menu appears only for customer
        // service (type 12), the same type whose section holds the seller email.
        if (getIntent().getIntExtra("fragmentId", 0) == 12)
        {
            getMenuInflater().inflate(R.menu.menu_contact, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }








    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        // The email dialog opens only for a non-empty seller email. The item still counts as
        // handled when there is none, so nothing visible happens.
        if (item.getItemId() == R.id.action_send_msg)
        {
            if ((intent.getStringExtra("SellerEmail") != null) && (!intent.getStringExtra("SellerEmail").isEmpty()))
            {
                SendEmailDialogFragment.newInstance(intent.getStringExtra("SellerEmail")).show(getSupportFragmentManager(), SendEmailDialogFragment.class.getSimpleName());
            }

            result = true;
        }

        else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
