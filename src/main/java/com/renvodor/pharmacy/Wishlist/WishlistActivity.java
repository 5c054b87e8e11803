/*
 * Shows the signed-in user's wishlist as a paged product list, lets the user toggle a product's
 * wishlist state, and opens product details on tap. onCreate sets up the toolbar and views, then
 * posts mLoadRunnable, which creates the adapter, attaches the bottom-of-list scroll listener and
 * makes the first loadProducts request. mProducts, mOffset, mPageSize and mCanLoadMore are shared
 * by loading, paging, wishlist edits and the details result. Each successful load replaces
 * mProducts, and a failed edit or a details result asking for an update reloads everything from
 * offset zero in one request. Wishlist edits go through the static postWishlistRequest, which
 * reports back through a DownloadCallback after a half-second delay.
 */
package com.renvodor.pharmacy.Wishlist;

import android.content.Intent;
import android.os.Build;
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
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.request.AppendJsonArrayRequest;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.Product.CatalogAdapter;
import com.renvodor.pharmacy.Product.ProductDetailsActivity;
import com.renvodor.pharmacy.listeners.SafeClickListener;
import com.renvodor.pharmacy.listeners.SortSpinnerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WishlistActivity extends AppCompatActivity {
    CatalogAdapter mAdapter;
    CommonApplication mApp;
    String mTitle;
    public RecyclerView mRecyclerView;
    Spinner mSort;
    ImageSwitcher mLayoutSwitcher;
    GridLayoutManager mLayoutManager;
    private View mLoadMoreProgress;
    View mHeaderProgress;
    TextView mTextEmpty, mTitleView;
    long mParentId = -1;

    private int mParentFragmentId;
    private String mParentFragment = null;
    /**
     * Despite the name, true means one column per row and false means two; a fresh activity starts
     * in two-column mode.
     */
    private boolean mGridMode = false;
    /**
     * Lets the spinner listener ignore the selection the Spinner reports when it is first laid
     * out, so only later choices are logged.
     */
    private boolean mSkipFirstSelection= true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
            // The application object must be a CommonApplication or this cast throws; it is later
            // the context for requests, toasts and the switcher's image views.
            mApp = ((CommonApplication) getApplicationContext());
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_product);
            mParentFragmentId = getIntent().getIntExtra("fragmentId",0);
            mTitle = getString(R.string.wishlist);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // The toolbar's own title stays empty and the action bar title is turned off, because
            // the title is shown in the separate title TextView.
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
                // The up arrow behaves like the system back key and finishes this screen.
                onBackPressed();
            }
        });
        mTitleView = (TextView) findViewById(R.id.title);
        mTitleView.setText(mTitle);

        mHeaderProgress = findViewById(R.id.linlaHeaderProgress);
        // The header progress stays visible until the first load completes or fails; both
        // listeners in loadProducts hide it.
        mHeaderProgress.setVisibility(View.VISIBLE);

        mTextEmpty = ((TextView) findViewById(R.id.empty_view_text));
        mSort = (Spinner) findViewById(R.id.category_sort_spinner);
        mLayoutSwitcher = (ImageSwitcher) findViewById(R.id.category_switch_layout_manager);
        findViewById(R.id.category_appbar_layout).setVisibility(View.GONE);
        mRecyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);
        mRecyclerView.addItemDecoration(new CardItemDecoration(this));

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // The ImageSwitcher needs a factory to build its child ImageViews before setImageResource
        // can be called on it below.
        mLayoutSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            public View makeView() {
                return new ImageView(mApp);
            }
        });

        // mGridMode is always false on a fresh activity, so this picks the two-column branch with
        // the grid_on icon.
        if(mGridMode){
            mLayoutSwitcher.setImageResource(R.drawable.grid_off);
            mLayoutManager = new GridLayoutManager(this, 1);
        }else {
            mLayoutSwitcher.setImageResource(R.drawable.grid_on);
            mLayoutManager = new GridLayoutManager(this, 2);
        }

        mRecyclerView.setLayoutManager(mLayoutManager);
        // Each tap flips mGridMode, gives the adapter the new column count and rebinds mProducts
        // at once, while switchLayout changes the span count only after a 400 ms fade-out. Before
        // mLoadRunnable has run, only the icon, flag and span change.
        mLayoutSwitcher.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {

                if (mGridMode) {
                    mGridMode = false;
                    if (mAdapter != null) {
                        mAdapter.setColumnCount(2);
                        mAdapter.setData(mProducts);
                        mAdapter.notifyDataSetChanged();
                    }
                    mLayoutSwitcher.setImageResource(R.drawable.grid_on);
                    switchLayout(2);
                } else {
                    mGridMode = true;
                    if (mAdapter != null) {
                        mAdapter.setColumnCount(1);
                        mAdapter.setData(mProducts);
                        mAdapter.notifyDataSetChanged();
                    }
                    mLayoutSwitcher.setImageResource(R.drawable.grid_off);
                    switchLayout(1);
                }

            }
        });
        mLoadMoreProgress = findViewById(R.id.category_load_more_progress);
        if (mAdapter == null || mAdapter.getItemCount() == 0) {
            // mAdapter stays null until mLoadRunnable runs 200 ms later. Code that can run before
            // then, such as the layout toggle, must null-check it.
            mHandler.postDelayed(mLoadRunnable, 200);
            setupSortSpinner();
        } else {
            setupSortSpinner();
            timber.log.Timber.d("Restore previous category state. (Products already loaded) ");
        }
    }

    /**
     * Created with the activity on the main thread, so the posted load runnable and its view work
     * run on the UI thread.
     */
    Handler mHandler = new Handler();
    /**
     * The list the adapter displays; each successful load replaces it with the response, and
     * withoutItem may replace it with a filtered copy.
     */
    JSONArray mProducts = new JSONArray();
    boolean mCanLoadMore = true;
    /**
     * mOffset counts items fetched so far and is sent as From; mPageSize is sent as To and is 6
     * for the first page, 10 for scroll pages, or the current mOffset for a full reload. Example:
     * the first load sends From 0 To 6 and leaves mOffset 6; the next scroll page sends From 6 To
     * 10 and leaves 16.
     */
    int mOffset = 0, mPageSize = 6;

    /**
     * Sends one wishlist change to restapi/setUserWishlist and reports 500 ms after the reply:
     * onDownloadProgress(0) when the response's state is "1", onDownloadStatus(null, 0) for any
     * other state or a network error. A reply that is not JSON calls neither method.
     */
    public static void postWishlistRequest(CommonApplication app, Map<String, String> postDataParams, String cacheTag, DownloadCallback callback) {

        // With any null argument nothing is sent; the callback, if present, is told of failure
        // straight away, without the delay.
        if(app == null || postDataParams == null || cacheTag == null || callback == null){
            if (callback != null)callback.onDownloadStatus(null, 0);
            timber.log.Timber.e(new RuntimeException(), "Remove from wishlist product with null parameters.");
            return;
        }

        // The value from getAppId is the URL prefix for the endpoint path.
        String url = app.getAppId() + "restapi/setUserWishlist";

        CacheStringRequest stringRequest = new CacheStringRequest<String>(Request.Method.POST, postDataParams, true, app, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObj = new JSONObject(response);
                    if (jsonObj.optString("state").equals("1")) {

                        // The Handler is created on the thread delivering the response, and the
                        // callback runs there after 500 ms.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                callback.onDownloadProgress(0L);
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
        }
        );
        stringRequest.setRetryPolicy(CommonApplication.createRetryPolicy());
        // Caching is off so every wishlist change reaches the server instead of being answered
        // from a stored reply.
        stringRequest.setShouldCache(false);

        VolleySingleton.getInstance(app).addToRequestQueue(stringRequest);
    }


    /**
     * Builds the POST body for one product: Process 1 adds it to the wishlist and 0 removes it, as
     * chosen in onOverflowClick.
     */
    public void updateWishlist(int process, String productId, int position) {

        Map<String, String> postDataParams = new HashMap<>();
        // If the stored user info is not valid JSON, the exception is only logged and the request
        // is still sent with whatever keys were added before the failure.
        try {
            JSONObject userInfo = new JSONObject(CommonApplication.getUserInfo());
            postDataParams.put("UserID", userInfo.optString("UserID"));
            postDataParams.put("Process", String.valueOf(process));
            postDataParams.put("ProductID", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success only logs, since the list was already changed locally; failure reloads from the
        // server so the screen matches it again.
        postWishlistRequest(mApp, postDataParams, "product_requests", new DownloadCallback() {
            @Override
            public void onDownloadProgress(long current) {
                CommonApplication.logDebug("requestSuccess", "Success");
            }

            @Override
            public void onDownloadStatus(VolleyError error, int responseCode) {

                try {
                    // Page size takes the old offset and offset restarts at zero, so everything
                    // fetched so far comes back in one request. Example: after pages of 6 and 10
                    // and one removal mOffset is 15, so the request sends From 0 To 15 and the
                    // response sets mOffset back to 15.
                    mPageSize = mOffset;
                    mOffset = 0;
                    loadProducts(false);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });

    }


    /**
     * Returns a new array holding every element of mProducts except the one at position, for API
     * levels below 19 that lack JSONArray.remove. An out-of-range position yields a full copy; if
     * reading an element fails, mProducts itself is returned unfiltered.
     */
    public JSONArray withoutItem(int position) {
        JSONArray filteredItems = new JSONArray();
        try {
            int count = mProducts.length();
            if (mProducts != null) {
                for (int i = 0; i < count; i++) {
                    if (i != position)
                        filteredItems.put(mProducts.get(i));

                }
                return filteredItems;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return mProducts;
        }
        return mProducts;
    }


    /**
     * Receives card events from CatalogAdapter: a card click opens details, and the overflow
     * control toggles the product's wishlist state.
     */
    CatalogAdapter.ItemActionListener mAdapterListener = new CatalogAdapter.ItemActionListener() {
        @Override
        public void onItemClick(View v, JSONObject product) {
            // Copies the product's fields into extras for ProductDetailsActivity; missing fields
            // arrive as org.json defaults (empty string, 0 or NaN). The server's CurrencySign is
            // passed under the key Currency.
            Bundle bundle = new Bundle();
            bundle.putString("ID", product.optString("ID"));
            bundle.putInt("MRID", product.optInt("MRID"));
            bundle.putString("Name", product.optString("Name"));
            bundle.putString("NameEn", product.optString("NameEn"));
            bundle.putDouble("Price", product.optDouble("Price"));
            bundle.putDouble("PriceAfterDiscount", product.optDouble("PriceAfterDiscount"));
            bundle.putString("Desc", product.optString("Desc"));
            bundle.putString("Photo", product.optString("Photo"));
            bundle.putString("Currency", product.optString("CurrencySign"));
            bundle.putInt("ProductPriceState", product.optInt("ProductPriceState"));
            Intent intent = new Intent(WishlistActivity.this, ProductDetailsActivity.class);
            intent.putExtras(bundle);

            // Request code 5 ties the result to onActivityResult, where result 101 triggers a full
            // reload.
            startActivityForResult(intent, 5);
        }

        @Override
        public void onOverflowClick(View v, JSONObject product, int index) {

            // Wishlist changes need a signed-in user; otherwise only a toast is shown and the list
            // is left as is.
            if(CommonApplication.getUserInfo() != null){
                try {
                    // The list changes before the server replies: a product flagged 1 is dropped
                    // from the list, any other is flagged 1 and kept. index must be the product's
                    // position in mProducts.
                    if (product.optInt("WishFlag") == 1) {
                        // JSONArray.remove is only available from API 19
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            mProducts.remove(index);
                        } else {
                            mProducts	= withoutItem(index);
                        }
                        // The next page starts one row earlier, as the server's list is one shorter.
                        mOffset--;
                        updateWishlist(0, product.optString("ID"), index);
                    } else {
                        // The local flag is set first, so a second tap on the same card takes the
                        // removal branch.
                        mProducts.getJSONObject(index).put("WishFlag", 1);
                        updateWishlist(1, product.optString("ID"), index);
                    }

                    // Rebinding after either branch shows the removal or the new flag; a
                    // JSONException from getJSONObject skips this refresh.
                    mAdapter.setData(mProducts);
                    mAdapter.notifyDataSetChanged();


                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }else {
                Toast.makeText(mApp, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
            }


        }
    };
    /**
     * Runs 200 ms after onCreate on the main thread. It creates the adapter in two-column form,
     * attaches the paging scroll listener once and starts the first page load.
     */
    private Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {

            mAdapter = new CatalogAdapter(WishlistActivity.this, mProducts, 2, mAdapterListener);
            mRecyclerView.setAdapter(mAdapter);

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    // Only downward scrolls count. The list is at the bottom when the visible
                    // extent plus the scrolled offset reaches the full range; for example, extent
                    // 1200 plus offset 800 meets range 2000, so the next page is requested.
                    if (dy > 0) { //check for scroll down
                        if ((mRecyclerView.computeVerticalScrollExtent() + mRecyclerView.computeVerticalScrollOffset()) >= mRecyclerView.computeVerticalScrollRange()) {
                            if (mCanLoadMore) {
                                // Clearing the flag first stops further scroll events from sending
                                // duplicate requests until a response or error sets it back.
                                mCanLoadMore = false;
                                mLoadMoreProgress.setVisibility(View.VISIBLE);
                                Log.v("...", "Last Item Wow !");
                                //Do pagination.. i.e. fetch new data
                                mPageSize = 10;
                                loadProducts(true);
                            }

                        }
                    }
                }
            });
            loadProducts(false);
        }
    };




    /**
     * Requests mPageSize items from mOffset at restapi/getProductByWishlist; without stored user
     * info the UserID sent is -1. The append flag and current mProducts go to
     * AppendJsonArrayRequest, and on success the listener replaces mProducts with the array it
     * receives.
     */
    public void loadProducts(boolean append) {

        String userId = "-1";
        if (CommonApplication.getUserInfo()!= null){
            userId = mApp.getUserInfoValue("UserID");
        }

        final Map<String, String> postDataParams = new HashMap<>();

        postDataParams.put("UserID", userId);
        postDataParams.put("From", String.valueOf(mOffset));
        postDataParams.put("To", String.valueOf(mPageSize));

        String url = mApp.getAppId() + "restapi/getProductByWishlist";

        AppendJsonArrayRequest arrayRequest = new AppendJsonArrayRequest<JSONArray>(Request.Method.POST, postDataParams, append, mProducts, mApp, url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // mOffset advances by the requested size, not by the number of items returned,
                    // and advances even when the response is null.
                    mOffset += mPageSize;
                    if (mRecyclerView != null) {
                        if (response != null) {
                            // A successful reply hides the empty message even when the array is
                            // empty.
                            mTextEmpty.setVisibility(View.GONE);
                            mProducts = response;
                            mAdapter.setData(mProducts);
                            mAdapter.notifyDataSetChanged();
                            mLoadMoreProgress.setVisibility(View.GONE);
                            // Set back on every non-null response, so reaching the bottom again
                            // always sends another request, even after a short last page. After a
                            // scroll load, a null response leaves it false and stops further
                            // scroll pages.
                            mCanLoadMore = true;
                        }
                        mHeaderProgress.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // The empty message appears only when nothing is listed: no network gives the
                // offline text, any other error the not-found text. With items already shown, an
                // error just hides the progress views.
                if (!mApp.isNetworkAvailable() && mProducts.length() == 0) {
                    mTextEmpty.setText(R.string.no_internet_connection);
                    mTextEmpty.setVisibility(View.VISIBLE);
                } else if (mProducts.length() == 0) {
                    mTextEmpty.setText(R.string.Items_not_found);
                    mTextEmpty.setVisibility(View.VISIBLE);
                }
                mLoadMoreProgress.setVisibility(View.GONE);
                mHeaderProgress.setVisibility(View.GONE);
                // Re-enabled so a later scroll can retry the failed page; mOffset does not advance
                // on error.
                mCanLoadMore = true;
            }
        });

        VolleySingleton.getInstance(mApp).addToRequestQueue(arrayRequest);
    }


    /**
     * Fades the list out, applies the new span count and fades the list back in.
     */
    private void switchLayout(final int spanCount) {
        // The span count changes only when the 400 ms fade-out ends, so rows reflow while the list
        // is invisible, then a 400 ms fade-in shows them.
        final Animation transparency = new AlphaAnimation(1.0F, 0.0F);
        transparency.setInterpolator(new DecelerateInterpolator());
        transparency.setDuration(400);
        transparency.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // no op
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayoutManager.setSpanCount(spanCount);
                mLayoutManager.requestLayout();
                final Animation opaque = new AlphaAnimation(0F, 1F);
                opaque.setInterpolator(new AccelerateInterpolator());
                opaque.setDuration(400);
                mRecyclerView.startAnimation(opaque);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // no op
            }
        });
        mRecyclerView.startAnimation(transparency);
    }



    /**
     * Fills the sort spinner and listens for choices; a choice is only logged and remembered in
     * lastPosition, and does not reorder or reload the list.
     */
    private void setupSortSpinner() {

        SortSpinnerAdapter categorySortSpinnerAdapter = new SortSpinnerAdapter(this, 3);
        mSort.setAdapter(categorySortSpinnerAdapter);
        mSort.setOnItemSelectedListener(null);

        mSort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Starts at -1 so the first counted choice always registers as a change.
            private int lastPosition = -1;

            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, final int position, long id) {
                // Skip first selection
                if (mSkipFirstSelection )
                    mSkipFirstSelection = false;
                else {
                    timber.log.Timber.d("Selected pos: %d", position);
                    if (position != lastPosition) {
                        timber.log.Timber.d("OnItemSelected change");
                        lastPosition = position;
                    } else {
                        timber.log.Timber.d("OnItemSelected no change");
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                timber.log.Timber.d("OnNothingSelected - no change");
            }
        });
    }



    // -------------------------------------------------------------------------
    // ON-ACTIVITY-RESULT  Handle result from ProductActivity
    // -------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        CommonApplication.logDebug("onActivityResult", "PRODUCT_ACTIVITY");
        // Only request 5 from onItemClick is handled, and only result 101 acts: it reloads every
        // item fetched so far, as a failed wishlist edit does, so changes made on the details
        // screen appear.
        switch (requestCode) {
            case 5:
                switch (resultCode) {
                    case 101:
                        CommonApplication.logDebug("onActivityResult", "RESULT_REQUIRED_UPDATE");
                        mPageSize = mOffset;
                        mOffset = 0;
                        loadProducts(false);
                        break;
                    default:
                        // no op
                        break;
                }
                break;
            default:
                // no op
                break;
        }
    }

}
