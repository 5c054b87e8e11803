/*
 * Shows the signed-in user's surveys in a list, lets the user pick answers, and posts those
 * answers back to the server. onCreate sets up the toolbar and an empty single-column list, then
 * schedules loadRunnable, which attaches the adapter and starts loadSurveys. Answers picked in the
 * adapter are written into the shared surveyData array under "SurveyAnswer", and the save menu
 * item sends that whole array to setSurveys. A successful fetch or submit replaces surveyData and
 * the adapter's items with the array the server returns. Request failures show an indefinite
 * Snackbar whose Retry runs the load or the submit again.
 */
package com.renvodor.common.ServicesActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.R;
import com.renvodor.common.Views.SimpleDividerItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.dialogs.ProgressDialogFragment;
import com.renvodor.common.request.CachedJsonArrayRequest;
import com.renvodor.common.request.JsonArrayRequest;
import com.renvodor.common.app.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 this class displays all user surveys
 */
public class SurveyActivity extends AppCompatActivity {
    public RecyclerView recyclerView;
    /**
     * Shared survey state: each successful fetch or submit replaces it, the answer listener edits
     * its objects in place, and submitSurvey serializes it as the request's Data.
     */
    JSONArray surveyData = new JSONArray();
    int itemId;
    /**
     * Created in a field initializer while the activity is built, so loadRunnable runs on that
     * same thread.
     */
    Handler handler = new Handler();
    TextView titleText, emptyViewText;
    View rootView, progressView;
    private GridLayoutManager layoutManager;
    ProgressDialogFragment loadingDialog;
    ServicesAdapter adapter;
    String title;
    CommonApplication app;
    /**
     * Picks the branch in loadSurveys. Only 19 starts a request; any other value leaves the list
     * empty and the progress view showing.
     */
    private int fragmentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (CommonApplication) getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_branch_list);
        getWindow().setWindowAnimations(R.style.dialogFragmentAnimation);
        Intent intent = getIntent();
        // The default of 0 when the extra is missing matches no case in loadSurveys, so nothing is
        // fetched.
        fragmentId = intent.getIntExtra("fragmentId", 0);
        itemId = intent.getIntExtra("ID", 0);
        title = intent.getStringExtra("Title");
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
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
        rootView = findViewById(R.id.root_view);
        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(title);
        progressView = findViewById(R.id.linlaHeaderProgress);
        progressView.setVisibility(View.VISIBLE);
        emptyViewText = (TextView) findViewById(R.id.empty_view_text);
        emptyViewText.setText(R.string.Search_about_specific_product);
        recyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.item_divider_black));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A span count of 1 makes the grid a plain single-column list.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter is created only inside loadRunnable, and the response handlers below call
        // adapter, so they depend on this posted runnable having run first.
        handler.postDelayed(loadRunnable, 200);
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter starts with an empty array and is filled later by the fetch response.
            adapter = new ServicesAdapter(SurveyActivity.this, new JSONArray(), 1, new ServicesAdapter.OnAnswerListener() {
                @Override
                public void onAnswerChanged(JSONObject data, int position, int selectedAnswer) {
                    try {
                        surveyData.getJSONObject(position).put("SurveyAnswer", selectedAnswer);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            // false is the forceRefresh flag, which is passed on unchanged to the cached request.
            loadSurveys(false);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*
          Use this method to load the menu items
         */
        getMenuInflater().inflate(R.menu.menu_survey, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        /*
          this method for handling request of clicking any menu item
         */
        if (item.getItemId() == R.id.action_save) {
            // Returning true marks the save click as handled, so the superclass never sees it.
            submitSurvey();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * load all user surveys
     */
    public void loadSurveys(boolean forceRefresh) {
        switch (fragmentId) {
            case 19:
                // Without a valid user hash, "-1" is used, so the request goes to getSurveys/-1.
                String userID = "-1";
                if (CommonApplication.isUserHashValid(app))
                    userID = app.getUserInfoValue("UserID");
                Map<String, String> params = new HashMap<>();
                params.put("UserID", userID);
                // The user ID is sent in the URL path rather than as request parameters, which are
                // null here. For a user ID of 42 the URL is app.getAppId() followed by
                // "restapi/getSurveys/42".
                fetchSurveys(forceRefresh, null, app.getAppId() + "restapi/getSurveys/" + userID);
                break;
        }
    }

    /*
     * load all user surveys via web-service
     */
    public void fetchSurveys(boolean forceRefresh, final Map<String, String> params, final String url) {
        // A POST through CachedJsonArrayRequest. The forceRefresh argument is passed straight
        // through to it.
        CachedJsonArrayRequest request = new CachedJsonArrayRequest<>(Request.Method.POST, params, forceRefresh, app,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Nothing is updated while recyclerView is null.
                            if (recyclerView != null) {
                                // A null response keeps the current list, but the progress view is
                                // still hidden below.
                                if (response != null) {
                                    surveyData = response;
                                    adapter.setItems(surveyData);
                                    adapter.notifyDataSetChanged();

                                }
                                progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // Offline, the Snackbar always appears, and its Retry calls loadSurveys again with
                // forceRefresh false.
                if (!app.isNetworkAvailable()) {
                    Snackbar.make(rootView, R.string.no_internet_connection,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadSurveys(false);
                                }
                            }).show();
                } else {
                    // When the network is up, the error is shown only if nothing has been loaded
                    // yet, so a failed reload leaves an existing list on screen with no message.
                    if (surveyData.length() == 0)
                        Snackbar.make(rootView, R.string.not_available_right_now,
                                Snackbar.LENGTH_INDEFINITE)
                                .setAction(R.string.Retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        loadSurveys(false);
                                    }
                                }).show();
                }
                // The spinner is hidden on every error path, including the one where no Snackbar
                // is shown.
                progressView.setVisibility(View.GONE);
            }
        });
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        VolleySingleton.getInstance(app).addToRequestQueue(request);

    }

    /*
     * submit user surveys
     */
    public void submitSurvey() {
        // Guests get a toast and no request is sent.
        if (CommonApplication.isUserHashValid(app)) {
            loadingDialog = new ProgressDialogFragment();
            loadingDialog.show(getSupportFragmentManager(), "survey_submit_tag");
            Map<String, String> params = new HashMap<>();
            try {
                // An exception while building the user JSON happens before either put, so the
                // request then goes out with neither UserID nor Data.
                params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
                // Data is the full current surveyData array, including every SurveyAnswer the
                // listener has written so far.
                params.put("Data", surveyData.toString());
                CommonApplication.logDebug("SurveyActivity", params.get("UserID"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Submission uses the non-cached JsonArrayRequest with forceRefresh false.
            postSurveys(false, params, app.getAppId() + "restapi/setSurveys");
        } else {
            Toast.makeText(app, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
        }
    }

    /*
     * submit user surveys via web-service
     */
    public void postSurveys(boolean forceRefresh, final Map<String, String> params, final String url) {
        JsonArrayRequest request = new JsonArrayRequest<>(Request.Method.POST, params, forceRefresh, app,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            if (recyclerView != null) {
                                if (response != null) {
                                    // The server's returned array becomes the new surveyData, so
                                    // the list shows the state the server sent back.
                                    surveyData = response;
                                    adapter.setItems(surveyData);
                                    adapter.notifyDataSetChanged();
                                }
                                // The dialog is dismissed only inside the recyclerView check, so
                                // it stays open when recyclerView is null.
                                loadingDialog.dismiss();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The dialog is dismissed before the Snackbar appears, so the Retry action is not
                // hidden behind it.
                loadingDialog.dismiss();
                if (!app.isNetworkAvailable()) {
                    Snackbar.make(rootView, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Retry runs submitSurvey again, which rebuilds the params
                                    // from the current surveyData and shows a new progress dialog.
                                    submitSurvey();
                                }
                            }).show();
                } else
                    Snackbar.make(rootView, R.string.error_dialog_desc, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    submitSurvey();
                                }
                            }).show();
                // Also hides the list's loading view, in case it is still visible when the submit
                // fails.
                progressView.setVisibility(View.GONE);
            }
        });
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }

}
