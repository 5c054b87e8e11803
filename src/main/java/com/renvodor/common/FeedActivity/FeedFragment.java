/*
 * Shows a feed in a RecyclerView inside a swipe-to-refresh layout, requesting it with Volley and
 * handing the whole JSON reply to a FeedAdapter. onCreateView picks a grid or staggered layout by
 * orientation and device, then posts refreshRunnable, which 200 ms later installs an adapter over
 * an empty "data" array and, only for app type 1, starts loadFeeds. Each successful reply replaces
 * the response field and rebinds the adapter; errors hide the progress views and, when offline,
 * show a Snackbar. Banner slide taps of type Link open their address with ACTION_VIEW.
 */
package com.renvodor.common.FeedActivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.renvodor.common.R;
import com.renvodor.common.Views.CustomSwipeToRefresh;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.request.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedFragment extends Fragment
        implements BaseSliderView.OnSliderClickListener {

    /**
     * Holds this fragment so the anonymous Runnable below, whose own this is the Runnable, can
     * pass it to FeedAdapter; set in onCreateView.
     */
    FeedFragment fragment;
    View headerProgress;
    FeedAdapter adapter;
    public List<Object> items = new ArrayList<>();
    long lastRefreshTime = -1;
    CustomSwipeToRefresh swipeRefresh;
    TextView emptyView;
    SliderLayout slider;
    ArrayList<Object> cachedItems = new ArrayList<>();
    private RecyclerView recyclerView;
    private Handler handler = new Handler();
    /**
     * Runs once, 200 ms after onCreateView; for app types other than 1 no feed is requested here
     * and the list stays at zero rows.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            adapter = new FeedAdapter(getActivity(), response, fragment);
            recyclerView.setAdapter(adapter);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            switch (app.getAppType()) {
                case 1:
                    loadFeeds(false);
                    break;
            }
        }
    };
    private CommonApplication app;
    private int fragmentId;
    /**
     * Set false only by an offline Retry that loads more, and back to true after any reply or
     * error.
     */
    boolean isIdle = true;
    ProgressBar loadMoreProgress;
    /**
     * Window written into the request URL; onCreateView and swipe refresh both reset it to 0 and
     * 16.
     */
    int from = 0;
    int to = 16;
    private ViewGroup rootContainer;


    /**
     * Latest reply from the server; onResponse replaces it with each new reply and hands it to the
     * adapter.
     */
    JSONObject response = new JSONObject();

    /**
     * The id goes into the arguments so it survives the framework recreating the fragment through
     * the empty constructor.
     */
    public static FeedFragment newInstance(int fragmentId) {
        FeedFragment fragment = new FeedFragment();
        Bundle args = new Bundle();
        args.putInt("FragmentId", fragmentId);
        fragment.setArguments(args);
        return fragment;
    }

    public FeedFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            fragmentId = getArguments().getInt("FragmentId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        fragment = this;
        rootContainer = container;

        from = 0;
        to = 16;

        // Requires the application to be a CommonApplication, as FeedAdapter does.
        app = (CommonApplication) getActivity().getApplicationContext();
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.browser_sub_list_view);
        emptyView = (TextView) rootView.findViewById(R.id.empty_view_text);
        loadMoreProgress = (ProgressBar) rootView.findViewById(R.id.circle_progress_bar_load_more);
        headerProgress = rootView.findViewById(R.id.linlaHeaderProgress);

        headerProgress.setVisibility(View.VISIBLE);

        try {
            // An empty "data" array makes the first adapter's getItemCount return 0 until a reply
            // arrives.
            response.put("data", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Landscape gets two staggered columns with no full-width banner row; tablet portrait gets
        // two grid columns where only the banner spans both; anything else gives every row both
        // spans, so one column.
        if (app.isPhoneLandscape() || app.isTabletLandscape()) {
            recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        } else if (app.isTabletPortrait()) {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // the banner row spans both columns
                    switch (adapter.getItemViewType(position)) {
                        case 0:
                            return 2;
                        default:
                            return 1;
                    }
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 2);
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return 2;
                }
            });
            recyclerView.setLayoutManager(gridLayoutManager);
        }
        swipeRefresh = (CustomSwipeToRefresh) rootView.findViewById(R.id.swipeContainer);

        swipeRefresh.setColorSchemeResources(R.color.deep_orange_accent,
                R.color.md_red_A200,
                R.color.md_red_A700);
        // A pull resets the window to the first page and reloads, again only for app type 1.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                from = 0;
                to = 16;
                switch (app.getAppType()) {
                    case 1:
                        loadFeeds(false);
                        break;
                }
            }
        });

        handler.postDelayed(refreshRunnable, 200);
        return rootView;
    }

    /**
     * Builds the URL from the app id, the from/to window and the server URL, e.g. from 0 and to 16
     * give an app id prefix plus restapi/getFeedsV2/0/16/ plus the server URL; more is passed
     * through to JsonObjectRequest.
     */
    private void loadFeeds(boolean more) {
        emptyView.setVisibility(View.GONE);

        Map<String, String> params = new HashMap<>();
        params.put("From", String.valueOf(from));
        params.put("To", String.valueOf(to));

        String url = app.getAppId() + "restapi/getFeedsV2/" + from + "/" + to + "/" + app.getServerUrl();
        JsonObjectRequest jsonObjectRequest =
                new JsonObjectRequest<>(
                        Request.Method.POST,
                        null,
                        more,
                        response,
                        app,
                        url,
                        new Response.Listener<JSONObject>() {

                            @Override
                            public void onResponse(JSONObject response) {
                                // display response

                                try {
                                    if (recyclerView != null) {
                                        if (response != null) {
                                            emptyView.setVisibility(View.GONE);

                                            // The listener parameter shadows the field, hence the
                                            // qualified FeedFragment.this.response.
                                            FeedFragment.this.response = response;

                                            // toString(5) pretty-prints with a five-space indent;
                                            // any exception it throws is caught below.
                                            CommonApplication.logDebug("FragmentActivity", "content: " + FeedFragment.this.response.toString(5));

                                            adapter.setFeedJson(FeedFragment.this.response);
                                            adapter.notifyDataSetChanged();

                                            swipeRefresh.setRefreshing(false);
                                            loadMoreProgress.setVisibility(View.GONE);
                                            isIdle = true;
                                        }
                                        // The header spinner is hidden even when the reply is
                                        // null.
                                        headerProgress.setVisibility(View.GONE);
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


                                // The Snackbar appears only when offline; its Retry reloads just
                                // when from is not 0, as a load-more, so on the first page the tap
                                // only dismisses the bar.
                                if (!app.isNetworkAvailable()) {
                                    Snackbar.make(rootContainer, R.string.no_internet_connection,
                                            Snackbar.LENGTH_INDEFINITE)
                                            .setAction(R.string.Retry, new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    if (from != 0) {
                                                        isIdle = false;
                                                        loadMoreProgress.setVisibility(View.VISIBLE);
                                                        loadFeeds(true);
                                                    }
                                                }
                                            })
                                            .show();
                                }

                                // Indicators reset and isIdle returns to true on every error,
                                // offline or not.
                                swipeRefresh.setRefreshing(false);
                                loadMoreProgress.setVisibility(View.GONE);
                                headerProgress.setVisibility(View.GONE);
                                isIdle = true;


                            }
                        }
                );

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(app).addToRequestQueue(jsonObjectRequest);
    }


    @Override
    public void onDestroy() {
        // Drops the pending first load so it cannot run after the fragment is destroyed.
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // Reads the bundle built in FeedAdapter.bindBannerHolder; only BannerType "Link" acts,
        // parsing BannerExtra1 as a Uri and opening it with ACTION_VIEW, and other types are
        // ignored.
        if (slider.getBundle().getString("BannerType").equals("Link")) {
            Uri webpage = Uri.parse(slider.getBundle().getString("BannerExtra1"));
            Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
            startActivity(webIntent);
        }
    }

    /**
     * Called by FeedAdapter each time the banner row is bound, so the field holds the slider of
     * the last bound banner holder.
     */
    public void setSlider(SliderLayout slider) {
        this.slider = slider;
    }

}
