/*
 * Lists the signed-in user's past orders and opens a cart screen for the order tapped. onCreate
 * reads the title from the intent and sets up the toolbar, the list and the progress header. It
 * then posts a runnable that installs an empty adapter and starts the download. A response
 * replaces orderHistory and the adapter's items, and a failure shows a Snackbar whose Retry starts
 * the same download again. Both outcomes hide the progress header, which stays visible until the
 * first answer arrives.
 */
package com.renvodor.pharmacy.CartActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.Views.SimpleDividerItemDecoration;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.listener.DebouncedClickListener;
import com.renvodor.pharmacy.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartOrderActivity extends AppCompatActivity {
  /**
   * The list of this screen; the response listener checks it for null before touching the adapter.
   */
  public RecyclerView recyclerView;
  /**
   * Posts to the thread that created the activity, which is where initRunnable later touches the
   * views.
   */
  Handler handler = new Handler();
  
  /**
   * Starts empty so the error listener can tell whether any orders have been shown yet.
   */
  JSONArray orderHistory = new JSONArray();
  int cartId;
  View rootView;
  View headerProgress;
  
  private GridLayoutManager layoutManager;
  TextView emptyViewText;
  TextView titleText;
  
  CommonApplication app;
  com.renvodor.common.ServicesActivity.ServicesAdapter cartAdapter;
  private int fragmentId;
  String title;
  
  /**
   * Must run before any response arrives, because the response listener calls setItems on
   * cartAdapter. It creates the adapter and only then starts loading.
   */
  private Runnable initRunnable = new Runnable() {
    @Override
    public void run() {
      cartAdapter = new com.renvodor.common.ServicesActivity.ServicesAdapter(
          CartOrderActivity.this, new JSONArray(), 1, new DebouncedClickListener() {
        @Override
        public void onSafeClick(View v) {
        }
        
        @Override
        public void onSafeClickWithData(View v, JSONObject item) {
          // The tapped order's ID becomes both the cart screen's ID extra and part of its title,
          // e.g. ID 42 is formatted into format_cart_title_text.
          Bundle bundle = new Bundle();
          bundle.putInt("ID", item.optInt("ID"));
  
          bundle.putString("Title", getString(R.string.format_cart_title_text, item.optString("ID")));
          Intent intent = new Intent(CartOrderActivity.this, CartActivity.class);
          intent.putExtras(bundle);
          startActivity(intent);
        }
      });
      recyclerView.setAdapter(cartAdapter);
      
      loadOrderHistory(false);
    }
  };
  
  @Override protected void onCreate(Bundle bundle) {
    app = (CommonApplication) getApplicationContext();
    super.onCreate(bundle);
    setContentView(R.layout.activity_branch_list);
    
    Intent intent = getIntent();
    fragmentId = intent.getIntExtra("fragmentId", 0);
    cartId = intent.getIntExtra("ID", 0);
    title = intent.getStringExtra("Title");
    
    // Toolbar
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setDisplayShowHomeEnabled(true);
      // The title is shown in titleText below, so the toolbar's own title is hidden.
      actionBar.setDisplayShowTitleEnabled(false);
    }
    
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBackPressed();
      }
    });
    
    rootView = findViewById(R.id.root_view);
    titleText = (TextView) findViewById(R.id.title);
    titleText.setText(title);
    
    headerProgress = findViewById(R.id.linlaHeaderProgress);
    // Shown from the start; only the response or error listener hides it.
    headerProgress.setVisibility(View.VISIBLE);
    
    emptyViewText = (TextView) findViewById(R.id.empty_view_text);
    emptyViewText.setText(R.string.Search_about_specific_product);
    
    recyclerView = (RecyclerView) findViewById(R.id.category_products_recycler);
    recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this, LinearLayoutManager.VERTICAL, R.drawable.item_divider_black));
    recyclerView.setItemAnimator(new DefaultItemAnimator());
    // A span count of 1 lays the grid out as a single column.
    layoutManager = new GridLayoutManager(this, 1);
    recyclerView.setLayoutManager(layoutManager);
    
    // Set up the adapter and start loading shortly after the activity is shown
    handler.postDelayed(initRunnable, 200);
  }
  
  /**
   * Fetches the order history for the UserID taken from the app's user info, which becomes the
   * last path segment of the URL.
   */
  public void loadOrderHistory(boolean isHardRefresh) {
    Map<String, String> params = new HashMap<>();
    params.put("UserID", app.getUserInfoValue("UserID"));
    
    sendRequest(isHardRefresh, null,
        app.getAppId() + "restapi/getOrderHistory/" + app.getUserInfoValue("UserID"));
  }
  
  /**
   * Sends a POST through CachedJsonArrayRequest, passing isHardRefresh and params along. The
   * results come back on the two listeners below.
   */
  public void sendRequest(boolean isHardRefresh, Map<String, String> params, String url) {
    com.renvodor.common.request.CachedJsonArrayRequest cachedJsonArrayRequest =
        new com.renvodor.common.request.CachedJsonArrayRequest<>(Method.POST, params, isHardRefresh, app, url,
            
            new Response.Listener<JSONArray>() {
              @Override
              public void onResponse(JSONArray response) {
                try {
                  // Checked before the adapter is used, so a response with no list set up changes
                  // nothing and leaves the progress visible.
                  if (recyclerView == null) {
                    return;
                  }
                  
                  // A null response keeps the orders already shown; the progress header is hidden
                  // either way.
                  if (response != null) {
                    orderHistory = response;
                    cartAdapter.setItems(orderHistory);
                    cartAdapter.notifyDataSetChanged();
                  }
                  
                  headerProgress.setVisibility(View.GONE);
                } catch (Exception e) {
                  e.printStackTrace();
                }
              }
            },
            
            new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError volleyError) {
                volleyError.printStackTrace();
                
                // With no network the Snackbar always appears. With a network it appears only when
                // no orders have been loaded, so a failed reload keeps the old list without a
                // message.
                if (!app.isNetworkAvailable()) {
                  // LENGTH_INDEFINITE keeps the message up until the user acts on it, and Retry
                  // calls loadOrderHistory(false).
                  Snackbar.make(rootView, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                      .setAction(R.string.Retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                          loadOrderHistory(false);
                        }
                      }).show();
                } else if (orderHistory.length() == 0) {
                  Snackbar.make(rootView, R.string.not_available_right_now, Snackbar.LENGTH_INDEFINITE)
                      .setAction(R.string.Retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                          loadOrderHistory(false);
                        }
                      }).show();
                }
                
                headerProgress.setVisibility(View.GONE);
              }
            });
    
    // Access the RequestQueue through the singleton class.
    VolleySingleton.getInstance(app).addToRequestQueue(cachedJsonArrayRequest);
  }
}
