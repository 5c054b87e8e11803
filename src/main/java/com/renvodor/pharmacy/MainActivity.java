/*
 * Hosts the main screen: a toolbar with a navigation drawer, three swipeable pages with tabs, a
 * boom menu, and action-bar items for barcode scan, search, wishlist and a cart with a count
 * badge. onCreate wires the views and then handles an optional login link from the launching
 * Intent's data. onCreateOptionsMenu creates the cart badge and sends the first cart-count
 * request, and onResume refreshes the message count for logged-in users. Screens that need an
 * account go through a login dialog whose success callback calls the same show method again. The
 * newest activity is kept in a static field for the static refresh helpers.
 */
package com.renvodor.pharmacy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nightonke.boommenu.BoomMenuButton;
import com.nightonke.boommenu.BoomButtons.OnBMClickListener;
import com.nightonke.boommenu.BoomButtons.SimpleCircleButton;
import com.renvodor.common.FeedActivity.FeedFragment;
import com.renvodor.common.Map.GooglePlacesActivity;
import com.renvodor.common.MessageActivity.MessageActivity;
import com.renvodor.common.ResearchActivity.ResearchActivity;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.pharmacy.CartActivity.CartActivity;
import com.renvodor.pharmacy.CartActivity.CartOrderActivity;
import com.renvodor.pharmacy.Category.CategoryFragment;
import com.renvodor.pharmacy.Search.SearchActivity;
import com.renvodor.pharmacy.Wishlist.WishlistActivity;
import com.renvodor.pharmacy.account.AccountDetailsFragment;
import com.renvodor.pharmacy.account.AccountFragment;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;
import com.renvodor.pharmacy.drawer.NavigationDrawerFragment;
import com.renvodor.pharmacy.listeners.ServicesFragment;

import timber.log.Timber;

import org.json.JSONObject;

/**
 * Extends BaseActivity, so every start also builds the Google API client if needed and attempts a
 * silent sign-in before anything here reacts.
 */
