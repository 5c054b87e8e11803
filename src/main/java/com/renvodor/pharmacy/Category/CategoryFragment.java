/*
 * Shows the current market's categories as a grid and opens the product screen or the subcategory
 * screen for a tapped item. onCreateView sets up the grid, the progress and empty views and
 * pull-to-refresh, then posts loadRunnable with a 200 ms delay; the runnable builds the adapter
 * over the shared categories array and calls loadCategories. Each load posts the language and
 * MarketID to getCategoryByMarket, and a reply replaces categories and the adapter data. Both
 * callbacks stop the refresh spinner and hide the progress view, and onDestroy removes the
 * runnable if it has not run yet.
 */
package com.renvodor.pharmacy.Category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.request.CachedJsonArrayRequest;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.Views.CustomSwipeToRefresh;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.Product.ProductActivity;
import com.renvodor.pharmacy.Product.CatalogAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryFragment extends Fragment {

    CommonApplication app;

    CategoryListener listener;
    CategoryFragment self;

    MainActivity activity;

    /*
        Swipe down to refresh categories.
     */
    CustomSwipeToRefresh swipeRefresh;
    /*
        Recycler view of categories.
     */
    public RecyclerView recyclerView;

    /*
        Adapter of categories.
     */
    CatalogAdapter adapter;

    View progressView;
    TextView emptyView;

    /**
     * The container passed to onCreateView is kept as the anchor view for the no-connection
     * Snackbar.
     */
    ViewGroup container;

    /**
     * Read from the arguments in onCreate; it stays 0 when the fragment was created without
     * arguments.
     */
    private int     fragmentId; // ID of the current fragment
    long pendingId = -1;

    private GridLayoutManager layoutManager;

    Handler handler = new Handler();

    /**
     * Starts empty and is replaced by each successful reply; the error handler uses its length to
     * know whether anything has been loaded.
     */
    public JSONArray categories = new JSONArray();

    /**
     * Column count shared by the grid layout and the adapter, chosen in onCreateView from the
     * device type and orientation.
     */
    int spanCount = 2;

    public interface CategoryListener {}

    public static CategoryFragment newInstance(final int fragmentId) {
        CategoryFragment pageFragment = new CategoryFragment();
        Bundle args = new Bundle();
        args.putInt("FragmentId", fragmentId);
        pageFragment.setArguments (args);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( getArguments() != null )
            fragmentId = getArguments().getInt("FragmentId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = (MainActivity) getActivity ();
        app = (CommonApplication) activity.getApplicationContext();

        self = this;
        this.container = container;

        final View rootView = inflater.inflate (R.layout.fragment_category, container, false);

        // Configuring recycler view for product list
        recyclerView = (RecyclerView) rootView.findViewById (R.id.category_products_recycler);
        recyclerView.addItemDecoration (new CardItemDecoration(activity));

        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Phone landscape and tablet portrait get 4 columns, tablet landscape gets 6, and anything
        // else gets 2; for example, a tablet in landscape lays out 12 categories in 2 rows.
        if ( app.isPhoneLandscape() || app.isTabletPortrait() )
            spanCount = 4;
        else if ( app.isTabletLandscape() )
            spanCount = 6;
        else
            spanCount = 2;

        layoutManager = new GridLayoutManager(activity, spanCount);
        recyclerView.setLayoutManager(layoutManager);

        /*
            Progress bar view.
         */
        progressView = (View) rootView.findViewById(R.id.linlaHeaderProgress);

        // The progress view stays visible from creation until the first reply or error hides it.
        progressView.setVisibility(View.VISIBLE);

        /*
            Empty view.
         */
        emptyView = (TextView) rootView.findViewById (R.id.empty_view_text);

        /*
            Refreshable layout for the entire fragment.
         */
        swipeRefresh = (CustomSwipeToRefresh) rootView.findViewById(R.id.swipeContainer);

        // Setting appearance and action for the pull-down-to-refresh layout
        swipeRefresh.setColorSchemeResources(
                R.color.deep_orange_accent,
                R.color.md_red_A200,
                R.color.md_red_A700
        );
        // A pull-down reloads with the same request used at startup.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCategories ();
            }
        });

        // The adapter and the first load are deferred by 200 ms on the main thread through
        // loadRunnable; onDestroy removes it if the fragment goes away first.
        handler.postDelayed(loadRunnable, 200);

        return rootView;
    }

    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            // The adapter gets the categories array as it is at this moment, usually still empty,
            // and is refilled through setData when the reply arrives.
            adapter = new CatalogAdapter(activity, categories, spanCount, new CatalogAdapter.ItemActionListener() {
                @Override
                public void onItemClick(View view, JSONObject model) {
                    Bundle bundle = new Bundle();
                    // fragmentId 1 goes with MarketID and CategoryID, and the Desc extra carries
                    // the model's Count value rather than a description.
                    bundle.putInt("fragmentId", 1);
                    bundle.putInt("MarketID", model.optInt("MarketID"));
                    bundle.putInt("CategoryID", model.optInt("CategoryID"));
                    bundle.putString("Name", model.optString("Name"));
                    bundle.putString("Desc", model.optString("Count"));
                    bundle.putString("Photo", model.optString("Photo"));

                    Intent intent = new Intent(activity, ProductActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                @Override
                public void onOverflowClick(View view, JSONObject model, int position) {
                    // The overflow action passes the same extras without fragmentId to
                    // SubCategoryActivity, which reads MarketID, CategoryID, Name, Photo and Desc
                    // back from its intent.
                    Bundle bundle = new Bundle();

                    bundle.putInt("MarketID", model.optInt("MarketID"));
                    bundle.putInt("CategoryID", model.optInt("CategoryID"));
                    bundle.putString("Name", model.optString("Name"));
                    bundle.putString("Desc", model.optString("Count"));
                    bundle.putString("Photo", model.optString("Photo"));

                    Intent intent = new Intent(activity, SubCategoryActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });

            recyclerView.setAdapter(adapter);

            loadCategories();
        }
    };

    /**
     * Loading categories list.
     */
    public void loadCategories() {
        Map<String, String> params = new HashMap<>();
        params.put("Lang", CommonApplication.getLanguageCode(app));
        // MarketID comes from the stored preferences and falls back to 1 when none is saved, so a
        // fresh install asks for market "1".
        params.put("MarketID", String.valueOf(app.getPrefs().getInt("MarketID", 1)));

        String url = app.getAppId() + "restapi/getCategoryByMarket";
        CachedJsonArrayRequest request = new CachedJsonArrayRequest(
                Request.Method.POST,
                params,
                true,
                app,
                url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {
                        try {
                            // recyclerView is set only once onCreateView has run; before that, a
                            // reply is ignored entirely, spinners included.
                            if (recyclerView != null) {
                                // A null reply leaves the list and the empty view unchanged but
                                // still stops both spinners.
                                if (response != null) {
                                    emptyView.setVisibility(View.GONE);
                                    categories = response;
                                    adapter.setData(response);
                                    adapter.notifyDataSetChanged();
                                }
                                swipeRefresh.setRefreshing(false);
                                progressView.setVisibility(View.GONE);
                            }
                        } catch (Exception ex) {
                            // Errors while updating the list are printed, and the spinners stop
                            ex.printStackTrace();
                            swipeRefresh.setRefreshing(false);
                            progressView.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    // The Snackbar appears only when there is no network and nothing has been
                    // loaded yet. It stays until dismissed, and its Retry action asks the hosting
                    // MainActivity to refresh its sections. When data is already shown, or the
                    // network is up, the error only stops the spinners.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Handling no network connection
                        if (!app.isNetworkAvailable())
                            if (categories.length() == 0) {
                                // Display retry button
                                Snackbar.make(container, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                                        .setAction (R.string.Retry, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        if ( activity != null )
                                            activity.refreshSections();
                                    }
                                }).show();
                            }

                        // These two lines run for every error, whichever branch above was taken.
                        swipeRefresh.setRefreshing(false);
                        progressView.setVisibility(View.GONE);
                    }
                });
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy ();
        // Removing loadRunnable stops a pending first load from building an adapter and sending a
        // request for a fragment that is already destroyed.
        handler.removeCallbacks(loadRunnable);
    }

}
