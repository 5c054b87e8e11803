/*
 * Runs a product search screen. A typed query or a scanned barcode is posted with paging and
 * section parameters to a search endpoint, and the JSON array that comes back fills a grid list.
 * The fields offset, pageSize, searchQuery, sectionType and products are state shared by the query
 * listener, the sort spinner, the scroll listener and the detail-screen result handler; each
 * resets or advances them before calling loadProducts, whose response listener advances offset by
 * pageSize and replaces products. The adapter and the scroll listener are built only by
 * initRunnable, which runs 200 ms after onCreate, so any code that uses productAdapter relies on
 * it having run. Wishlist taps flip a product's flag in place and send a separate request, and
 * both scan results and detail-screen results come back through onActivityResult.
 */
package com.renvodor.pharmacy.Search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.request.AppendJsonArrayRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.BranchListActivity.BranchListActivity;
import com.renvodor.pharmacy.ProductFragment;
import com.renvodor.pharmacy.Product.ProductActivity;
import com.renvodor.pharmacy.Product.CatalogAdapter;
import com.renvodor.pharmacy.Product.ProductDetailsActivity;
import com.renvodor.pharmacy.SellerActivity.SellerActivity;
import com.renvodor.pharmacy.callbacks.SafeClickListener;
import com.renvodor.pharmacy.listeners.SortSpinnerAdapter;
import timber.log.Timber;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity {
    CommonApplication app;
    CatalogAdapter productAdapter;
    public RecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private View loadMoreProgress;
    View headerProgress;
    Spinner sortSpinner;
    ImageSwitcher layoutSwitcher;
    TextView emptyViewText, titleText;
    /**
     * Guards paging. It is cleared when a load-more request starts and set again by the response
     * or error listener, so further scroll events at the bottom send no new append request while
     * one is pending.
     */
    boolean canLoadMore = true;
    /**
     * offset is the row index sent as From; each successful response advances it by pageSize.
     * pageSize is sent as To and is treated as a row count: 16 for a fresh search and 10 for each
     * later page. Example: a new query asks From 0 To 16 and offset becomes 16; the next scroll
     * asks From 16 To 10 and offset becomes 26.
     */
    int offset = 0, pageSize = 6;
    String searchQuery = "", searchTitle, barcode;
    /**
     * Position of the selected sort-spinner entry, sent as SectionType. It is -1 until the user
     * picks an entry, and the value 1 switches the empty-state texts to the seller wording.
     */
    public int sectionType = -1;
    /**
     * A Spinner reports its initial selection once after the adapter is set. This flag swallows
     * that first call so that opening the screen does not start a reload.
     */
    private boolean skipFirstSelection = true;
    Handler handler = new Handler();
    private int searchType;

    /**
     * Current result list, shared by the adapter, the wishlist toggles and the search request,
     * which receives this array together with the append flag. Each non-null response replaces it.
     */
    JSONArray products = new JSONArray();
    long itemId = -1;
    private String pendingQuery = null;
    private boolean isBusy = false;

    /**
     * Builds the adapter and the scroll listener. For searchType 7 it then runs the Barcode extra
     * from the intent as the query.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {

            productAdapter = new CatalogAdapter(SearchActivity.this, products, 1, new CatalogAdapter.ItemActionListener() {
                // Copies the tapped product's fields into extras and opens the detail screen with
                // request code 6. onActivityResult checks that code to refresh the list when the
                // detail screen returns 101.
                @Override
                public void onItemClick(View view, JSONObject obj) {
                    Bundle args = new Bundle();
                    args.putString("ID", obj.optString("ID"));
                    args.putInt("MRID", obj.optInt("MRID"));
                    args.putString("Name", obj.optString("Name"));
                    args.putString("NameEn", obj.optString("NameEn"));
                    args.putDouble("Price", obj.optDouble("Price"));
                    args.putDouble("PriceAfterDiscount", obj.optDouble("PriceAfterDiscount"));
                    args.putString("Desc", obj.optString("Desc"));
                    args.putString("Photo", obj.optString("Photo"));
                    args.putString("Currency", obj.optString("CurrencySign"));
                    args.putInt("ProductPriceState", obj.optInt("ProductPriceState"));
                    Intent intent = new Intent(SearchActivity.this, ProductDetailsActivity.class);
                    intent.putExtras(args);
                    startActivityForResult(intent, 6);

                }

                // Works only for a user with a valid hash. The flag in products is flipped first
                // and redrawn at once, then updateWishlist sends the change. A user without a
                // valid hash gets only a toast.
                @Override
                public void onOverflowClick(View v, JSONObject obj, final int position) {
                    if (CommonApplication.isUserHashValid(app)) {
                        try {
                            if (obj.optInt("WishFlag") == 1) {
                                products.getJSONObject(position).put("WishFlag", 0);
                                updateWishlist(0, obj.optString("ID"), position);
                            } else {
                                products.getJSONObject(position).put("WishFlag", 1);
                                updateWishlist(1, obj.optString("ID"), position);

                            }
                            productAdapter.setData(products);
                            productAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(app, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
                    }
                }
            }, new SafeClickListener() {
                @Override
                public void onDebouncedClick(View v) {

                }

                // Opens the seller screen using the seller fields carried in the product row.
                @Override
                public void onDebouncedClickWithData(View v, JSONObject obj) {
                    Bundle args = new Bundle();
                    args.putInt("SellerID", obj.optInt("SellerID"));
                    args.putString("Name", obj.optString("SellerName"));
                    args.putString("NameEn", obj.optString("SellerNameEn"));
                    args.putString("Photo", obj.optString("SellerLogo"));
                    Intent intent = new Intent(SearchActivity.this, SellerActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(productAdapter);

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    if (dy > 0) //check for scroll down
                    {
                        // Detects the bottom of the list. The visible extent plus the scrolled
                        // offset reaches the total range only when the end of the content is on
                        // screen; for example, extent 800 plus offset 1200 is at least range 2000.
                        int scrollExtent = SearchActivity.this.recyclerView.computeVerticalScrollExtent();
                        int scrollRange = SearchActivity.this.recyclerView.computeVerticalScrollRange();
                        int scrollOffset = SearchActivity.this.recyclerView.computeVerticalScrollOffset();

                        if ((scrollExtent + scrollOffset) >= scrollRange) {
                            // Loadmore

                            if (canLoadMore) {
                                canLoadMore = false;
                                loadMoreProgress.setVisibility(View.VISIBLE);
                                Log.v("...", "Last Item Wow !");
                                // Later pages ask for 10 rows. offset already points past the rows
                                // loaded so far.
                                pageSize = 10;
                                loadProducts(true);
                            }
                        }

                    }
                }
            });

            // Type 7 is the barcode entry: the barcode becomes the query and a fresh load starts.
            // Other types start no load here.
            switch (searchType) {
                case 7:
                    searchQuery = barcode;
                    loadProducts(false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (CommonApplication) this.getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product);

        Intent intent = getIntent();
        // fragmentId sets the search type sent as Type, picks the spinner entries and decides in
        // onCreateOptionsMenu whether a search field appears. It is 0 when the extra is absent.
        searchType = intent.getIntExtra("fragmentId", 0);
        barcode = intent.getStringExtra("Barcode");

        searchTitle = getString(R.string.Search);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Handle the home button
                onBackPressed();
            }
        });


        titleText = (TextView) findViewById(R.id.title);
        titleText.setText(searchTitle);

        headerProgress = findViewById(R.id.linlaHeaderProgress);
        headerProgress.setVisibility(View.GONE);

        emptyViewText = (TextView) findViewById(R.id.empty_view_text);
        emptyViewText.setText(R.string.Search_about_specific_product);

        sortSpinner = (Spinner) findViewById(R.id.category_sort_spinner);

        layoutSwitcher = (ImageSwitcher) findViewById(R.id.category_switch_layout_manager);

        recyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);
        recyclerView.addItemDecoration(new CardItemDecoration(this));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        layoutSwitcher.setVisibility(View.INVISIBLE);

        layoutSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                return new ImageView(app);
            }
        });

        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);

        loadMoreProgress = (View) findViewById(R.id.category_load_more_progress);

        // On a new instance the adapter is still null here, so adapter setup is posted to the
        // handler with a 200 ms delay. Until that runs, productAdapter stays null.
        if(productAdapter == null || productAdapter.getItemCount() == 0) {
            handler.postDelayed(initRunnable, 200);

            setupSortSpinner();
        } else {

            setupSortSpinner();
            Timber.d("Restore previous category state. (Products already loaded) ");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only fragmentId 6 gets the search menu and its SearchView. For other types, searchQuery
        // changes only through initRunnable.
        int fragmentId = getIntent().getIntExtra("fragmentId", 0);
        switch (fragmentId) {
            case 6:
                getMenuInflater().inflate(R.menu.menu_search, menu);

                MenuItem searchItem = menu.findItem(R.id.action_search);
                if (searchItem != null)
                    setupSearchView(searchItem);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = false;

        int id = item.getItemId();

        // Starts a ZXing scan. Its result comes back in onActivityResult, where
        // parseActivityResult recognises it.
        if (id == R.id.action_barcode) {
            new IntentIntegrator(this).initiateScan();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void setupSearchView(final MenuItem searchItem) {
        SearchView searchView;
        searchView = (SearchView) searchItem.getActionView();
        // The field is shown expanded and focused, with no submit button, since every text change
        // already starts a search.
        searchView.setIconifiedByDefault(false);
        searchView.requestFocus();
        searchView.setSubmitButtonEnabled(false);
        ImageView icon = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_mag_icon);
        // A 0 by 0 size hides the magnifier icon inside the field without removing it from the
        // layout.
        icon.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(
                        getComponentName())
        );

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Every text change restarts from row 0 with 16 rows, and loadProducts(false) also
            // cancels requests still pending for the previous search. Clearing the text empties
            // the list locally without sending a request. Returning false leaves further handling
            // to the SearchView.
            @Override
            public boolean onQueryTextChange(String query) {
                Timber.d("Search query text changed to: %s", query);

                if (!query.isEmpty()) {
                    headerProgress.setVisibility(View.VISIBLE);
                    searchQuery = query;
                    offset = 0;
                    pageSize = 16;
                    loadProducts(false);
                } else {
                    offset = 0;
                    pageSize = 16;
                    products = new JSONArray();
                    productAdapter.setData(products);
                    productAdapter.notifyDataSetChanged();
                    updateEmptyText();
                    emptyViewText.setVisibility(View.VISIBLE);
                }

                return false;
            }

            // Applies the same reset as a text change, then collapses the action view. Returning
            // true marks the submit as handled.
            @Override
            public boolean onQueryTextSubmit(String query) {

                if (!query.isEmpty()) {
                    headerProgress.setVisibility(View.VISIBLE);
                    searchQuery = query;
                    offset = 0;
                    pageSize = 16;
                    loadProducts(false);
                } else {
                    offset = 0;
                    pageSize = 16;
                    products = new JSONArray();
                    productAdapter.setData(products);
                    productAdapter.notifyDataSetChanged();
                    updateEmptyText();
                    emptyViewText.setVisibility(View.VISIBLE);
                }
                searchItem.collapseActionView();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null when the result does not come from a scan, so
        // detail-screen results go to the else branch.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                // One specific scanned value opens the branch list for product ID 4, using the
                // info returned by ProductFragment.getProductInfo. Any other value is only shown
                // in a toast.
                if (scanResult.getContents().equals("6281006476349")) {
                    String[] productInfo = ProductFragment.getProductInfo(4);

                    Bundle args = new Bundle();
                    args.putString("ID", "4");
                    args.putString("Name", productInfo[0]);
                    args.putString("Desc", productInfo[1]);
                    args.putString("Photo", productInfo[2]);
                    args.putString("Code", productInfo[3]);
                    Intent intent = new Intent(this, BranchListActivity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                } else {
                    // handle scan result
                    Toast.makeText(this, "Scanned: " + scanResult.getContents(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
            CommonApplication.logDebug("onActivityResult", "PRODUCT_ACTIVITY");

            if (requestCode == 6) {
                if (resultCode == 101) {
                    CommonApplication.logDebug("onActivityResult", "RESULT_REQUIRED_UPDATE");

                    // Result 101 from the detail screen reloads everything shown so far in one
                    // request. For example, after offset has reached 26, this asks From 0 To 26,
                    // and the response sets offset back to 26.
                    pageSize = offset;
                    offset = 0;
                    loadProducts(false);
                }
            }
        }
    }

    /**
     * Sends the add (1) or remove (0) request for one product under the product_requests tag, so a
     * new search's cancelAll on search_requests leaves it alone. If the stored user info fails to
     * parse, the map holds only the keys added before the exception, and the request is still
     * sent.
     */
    public void updateWishlist(int process, String productId, final int position) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
            params.put("Process", String.valueOf(process));
            params.put("ProductID", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ProductActivity.sendWishlistRequest(app, params, "product_requests", new DownloadCallback() {
            @Override
            public void onDownloadProgress(long value) {
                CommonApplication.logDebug("requestSuccess", "Success");
            }

            // On the status callback, the row's flag is set to the opposite of process, which is
            // its value before the toggle, and the list is redrawn.
            @Override
            public void onDownloadStatus(VolleyError error, int status) {
                try {
                    if (process == 0)
                        products.getJSONObject(position).put("WishFlag", 1);
                    else
                        products.getJSONObject(position).put("WishFlag", 0);

                    productAdapter.setData(products);
                    productAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Posts the current searchQuery, searchType, offset, pageSize and sectionType, so callers must
     * set those fields first. append false starts a fresh search; true fetches a further page.
     */
    public void loadProducts(boolean append) {
        // -1 is sent as UserID when no user info is stored.
        String uid = "-1";
        if (CommonApplication.getUserInfo() != null)
            uid = app.getUserInfoValue("UserID");

        Map<String, String> params = new HashMap();
        params.put("UserID", uid);
        params.put("SearchQuery", searchQuery);
        params.put("Type", String.valueOf(searchType));
        params.put("From", String.valueOf(offset));
        params.put("To", String.valueOf(pageSize));
        params.put("SectionType", String.valueOf(sectionType));

        final String url = app.getAppId() + "restapi/getProductBySearch";



        AppendJsonArrayRequest request = new AppendJsonArrayRequest(Request.Method.POST, params, append, products, app, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {

                            // Runs before any other check, so offset advances even when the
                            // activity is finishing or the response is null. It therefore counts
                            // the rows requested, not the rows returned.
                            offset += pageSize;

                            // Views are left untouched once the activity is finishing.
                            if (!isFinishing()) {
                                if (response != null) {
                                    // The delivered array replaces products. An empty array shows
                                    // the seller or product not-found text, chosen by sectionType.
                                    products = response;
                                    if (products.length() == 0) {
                                        switch (sectionType) {
                                            case 1:
                                                emptyViewText.setText(R.string.Sorry_no_seller_found_for_this_search);
                                                break;
                                            default:
                                                emptyViewText.setText(R.string.Sorry_no_products_found_for_this_search);
                                                break;
                                        }
                                        emptyViewText.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyViewText.setVisibility(View.GONE);
                                    }

                                    productAdapter.setData(products);
                                    productAdapter.notifyDataSetChanged();

                                    loadMoreProgress.setVisibility(View.GONE);
                                    canLoadMore = true;
                                }
                                headerProgress.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();

                // Without a network, the no-connection text is shown whatever the list holds. With
                // a network, the not-found text appears only when the list is empty, so a failed
                // page load keeps the rows already shown.
                if (!app.isNetworkAvailable()) {
                    emptyViewText.setText(R.string.no_internet_connection);
                    emptyViewText.setVisibility(View.VISIBLE);
                } else {
                    if (products.length() == 0) {
                        emptyViewText.setText(R.string.Sorry_no_products_found_for_this_search);
                        emptyViewText.setVisibility(View.VISIBLE);
                    }
                }

                loadMoreProgress.setVisibility(View.GONE);
                headerProgress.setVisibility(View.GONE);
                // Both progress views are hidden and canLoadMore is restored, so scrolling can
                // request the same page again; offset was not advanced.
                canLoadMore = true;
            }
        });

        // A new search drops the answers still on their way for the last one, so only its own
        // answer advances the offset and fills the list.
        if (!append) VolleySingleton.getInstance(app).getRequestQueue().cancelAll("search_requests");
        VolleySingleton.getInstance(app).addToRequestQueueWithTag(request, "search_requests");
    }

    /**
     * The entries depend on searchType. Choosing a different position stores it in sectionType and
     * restarts from row 0 with 16 rows. It searches again only when a query exists; otherwise it
     * clears the list and shows the prompt for that section.
     */
    private void setupSortSpinner() {
        SortSpinnerAdapter sortSpinnerAdapter = new SortSpinnerAdapter(this, searchType);
        sortSpinner.setAdapter(sortSpinnerAdapter);
        sortSpinner.setOnItemSelectedListener(null);

        sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                if (skipFirstSelection) {
                    skipFirstSelection = false;
                    return;
                }

                Timber.d("Selected pos: %d", position);
                // Choosing the current position again does nothing, so no duplicate request is
                // sent.
                if (position != sectionType) {
                    Timber.d("OnItemSelected change");
                    sectionType = position;
                    offset = 0;
                    pageSize = 16;

                    if(!searchQuery.isEmpty()) {
                        headerProgress.setVisibility(View.VISIBLE);
                        loadProducts(false);
                    } else {
                        products = new JSONArray();
                        productAdapter.setData(products);
                        productAdapter.notifyDataSetChanged();
                        updateEmptyText();
                        emptyViewText.setVisibility(View.VISIBLE);
                    }
                } else {
                    Timber.d("OnItemSelected no change");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
                Timber.d("OnNothingSelected - no change");
            }

        });
    }

    /**
     * Section 1 prompts for a seller search. Every other value, including the initial -1, prompts
     * for a product search.
     */
    private void updateEmptyText() {
        switch (sectionType) {
            case 1:
                emptyViewText.setText(R.string.Search_for_seller);
                break;
            default:
                emptyViewText.setText(R.string.Search_about_specific_product);
                break;
        }
    }
}