public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.ItemClickListener {

    TabLayout tabLayout;
    private ViewPager viewPager;
    Toolbar toolbar;
    Context context;
    public NavigationDrawerFragment drawerFragment;
    BoomMenuButton boomMenu;
    TextView messageBadge;
    TextView cartBadge;
    /**
     * Set by each onCreate to the newest MainActivity and read through getInstance by the static
     * helpers; it holds whichever instance was created last, or null before any.
     */
    private static MainActivity instance = null;
    /**
     * Kept so that market changes and refreshSections can call notifyDataSetChanged; it stays null
     * until onCreate builds it.
     */
    private SectionsPagerAdapter sectionsAdapter;
    int pageLimit = 1;
    Handler handler = new Handler();

    //Section icons.
    Integer[] tabIcons = {
            R.drawable.ic_order_delivery_48dp_2dp
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // app is assigned before super.onCreate, so code reached during the superclass call can
        // already use it; the cast needs the Application to be a CommonApplication.
        app = (CommonApplication) getApplicationContext();
        context = getApplicationContext();

        super.onCreate(savedInstanceState);

        // Overwritten on every onCreate, so after the activity is recreated the static helpers
        // address the new instance.
        instance = this;

        overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);

        setContentView(R.layout.activity_services);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The empty title together with setDisplayShowTitleEnabled(false) keeps the toolbar free
        // of text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {

            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_navigation_drawer);
        // setUp receives the drawer layout, the toolbar and this activity as ItemClickListener, so
        // taps on drawer rows arrive in onItemClick.
        drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), toolbar, this);

        // Create the adapter that will return a fragment for each of the three
        // primary sections of the activity.

        //Initialize tab viewpager and tab layouts.
        viewPager = (ViewPager)findViewById(R.id.container);
        tabLayout = (TabLayout)findViewById(R.id.tabs);

        // Modify tabs.
        if (pageLimit == 1) {

            // The adapter serves three pages; setupWithViewPager then creates one tab per page,
            // labelled through getPageTitle.
            sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(sectionsAdapter);

            // Tabs.
            tabLayout.setupWithViewPager(viewPager);

        } else {

            sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(sectionsAdapter);

            // Tabs.
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_action_home);
            tabLayout.getTabAt(1).setIcon(R.drawable.ic_action_building);
        }

        // With exactly three pages, a limit of 3 keeps every page's fragment alive while swiping
        // instead of destroying the off-screen one.
        viewPager.setOffscreenPageLimit(3);

        // Must run after setupWithViewPager, because it walks the tab views that call creates;
        // earlier there would be no TextViews to restyle.
        setTabTypeface();

        //Set FAB menu click listener.
        boomMenu = (BoomMenuButton)findViewById(R.id.bmb);
        // One builder is added per piece of the menu's place enum. Index 0 gets the map icon in
        // yellow, index 1 gets the development icon, and any further index is added with builder
        // defaults.
        for (int index = 0; index < boomMenu.getPiecePlaceEnum().pieceNumber(); index++) {

            SimpleCircleButton.Builder buttonBuilder = new SimpleCircleButton.Builder();
            switch (index) {

                case 0:

                    buttonBuilder
                        .normalImageRes(R.drawable.ic_locate_places_on_maps)
                        .normalColorRes(R.color.cat_yellow);
                    break;

                case 1:

                    buttonBuilder
                        .normalImageRes(R.drawable.ic_development)
                        .normalColorRes(R.color.twitter);
                    break;

                default:

                    break;
            }

            // The listener switches on the clicked button's index i, not on the loop index: 0
            // opens GooglePlacesActivity, 1 opens AboutActivity, and any other index does nothing.
            buttonBuilder.listener(new OnBMClickListener() {
                @Override
                public void onBoomButtonClick(int i) {

                    switch (i) {

                        case 0:

                            Intent mapIntent = new Intent(MainActivity.this, GooglePlacesActivity.class);

                            startActivity(mapIntent);
                            break;

                        case 1:

                            Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                            startActivity(intent);
                            break;

                        default:

                            break;
                    }
                }
            });

            boomMenu.addBuilder(buttonBuilder);
        }

        //Handle login from link.
        if (getIntent().getData() != null) {

            try {

                Uri data = getIntent().getData();
                // getQueryParameter returns null for an absent key, so a link carrying only an
                // email passes {email, null} on to loginWithLink.
                final String userEmail = data.getQueryParameter("email");
                final String userHash = data.getQueryParameter("hash");

                String[] emailAndHash = new String[] {
                    userEmail,
                    userHash
                };

                // The email and hash pair, in that order, is handed to the login dialog through
                // loginWithLink.
                loginWithLink(emailAndHash);

            } catch (Exception exception) {

            }
        }

        app.initialize(app);
    }

    /**
     * Set new font for each tab item.
     */
    private void setTabTypeface () {

        // Relies on the TabLayout's first child being the tab strip whose children are the
        // individual tab view groups; a different structure would make these casts throw.
        ViewGroup tabLayoutContainer = (ViewGroup)tabLayout.getChildAt(0);
        int totalTabs = tabLayoutContainer.getChildCount();

        for (int tabIndex = 0; tabIndex < totalTabs; tabIndex++) {

            //Get child view of tab item.
            ViewGroup tabViewChildContainer = (ViewGroup)tabLayoutContainer.getChildAt(tabIndex);
            int childCount = tabViewChildContainer.getChildCount();
            for (int childIndex = 0; childIndex < childCount; childIndex++) {

                View tabViewChildItem = tabViewChildContainer.getChildAt(childIndex);
                // Only TextView children get the bold localized typeface; icon views inside the
                // same tab are left untouched.
                if (tabViewChildItem instanceof TextView) {

                    //Found text item of tab.
                    CommonApplication.logDebug("MainActivity", "tabViewChild");

                    //Set text font.
                    TextView tabTextView = (TextView)tabViewChildItem;
                    tabTextView.setTypeface(FontLoader.getLocalizedTypeface(this, "Bold"));
                }
            }
        }
    }

    /**
     * Set message alert count.
     *
     * @param count Message alert count.
     */
    public void setMessageCount(int count) {

        // Nothing happens while messageBadge is null. A count of 5 shows "5" and makes the badge
        // visible, while 0 hides the badge instead of showing zero.
        if (messageBadge != null) {

            if (count != 0) {

                messageBadge.setText(count + "");
                messageBadge.setVisibility(View.VISIBLE);

            } else {

                messageBadge.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update cart count alert.
     *
     * @param count Number of products in the cart.
     */
    private void updateCartCount(final int count) {

        if (cartBadge != null) {

            // The update is posted to the UI thread so this method can be called from a network
            // callback or any other thread; count is final so the Runnable can read it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (count != 0) {

                        // The number is formatted through the format_number string resource rather
                        // than plain concatenation, unlike the message badge.
                        cartBadge.setText(
                                getString(
                                        R.string.format_number,
                                        count
                                )
                        );

                        cartBadge.setVisibility(
                                View.VISIBLE
                        );

                    } else {

                        cartBadge.setVisibility(
                                View.GONE
                        );
                    }
                }
            });

        } else {

            // Without a badge the count is only logged as a warning, so values arriving before the
            // menu exists are dropped.
            Timber.w(
                    "Cannot update cart count notification. Cart count view is null."
            );
        }
    }

    /**
     * Refresh cart count.
     */
    public void refreshCartCount() {

        // cartBadge exists only after onCreateOptionsMenu, so a call made before the menu is
        // created does nothing at all.
        if (cartBadge != null) {

            //Get user info.
            CommonApplication.getUserInfo();

            // Logged-in users trigger a server request; logged-out users get the badge hidden
            // through updateCartCount(0).
            if (CommonApplication.isUserHashValid(app)) {

                // The URL is the app ID, then the endpoint path, then the user's UserID; for a
                // UserID of 42 it ends in restapi/getProductsInCartCounts/42.
                String cartCountUrl = app.getAppId() + "restapi/getProductsInCartCounts/" + app.getUserInfoValue("UserID");
                StringRequest request = new StringRequest(
                        Request.Method.GET,
                        cartCountUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {

                            CommonApplication.logDebug("MainActivity", response);

                            // optInt yields 0 when TotalProducts is missing or not numeric, which
                            // hides the badge; a response that is not JSON lands in the catch and
                            // leaves the badge unchanged.
                            JSONObject counts = new JSONObject(response);
                            updateCartCount(
                                    counts
                                            .optInt(
                                                    "TotalProducts"
                                            )
                            );

                        } catch (Exception exception) {

                            CommonApplication.logDebug("MainActivity", exception.getMessage());
                        }
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });

                request.setRetryPolicy(CommonApplication.createRetryPolicy());
                // Caching is off so every refresh asks the server for the current count instead of
                // reusing an earlier response.
                request.setShouldCache(false);

                // The request joins the shared Volley queue; its response listener updates the
                // badge through updateCartCount.
                VolleySingleton.getInstance(app).addToRequestQueue(request);

            } else {

                Timber.d(
                        "Cannot update notify count. User is logged out."
                );

                updateCartCount(0);
            }
        }
    }

    /**
     * Select the sections tab.
     */
    public void selectSectionsPage () {

        if (viewPager != null) {

            // Index 2 is the CategoryFragment page, titled by R.string.sections in getPageTitle;
            // true animates the scroll.
            viewPager.setCurrentItem(2, true);

        } else {

            Timber.w("mViewPager view is null.");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        //Set font for menu items.
        CommonApplication.setMenuFonts(app, menu);

        MenuItem cartItem = menu.findItem(R.id.action_cart);
        // For one specific API key the cart item is hidden, but its action view, badge and count
        // request are still set up below.
        if (app.getApiKey().equals("pharmacy.pharmacyworld")) {

            cartItem.setVisible(false);
        }

        // Use a custom action view with a count badge for the cart item.
        MenuItemCompat.setActionView(cartItem, R.layout.action_icon_shopping_cart);

        // Because a custom action view replaces the plain icon, clicks must be wired on that view
        // directly; onOptionsItemSelected is not invoked for taps on it.
        View cartItemView = MenuItemCompat.getActionView(cartItem);
        cartBadge = (TextView)cartItemView.findViewById(R.id.shopping_cart_notify);
        // Starts hidden and becomes visible only once a non-zero count arrives.
        cartBadge.setVisibility(View.GONE);

        // The first cart-count request is sent here because cartBadge has only just been assigned.
        refreshCartCount();

        cartItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showCart();
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Starts true and is replaced only in the fallback branch, where the superclass decides
        // whether the item was handled.
        boolean handled = true;

        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_barcode) {

            //Start barcode reading.
            com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(MainActivity.this);
            // The scan result comes back through onActivityResult, where IntentIntegrator parses
            // it.
            integrator.initiateScan();

        } else if (id == R.id.action_search) {

            Bundle fragmentInfo = new Bundle();
            // SearchActivity receives fragmentId 6 here; the barcode path in onActivityResult
            // passes 7 together with a Barcode extra.
            fragmentInfo.putInt("fragmentId", 6);

            Intent intent = new Intent(MainActivity.this, SearchActivity.class);
            intent.putExtras(fragmentInfo);
            startActivity(intent);

        } else if (id == R.id.action_wish_list) {

            //Wishlist.
            showWishlist();

        } else {

            //Default menu click.
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // parseActivityResult returns null for results that did not come from the scanner; those
        // are passed to the superclass.
        com.google.zxing.integration.android.IntentResult scanResult = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {

            // handle scan result
            if (scanResult.getContents() == null) {

                // Null contents means the scan was cancelled, so only a log entry is written and
                // no screen opens.
                CommonApplication.logDebug("MainActivity", "Cancelled");

            } else {

                CommonApplication.logDebug("MainActivity", scanResult.getContents());

                Bundle fragmentInfo = new Bundle();
                fragmentInfo.putInt("fragmentId", 7);
                // The scanned text reaches SearchActivity under the key "Barcode", alongside
                // fragmentId 7.
                fragmentInfo.putString("Barcode", scanResult.getContents());

                Intent searchIntent = new Intent(MainActivity.this, SearchActivity.class);
                searchIntent.putExtras(fragmentInfo);
                startActivity(searchIntent);
            }

        } else {

            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Only logged-in users trigger the request, because refreshMessageCount builds its URL
        // from UserID without checking the login state itself.
        if (CommonApplication.isUserHashValid(this)) {

            refreshMessageCount();
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Pager adapter that returns a fragment for each section.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        public SectionsPagerAdapter(FragmentManager fragmentManager) {

            super(fragmentManager);
        }

        /**
         * Position 0 gives a FeedFragment, 1 a ServicesFragment and 2 a CategoryFragment; any
         * other position returns null, so getCount must stay at 3.
         */
        @Override
        public Fragment getItem(int position) {

            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment = null;

            if (position == 0) {

                fragment = FeedFragment.newInstance(0);

            } else if (position == 1) {

                fragment = ServicesFragment.newInstance(11);

            } else if (position == 2) {

                fragment = CategoryFragment.newInstance(1);
            }

            return fragment;
        }

        /**
         * Must match the positions handled in getItem(int) and getPageTitle(int).
         */
        @Override
        public int getCount() {

            // Show 3 total pages.
            return 3;
        }

        /**
         * Titles follow the same order as getItem; a position outside 0 to 2 returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {

            String title = null;
            switch (position) {

                case 0:
                    title = getResources().getString(
                        R.string.New
                    );
                    break;

                case 1:
                    title = getResources().getString(
                        R.string.service
                    );
                    break;

                case 2:
                    title = getResources().getString(
                            R.string.sections
                    );
                    break;

                default:

                    break;
            }

            return title;
        }

        /**
         * POSITION_NONE makes each notifyDataSetChanged destroy and recreate all pages, so a
         * market change reloads their content instead of keeping the old fragments.
         */
        @Override
        public int getItemPosition(Object object) {

            return POSITION_NONE;
        }
    }

    @Override
    public void onItemClick(View view, int position) {

        // Every drawer row tap is routed through openSection with its position.
        openSection(position);
    }

    /**
     * Drawer position 0 shows the account or login, 1 shows messages and 2 shows research. Any
     * other position is stored as the selected market. Each action runs through
     * drawerFragment.drawerToggle.setPendingAction; if drawerFragment is null, the exception is caught below and only
     * logged.
     */
    public void openSection(final int position) {

        try {

            switch (position) {

                case 0:

                    // Each case only queues a Runnable on the drawer toggle instead of acting at
                    // once.
                    drawerFragment.drawerToggle.setPendingAction(new Runnable() {
                        @Override
                        public void run() {

                            showAccount();
                        }
                    });
                    break;

                case 1:

                    drawerFragment.drawerToggle.setPendingAction(new Runnable() {
                        @Override
                        public void run() {

                            showMessages();
                        }
                    });
                    break;

                case 2:

                    drawerFragment.drawerToggle.setPendingAction(new Runnable() {
                        @Override
                        public void run() {

                            Bundle fragmentInfo = new Bundle();
                            fragmentInfo.putInt("fragmentId", 9);
                            fragmentInfo.putString("Title", getString(R.string.research_title));

                            Intent intent = new Intent(MainActivity.this, ResearchActivity.class);
                            intent.putExtras(fragmentInfo);

                            startActivity(intent);
                        }
                    });
                    break;

                default:

                    drawerFragment.drawerToggle.setPendingAction(new Runnable() {
                        @Override
                        public void run() {

                            //Set current pharmacy ID.
                            SharedPreferences.Editor editor = app.getPrefs().edit();

                            //Set selected menu for pharmacy.
                            editor.putInt("SelectedMarket", position);
                            // For example, tapping drawer position 4 stores SelectedMarket=4;
                            // MarketID is written as 1 for every position handled by this branch.
                            editor.putInt("MarketID", 1);

                            // commit writes synchronously, so both values are stored before the
                            // drawer and the pages are refreshed.
                            editor.commit();

                            // After the commit the drawer is refreshed and the adapter notified;
                            // because of POSITION_NONE, the three pages are rebuilt and can read
                            // the new market.
                            drawerFragment.refresh();
                            if (sectionsAdapter != null) {

                                sectionsAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;
            }

        } catch (Exception exception) {

            // Any exception, including a null drawerFragment or drawerToggle, ends here, and then
            // no action is queued.
            CommonApplication.logError("BaseActivity", exception.getMessage());
        }
    }

    /**
     * Refresh the drawer's header.
     */
    public void refreshDrawerHeader() {

        // Skipped without logging when the drawer fragment was not found.
        if (drawerFragment != null) {
            //Refresh the drawer's header.
            drawerFragment.refreshHeader();
        }
    }

    /**
     * Refresh sections adapter.
     */
    public void refreshSections() {

        if (sectionsAdapter != null) {

            sectionsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Refresh unread message count.
     */
    private void refreshMessageCount() {

        // No login check happens here; the URL ends with whatever getUserInfoValue returns for
        // UserID, so callers check the user hash first.
        String messageCountUrl = app.getAppId() + "restapi/getUserCountsMsgs/" + app.getUserInfoValue("UserID");
        StringRequest request = new StringRequest(
                Request.Method.GET,
                messageCountUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {

                    CommonApplication.logDebug("MainActivity", response);

                    // optInt yields 0 when TotalMessage is absent, which hides the message badge
                    // through setMessageCount.
                    JSONObject counts = new JSONObject(response);
                    setMessageCount(
                            counts
                                    .optInt(
                                            "TotalMessage"
                                    )
                    );

                } catch (Exception exception) {

                    CommonApplication.logDebug("MainActivity", exception.getMessage());
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        // Unlike the cart request, this one keeps Volley's default retry policy and caching
        // settings.
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }

    /**
     * Refresh the static instance's drawer header.
     */
    public static void refreshDrawerHeaderStatic() {

        // Requires both the instance and its drawerFragment.
        MainActivity instance = getInstance();
        // Logs a warning and does nothing when no activity has been created yet or its drawer
        // fragment is missing.
        if (instance != null && instance.drawerFragment != null) {

            instance.refreshDrawerHeader();

        } else {

            Timber.w("This Activity instance is null.");
        }
    }

    /**
     * Set notification count to 0.
     */
    public static void clearMessageCountStatic() {

        // Also requires drawerFragment, though setMessageCount does not use it.
        MainActivity instance = getInstance();
        if (instance != null && instance.drawerFragment != null) {

            instance.setMessageCount(0);

        } else {

            Timber.w("This Activity instance is null.");
        }
    }

    /**
     * Refresh cart count.
     */
    public static void refreshCartCountStatic() {

        // Needs only the instance; refreshCartCount itself returns early when there is no cart
        // badge.
        MainActivity instance = getInstance();
        if (instance != null) {

            instance.refreshCartCount();
        } else {

            Timber.w("MSG_MAIN_ACTIVITY_INSTANCE_IS_NULL");
        }
    }

    public void showAccount() {

        // Logged-in users see the AccountFragment dialog; others see a login dialog whose success
        // callback calls showAccount again, which then passes this check.
        if (CommonApplication.isUserHashValid(app)) {

            //User is logged in. Proceed to show the account.
            AccountFragment accountFragment = AccountFragment.newInstance();
            accountFragment.show(
                    getSupportFragmentManager(),
                    AccountFragment.class.getSimpleName()
            );

        } else {

            //Load the login fragment and handle login success.
            LoginDialogFragment.newInstance(
                new LoginDialogFragment.LoginSuccessListener() {
                    @Override
                    public void onLoginSuccess(String userInfo) {

                        // Re-running the whole method after login opens the account dialog; if the
                        // hash is still not valid, the login dialog is shown once more.
                        showAccount();
                    }
                }
            ).show(getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
        }
    }

    /**
     * A logged-in user gets account details. After a login from here, the callback calls this
     * again, so the details open.
     */
    public void showAccountDetails() {

        if (CommonApplication.isUserHashValid(app)) {

            //User is logged in. Proceed to show the account details.
            AccountDetailsFragment accountFragment = AccountDetailsFragment.newInstance();
            accountFragment.show(
                    getSupportFragmentManager(),
                    AccountDetailsFragment.class.getSimpleName()
            );

        } else {

            //Load the login fragment and handle login success.
            LoginDialogFragment.newInstance(
                new LoginDialogFragment.LoginSuccessListener() {
                    @Override
                    public void onLoginSuccess(String userInfo) {

                        showAccountDetails();
                    }
                }
            ).show(getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
        }
    }

    public void showOrderHistory() {

        Bundle parameters = new Bundle();
        parameters.putString("Title", getString(R.string.order_histories));

        //Start order history activity.
        Intent orderIntent = new Intent(MainActivity.this, CartOrderActivity.class);
        // The Title extra travels with the intent; after a login, the callback rebuilds the intent
        // by calling showOrderHistory again.
        orderIntent.putExtras(parameters);

        //Start activity if the user is logged in, otherwise show the login dialog.
        startActivityOrLogin(
            orderIntent,
            new LoginDialogFragment.LoginSuccessListener() {
                @Override
                public void onLoginSuccess(String userInfo) {

                    showOrderHistory();
                }
            }
        );
    }

    /**
     * Unlike the order history and cart screens, MessageActivity receives no Title extra.
     */
    public void showMessages() {

        //Start message activity.
        Intent messageIntent = new Intent(this, MessageActivity.class);
        startActivityOrLogin(
            messageIntent,
            new LoginDialogFragment.LoginSuccessListener() {
                @Override
                public void onLoginSuccess(String userInfo) {

                    showMessages();
                }
            }

        );
    }

    public void showCart() {

        Bundle parameters = new Bundle();
        parameters.putString("Title", getString(R.string.Shopping_cart));

        //Start cart activity.
        Intent cartIntent = new Intent(MainActivity.this, CartActivity.class);
        // The intent carries the shopping cart title as its Title extra, and the login callback
        // retries through showCart.
        cartIntent.putExtras(parameters);

        //Start activity if the user is logged in, otherwise show the login dialog.
        startActivityOrLogin(
            cartIntent,
            new LoginDialogFragment.LoginSuccessListener() {
                @Override
                public void onLoginSuccess(String userInfo) {

                    showCart();
                }
            }
        );
    }

    public void showWishlist() {

        Intent wishlistIntent = new Intent(this, WishlistActivity.class);
        startActivityOrLogin(
            wishlistIntent,
            new LoginDialogFragment.LoginSuccessListener() {
                @Override
                public void onLoginSuccess(String userInfo) {

                    showWishlist();
                }
            }
        );
    }

    /**
     * Shared gate for the show methods: the intent starts at once when the user hash is valid.
     * Otherwise the login dialog is shown with loginListener, which each caller builds to call
     * itself again after a successful login.
     */
    private void startActivityOrLogin(Intent intent, LoginDialogFragment.LoginSuccessListener loginListener) {

        if (CommonApplication.isUserHashValid(app)) {

            //User is logged in. Proceed to load activity.
            startActivity(intent);

        } else {

            //User is logged out. Load the login dialog fragment.
            LoginDialogFragment.newInstance(loginListener)
            .show(getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
        }
    }

    /**
     * info holds the email, then the hash, and either may be null. After a successful login the
     * account screen opens through showAccount.
     */
    public void loginWithLink(String[] info) {

        //Load the login fragment and handle login success for link.
        LoginDialogFragment.newInstance(
                new LoginDialogFragment.LoginSuccessListener() {
                    @Override
                    public void onLoginSuccess(String userInfo) {

                        showAccount();
                    }
                }, info
        ).show(getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
    }

    /**
     * Returns the activity stored by the most recent onCreate, or null before any has run.
     */
    public static synchronized MainActivity getInstance() {

        return instance;
    }
}
