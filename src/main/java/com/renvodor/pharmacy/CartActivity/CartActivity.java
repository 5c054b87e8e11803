/*
 * Shows the items of one cart and lets the user delete them, edit one, open a product or place the
 * order. onCreate wires the toolbar, empty state, footer "delete all" action, order button and
 * step view, then posts refreshRunnable 200 ms later. That runnable builds CartItemsAdapter over
 * the products array and calls loadCartItems, which POSTs UserID and CartID to
 * restapi/getProductByCart. The response replaces products, uses the first item's CartState to
 * choose between the order button and the step progress, and refreshes the adapter and footer
 * totals. Deletions remove rows from products first and then send process 0 through
 * submitCartRequest; a server failure shows a Snackbar and reloads the cart. The activity is also
 * the DownloadCallback given to ConfirmOrderDialog.
 */
package com.renvodor.pharmacy.CartActivity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.baoyachi.stepview.HorizontalStepView;
import com.baoyachi.stepview.bean.StepBean;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.common.request.JsonArrayRequest;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.Product.ProductDetailsActivity;
import com.renvodor.pharmacy.listeners.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends android.support.v7.app.AppCompatActivity implements DownloadCallback {

    private int fragmentId;
    /**
     * Taken from the "ID" extra, default 0, and sent as CartID when items are loaded.
     */
    private int cartId;
    private RecyclerView recyclerView;
    private CartItemsAdapter cartAdapter;

    private View emptyView;

    View progressView;
    TextView titleView;
    TextView emptyTextView;
    View rootView;

    CommonApplication app;

    HorizontalStepView stepView;
    Button orderButton;
    long cartRowId = -1;
    private String cartToken = null;
    private View footerView;
    private TextView quantityView;
    private TextView priceView;

    private boolean refreshing = false;
    private boolean allowRefresh = true;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        app = (CommonApplication)getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // The window uses the dialogFragmentAnimation style for its enter and exit animations.
        getWindow().setWindowAnimations(R.style.dialogFragmentAnimation);

        Intent intent = getIntent();
        fragmentId = intent.getIntExtra("fragmentId", 0);
        cartId = intent.getIntExtra("ID", 0);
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
        rootView = findViewById(R.id.root_view);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(intent.getStringExtra("Title"));



        progressView = findViewById(R.id.linlaHeaderProgress);
        // The progress view is visible from the start and is hidden only by the load callbacks.
        progressView.setVisibility(View.VISIBLE);

        emptyTextView = (TextView) findViewById(R.id.empty_view_text);
        emptyView = findViewById(R.id.cart_empty);
        // The empty-state action switches the main screen to its sections page through the static
        // MainActivity instance and closes this screen. If no instance exists, the tap does
        // nothing.
        findViewById(R.id.cart_empty_action).setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                if (MainActivity.getInstance() != null) {
                    MainActivity.getInstance().selectSectionsPage();
                    finish();
                }
            }
        });

        //INIT FOOTER
        footerView = findViewById(R.id.cart_footer);
        quantityView = (TextView)findViewById(R.id.cart_footer_quantity);
        priceView = (TextView)findViewById(R.id.cart_footer_price);
        TextView deleteAllView = (TextView)findViewById(R.id.cart_footer_action);
        deleteAllView.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Does for every line what a row's delete does.
                if (CommonApplication.getUserInfo() == null) {
                    Toast.makeText(app,R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
                    return;
                }
                // The loop runs backwards so that removing index i does not shift the items still
                // to be visited. With three deletable rows, indexes 2, 1 and 0 are removed in that
                // order. Only rows with CartFlag 1 are removed, and each one sends its own
                // request.
                for (int i = products.length() - 1; i >= 0; i--) {
                    JSONObject item = products.optJSONObject(i);
                    if (item.optInt("CartFlag") == 1) {
                        // JSONArray.remove exists only from API 19 (KITKAT). Older devices rebuild
                        // the array with withoutItem instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) products.remove(i);
                        else products = withoutItem(i);
                        sendCartProcess(0, item.optString("ID"), i);
                    }
                }
                if (products.length() == 0) emptyView.setVisibility(View.VISIBLE);
                cartAdapter.updateData(products,removedItems);
                cartAdapter.notifyDataSetChanged();
                showFooterTotals();
            }
        });

        // Order the cart
        orderButton = (Button) findViewById(R.id.cart_order);
        orderButton.setTypeface(FontLoader.getLocalizedTypeface(app,"Regular"));
        orderButton.setOnClickListener(new SafeClickListener() {
            @Override
            public void onSafeClick(View v) {
                // The order dialog opens only when at least one item is loaded. The cart ID it
                // receives is read from the first item's "CartID" field, not from the cartId
                // extra.
                if (products != null && products.length() > 0){
                    ConfirmOrderDialog orderDialog = null;
                    try {
                        orderDialog = ConfirmOrderDialog.newInstance(products.getJSONObject(0).optString("CartID"),CartActivity.this);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (orderDialog != null){
                        orderDialog.show(CartActivity.this.getSupportFragmentManager(), UpdateCartItemDialog.class.getSimpleName());
                    }
                }

            }
        });

        // A zero delay still defers the call until after onCreate returns. products is still empty
        // then, so the footer first shows a quantity of 0 and a price of "0.0".
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showFooterTotals();
            }
        }, 0);

        stepView = (HorizontalStepView) findViewById(R.id.step_view);
        stepView
                .setTextSize(10)
                .setStepsViewIndicatorCompletedLineColor(android.support.v4.content.ContextCompat.getColor(CartActivity.this, android.R.color.white))
                .setStepsViewIndicatorUnCompletedLineColor(android.support.v4.content.ContextCompat.getColor(CartActivity.this, R.color.uncompleted_text_color))
                .setStepViewComplectedTextColor(android.support.v4.content.ContextCompat.getColor(CartActivity.this, android.R.color.white))
                .setStepViewUnComplectedTextColor(android.support.v4.content.ContextCompat.getColor(CartActivity.this, R.color.uncompleted_text_color))
                .setStepsViewIndicatorCompleteIcon(android.support.v4.content.ContextCompat.getDrawable(CartActivity.this, R.drawable.complted))
                .setStepsViewIndicatorDefaultIcon(android.support.v4.content.ContextCompat.getDrawable(CartActivity.this, R.drawable.default_icon))
                .setStepsViewIndicatorAttentionIcon(android.support.v4.content.ContextCompat.getDrawable(CartActivity.this, R.drawable.attention));

        // Load data
        handler.postDelayed(refreshRunnable, 200);
    }

    // The order's result. Dialogs that the system recreated report here too.
    @Override
    public void onDownloadProgress(long updateId) {
        // A successful order also refreshes the cart counter on the main screen before the items
        // are reloaded.
        progressView.setVisibility(View.VISIBLE);
        MainActivity.refreshCartCountStatic();
        loadCartItems();
    }

    @Override
    public void onDownloadStatus(VolleyError error, int state) {
        // State -1 closes the screen. Any other state shows the generic error dialog.
        if(state == -1){
            finish();
        }else{
            new com.afollestad.materialdialogs.MaterialDialog.Builder(CartActivity.this)
                    .title(R.string.error_dialog_title)
                    .content(R.string.error_dialog_desc)
                    .positiveText(R.string.Ok)
                    .show();
        }
    }

    /**
     * Adds up each item's ProductQTY as the count, and ProductQTY times PriceAfterDiscount as the
     * price. Items (2, 10.5) and (1, 4.0) give a count of 3 and a price of "25.0". The quantity is
     * read with optInt, so a fractional value is truncated. A missing PriceAfterDiscount reads as
     * NaN, which turns the total into NaN.
     */
    private void showFooterTotals() {
        int totalCount = 0;
        double totalPrice = 0;
        for (int i = 0; i < products.length(); i++) {
            JSONObject item = products.optJSONObject(i);
            totalCount += item.optInt("ProductQTY");
            totalPrice += item.optInt("ProductQTY") * item.optDouble("PriceAfterDiscount");
        }

        quantityView.setText(getString(R.string.format_quantity, totalCount));
        priceView.setText(getString(R.string.format_price, String.valueOf(totalPrice)));
    }

    Handler handler = new Handler();
    JSONArray cartItems = new JSONArray();
    /**
     * Holds the rows currently shown. Each successful load replaces it, local deletes shrink it,
     * and every updateData call hands it to the adapter together with removedItems.
     */
    JSONArray products = new JSONArray();
    JSONArray removedItems = new JSONArray();

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            setupRecyclerView();
            loadCartItems();

        }
    };

    public void loadCartItems() {
        Map<String, String> params = new HashMap<>();

        params.put("UserID",app.getUserInfoValue("UserID"));
        params.put("CartID",String.valueOf(cartId));
        String url = app.getAppId() + "restapi/getProductByCart";

        JsonArrayRequest request = new JsonArrayRequest(Request.Method.POST, params, true, app, url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            // Responses that arrive before setupRecyclerView has created the
                            // adapter are dropped, and the progress view stays as it is.
                            if (cartAdapter != null) {
                                if (response != null) {

                                    // Both empty views are hidden before the new data is examined,
                                    // so a previous empty state does not linger after items
                                    // arrive.
                                    emptyTextView.setVisibility(View.GONE);
                                    emptyView.setVisibility(View.GONE);
                                    products = response;

                                    if (products.length() == 0) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        //checkState
                                        int nState=products.getJSONObject(0).optInt("CartState");
                                        if(nState>3){
                                            orderButton.setVisibility(View.GONE);
                                            stepView.setVisibility(View.GONE);

                                        }
                                        else if(nState>0) {
                                            orderButton.setVisibility(View.GONE);
                                            stepView.setStepViewTexts(buildStepViews(nState));
                                            stepView.setVisibility(View.VISIBLE);
                                        }
                                        else{
                                            orderButton.setVisibility(View.VISIBLE);
                                            stepView.setVisibility(View.GONE);
                                        }
                                    }

                                    cartAdapter.updateData(products,removedItems);
                                    cartAdapter.notifyDataSetChanged();
                                    showFooterTotals();
                                }

                                progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception ignored) {

                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // When the device is offline and the cart is empty, the no-internet text
                        // is shown. When it is online and the cart is empty, the empty-cart view
                        // is shown. Rows that are already listed stay either way.
                        if (!app.isNetworkAvailable()) {

                            if (products.length() == 0) {
                                emptyTextView.setText(R.string.no_internet_connection);
                                emptyTextView.setVisibility(View.VISIBLE);

                            }
                        } else {
                            if (products.length() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        progressView.setVisibility(View.GONE);
                    }
                });

        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }
    /**
     * Turns a CartState of 1 to 3 into one StepBean per label. Each gets 1 before the current
     * step, 0 at the current step and -1 after it. nState is decremented so that state 1 points at
     * label 0. State 2 gives 1, 0, -1, and so on. State 3 gives 1, 1, 1, because the current step
     * at index 2 is marked 1 rather than 0.
     */
    private List<StepBean> buildStepViews(int nState) {
        List<StepBean> stepsBeanList = new ArrayList<>();
        final String[] labels = getResources().getStringArray(R.array.order_state_labels);
        nState--;
        for (int i=0; i< labels.length; i++) {

            StepBean stepsBean;
            if(i<nState) {
                stepsBean = new StepBean(labels[i], 1);
            }else if(i>nState) {
                stepsBean = new StepBean(labels[i], -1);
            }else {
                stepsBean = new StepBean(labels[i], 0);
                if (i==2) stepsBean = new StepBean(labels[i], 1);
            }
            stepsBeanList.add(stepsBean);
        }
        return stepsBeanList;
    }



    private void setupRecyclerView() {
        recyclerView = (RecyclerView) findViewById(R.id.cart_recycler);
        recyclerView.addItemDecoration(new ListDividerDecoration(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives the same products and removedItems arrays. Later changes reach it
        // through updateData.
        cartAdapter = new CartItemsAdapter(this, products,removedItems, new CartItemListener() {
            @Override
            public void onUpdate(JSONObject item) {
                // The edit dialog has its own callback. Success reloads the items without
                // refreshing the main screen's cart counter, and failure shows the generic error
                // dialog.
                UpdateCartItemDialog updateItemDialog = UpdateCartItemDialog.newInstance(item,new DownloadCallback() {
                    @Override
                    public void onDownloadProgress(long updateId) {
                        progressView.setVisibility(View.VISIBLE);
                        loadCartItems();
                    }

                    @Override
                    public void onDownloadStatus(VolleyError error, int state) {
                        new com.afollestad.materialdialogs.MaterialDialog.Builder(CartActivity.this)
                                .title(R.string.error_dialog_title)
                                .content(R.string.error_dialog_desc)
                                .positiveText(R.string.Ok)
                                .show();
                    }
                });

                if (updateItemDialog != null){
                    updateItemDialog.show(CartActivity.this.getSupportFragmentManager(), UpdateCartItemDialog.class.getSimpleName());
                }
            }

            @Override
            public void onDiscountDelete(JSONObject item) {


            }

            @Override
            public void onDelete(JSONObject item,int position) {
                // A null item is only logged and the list is left as it is.
                if (item != null) {
                    removeItem(position,item,false);
                } else {
                    timber.log.Timber.w("Trying delete null cart item.");
                }
            }

            @Override
            public void onItemClick(JSONObject item) {
                // The extras passed to ProductDetailsActivity keep the product's own keys, except
                // "Currency", which is taken from CurrencySign.
                Bundle data = new Bundle();
                data.putString("ID", item.optString("ID"));
                data.putInt("MRID", item.optInt("MRID"));
                data.putString("Name", item.optString("Name"));
                data.putString("NameEn", item.optString("NameEn"));
                data.putDouble("Price",item.optDouble("Price"));
                data.putDouble("PriceAfterDiscount",item.optDouble("PriceAfterDiscount"));
                data.putString("Desc", item.optString("Desc"));
                data.putString("Photo", item.optString("Photo"));
                data.putString("Currency", item.optString("CurrencySign"));
                data.putInt("ProductPriceState",item.optInt("ProductPriceState"));

                Intent startNewActivityIntent = new Intent(CartActivity.this, ProductDetailsActivity.class);
                startNewActivityIntent.putExtras(data);
                startActivity(startNewActivityIntent);

            }
            // Requires a logged-in user; otherwise it only shows a toast. Only a row with CartFlag
            // 1 is removed and sent to the server. For any other row the adapter and footer are
            // refreshed with products unchanged.
            private void removeItem(int position, JSONObject item, boolean isDiscount){
                if(CommonApplication.getUserInfo() != null) {
                    try {

                        int nFlag = item.optInt("CartFlag");
                        if(nFlag==1) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                products.remove(position);
                            } else {
                                products = withoutItem(position);
                            }
                            if(products.length()==0) emptyView.setVisibility(View.VISIBLE);

                            // The row leaves the list before the server replies. If the request
                            // fails, the callback in sendCartProcess reloads the cart, which
                            // brings the row back.
                            sendCartProcess(0,item.optString("ID"),position);
                        }
                        cartAdapter.updateData(products,removedItems);
                        cartAdapter.notifyDataSetChanged();
                        showFooterTotals();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(app,R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
                }
            }

        });
        recyclerView.setAdapter(cartAdapter);
    }


    /**
     * Returns a copy of products without the element at position. An out-of-range index gives a
     * full copy. On a JSONException, products itself is returned.
     */
    public JSONArray withoutItem(int position) {
        JSONArray filteredItems = null;
        try {
            filteredItems = new JSONArray();
            int count  = products.length();
            if (products != null) {
                for (int i = 0; i < count; i++) {
                    if (i == position) {
                        continue;
                    }
                    filteredItems.put(products.get(i));
                }
                return filteredItems;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return products;
    }

    private void sendCartProcess(int process, String productId,int position){
        Map<String, String> params = new HashMap<>();

        try {
            // The user ID comes from the stored user-info JSON string. If that string does not
            // parse, the catch leaves the map without the parameters and the request is still
            // sent.
            JSONObject userInfo = new JSONObject(CommonApplication.getUserInfo());
            params.put("UserID",userInfo.optString("UserID"));
            params.put("Process", String.valueOf(process));
            params.put("ProductID", productId);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // On success, the main screen's cart counter is refreshed. On failure, a Snackbar appears
        // on rootView and the cart is reloaded from the server.
        submitCartRequest(app, params, "cart_requests", new DownloadCallback() {
            @Override
            public void onDownloadProgress(long id) {
                MainActivity.refreshCartCountStatic();
            }

            @Override
            public void onDownloadStatus(VolleyError error, int status) {
                try {
                    Snackbar.make(rootView,R.string.not_available_right_now,Snackbar.LENGTH_LONG).show();
                    loadCartItems();
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Static, so it needs only the application and a callback, not this activity. If any argument
     * is null, it reports status 0 to the callback (when there is one) and returns without sending
     * anything.
     */
    public static void submitCartRequest(CommonApplication app, final Map<String, String> params, final String cacheTag, final DownloadCallback callback) {
        if (app == null || params == null || cacheTag == null || callback == null) {
            if (callback != null) {
                callback.onDownloadStatus(null,0);
            }
            timber.log.Timber.e(new RuntimeException(),"Remove from wishlist product with null parameters.");
            return;
        }

        String url = app.getAppId() + "restapi/setProductsCart";

        CacheStringRequest postRequest = new CacheStringRequest(Request.Method.POST, params, true, app, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            final JSONObject json = new JSONObject(response);

                            // The call succeeds only when the JSON field "state" reads as the
                            // string "1"; optString also turns a numeric 1 into "1". Both outcomes
                            // reach the callback 500 ms later through a Handler. A failure passes
                            // the server's state as an int, which is 0 when it is not numeric.
                            if (json.optString("state").equals("1")) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Success !
                                        callback.onDownloadProgress(0);
                                    }
                                }, 500);
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Fail
                                         callback.onDownloadStatus(null,json.optInt("state"));
                                    }
                                }, 500);
                            }

                        }
                        catch (JSONException e){
                            // A response body that is not valid JSON ends here, and the callback
                            // is not called at all.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            error.printStackTrace();
                            // A transport error reaches the callback as status 0 after the same
                            // 500 ms delay. The VolleyError is not passed on.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Fail
                                    callback.onDownloadStatus(null,0);
                                }
                            }, 500);
                        }
                        catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });

        // Retries follow the application's shared policy. Turning caching off makes every cart
        // change go to the server instead of being answered from the cache.
        postRequest.setRetryPolicy(CommonApplication.createRetryPolicy());
        postRequest.setShouldCache(false);

        VolleySingleton.getInstance(app).addToRequestQueue(postRequest);
    }
}
