/*
 * Shows a one-column list fetched from the server, lets the user go one level deeper, and lets
 * them add a new entry. onCreate reads the fragmentId, ID and Title extras, builds the toolbar and
 * list, and posts loadRunnable 200 ms later. That runnable creates the adapter over the shared
 * items array and calls loadData, which picks an endpoint from fragmentId and passes it to
 * fetchData. fetchData queues a POST request: its success callback replaces items and refreshes
 * the adapter, and its error callback offers a retry that calls loadData again. Tapping a row at
 * fragmentId 29 restarts this activity with fragmentId 30 and that row's ID; the add menu opens a
 * dialog whose outcome comes back through the two DownloadCallback methods.
 */
package com.renvodor.pharmacy.ServicesActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvodor.common.ServicesActivity.ServicesAdapter;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.listener.DebouncedClickListener;
import com.renvodor.common.request.CachedJsonArrayRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementing DownloadCallback is what lets this activity be passed as the second argument to
 * AddConsultationDialogFragment.newInstance in onOptionsItemSelected.
 */
public class ConsultationActivity extends AppCompatActivity implements DownloadCallback {

    public RecyclerView recyclerView;
    TextView titleView;
    View progressView;
    TextView emptyView;
    View rootView;
    private GridLayoutManager layoutManager;
    /**
     * Starts empty so the adapter built in loadRunnable has an array to wrap before the first
     * response. onResponse replaces this reference, and the error listener reads its length to
     * decide whether to show the unavailable message.
     */
    JSONArray items = new JSONArray();
    ServicesAdapter adapter;
    CommonApplication app;
    Handler uiHandler = new Handler();
    Integer[] icons = new Integer[]{
            R.drawable.ic_24h_service_centers_48dp_2dp,
    };
    private ConsultationActivity instance;
    /**
     * Drives both the endpoint in loadData and the row-tap action; only 29 and 30 are handled. Any
     * other value, including 0 when the extra is missing, requests nothing and leaves the progress
     * view showing.
     */
    private int fragmentId;
    String title;
    /**
     * The ID extra, 0 when absent. It is the path suffix at fragmentId 30, the gate for the add
     * menu, and the first argument to the add dialog.
     */
    int id;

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
        // The toolbar title is emptied and the built-in title hidden below, so the only visible
        // title is titleView, filled from the Title extra.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
        // The up arrow calls onBackPressed, so it returns to the previous screen the same way the
        // back key does.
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
        // Visible from the start and hidden only when a request succeeds or fails, so it stays up
        // through the 200 ms delay and the first fetch.
        progressView.setVisibility(View.VISIBLE);

