/*
 * Lists the branches where one product is available and opens a branch's seller page when a row is
 * tapped. onCreate reads the product ID from the "ID" extra and sets up the toolbar, title, empty
 * and progress views and a one-column list. It then posts loadRunnable 200 ms later. That runnable
 * creates the CatalogAdapter over the shared branches array and calls loadBranches, which POSTs
 * ProductID to restapi/getBranchByProduct through the Volley queue. The response handlers replace
 * branches, refresh the adapter and pick the empty-state text. onActivityResult runs the same load
 * again when it gets the matching request and result codes.
 */
package com.renvodor.pharmacy.BranchListActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.request.AppendJsonArrayRequest;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.Product.CatalogAdapter;
import com.renvodor.pharmacy.SellerActivity.SellerActivity;
import com.renvodor.pharmacy.callbacks.SafeClickListener;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BranchListActivity extends android.support.v7.app.AppCompatActivity {

    private int fragmentId;
    TextView titleView;
    TextView emptyView;
    View progressView;
    CommonApplication app;
    /**
     * The list of this screen. The response handler touches no views once the screen is finishing.
     */
    public RecyclerView recyclerView;
    CatalogAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Comes from the "ID" extra and is sent as the ProductID parameter on every load. If the extra
     * is missing it is null.
     */
    String productId;
    /**
     * Created while the activity is built, so it posts loadRunnable to the thread that built the
     * activity.
     */
    Handler handler = new Handler();
    /**
     * Starts as an empty array so the adapter and the error handler have something to read before
     * the first response arrives.
     */
    JSONArray branches =new JSONArray();
    String availableInBranchesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The cast requires the application object to be a CommonApplication. It is taken before
        // super.onCreate because the request code reads it later.
        app = (CommonApplication)getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_list);

        Intent intent = getIntent();
        fragmentId = intent.getIntExtra("fragmentId", 0);
        productId=intent.getStringExtra("ID");
        availableInBranchesText = getString(R.string.available_in_branches);
        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(availableInBranchesText);
        progressView = findViewById(R.id.linlaHeaderProgress);
        // The progress view is hidden from the start. loadBranches only ever hides it again and
        // never shows it.
        progressView.setVisibility(View.GONE);
        emptyView = (TextView) findViewById(R.id.empty_view_text);
        // Until a load finishes, the empty view holds a search prompt. An empty result or a
        // network failure replaces this text.
        emptyView.setText(R.string.Search_about_specific_product);

        // Create recycler view
        recyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);
        recyclerView.addItemDecoration(new CardItemDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // A span count of 1 makes the grid lay out as a single column of cards.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);

        // Load data
        handler.postDelayed(loadRunnable, 200);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CommonApplication.logDebug("onActivityResult", "PRODUCT_ACTIVITY");

        // Only request code 6 together with result code 101 triggers a reload. Any other pair is
        // only logged by the debug line above.
        if (requestCode == 6) {
            if(resultCode == 101){
                CommonApplication.logDebug("onActivityResult", "RESULT_REQUIRED_UPDATE");
                loadBranches(false);
            }
        }
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter is handed the branches array that exists at this moment. Later responses
            // assign a new array to the field, so loadBranches passes it on with setData.
            adapter = new CatalogAdapter(BranchListActivity.this, branches, 1, null, new SafeClickListener(){
                @Override
                public void onDebouncedClick(View v) {

                }

                @Override
                public void onDebouncedClickWithData(View v, JSONObject item) {
                    Bundle data = new Bundle();
                    // optInt gives 0 and optString gives an empty string when a seller field is
                    // missing, so SellerActivity always receives all four keys.
                    data.putInt("SellerID",item.optInt("SellerID"));
                    data.putString("Name",item.optString("SellerName"));
                    data.putString("NameEn",item.optString("SellerNameEn"));
                    data.putString("Photo",item.optString("SellerLogo"));

                    Intent startNewActivityIntent = new Intent(BranchListActivity.this, SellerActivity.class);
                    startNewActivityIntent.putExtras(data);
                    startActivity(startNewActivityIntent);
                }


            });
            recyclerView.setAdapter(adapter);
            // The first load runs only after the adapter is attached, because the response handler
            // calls adapter.setData.
            loadBranches(false);
        }
    };
    /**
     * Fetches the branches for productId. The current array and append go to the request, but
     * on success branches is replaced by the response.
     */
    public void loadBranches(final boolean append) {
        Map<String, String> params = new HashMap<>();

        params.put("ProductID", productId);

        // The endpoint path is appended directly to app.getAppId(), so that value must end with a
        // slash for the URL to be well formed.
        String url = app.getAppId() + "restapi/getBranchByProduct";

        AppendJsonArrayRequest request = new AppendJsonArrayRequest(Request.Method.POST, params, append, branches, app, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            if (!isFinishing()) {
                                if (response != null) {
                                    branches = response;

                                    // An empty result shows a fixed English message rather than a
                                    // string resource.
                                    if (branches.length() == 0) {
                                        emptyView.setText("This Medicine not available in any branch");
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        emptyView.setVisibility(View.GONE);
                                    }

                                    // setData must come before notifyDataSetChanged, because
                                    // branches now refers to the response array and not the one
                                    // the adapter was built with.
                                    adapter.setData(branches);
                                    adapter.notifyDataSetChanged();
                                }

                                progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // When the device is offline, the no-internet text is shown even if
                        // branches are already listed. When it is online, the message appears only
                        // if nothing has loaded yet, so earlier results stay on screen.
                        if (!app.isNetworkAvailable()) {
                            emptyView.setText(R.string.no_internet_connection);
                            emptyView.setVisibility(View.VISIBLE);
                        } else {
                            if (branches.length() == 0) {
                                emptyView.setText("This Medicine not available in any branch");
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        progressView.setVisibility(View.GONE);
                    }
                });

        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }

}
