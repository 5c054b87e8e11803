/*
 * Shows a grid of service tiles and sends each tap to the matching screen. onCreateView sets up
 * the grid with a span count chosen from the screen class, shows a progress view and posts
 * loadMenuTask 200 ms later; that task builds the tiles as JSON objects, wraps them in a
 * CatalogAdapter with the click handler, installs the adapter and hides the progress view. A
 * tile's ID field decides where a tap goes, and onDestroy removes the posted task if it has not
 * yet run.
 */
package com.renvodor.pharmacy.listeners;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.common.ResearchActivity.ResearchActivity;
import com.renvodor.common.ServicesActivity.JobActivity;
import com.renvodor.common.ServicesActivity.SurveyActivity;
import com.renvodor.common.SettingActivity.SettingsActivity;
import com.renvodor.common.Views.CardItemDecoration;
import com.renvodor.common.Views.CustomSwipeToRefresh;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.Product.CatalogAdapter;
import com.renvodor.pharmacy.ServicesActivity.ConsultationActivity;
import com.renvodor.pharmacy.ServicesActivity.ServiceListActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesFragment extends Fragment{

    Listener listener;

    ServicesFragment self;
    MainActivity activity;
    CommonApplication app;
    ViewGroup container;
    CatalogAdapter adapter;
    public RecyclerView tilesRecycler;
    TextView emptyView;
    CustomSwipeToRefresh swipeRefresh;
    private int fragmentId;
    View progressView;
    Handler handler;
    long selectedId = -1;
    private GridLayoutManager layoutManager;
    int spanCount = 2;
    public JSONArray menuItems;

    /**
     * The id goes into the arguments bundle under FragmentId, where onCreate reads it back, so it
     * is kept when the fragment is recreated from its arguments.
     */
    public static ServicesFragment newInstance(int fragmentId) {

        ServicesFragment f = new ServicesFragment();

        // store data in bundle
        Bundle b = new Bundle();
        b.putInt("FragmentId", fragmentId);
        f.setArguments(b);
        return f;
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so the fragment must be built
     * on a thread with a looper such as the main thread, and loadMenuTask then runs there.
     */
    public ServicesFragment(){
        handler = new Handler();
        menuItems = new JSONArray();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when this constructor's no-argument form is used directly,
        // fragmentId stays 0.
        if(getArguments() != null){
            fragmentId = getArguments().getInt("FragmentId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a MainActivity, since it is cast to one.
        activity = (MainActivity)getActivity();
        // The application must be a CommonApplication; it supplies the screen-class checks, the
        // API key and the package manager used below.
        app = (CommonApplication)activity.getApplicationContext();
        self = this;
        this.container = container;

        View  mainView = inflater.inflate(R.layout.fragment_category, container, false);
        tilesRecycler = (RecyclerView) mainView.findViewById(R.id.category_products_recycler);
        tilesRecycler.addItemDecoration(new CardItemDecoration(getActivity()));
        tilesRecycler.setItemAnimator(new DefaultItemAnimator());

        // Span count by screen: 4 for phone landscape or tablet portrait, 6 for tablet landscape,
        // 3 otherwise. The initial 2 is always replaced, and the chosen value is also passed to
        // CatalogAdapter.
        if(app.isPhoneLandscape() || app.isTabletPortrait())
            spanCount = 4;
        else if(app.isTabletLandscape())
            spanCount = 6;
        else
            spanCount = 3;

        layoutManager = new GridLayoutManager(activity, spanCount);

        tilesRecycler.setLayoutManager(layoutManager);

        // Stays visible until loadMenuTask hides it after installing the adapter.
        progressView = mainView.findViewById(R.id.linlaHeaderProgress);
        // To Enable the Progress Loading //
        progressView.setVisibility(View.VISIBLE);
        // End Progress Loading //

        emptyView = (TextView)mainView.findViewById(R.id.empty_view_text);


        swipeRefresh = (CustomSwipeToRefresh)mainView.findViewById(R.id.swipeContainer);
        // Pull-to-refresh is disabled and its listener does nothing, so tiles load only through
        // loadMenuTask.
        swipeRefresh.setEnabled(false);
        swipeRefresh.setColorSchemeResources(R.color.deep_orange_accent,
                R.color.md_red_A200,
                R.color.md_red_A700);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
            }
        });

        // Building the tiles is deferred 200 ms on the handler, so this method returns the view
        // with only the progress view showing.
        handler.postDelayed(loadMenuTask, 200);

        return mainView;
    }

    /**
     * Puts the tiles in a new menuItems in display order, then installs the adapter, so a view
     * created again gets one full set.
     */
    private Runnable loadMenuTask = new Runnable() {
        @Override
        public void run() {

            menuItems = new JSONArray();
            try {

                // Every tile carries Type 5, the ID read by the click switch below, a name from
                // string resources and a Photo name string handed to CatalogAdapter.
                JSONObject inquiries = new JSONObject();
                inquiries.put("Type", 5);
                inquiries.put("ID", 0);
                inquiries.put("Name", getString(R.string.drawer_item_inquiries));
                inquiries.put("Photo", "ic_consultations_inquiries_32dp_2dp_png");

                menuItems.put(inquiries);

                JSONObject jobs = new JSONObject();
                jobs.put("Type", 5);
                jobs.put("ID", 2);
                jobs.put("Name", getString(R.string.drawer_item_jobs));
                jobs.put("Photo", "ic_jobs_32dp_2dp_png");

                menuItems.put(jobs);

                // Health Insurance
                if (app.getApiKey().equals("pharmacy.pharmacyworld")) {

                    JSONObject insurance = new JSONObject();
                    insurance.put("Type", 5);
                    insurance.put("ID", 3);
                    insurance.put("Name", getString(R.string.drawer_item_health_insurance));
                    insurance.put("Photo", "ic_health_insurance_32dp_2dp_png");

                    menuItems.put(insurance);

                }

                // Branches has ID 8 yet sits after Jobs and Health Insurance, so tile order does
                // not follow ID order; taps are routed by ID, not by position.
                JSONObject branches = new JSONObject();
                branches.put("Type", 5);
                branches.put("ID", 8);
                branches.put("Name", getString(R.string.drawer_item_branches));
                branches.put("Photo", "ic_branch_32dp_2dp_png");

                menuItems.put(branches);

                JSONObject centers = new JSONObject();
                centers.put("Type", 5);
                centers.put("ID", 4);
                centers.put("Name", getString(R.string.drawer_item_service_centers));
                centers.put("Photo", "ic_service_centers_32dp_2dp_png");

                menuItems.put(centers);

                JSONObject survey = new JSONObject();
                survey.put("Type", 5);
                survey.put("ID", 5);
                survey.put("Name", getString(R.string.drawer_item_customer_satisfaction_survey));
                survey.put("Photo", "ic_customer_satisfaction_32dp_2dp_png");

                menuItems.put(survey);

                JSONObject account = new JSONObject();
                account.put("Type", 5);
                account.put("ID", 6);
                account.put("Name", getString(R.string.Account));
                account.put("Photo", "ic_account_32dp_2dp_png");

                menuItems.put(account);

                JSONObject settings = new JSONObject();
                settings.put("Type", 5);
                settings.put("ID", 7);
                settings.put("Name", getString(R.string.Settings));
                settings.put("Photo", "ic_setting_32dp_2dp_png");

                menuItems.put(settings);


            } catch (JSONException e) {
                e.printStackTrace();
            }

            adapter = new CatalogAdapter(activity, menuItems, spanCount, new CatalogAdapter.ItemActionListener() {
                @Override
                public void onItemClick(View v, JSONObject item) {

                    // One Bundle is filled per tap; the screens that receive it get a fragmentId
                    // number and a Title string as extras.
                    Bundle b = new Bundle();

                    // optInt gives 0 when ID is missing or not a number, which lands on the
                    // Inquiries case.
                    switch (item.optInt("ID")){

                        case 0:// Inquiries
                            // Inquiries and Account are shown through the shared MainActivity
                            // instance instead of by starting a new activity.
                            MainActivity.getInstance().showMessages();
                            break;
                        case 1:// Research
                            b.putInt("fragmentId", 9);
                            b.putString("Title", getString(R.string.research_title));

                            Intent theIntent = new Intent(getActivity(), ResearchActivity.class);
                            theIntent.putExtras(b);
                            startActivity(theIntent);

                            break;
                        case 2:// Jobs
                            b.putInt("fragmentId", 15);
                            b.putString("Title", getString(R.string.drawer_item_jobs));

                            Intent theJobIntent = new Intent(getActivity(), JobActivity.class);
                            theJobIntent.putExtras(b);
                            startActivity(theJobIntent);

                            break;
                        case 3:// Health Insurance

                            try {
                                // If starting the launch intent for this package throws, the catch
                                // opens its store listing with ACTION_VIEW instead.
                                Intent launchIntent = app.getPackageManager().getLaunchIntentForPackage("com.renvodor.insurance.takaful");
                                startActivity(launchIntent);

                            } catch (Exception e) {
                                e.printStackTrace();

                                Uri theUri = Uri.parse("https://play.google.com/store/apps/details?id=com.renvodor.insurance.takaful");
                                Intent intent = new Intent(Intent.ACTION_VIEW, theUri);
                                startActivity(intent);
                            }

                            break;
                        case 4:// Service Centers
                            // Service Centers and Branches both open ServiceListActivity and
                            // differ only in their fragmentId and Title extras.
                            b.putInt("fragmentId", 13);
                            b.putString("Title", getString(R.string.drawer_item_customers_service));

                            Intent theServicesIntent = new Intent(getActivity(), ServiceListActivity.class);
                            theServicesIntent.putExtras(b);
                            startActivity(theServicesIntent);
                            break;
                        case 5:// User Satisfaction Survey

                            b.putInt("fragmentId", 19);
                            b.putString("Title", getString(R.string.drawer_item_customer_satisfaction_survey));

                            Intent theSurveysIntent = new Intent(getActivity(), SurveyActivity.class);
                            theSurveysIntent.putExtras(b);
                            startActivity(theSurveysIntent);

                            break;
                        case 6:// Account
                            MainActivity.getInstance().showAccount();
                            break;
                        case 7:// Settings

                            Intent theSettingsIntent = new Intent(getActivity(), SettingsActivity.class);
                            startActivity(theSettingsIntent);
                            break;
                        case 8:// Branches

                            b.putInt("fragmentId", 14);
                            b.putString("Title", getString(R.string.drawer_item_branches));

                            Intent theBranchesIntent = new Intent(getActivity(), ServiceListActivity.class);
                            theBranchesIntent.putExtras(b);
                            startActivity(theBranchesIntent);

                            break;
                        case 9:// Consultations

                            b.putInt("fragmentId", 29);
                            b.putString("Title", getString(R.string.drawer_item_consultations));

                            Intent theConsultationsIntent = new Intent(getActivity(), ConsultationActivity.class);
                            theConsultationsIntent.putExtras(b);
                            startActivity(theConsultationsIntent);

                            break;
                    }

                }

                @Override
                public void onOverflowClick(View v, JSONObject item, int position) {

                }
            });

            // The adapter is set only after the whole tile list exists, and the progress view is
            // hidden in the same step.
            tilesRecycler.setAdapter(adapter);
            progressView.setVisibility(View.GONE);
        }
    };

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
        super.onDestroy();
        // Removes a loadMenuTask still waiting in the queue so it does not reach the views or
        // resources of a destroyed fragment; a task that already ran is unaffected.
        handler.removeCallbacks(loadMenuTask);
    }


    public interface Listener {

    }
}
