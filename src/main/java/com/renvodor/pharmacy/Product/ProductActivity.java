/*
 * Shows the products of one category in a RecyclerView grid, fetched page by page by POST from
 * restapi/getProductByCategoryPharmacy with the market, category and MRID ids taken from the
 * launching intent. onCreate builds the toolbar, layout manager and sort spinner and posts
 * loadRunnable, which creates the CatalogAdapter, adds the end-of-list scroll listener and
 * requests the first page. Scrolling, a sort change and a result-101 return from
 * ProductDetailsActivity each call loadProducts again. The fields offset, pageSize, canLoadMore
 * and products are shared between these callers and every response. Wishlist toggles change
 * products in place first and are undone if sendWishlistRequest reports failure.
 */
package com.renvodor.pharmacy.Product;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import timber.log.Timber;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.request.AppendJsonArrayRequest;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.listeners.SafeClickListener;
import com.renvodor.pharmacy.listeners.SortSpinnerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductActivity extends AppCompatActivity {

    TextView titleView;
    /**
     * Read from the MarketID, MRID and CategoryID extras, defaulting to 0, and sent as request
     * parameters on every load.
     */
    int marketId, mrId, categoryId;
    private GridLayoutManager layoutManager;
    long lastProductId = -1;
    View headerProgress;
    TextView emptyText;
    Spinner sortSpinner;
    ImageSwitcher layoutSwitcher;
    private int fragmentId;
    private String filterText = null;
    /**
     * True while the list shows the layout with fewer, wider columns; only the layout switcher
     * flips it.
     */
    private boolean gridMode = false;
    /**
     * Starts true so that the first onItemSelected call after the listener is attached is ignored
     * instead of triggering a reload.
     */
    private boolean skipNextSelection = true;
    /**
     * This screen's list, which the scroll listener and the response callbacks reach.
     */
    public RecyclerView recyclerView;
    /**
     * Sent as the Sort parameter: -1 until the user picks an entry, then the chosen spinner
     * position.
     */
    public int sortPosition = -1;
    Handler handler = new Handler();
    private View loadMoreProgress;
    /**
     * Current list data, shared with the adapter; each successful response replaces it, and
     * wishlist toggles edit its objects by position.
     */
    JSONArray products = new JSONArray();
    /**
     * Guards the scroll listener. It is cleared when a page request starts and set again by either
     * response callback, so repeated scroll events at the bottom start only one request at a time.
     */
    boolean canLoadMore = true;
    /**
     * offset is sent as From and pageSize as To. offset grows by pageSize after each successful
     * response, so it counts items requested, not items returned. pageSize is 15 for the first
     * load, 10 for scroll pages and 16 after a sort change.
     */
    int offset = 0, pageSize = 15;
    /**
     * Column count handed to the adapter and the layout manager; onCreate and every layout switch
     * rewrite it.
     */
    int spanCount = 2;
    String productName;
    String photo;
    String desc;
    CommonApplication app;
    CatalogAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (CommonApplication) getApplicationContext();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product);

        final Intent intent = getIntent();

        fragmentId = intent.getIntExtra("fragmentId", 0);
        marketId = intent.getIntExtra("MarketID", 0);
        categoryId = intent.getIntExtra("CategoryID", 0);
        mrId = intent.getIntExtra("MRID", 0);
        productName = intent.getStringExtra("Name");
        photo = intent.getStringExtra("Photo");
        desc = intent.getStringExtra("Desc");

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }


        // The toolbar's navigation icon behaves like the Back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(productName);

        headerProgress = findViewById(R.id.linlaHeaderProgress);
        headerProgress.setVisibility(View.VISIBLE);

        emptyText = (TextView) findViewById(R.id.empty_view_text);

        sortSpinner = (Spinner) findViewById(R.id.category_sort_spinner);

        layoutSwitcher = (ImageSwitcher) findViewById(R.id.category_switch_layout_manager);

        recyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);

        recyclerView.addItemDecoration(new CardItemDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // ImageSwitcher needs a factory before setImageResource can be called; each view it makes
        // is a plain ImageView built on the application context.
        layoutSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                ImageView imageView = new ImageView(app);
                return imageView;
            }
        });

        // gridMode starts false, so the first layout always takes the else branch. Grid mode uses
        // half the columns of the other mode in every case: 2/3/1 against 4/6/2, chosen by
        // app.isPhoneLandscape()/app.isTabletPortrait() and app.isTabletLandscape().
        if (gridMode) {
            layoutSwitcher.setImageResource(R.drawable.grid_off);
            if (app.isPhoneLandscape() || app.isTabletPortrait())
                spanCount = 2;
            else if (app.isTabletLandscape())
                spanCount = 3;
            else
                spanCount = 1;
            layoutManager = new GridLayoutManager(ProductActivity.this, spanCount);
        } else {
            layoutSwitcher.setImageResource(R.drawable.grid_on);
            if (app.isPhoneLandscape() || app.isTabletPortrait())
                spanCount = 4;
            else if (app.isTabletLandscape())
                spanCount = 6;
            else
                spanCount = 2;
            layoutManager = new GridLayoutManager(ProductActivity.this, spanCount);
        }

        recyclerView.setLayoutManager(layoutManager);

        // Flips gridMode and recomputes spanCount with the same device checks as onCreate. The
        // adapter gets the new count and redraws at once, while the layout manager picks it up
        // only halfway through animateGridChange. On a phone in portrait, where none of the checks
        // hold, this swaps between 2 and 1 columns.
        layoutSwitcher.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                if (gridMode) {
                    if (app.isPhoneLandscape() || app.isTabletPortrait())
                        spanCount = 4;
                    else if (app.isTabletLandscape())
                        spanCount = 6;
                    else
                        spanCount = 2;
                    gridMode = false;
                    if (adapter != null) {
                        adapter.setColumnCount(spanCount);
                        adapter.setData(products);
                        adapter.notifyDataSetChanged();
                    }
                    layoutSwitcher.setImageResource(R.drawable.grid_on);
                    animateGridChange(spanCount);
                } else {
                    if (app.isPhoneLandscape() || app.isTabletPortrait())
                        spanCount = 2;
                    else if (app.isTabletLandscape())
                        spanCount = 3;
                    else
                        spanCount = 1;
                    gridMode = true;
                    if (adapter != null) {
                        adapter.setColumnCount(spanCount);
                        adapter.setData(products);
                        adapter.notifyDataSetChanged();
                    }
                    layoutSwitcher.setImageResource(R.drawable.grid_off);
                    animateGridChange(spanCount);
                }
            }
        });

        loadMoreProgress = findViewById(R.id.category_load_more_progress);

        // adapter is assigned only inside loadRunnable, so on creation the first load is scheduled
        // 200 ms later on the main thread and the sort spinner is set up right away.
        if (adapter == null || adapter.getItemCount() == 0) {
            handler.postDelayed(loadRunnable, 200);
            setupSortSpinner();
        } else {
            setupSortSpinner();
            Timber.d("Restore previous category state. (Products already loaded) ");
        }
    }

    /**
     * Runs once, from onCreate. It creates the adapter with the current products and spanCount,
     * attaches the end-of-list listener and asks for the first page with append false.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            adapter = new CatalogAdapter(ProductActivity.this, products, spanCount,
                    new CatalogAdapter.ItemActionListener() {
                        @Override
                        public void onItemClick(View v, JSONObject item) {
                            // The tapped item's fields are copied into extras for
                            // ProductDetailsActivity; CurrencySign travels under the key Currency.
                            // Request code 3 is the one onActivityResult checks for result 101.
                            Bundle b = new Bundle();
                            b.putString("ID", item.optString("ID"));
                            b.putInt("MRID", item.optInt("MRID"));
                            b.putString("Name", item.optString("Name"));
                            b.putString("NameEn", item.optString("NameEn"));
                            b.putDouble("Price", item.optDouble("Price"));
                            b.putDouble("PriceAfterDiscount", item.optDouble("PriceAfterDiscount"));
                            b.putString("Desc", item.optString("Desc"));
                            b.putString("Photo", item.optString("Photo"));
                            b.putString("Currency", item.optString("CurrencySign"));
                            b.putInt("ProductPriceState", item.optInt("ProductPriceState"));
                            Intent i = new Intent(ProductActivity.this, ProductDetailsActivity.class);
                            i.putExtras(b);
                            startActivityForResult(i, 3);
                        }

                        @Override
                        public void onOverflowClick(View v, final JSONObject item, final int position) {
                            // Toggles the wish flag only for a user with a valid hash. The current
                            // flag is read from item, the new flag is written into products at
                            // position, and the adapter redraws before the server answers;
                            // updateWishlist undoes the change if the request fails.
                            if (CommonApplication.isUserHashValid(app)) {
                                try {
                                    if (item.optInt("WishFlag") == 1) {
                                        products.getJSONObject(position).put("WishFlag", 0);
                                        updateWishlist(0, item.optString("ID"), position);
                                    } else {
                                        products.getJSONObject(position).put("WishFlag", 1);
                                        updateWishlist(1, item.optString("ID"), position);
                                    }
                                    adapter.setData(products);
                                    adapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(app, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
                            }
                        }
                    });
            // The scroll listener is added here and nowhere else, so one listener serves every
            // later page.
            recyclerView.setAdapter(adapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Load the next page once the list is scrolled to its end
                    if (dy > 0) {
                        // Extent plus offset reaches the scroll range only when the bottom of the
                        // content is in view. With extent 800, offset 1200 and range 2000, the sum
                        // of 2000 triggers a load, while an offset of 1199 does not.
                        int scrolledBottom = ProductActivity.this.recyclerView.computeVerticalScrollExtent() + ProductActivity.this.recyclerView.computeVerticalScrollOffset();
                        int scrollRange = ProductActivity.this.recyclerView.computeVerticalScrollRange();

                        if (scrolledBottom >= scrollRange) {
                            if (canLoadMore) {
                                canLoadMore = false;
                                loadMoreProgress.setVisibility(View.VISIBLE);
                                Log.v("...", "Last Item Wow !");
                                // Scroll pages ask for 10 items. The value stays in pageSize, so
                                // it also sets how far offset moves when the response arrives.
                                pageSize = 10;
                                // append is true only for these scroll-triggered pages. The first
                                // load, sort changes and the result-101 refresh all pass false.
                                loadProducts(true);
                            }
                        }
                    }
                }
            });
            // The first page uses offset 0 and the initial pageSize of 15.
            loadProducts(false);
        }
    };

    /**
     * Sends Process 1 to add ProductID for the logged-in user and 0 to remove it. If the stored
     * user info cannot be parsed as JSON, no parameter is put, yet the request is still sent. On
     * success only a debug line is logged; on failure the flag at position is set back to its
     * value before the toggle.
     */
    public void updateWishlist(final int process, String productID, final int position) {
        Map<String, String> parameters = new HashMap<String, String>();
        try {
            parameters.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
            parameters.put("Process", String.valueOf(process));

            parameters.put("ProductID", productID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendWishlistRequest(app, parameters, "product_requests", new DownloadCallback() {
            @Override
            public void onDownloadProgress(long p) {
                CommonApplication.logDebug("requestSuccess", "Success");
            }

            @Override
            public void onDownloadStatus(VolleyError error, int cacheResponseType) {
                // The request failed, so the wish flag goes back to its previous state
                try {
                    // process 0 means a removal was tried, so the item is marked as wished again;
                    // process 1 clears the flag.
                    if (process == 0) {
                        products.getJSONObject(position).put("WishFlag", 1);
                    } else {
                        products.getJSONObject(position).put("WishFlag", 0);
                    }
                    adapter.setData(products);
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * append is handed to AppendJsonArrayRequest together with the current products array. A user
     * without a valid hash is sent as UserID -1. The URL is the app's base address from getAppId()
     * plus the endpoint path.
     */
    public void loadProducts(boolean append) {
        final String UserID;
        if (CommonApplication.isUserHashValid(app)) {
            UserID = app.getUserInfoValue("UserID");
        } else {
            UserID = "-1";
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("UserID", UserID);
        parameters.put("MarketID", String.valueOf(marketId));
        parameters.put("CategoryID", String.valueOf(categoryId));
        parameters.put("MRID", String.valueOf(mrId));
        parameters.put("From", String.valueOf(offset));
        parameters.put("To", String.valueOf(pageSize));
        parameters.put("Sort", String.valueOf(sortPosition));
        String url = app.getAppId() + "restapi/getProductByCategoryPharmacy";

        AppendJsonArrayRequest arrayRequest = new AppendJsonArrayRequest<>(Request.Method.POST, parameters, append, products, app, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // offset moves by the page size that was asked for, whatever count
                            // came back. Trace: the first load sends From 0 To 15 and offset
                            // becomes 15; a scroll page then sends From 15 To 10 and offset
                            // becomes 25.
                            offset += pageSize;
                            // Only a non-null response updates the list, hides the footer spinner
                            // and lets scrolling load again; the header spinner is hidden either
                            // way. Any exception here is caught and printed.
                            if (recyclerView != null) {
                                if (response != null) {
                                    emptyText.setVisibility(View.GONE);
                                    products = response;
                                    adapter.setData(products);
                                    adapter.notifyDataSetChanged();
                                    loadMoreProgress.setVisibility(View.GONE);
                                    canLoadMore = true;

                                }
                                headerProgress.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Error handling
                error.printStackTrace();

                // Empty-state text appears only while no products are loaded, so a failed later
                // page leaves the current list in place. app.isNetworkAvailable() picks between the no-connection
                // and not-found messages.
                if (!app.isNetworkAvailable() && products.length() == 0) {
                    emptyText.setText(R.string.no_internet_connection);
                    emptyText.setVisibility(View.VISIBLE);
                } else if (products.length() == 0) {
                    emptyText.setText(R.string.Items_not_found);
                    emptyText.setVisibility(View.VISIBLE);
                }
                loadMoreProgress.setVisibility(View.GONE);
                headerProgress.setVisibility(View.GONE);
                // Clearing the guard lets the next scroll to the bottom try the same page again,
                // since offset only moves in onResponse.
                canLoadMore = true;
            }
        });
        // DefaultRetryPolicy takes the initial timeout in milliseconds, the retry count and the
        // backoff multiplier: here a one-hour timeout and two retries, with no growth between
        // them.
        arrayRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(3600000, 2, 1f));
        VolleySingleton.getInstance(app).addToRequestQueue(arrayRequest);
    }

    /**
     * Fades the list out over 400 ms, applies the new span count and lays the list out again while
     * it is invisible, then fades it back in over 400 ms, so a switch takes about 800 ms in total.
     */
    private void animateGridChange(final int columns) {
        final AlphaAnimation fadeOutAnim = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnim.setInterpolator(new DecelerateInterpolator());
        fadeOutAnim.setDuration(400);
        fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }

            @Override
            public void onAnimationEnd(final Animation anim) {
                layoutManager.setSpanCount(columns);
                layoutManager.requestLayout();

                AlphaAnimation fadeInAnim = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnim.setInterpolator(new AccelerateInterpolator());
                fadeInAnim.setDuration(400);
                recyclerView.startAnimation(fadeInAnim);
            }
        });
        recyclerView.startAnimation(fadeOutAnim);
    }

    private void setupSortSpinner() {
        SortSpinnerAdapter sortAdapter = new SortSpinnerAdapter(this, 3);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnItemSelectedListener(null);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                // The first call after setup only clears skipNextSelection and loads nothing; the
                // initial load comes from loadRunnable instead.
                if (skipNextSelection) {
                    skipNextSelection = false;
                    return;
                } else {
                    Timber.d("Selected pos: %d", position);
                    // A new sort restarts paging at offset 0 with pageSize 16 and append false, so
                    // the response replaces the list and offset ends at 16. Picking the current
                    // position again does nothing.
                    if (position != sortPosition) {
                        Timber.d("OnItemSelected change");
                        headerProgress.setVisibility(View.VISIBLE);
                        sortPosition = position;
                        ProductActivity.this.offset = 0;
                        ProductActivity.this.pageSize = 16;
                        ProductActivity.this.loadProducts(false);
                    } else {
                        Timber.d("OnItemSelected no change");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                Timber.d("OnNothingSelected - no change");
            }
        });
    }

    /**
     * Posts parameters to restapi/setUserWishlist. A reply whose "state" is "1" calls
     * onDownloadProgress(0), and any other state or a network error calls onDownloadStatus(null,
     * 0), 500 ms later through a Handler created in the response callback. A reply that is not
     * JSON calls onDownloadStatus(null, 0) at once.
     */
    public static void sendWishlistRequest(final CommonApplication app, Map<String, String> parameters, String tag, final DownloadCallback callback) {
        // With any null argument, the callback, if present, gets onDownloadStatus(null, 0) at once
        // and a RuntimeException is logged for its stack trace; nothing is sent.
        if (app == null || parameters == null || tag == null || callback == null) {
            if (callback != null) callback.onDownloadStatus(null, 0);
            Timber.e(new RuntimeException(), "Remove from wishlist product with null parameters.");
            return;
        }

        String url = app.getAppId() + "restapi/setUserWishlist";

        CacheStringRequest stringRequest = new CacheStringRequest<>(Request.Method.POST, parameters, true, app, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (new JSONObject(response).optString("state").equals("1")) {
                                // new Handler() binds to the looper of the thread running this
                                // listener, so the callback is posted back to that same thread.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onDownloadProgress(0);
                                    }
                                }, 500);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.onDownloadStatus(null, 0);
                                    }
                                }, 500);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            callback.onDownloadStatus(null, 0);
                        }
                    }

                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callback.onDownloadStatus(null, 0);
                        }
                    }, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        stringRequest.setRetryPolicy(CommonApplication.createRetryPolicy());
        // Caching is turned off for this request, so every toggle goes to the network.
        stringRequest.setShouldCache(false);
        VolleySingleton.getInstance(app).addToRequestQueue(stringRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        CommonApplication.logDebug("onActivityResult", "PRODUCT_ACTIVITY");
        switch (requestCode) {
            case 3:
                switch (resultCode) {
                    // Result 101 fetches again from the start with a page as large as everything
                    // requested so far. With offset 25, the request sends From 0 To 25, and on
                    // success offset returns to 25.
                    case 101:
                        CommonApplication.logDebug("onActivityResult", "RESULT_REQUIRED_UPDATE");
                        // Reload every product loaded so far
                        pageSize = offset;
                        offset = 0;
                        loadProducts(false);
                        break;
                }
                break;
        }
    }

}
