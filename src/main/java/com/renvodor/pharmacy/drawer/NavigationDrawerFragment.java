/*
 * Hosts the navigation drawer: it loads row labels and icons from resources, builds one header
 * followed by one NavItem per label, and shows them through NavAdapter in a vertical RecyclerView.
 * Calls must come in the order onCreate, onCreateView, setUp, because buildNavItems reads the
 * arrays filled in onCreate, and setUp takes the view from onCreateView plus the DrawerLayout,
 * toggle and listener that the click handlers use. Row taps reach the host's ItemClickListener
 * through RecyclerTouchListener and close the drawer, while tapping the parent layout queues the
 * settings screen until the drawer has settled closed.
 */
package com.renvodor.pharmacy.drawer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvodor.common.SettingActivity.SettingsActivity;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment {



    /**
     * Static, so both arrays are shared by every instance and replaced whenever one is created.
     */
    private static String[] drawerLabels = null;
    static Drawable[] drawerIcons = null;

    private DrawerLayout drawerLayout;
    private RecyclerView drawerList;
    public DrawerToggle drawerToggle;
    private View drawerView;

    private CommonApplication app;
    private static String TAG = NavigationDrawerFragment.class.getSimpleName();
    private ItemClickListener itemListener;
    private NavAdapter adapter;
    private Context context;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity().getApplicationContext();
        app = (CommonApplication)context;

        // Get Result of items from the application resurces
        //==============================
        drawerLabels = getActivity().getResources().getStringArray(R.array.nav_drawer_labels);

        // Icons are set by fixed index 0 to 4, so the label array needs at least five entries, and
        // any label after the fifth gets a null icon.
        drawerIcons = new Drawable[drawerLabels.length];
        drawerIcons[0] = getResources().getDrawable(R.drawable.ic_consultations_inquiries_32dp_2dp);
        drawerIcons[1] = getResources().getDrawable(R.drawable.ic_scientific_research_32dp_2dp);
        drawerIcons[2] = getResources().getDrawable(R.drawable.ic_jobs_32dp_2dp);
        drawerIcons[3] = getResources().getDrawable(R.drawable.ic_health_insurance_32dp_2dp);
        drawerIcons[4] = getResources().getDrawable(R.drawable.ic_service_centers_32dp_2dp);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        // Get RecyclerView
        // ==================
        drawerList = (RecyclerView)view.findViewById(R.id.drawerList);

        // Set Drawer Adapter //
        adapter = new NavAdapter(false, context, buildNavItems());
        drawerList.setAdapter(adapter);

        // Set Linear Layout manager
        //=============================
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Its click does not start Settings at once: it queues the launch on the toggle and closes
        // the drawer, so the activity starts once the drawer goes idle.
        LinearLayout parentLayout = (LinearLayout)view.findViewById(R.id.parent);
        parentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerToggle.setPendingAction(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getActivity(), SettingsActivity.class);
                        startActivity(intent);
                    }
                });
                drawerLayout.closeDrawer(drawerView);
            }
        });

        // To Detect the touch Events of the RecyclerViews
        //==================================================
        drawerList.addOnItemTouchListener( new RecyclerTouchListener(getActivity(), drawerList, new RecyclerClickListener() {
            @Override
            public void onClick(View view, int position) {
                // position counts the header, so a header tap gives 0 and the row for
                // drawerLabels[0] gives 1; itemListener and drawerLayout exist only after setUp.
                itemListener.onItemClick(view, position);
                drawerLayout.closeDrawer(drawerView);
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));

        return view;
    }

    public List<Object> buildNavItems()
    {
         // Adding the header first is what puts it at position 0, which refreshHeader depends on;
         // each label gets the icon at the same index.
         List<Object> list = new ArrayList<>();
        // Build headers
        list.add(new NavHeaderItem(getResources().getString(R.string.hallo), getResources().getString(R.string.login_sign_up)));
        // Build other Items
        for(int i=0; i<drawerLabels.length; i++)
        {
            NavItem navItem = new NavItem();
            navItem.setTitle(drawerLabels[i]);
            navItem.setIcon(drawerIcons[i]);
            list.add(navItem);
        }
        return list;
    }

    public void refresh()
    {
        // Rebinds every row, and for the header this rereads the stored user info.
        adapter.notifyDataSetChanged();
    }
    public void refreshHeader(){

        // Only position 0 is rebound, the header that buildNavItems places first.
        adapter.notifyItemChanged(0);
    }

    /**
     * Joins the drawer to its activity: the DrawerLayout it slides in, the toolbar's toggle and the
     * listener of row taps.
     */
    public void setUp(DrawerLayout drawerLayout, Toolbar toolbar, ItemClickListener itemListener) {
        this.drawerLayout = drawerLayout;
        this.itemListener = itemListener;
        // getView returns the view made in onCreateView, so setUp must run after it; closeDrawer
        // uses this view to choose the drawer to close.
        drawerView = getView();
        drawerToggle = new DrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // Registering the toggle as drawer listener is what routes state changes to
        // onDrawerStateChanged; syncState then matches the toolbar icon to the drawer's current
        // state.
        drawerToggle.syncState();
    }

    /**
     * Drawer toggle that also holds one Runnable to run when the drawer next reaches the idle
     * state; the other overrides only call the base class.
     */
    public class DrawerToggle extends android.support.v7.app.ActionBarDrawerToggle {
        private Runnable pendingAction;

        public DrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openResId, int closeResId) {
            super(activity, drawerLayout, toolbar, openResId, closeResId);
        }

        @Override
        public void onDrawerOpened(View view) {
            super.onDrawerOpened(view);
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            super.onDrawerClosed(drawerView);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            // Run the queued action once the drawer has settled
            if (pendingAction != null && newState == DrawerLayout.STATE_IDLE){
                pendingAction.run();
                // Setting it to null after running makes each queued action fire once, and any
                // state other than STATE_IDLE leaves it waiting.
                pendingAction = null;
            }
        }

        /**
         * A later call replaces an action still waiting, so at most one is pending.
         */
        public void setPendingAction(Runnable pendingAction) {
            this.pendingAction = pendingAction;
        }
    }


    public interface ItemClickListener{
        void onItemClick(View v, int position);
    }

    /**
     * Turns touches on the RecyclerView into row clicks and long presses through a
     * GestureDetector, without consuming the events.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
    {
        private GestureDetector gestureDetector;
        private RecyclerClickListener listener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final RecyclerClickListener listener)
        {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    // Returning true makes the detector report the tap-up, which is what triggers
                    // onClick in onInterceptTouchEvent.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    // The row is looked up at the press point, so a press between rows or below
                    // the last row finds no child and is ignored.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if(child != null && listener != null)
                    {
                        listener.onLongClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // The detector is fed only while a row lies under the touch and returns true on the
            // tap-up of a single tap, which is when onClick fires; returning false leaves
            // scrolling to the RecyclerView.
            View child = rv.findChildViewUnder(e.getX(), e.getY());
            if(child != null && listener != null && gestureDetector.onTouchEvent(e))
            {
                listener.onClick(child, rv.getChildAdapterPosition(child));
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {

        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }

    /**
     * Callbacks for RecyclerTouchListener: onClick fires on tap-up, onLongClick on a long press
     * over a row.
     */
    public interface RecyclerClickListener
    {
        public void onClick(View view , int position);
        public void onLongClick(View view, int position);
    }



}
