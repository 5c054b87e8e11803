/*
 * Drives several server-backed lists that share one layout, choosing both the endpoint and the
 * row-tap action from the fragmentId extra. onCreate reads fragmentId, ID and Title, sets up the
 * toolbar and a single-column list, and posts loadRunnable 200 ms later. That runnable creates the
 * adapter over the shared items array and calls loadData, which builds the URL and passes it to
 * fetchData. fetchData queues a POST request whose success callback swaps items into the adapter
 * and whose error callback offers a retry through loadData. Province lists (13 and 25) reopen this
 * activity at the next level (12 and 24); detail levels open ServicesDetailsActivity, branches
 * open SellerActivity, and notifications open a URL.
 */
package com.renvodor.pharmacy.ServicesActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.ServicesActivity.ServicesAdapter;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.listener.DebouncedClickListener;
import com.renvodor.common.request.CachedJsonArrayRequest;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.SellerActivity.SellerActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceListActivity extends AppCompatActivity {

    public RecyclerView recyclerView;
    TextView titleView;
    View progressView;
    TextView emptyView;
    View rootView;
    private GridLayoutManager layoutManager;
    JSONArray items = new JSONArray();
    ServicesAdapter adapter;
    CommonApplication app;
    Handler uiHandler = new Handler();
    Integer[] icons = new Integer[]{
            R.drawable.ic_24h_service_centers_48dp_2dp,
            R.drawable.ic_office_48dp_2dp,
    };
    /**
     * Set to each new instance in onCreate and read through getInstance. It is null before the
     * first onCreate, and each nested list started from case 13 or 25 overwrites it with itself.
     */
    private static ServiceListActivity instance;
    /**
     * Handled values are 12, 13, 14, 24, 25, 26 and 27, switched on by both loadData and the tap
     * listener. Any other value, including the default 0, requests nothing and leaves the progress
     * view showing.
     */
    private int fragmentId;
    String title;
    /**
     * The ID extra, 0 when absent; only fragmentIds 12 and 24 put it into the request path.
     */
    int id;

    public static synchronized ServiceListActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application object must be a CommonApplication, or this cast throws
        // ClassCastException.
        app = (CommonApplication) this.getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_list);
        instance = this;
        Intent intent = getIntent();
        fragmentId = intent.getIntExtra("fragmentId", 0);
        id = intent.getIntExtra("ID", 0);
        title = intent.getStringExtra("Title");


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is emptied and the action bar title hidden below, so the visible heading is
        // titleView, filled from the Title extra.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The up arrow calls onBackPressed, behaving like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        rootView = findViewById(R.id.root_view);

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);

        progressView = findViewById(R.id.linlaHeaderProgress);
        // Shown until the first request either succeeds or fails, covering the 200 ms delay as
        // well.
        progressView.setVisibility(View.VISIBLE);

        emptyView = (TextView) findViewById(R.id.empty_view_text);
        recyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);
        recyclerView.addItemDecoration(new CardItemDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A span count of 1 gives a single-column list.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        // Adapter creation and the first fetch run 200 ms later on the main thread through
        // uiHandler.
        uiHandler.postDelayed(loadRunnable, 200);
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Wraps the still empty items array; each later response is swapped in through
            // setItems.
            adapter = new ServicesAdapter(ServiceListActivity.this, items, 1, new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {

                }

                @Override
                public void onSafeClickWithData(View view, JSONObject jsonObject) {
                    Bundle b;
                    Intent i;
                    // Each case copies the tapped row's JSON into the extras its target screen
                    // reads. optString yields an empty string and optInt 0 for absent keys, so a
                    // sparse row still launches the screen.
                    switch (fragmentId) {
                        case 12://Provinces Services listing
                            b = new Bundle();
                            // The fragmentId passed on equals this list's own value, 12. It is one
                            // of three values (12, 24, 26) that open ServicesDetailsActivity, each
                            // with a different set of extras.
                            b.putInt("fragmentId", 12);
                            b.putInt("ID", jsonObject.optInt("ID"));
                            b.putString("Name", jsonObject.optString("Name"));
                            b.putString("NameEn", jsonObject.optString("NameEn"));
                            b.putString("Photo", jsonObject.optString("Photo"));
                            // The row's Desc field is forwarded under the ProvinceName key; case
                            // 24 does the same, and case 26 forwards it as ContractName.
                            b.putString("ProvinceName", jsonObject.optString("Desc"));
                            b.putString("SellerAddress", jsonObject.optString("SellerAddress"));
                            b.putString("SellerMobilePhone", jsonObject.optString("SellerMobilePhone"));
                            b.putString("SellerLandPhone", jsonObject.optString("SellerLandPhone"));
                            b.putString("SellerEmail", jsonObject.optString("SellerEmail"));
                            b.putString("SellerPostalCode", jsonObject.optString("SellerPostalCode"));
                            // A missing or non-numeric SatisfactionRatingValue is passed on as 0,
                            // no rating yet. The same applies at case 24.
                            b.putFloat("SatisfactionRatingValue", (float) jsonObject.optDouble("SatisfactionRatingValue", 0));
                            b.putString("SatisfactionID", jsonObject.optString("SatisfactionID"));
                            i = new Intent(ServiceListActivity.this, ServicesDetailsActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 13://Services Provinces listing
                            b = new Bundle();
                            // Drill-down: the province row opens another ServiceListActivity with
                            // fragmentId 12, whose loadData then requests getCustomerServices for
                            // this row's ID. The title is the customers_service string, a space,
                            // then the row's Name; for Name "North" it ends in " North".
                            b.putInt("fragmentId", 12);
                            b.putInt("ID", jsonObject.optInt("ID"));
                            b.putString("Title", getString(R.string.customers_service) + " " + jsonObject.optString("Name"));
                            i = new Intent(ServiceListActivity.this, ServiceListActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 14://Branchs Services listing
                            b = new Bundle();
                            // SellerActivity is keyed by SellerID, taken from the row's ID, and
                            // receives no fragmentId.
                            b.putInt("SellerID", jsonObject.optInt("ID"));
                            b.putString("Name", jsonObject.optString("Name"));
                            b.putString("NameEn", jsonObject.optString("NameEn"));
                            b.putString("Photo", jsonObject.optString("Photo"));
                            i = new Intent(ServiceListActivity.this, SellerActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 24://Medical Networks by province id
                            b = new Bundle();
                            b.putInt("fragmentId", 24);
                            b.putInt("ID", jsonObject.optInt("ID"));
                            b.putString("Name", jsonObject.optString("Name"));
                            b.putString("NameEn", jsonObject.optString("NameEn"));
                            b.putString("Photo", jsonObject.optString("Photo"));
                            b.putString("ProvinceName", jsonObject.optString("Desc"));
                            b.putString("ServiceCenterDetails", jsonObject.optString("ServiceCenterDetails"));
                            b.putString("ServiceCenterPhone", jsonObject.optString("ServiceCenterPhone"));
                            b.putString("ServiceCenterAddress", jsonObject.optString("ServiceCenterAddress"));
                            b.putFloat("SatisfactionRatingValue", (float) jsonObject.optDouble("SatisfactionRatingValue", 0));
                            b.putString("SatisfactionID", jsonObject.optString("SatisfactionID"));
                            i = new Intent(ServiceListActivity.this, ServicesDetailsActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 25://Medical Networks Provinces listing
                            b = new Bundle();
                            // Same drill-down as case 13. fragmentId 24 makes the new screen
                            // request getMedicalNetworks for this row's ID, titled with the
                            // service_center string and the row's Name.
                            b.putInt("fragmentId", 24);
                            b.putInt("ID", jsonObject.optInt("ID"));
                            b.putString("Title", getString(R.string.service_center) + " " + jsonObject.optString("Name"));
                            i = new Intent(ServiceListActivity.this, ServiceListActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 26://Medical Services listing
                            b = new Bundle();
                            b.putInt("fragmentId", 26);
                            b.putInt("ID", jsonObject.optInt("ID"));
                            b.putString("Name", jsonObject.optString("Name"));
                            b.putString("NameEn", jsonObject.optString("NameEn"));
                            b.putString("Photo", jsonObject.optString("Photo"));
                            b.putString("ContractName", jsonObject.optString("Desc"));
                            b.putString("ServiceInfoFile", jsonObject.optString("ServiceInfoFile"));
                            // The rates and the info file reference are forwarded as raw strings,
                            // not parsed here.
                            b.putString("ContractInternalRate", jsonObject.optString("ContractInternalRate"));
                            b.putString("ContractExternalRate", jsonObject.optString("ContractExternalRate"));
                            b.putString("OverheadInternalRate", jsonObject.optString("OverheadInternalRate"));
                            b.putString("OverheadExternalRate", jsonObject.optString("OverheadExternalRate"));
                            i = new Intent(ServiceListActivity.this, ServicesDetailsActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 27://Notifications listing
                            // The row's URL field is appended to app.getAppId(), the same base
                            // used for the REST paths, and opened with ACTION_VIEW by whichever
                            // app handles it.
                            i = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getAppId() + jsonObject.optString("URL")));
                            startActivity(i);
                            break;
                    }
                }
            });
            // Attached before the first fetch, so onResponse always has an adapter to update.
            recyclerView.setAdapter(adapter);
            loadData(false);
        }
    };

    public void loadData(boolean showProgress) {
        String userId = "-1";//Default value
        // Without a valid user hash the path keeps "-1" in the user position. For example,
        // fragmentId 12 with ID 5 requests app.getAppId() + "restapi/getCustomerServices/5/-1/"
        // followed by the language code.
        if (CommonApplication.isUserHashValid(app)) {
            userId = app.getUserInfoValue("UserID");
        }
        // Only 12 and 24 use id; 12, 24 and 26 append the language code; 13, 14, 25 and 27 use
        // fixed paths.
        switch (fragmentId) {
            case 12://Services by province id
                fetchData(showProgress, null, app.getAppId() + "restapi/getCustomerServices/" + id + "/" + userId + "/" + CommonApplication.getLanguageCode(app));
                break;
            case 13://Services Provinces listing
                fetchData(showProgress, null, app.getAppId() + "restapi/getCustomerServicesByProvince");
                break;
            case 14://Branchs Services listing
                fetchData(showProgress, null, app.getAppId() + "restapi/getAllBranchs");
                break;
            case 24://Medical Networks by province id
                fetchData(showProgress, null, app.getAppId() + "restapi/getMedicalNetworks/" + id + "/" + userId + "/" + CommonApplication.getLanguageCode(app));
                break;
            case 25://Medical Networks Provinces listing
                fetchData(showProgress, null, app.getAppId() + "restapi/getMedicalNetworksByProvince");
                break;
            case 26://Medical Services listing
                fetchData(showProgress, null, app.getAppId() + "restapi/getMedicalServices/" + CommonApplication.getLanguageCode(app));
                break;
            case 27://Notifications listing
                fetchData(showProgress, null, app.getAppId() + "restapi/getNotificationList");
                break;
        }
    }

    /**
     * Builds one POST request from the given params (null from every caller here) and
     * showProgress, and queues it on the shared Volley queue. The callbacks run later on the main
     * thread.
     */
    public void fetchData(boolean showProgress, Map<String, String> params, String url) {
        CachedJsonArrayRequest request = new CachedJsonArrayRequest<JSONArray>(
                Request.Method.POST, params, showProgress, app,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // recyclerView, adapter and progressView belong to this instance.
                            if (recyclerView != null) {
                                if (response != null) {
                                    // Replacing items is what lets a later failed reload see a
                                    // non-empty list and stay silent.
                                    items = response;
                                    adapter.setItems(items);
                                    adapter.notifyDataSetChanged();
                                }
                                // Hidden after every completed response, including a null one.
                                progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            // Exceptions while updating the list are only logged, and the rows
                            // already shown stay.
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // With no network the retry snackbar always appears. With a network, the
                        // unavailable snackbar appears only if nothing has been loaded yet, so
                        // rows already on screen are kept silently.
                        if (!app.isNetworkAvailable()) {
                            Snackbar.make(rootView, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.Retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Retry reissues the request for the same fragmentId
                                            // and id without rebuilding the adapter.
                                            loadData(false);
                                        }
                                    }).show();
                        } else if (items.length() == 0) {
                            Snackbar.make(rootView, R.string.not_available_right_now, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.Retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            loadData(false);
                                        }
                                    }).show();
                        }
                        // Hidden on every error path, even when no snackbar was shown.
                        progressView.setVisibility(View.GONE);
                    }
                });
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }
}