        emptyView = (TextView) findViewById(R.id.empty_view_text);
        recyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);
        recyclerView.addItemDecoration(new CardItemDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // A span count of 1 makes the grid a single-column list.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        // Adapter creation and the first fetch are deferred 200 ms through uiHandler, which was
        // created with the activity on the main thread, so the runnable touches views on that
        // thread.
        uiHandler.postDelayed(loadRunnable, 200);
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter wraps the current, still empty, items array; fetchData later swaps in
            // each response through setItems.
            adapter = new ServicesAdapter(ConsultationActivity.this, items, 1, new DebouncedClickListener() {
                @Override
                public void onSafeClick(View view) {

                }

                @Override
                public void onSafeClickWithData(View view, JSONObject jsonObject) {
                    Bundle b;
                    Intent i;
                    // Only fragmentId 29 navigates; at 30 a tap does nothing.
                    switch (fragmentId) {
                        case 29://Clinics listing
                            b = new Bundle();
                            b.putInt("fragmentId", 30);
                            // The new screen is this same activity one level down: fragmentId 30
                            // makes its loadData request getConsultations for this row's ID, and
                            // the row's Name becomes its title. optInt yields 0 for a row without
                            // ID, which also hides the add menu on that screen.
                            b.putInt("ID", jsonObject.optInt("ID"));
                            b.putString("Title", jsonObject.optString("Name"));
                            i = new Intent(ConsultationActivity.this, ConsultationActivity.class);
                            i.putExtras(b);
                            startActivity(i);
                            break;
                        case 30://Consultation listing
                            break;
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            loadData(false);
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The add action is offered only when a non-zero ID was passed in.
        if (id != 0) {
            getMenuInflater().inflate(R.menu.menu_add, menu);
            app.setMenuFonts(app, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local shadows the id field, which is why the dialog below is given this.id.
        int id = item.getItemId();
        if (id == R.id.action_add) {
            // Only a valid user hash may add an entry; otherwise the login dialog and a
            // session-expired toast appear. In both branches the click is reported as handled.
            if (CommonApplication.isUserHashValid(app)) {
                AddConsultationDialogFragment addDialog = AddConsultationDialogFragment.newInstance(this.id, this);
                if (addDialog != null)
                    addDialog.show(ConsultationActivity.this.getSupportFragmentManager(), AddConsultationDialogFragment.class.getSimpleName());
            } else {
                LoginDialogFragment.newInstance(null).show(getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
                Toast.makeText(this, R.string.Your_session_has_expired_Please_log_in_again, Toast.LENGTH_LONG).show();
            }
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }

    // The question's result. A dialog that the system recreated reports here too.
    @Override
    public void onDownloadStatus(VolleyError error, int status) {
        // Every reported status produces the same generic error dialog; neither error nor status
        // is inspected.
        new MaterialDialog.Builder(ConsultationActivity.this)
                .title(R.string.error_dialog_title)
                .content(R.string.error_dialog_desc)
                .positiveText(R.string.Ok)
                .show();
    }

    @Override
    public void onDownloadProgress(long progress) {
        // Treated as completion: the spinner is shown again and the list reloaded to reflect the
        // server's current data, then a thank-you snackbar appears. Its Ok action has an empty
        // handler and only dismisses it.
        progressView.setVisibility(View.VISIBLE);
        loadData(false);
        Snackbar.make(rootView, R.string.thank_you_you_will_be_answered_as_soon_as_possible, Snackbar.LENGTH_LONG)
                .setAction(R.string.Ok, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();
    }

    public void loadData(boolean showProgress) {
        String userId = "-1";//Default value
        if (CommonApplication.getUserInfo() != null) {
            userId = app.getUserInfoValue("UserID");
        }
        // Example: fragmentId 30 with ID 7 requests app.getAppId() + "restapi/getConsultations/7",
        // while fragmentId 29 requests the fixed getConsultationsByClinic path.
        switch (fragmentId) {
            case 29://Clinics listing
                fetchData(showProgress, null, app.getAppId() + "restapi/getConsultationsByClinic");
                break;
            case 30://Consultations listing
                fetchData(showProgress, null, app.getAppId() + "restapi/getConsultations/" + id);
                break;
        }
    }

    /**
     * Builds one POST request from the given params (null from every caller here) and
     * showProgress, and queues it on the shared Volley queue. Both callbacks run later on the main
     * thread, after this method has returned.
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
                                    // Replacing items means an error on a later reload sees a
                                    // non-empty list and skips the unavailable snackbar.
                                    items = response;
                                    adapter.setItems(items);
                                    adapter.notifyDataSetChanged();
                                }
                                // Hidden after every completed response, including a null one.
                                progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            // Any exception while updating the list is only logged, and the
                            // previous rows stay on screen.
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Connectivity is checked first, so no network always gets the retry
                        // snackbar. A server failure on a screen that already shows rows is silent
                        // and keeps those rows.
                        if (!app.isNetworkAvailable()) {
                            Snackbar.make(rootView, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.Retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Retry reissues the request for the current
                                            // fragmentId without recreating the adapter.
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
                        // Hidden on every error path, so the spinner stops even when no snackbar
                        // is shown.
                        progressView.setVisibility(View.GONE);
                    }
                });
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }
}
