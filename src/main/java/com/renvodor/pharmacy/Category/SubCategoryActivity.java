/*
 * Shows the subcategories of one category in a single-column list, using the MarketID, CategoryID,
 * Name, Photo and Desc extras sent by the category screen. onCreate sets the collapsing toolbar
 * title and the backdrop image, then posts loadRunnable with a 200 ms delay; the runnable builds
 * the adapter and calls loadSubCategories. The request posts the language, market and category to
 * getSubCategory. A reply replaces subCategories and the adapter data, while an error shows a
 * message in the empty view when nothing has been loaded. Tapping a subcategory opens
 * ProductActivity with fragmentId 2 and the item's MRID.
 */
package com.renvodor.pharmacy.Category;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.JsonArrayRequest;
import com.renvodor.common.Views.SimpleDividerItemDecoration;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.Product.ProductActivity;
import com.renvodor.pharmacy.Product.CatalogAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity for displaying the sub categories of a category.
 */
public class SubCategoryActivity extends AppCompatActivity {

    /**
     * Taken from the application context in onCreate, before super.onCreate, and used for fonts,
     * image loading and the request queue.
     */
    CommonApplication app;
    CatalogAdapter adapter;

    /*
        Recycler view of categories.
     */
    public RecyclerView subCategoriesRecycler;
    /*
        Global array of categories.
     */
    JSONArray subCategories = new JSONArray();

    View progressView;
    TextView emptyView;

    // Global request properties
    int marketId;
    /**
     * Read from the intent extras in onCreate: the two ids default to 0 when their extra is
     * missing, and name, photo and desc are then null.
     */
    int categoryId;
    String name;
    String photo;
    String desc;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        this.app = (CommonApplication) getApplicationContext();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sub_category);

        Intent intent = getIntent();

        marketId = intent.getIntExtra("MarketID", 0);
        categoryId = intent.getIntExtra("CategoryID", 0);
        name = intent.getStringExtra("Name");
        photo = intent.getStringExtra("Photo");
        desc = intent.getStringExtra("Desc");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar (toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled (true);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        // The title is the category name with two leading spaces, and both the collapsed and the
        // expanded title use the localized bold typeface.
        collapsingToolbarLayout.setTitle("  " + name);
        collapsingToolbarLayout.setCollapsedTitleTypeface(FontLoader.getLocalizedTypeface(app, "Bold"));
        collapsingToolbarLayout.setExpandedTitleTypeface(FontLoader.getLocalizedTypeface(app, "Bold"));

        // Handling back navigation button
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ImageView backdrop = (ImageView) findViewById(R.id.backdrop);
        // The backdrop is loaded from app.getAppId() followed by the photo path only when the path
        // is non-empty; otherwise the image view keeps what the layout gives it.
        if ( !photo.isEmpty() )
            Picasso.with(app)
                    .load (app.getAppId() + photo)
                    .into (backdrop);

        // Configuring recycler view for product list
        subCategoriesRecycler = (RecyclerView) findViewById (R.id.category_products_recycler);
        subCategoriesRecycler.addItemDecoration (new SimpleDividerItemDecoration(
                SubCategoryActivity.this,
                1,
                R.drawable.item_divider_black)
        );

        subCategoriesRecycler.setItemAnimator(new DefaultItemAnimator());
        // One span makes the grid act as a vertical list, matching the span count of 1 given to
        // the adapter.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        subCategoriesRecycler.setLayoutManager(layoutManager);

        /*
            Progress bar view.
         */
        progressView = (View) findViewById(R.id.linlaHeaderProgress);

        // Stays visible until the first reply or error hides it.
        progressView.setVisibility(View.VISIBLE);

        /*
            Empty view.
         */
        emptyView = (TextView) findViewById(R.id.empty_view_text);

        // Loading sub categories
        handler.postDelayed(loadRunnable, 200);
    }

    /**
     * Although declared after onCreate, handler and loadRunnable are field initializers, so both
     * exist once the activity object is constructed, before onCreate posts the runnable.
     */
    Handler handler = new Handler();

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter starts with the current, initially empty, subCategories array and is refilled
            // when the request returns.
            adapter = new CatalogAdapter(SubCategoryActivity.this, subCategories, 1, new CatalogAdapter.ItemActionListener() {
                @Override
                public void onItemClick(View view, JSONObject model) {
                    Bundle bundle = new Bundle();
                    // Unlike CategoryFragment, which sends fragmentId 1 with MarketID and
                    // CategoryID, this sends fragmentId 2 with MRID, and Desc comes from the
                    // model's Desc field.
                    bundle.putInt("fragmentId", 2);
                    bundle.putInt("MRID", model.optInt("MRID"));
                    bundle.putString("Name", model.optString("Name"));
                    bundle.putString("Desc", model.optString("Desc"));
                    bundle.putString("Photo", model.optString("Photo"));

                    Intent intent = new Intent(SubCategoryActivity.this, ProductActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override
                public void onOverflowClick(View view, JSONObject model, int position) {}
            });

            subCategoriesRecycler.setAdapter(adapter);
            loadSubCategories();
        }
    };

    // Opens the product screen using the data stored in the clicked view's tags
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Bundle bundle = new Bundle();
            bundle.putInt("fragmentId", 2);
            // Each value is read from a view tag keyed by a string resource id; the MRID tag has
            // to be an Integer, because the cast is unboxed into putInt.
            bundle.putInt("MRID", (Integer) view.getTag(R.string.MRID));
            bundle.putString("Name", (String) view.getTag(R.string.Name));
            bundle.putString("Desc", (String) view.getTag(R.string.Desc));
            bundle.putString("Photo", (String) view.getTag(R.string.Photo));

            Intent intent = new Intent(SubCategoryActivity.this, ProductActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };

    /**
     * Loading sub categories list.
     */
    public void loadSubCategories() {
        Map<String, String> params = new HashMap<>();
        params.put("Lang", CommonApplication.getLanguageCode(app));
        params.put("MarketID", String.valueOf(marketId));
        // Example: market 3 and category 12 are sent as the strings "3" and "12", together with
        // the language code.
        params.put("CategoryID", String.valueOf(categoryId));

        String url = app.getAppId() + "restapi/getSubCategory";
        JsonArrayRequest request = new JsonArrayRequest(
                Request.Method.POST,
                params,
                true,
                app,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        try {
                            if (subCategoriesRecycler != null) {
                                // A null reply leaves the list and the empty view as they are, but
                                // the progress view is still hidden.
                                if (response != null) {
                                    emptyView.setVisibility(View.GONE);
                                    // subCategories is replaced so the error handler can tell whether
                                    // anything has been loaded.
                                    subCategories = response;
                                    adapter.setData(response);
                                    adapter.notifyDataSetChanged();
                                }
                                progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            // Errors while updating the list are ignored
                        }
                    }
                },
                new Response.ErrorListener() {
                    // There are three cases. With no network and nothing loaded, the no-connection
                    // text is shown; any other error with nothing loaded shows the not-found text;
                    // once items are shown, the list stays and the empty view is left alone. In
                    // all three cases the progress view is hidden.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handling no network connection
                        if (!app.isNetworkAvailable() && subCategories.length() == 0) {
                            emptyView.setText (R.string.no_internet_connection);
                            emptyView.setVisibility (View.VISIBLE);
                        }
                        // Displaying empty view
                        else if (subCategories.length() == 0) {
                            emptyView.setText (R.string.Items_not_found);
                            emptyView.setVisibility (View.VISIBLE);
                        }
                        progressView.setVisibility(View.GONE);
                    }
                });
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }

}
