/*
 * Shows one product's detail screen, first from values passed in the launching intent and then
 * from a server request. Title, price and buttons are bound at once in onCreate. Image and
 * recommendation setup and the detail request are delayed 200 ms, and setupImages must run before
 * loadProductDetails because the response writes into the adapters it creates. Wishlist and cart
 * actions change the UI first or show progress, then settle the flags from the server reply; a
 * successful wishlist change sets result 101, which a parent that used request code 4 treats as a
 * signal to reload. Sharing downloads the photo on a background thread while the user picks a
 * target app.
 */
package com.renvodor.pharmacy.Product;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.squareup.picasso.Picasso;
import com.lid.lib.LabelTextView;
import com.renvodor.common.Views.AppListBottomSheet;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.BranchListActivity.BranchListActivity;
import com.renvodor.pharmacy.CartActivity.CartActivity;
import com.renvodor.pharmacy.MainActivity;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.account.login.LoginDialogFragment;
import com.renvodor.pharmacy.callbacks.SafeClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mbanje.kurt.fabbutton.FabButton;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends AppCompatActivity {
    private int fragmentId;
    private ProgressBar progressBar;
    private View emptyLayout;
    /**
     * Shown only when productPriceState is 1 (see bindPrice).
     */
    public View priceLayout;
    /**
     * Hidden by both branches of bindPrice.
     */
    public View subContactContainer;
    private RelativeLayout containerLayout;
    private ScrollView scrollLayout;
    TextView titleView;
    private TextView productNameView;
    private TextView discountPriceView;
    private TextView priceView;
    private TextView infoView;
    private LabelTextView discountPercentLabel;
    private ImageView addToCartImage;
    private ProgressBar addToCartProgress;
    private FabButton wishButton;
    View detailsItemView;
    TextView subTitleView;
    ImageView iconView;
    CommonApplication appContext;
    RelativeLayout imagesContainer;
    /**
     * Starts as an empty object, so shareToApp's optString lookups give empty strings until the
     * detail response replaces it with the first element of "data".
     */
    JSONObject productJson = new JSONObject();
    long initialId = -1;
    private String pendingSearch = null;
    private boolean loaded = false;
    private boolean visible = true;
    /**
     * Filled from intent extras in onCreate; a missing string extra is null and a missing number
     * is 0.
     */
    String productId;
    String productName;
    String productNameEn;
    String photo;
    String description;
    String currency;
    int productMrid;
    /**
     * Compared with priceAfterDiscount in bindPrice to decide whether a discount is shown.
     */
    double price;
    double priceAfterDiscount;
    /**
     * The value 1 shows the price block; any other value hides it and the discount label.
     */
    int productPriceState;
    /**
     * Built in setupScrollListener, added to the scroll view's tree observer in onResume and
     * removed in onPause.
     */
    ViewTreeObserver.OnScrollChangedListener scrollListener;
    RecyclerView imagesRecycler;
    ProductImageAdapter imagesAdapter;
    /**
     * Created during onCreate on the main thread, so posted runnables such as initRunnable run on
     * the UI thread.
     */
    Handler handler = new Handler();
    CatalogAdapter recommendAdapter;
    /**
     * The same array is passed to recommendAdapter, and the overflow handler and updateWishlist
     * edit its items by adapter position, so the two must stay the same object.
     */
    JSONArray recommendedList = new JSONArray();
    /**
     * 1 when the product is in the wishlist. The click handler flips it before the request, and a
     * failed reply flips it back.
     */
    int wishFlag = 0;
    /**
     * Set to 1 from the server's CartFlag or after a successful add; while it is 1 the add-to-cart
     * path only shows a toast.
     */
    int cartFlag = 0;
    /**
     * From the detail response's SellerCount (0 if missing); only debug builds require it to be
     * above zero before adding to cart.
     */
    int sellerCount = 0;
    View addToCartLayout;
    /**
     * Columns passed to CatalogAdapter; setupImages picks the value from the device orientation
     * and type.
     */
    int gridColumns = 2;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The application object is cast to CommonApplication; every later server URL, login check
        // and user lookup goes through this field.
        appContext = (CommonApplication) getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        // Every product value comes from these extras, using the same keys that the
        // recommended-item click writes when it opens another instance of this screen.
        Intent intent = getIntent();
        fragmentId = intent.getIntExtra("fragmentId", 0);
        productId = intent.getStringExtra("ID");
        productMrid = intent.getIntExtra("MRID", 0);
        productName = intent.getStringExtra("Name");
        productNameEn = intent.getStringExtra("NameEn");
        photo = intent.getStringExtra("Photo");
        description = intent.getStringExtra("Desc");
        price = intent.getDoubleExtra("Price", 0.0);
        priceAfterDiscount = intent.getDoubleExtra("PriceAfterDiscount", 0.0);
        currency=intent.getStringExtra("Currency");
        productPriceState = intent.getIntExtra("ProductPriceState", 0);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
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

        titleView = (TextView) findViewById(R.id.title);
        productNameView = (TextView) findViewById(R.id.product_name);

        // An empty language code selects the primary name, and any other code selects the NameEn
        // extra, for both the toolbar title and the body heading.
        if (CommonApplication.getLanguageCode(appContext).isEmpty()) {
            titleView.setText(productName);
            productNameView.setText(productName);
        } else {
            titleView.setText(productNameEn);
            productNameView.setText(productNameEn);
        }

        progressBar = (ProgressBar) findViewById(R.id.product_progress);
        containerLayout = (RelativeLayout) findViewById(R.id.product_container);
        emptyLayout = findViewById(R.id.product_empty_layout);
        scrollLayout = (ScrollView) findViewById(R.id.product_scroll_layout);
        discountPercentLabel = (LabelTextView) findViewById(R.id.product_price_discount_percent);
        discountPriceView = (TextView) findViewById(R.id.product_price_discount);
        priceView = (TextView) findViewById(R.id.product_price);
        infoView = (TextView) findViewById(R.id.product_info);
        priceLayout = findViewById(R.id.product_price_layout);
        subContactContainer = findViewById(R.id.subContactContiner);
        wishButton = (FabButton) findViewById(R.id.product_add_to_wish_list);
        detailsItemView = findViewById(R.id.listViewDetialesItem);
        // The branch-list row is hidden outside debug builds. Its click listener is still attached
        // and opens BranchListActivity with only the product ID.
        if(!appContext.isDebugBuild())
            detailsItemView.setVisibility(View.GONE);
        detailsItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle data = new Bundle();
                data.putString("ID", productId);
                Intent intent = new Intent(ProductDetailsActivity.this, BranchListActivity.class);
                intent.putExtras(data);
                startActivity(intent);
            }
        });

        iconView = (ImageView) findViewById(R.id.listViewLeftIcon);
        subTitleView = (TextView) findViewById(R.id.listViewSubTitleText);
        imagesContainer = (RelativeLayout) findViewById(R.id.product_images_relativeLayout);
        // The wish button cannot take focus, and its spinner runs until the detail response or its
        // error listener calls showProgress(false).
        wishButton.setFocusable(false);
        wishButton.setFocusableInTouchMode(false);
        wishButton.showProgress(true);

        wishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a user with a valid hash can toggle. The icon and wishFlag change before
                // the request (for example 0 becomes 1 and setWishlist(1) is sent), and
                // setWishlist undoes the change if the server refuses or fails.
                if (CommonApplication.isUserHashValid(appContext)) {
                    if (wishFlag == 1) {
                        wishButton.setIcon(R.drawable.wish_list_pressed, R.drawable.wish_list);
                        wishButton.showProgress(true);
                        wishFlag = 0;
                        setWishlist(0);
                    } else {
                        wishButton.setIcon(R.drawable.wish_list, R.drawable.wish_list_pressed);
                        wishButton.showProgress(true);
                        wishFlag = 1;
                        setWishlist(1);
                    }
                } else {
                    Toast.makeText(appContext, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();

                }
            }
        });


        // These three steps touch only views and intent values, so they run at once. The image
        // strips and the network request wait 200 ms.
        bindPrice();
        setupScrollListener();
        initCartButton();

        handler.postDelayed(initRunnable, 200);
    }
    /**
     * Runs setupImages before loadProductDetails because the response handler does nothing unless
     * recommendAdapter exists, and it writes photos into imagesAdapter.
     */
    private Runnable initRunnable = new Runnable() {
        @Override
        public void run() {
            setupImages();
            loadProductDetails();
        }
    };
    /**
     * Fetches the product details, flags and recommendations. The user ID is "-1" when nobody is
     * logged in; for example, product "15" with MRID 3 and no login gives base +
     * "restapi/getRecommandedProduct/15/3/-1".
     */
    private void loadProductDetails() {
        String userId = "-1";
        if (CommonApplication.isUserHashValid(appContext)) {
            userId = appContext.getUserInfoValue("UserID");

        }
        String url =appContext.getAppId() + "restapi/getRecommandedProduct/"+productId+"/"+productMrid+"/"+userId;
        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                try {
                    // If the adapter has not been created yet, the whole response is ignored and
                    // the progress bar stays visible.
                    if (recommendAdapter != null) {
                        JSONObject object = null;
                        if (result != null) {
                            object = new JSONObject(result);
                            // "data" is read as a string and parsed again as an array whose first
                            // element is this product. A parse failure jumps to the catch block,
                            // skipping every later step, including hiding the progress bar.
                            productJson = new JSONArray(object.optString("data")).getJSONObject(0);
                            infoView.setMovementMethod(LinkMovementMethod.getInstance());
                            infoView.setText(productJson.optString("ProductDetails"));
                            // SellerCount is shown as text in the branch row and also stored as an
                            // int for the debug-build cart check.
                            subTitleView.setText(getString(R.string.count_branches, productJson.optString("SellerCount")));
                            sellerCount = productJson.optInt("SellerCount");
                            // The row icon is always the bundled logo drawable, loaded through
                            // Picasso with a circular placeholder and error image.
                            Picasso
                                    .with(ProductDetailsActivity.this)
                                    .load(R.drawable.logo_notification_250x250)
                                    .fit()
                                    .centerCrop()
                                    .placeholder( R.drawable.empty_color_patch_circular)
                                    .error( R.drawable.empty_color_patch_circular)
                                    .into(iconView);
                            // The server's flags replace the local defaults of 0, and the wish
                            // icon and spinner are reset to match.
                            cartFlag = productJson.optInt("CartFlag");
                            wishFlag = productJson.optInt("WishFlag");
                            if (wishFlag == 1) {
                                wishButton.setIcon(R.drawable.wish_list_pressed, R.drawable.wish_list);
                            } else {
                                wishButton.setIcon(R.drawable.wish_list, R.drawable.wish_list_pressed);
                            }
                            wishButton.showProgress(false);
                            // Only a non-empty photo array is given to the image adapter;
                            // otherwise the strip keeps the single intent photo added in
                            // setupImages.
                            if(object.optJSONArray("photo").length()>0)
                                imagesAdapter.setImages(object.optJSONArray("photo"));
                            // "list" is also a JSON string. The parsed array becomes the new
                            // recommendedList and is passed to the adapter, so later
                            // position-based edits change this new array.
                            recommendedList = new JSONArray( object.optString("list"));
                            recommendAdapter.setData(recommendedList);
                            recommendAdapter.notifyDataSetChanged();
                        }

                        progressBar.setVisibility(View.GONE);

                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonApplication.logDebug("ProductDetailsActivity", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error, both spinners stop and the flags keep their previous values,
                // 0 unless a response already arrived.
                progressBar.setVisibility(View.GONE);
                wishButton.showProgress(false);
                Toast.makeText(appContext, R.string.status_connection_error, Toast.LENGTH_LONG).show();
            }
        });

        // Add the request to the RequestQueue.
        VolleySingleton.getInstance(appContext).addToRequestQueue(request);
    }

    /**
     * Sends a wishlist change for this screen's product, where process 1 adds it and 0 removes it.
     * The user ID is parsed from the stored user-info JSON; if parsing fails, the error is logged
     * and the request is sent with whatever entries were added before the failure.
     */
    public void setWishlist(final int process) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
            params.put("Process", String.valueOf(process));
            params.put("ProductID", productId);
        } catch (JSONException e) {
            e.printStackTrace();
            CommonApplication.logDebug("ProductDetailsActivity", "Parse new user registration exception.");
        }
        String url = appContext.getAppId() + "restapi/setUserWishlist";
        CacheStringRequest setWishlistRequest = new CacheStringRequest<>(Request.Method.POST,
                params, true,
                appContext, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            JSONObject returnJson = new JSONObject(response);
                            // A state of "1" means success, and result 101 tells a parent screen
                            // to reload. Any other state undoes the toggle by flipping wishFlag
                            // and the icon back.
                            if (returnJson.optString("state").equals("1")) {
                                setResult(101, null);

                                wishButton.onProgressCompleted();
                            } else {
                                if (wishFlag == 0) {
                                    wishButton.setIcon(R.drawable.wish_list_pressed, R.drawable.wish_list);
                                    wishFlag = 1;
                                } else {
                                    wishButton.setIcon(R.drawable.wish_list, R.drawable.wish_list_pressed);
                                    wishFlag = 0;
                                }
                                wishButton.showProgress(false);
                            }
                            // Runs for every parseable reply, so the spinner stops whether the
                            // change was kept or undone.
                            wishButton.showProgress(false);
                        } catch (JSONException e) {
                            CommonApplication.logDebug("ProductDetailsActivity", "Error");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        try {
                            // A failed request undoes the toggle the same way as a refused one.
                            if (wishFlag == 0) {
                                wishButton.setIcon(R.drawable.wish_list_pressed, R.drawable.wish_list);
                                wishFlag = 1;
                            } else {
                                wishButton.setIcon(R.drawable.wish_list, R.drawable.wish_list_pressed);
                                wishFlag = 0;
                            }
                            wishButton.showProgress(false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
        // The shared retry policy is used and caching is turned off, so each toggle reaches the
        // server.
        setWishlistRequest.setRetryPolicy(CommonApplication.createRetryPolicy());
        setWishlistRequest.setShouldCache(false);
        VolleySingleton.getInstance(appContext).addToRequestQueue(setWishlistRequest);

    }

    /**
     * Wires the add-to-cart and send-to-a-friend buttons. The cart spinner is tinted with the
     * primary icon colour by multiplying its drawable.
     */
    private void initCartButton() {
        addToCartImage = (ImageView) findViewById(R.id.product_add_to_cart_image);
        addToCartProgress = (ProgressBar) findViewById(R.id.product_add_to_cart_progress);
        addToCartProgress.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.textIconColorPrimary),
                PorterDuff.Mode.MULTIPLY);
        addToCartLayout = findViewById(R.id.product_add_to_cart_layout);



        // Clicks go through SafeClickListener's onDebouncedClick; the data variant is not used
        // here.
        addToCartLayout.setOnClickListener(new SafeClickListener() {
            @Override
            public void onDebouncedClick(View v){
                addToCart();
            }
            @Override public void onDebouncedClickWithData(View v, JSONObject data) {

            }
        });
        // For one specific API key the add-to-cart control is hidden entirely.
        if (appContext.getApiKey().equals("pharmacy.pharmacyworld")) {
            addToCartLayout.setVisibility(View.GONE);
        }

        final Button sendToAFriendButton = (Button) findViewById(R.id.product_send_to_a_friend);
        sendToAFriendButton.setTypeface(FontLoader.getLocalizedTypeface(appContext, "Regular"));
        sendToAFriendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareProduct();
            }
        });
    }

    /**
     * Checks the conditions before calling addToCartRequest. Debug builds also need at least one
     * seller, while other builds check only cartFlag. A logged-out user gets the login dialog,
     * whose success callback runs addToCart again so every check repeats with the new login.
     */
    private void addToCart() {
        if (CommonApplication.isUserHashValid(appContext)) {
            if (appContext.isDebugBuild()) {
                if (sellerCount > 0) {
                    if (cartFlag != 1) {
                        addToCartRequest();
                    } else {
                        Toast.makeText(appContext, R.string.this_product_is_already_add, Toast.LENGTH_LONG).show();

                    }
                } else {
                    Toast.makeText(appContext, R.string.this_product_not_available_right_now, Toast.LENGTH_LONG).show();
                }
            } else {
                if (cartFlag != 1) {
                    addToCartRequest();
                } else {
                    Toast.makeText(appContext, R.string.this_product_is_already_add, Toast.LENGTH_LONG).show();

                }
            }
        } else {
            LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance(new LoginDialogFragment.LoginSuccessListener() {
                @Override
                public void onLoginSuccess(String loginName) {
                    addToCart();
                }
            });
            loginDialogFragment.show(getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Checks the stored user info and cartFlag again, because the retry action and login callbacks
     * can reach this path later. It swaps the cart icon for the spinner while the request is
     * pending.
     */
    private void addToCartRequest() {
        if (CommonApplication.getUserInfo() != null) {
            if (cartFlag != 1) {
                if (addToCartImage != null) {
                    addToCartImage.setVisibility(View.INVISIBLE);
                }
                if (addToCartProgress != null) {
                    addToCartProgress.setVisibility(View.VISIBLE);
                }
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
                    params.put("Process", String.valueOf(1));
                    params.put("ProductID", productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    CommonApplication.logDebug("ProductDetailsActivity", "Parse new user registration exception.");
                }

                // The request is tagged "product_requests". onDownloadProgress is the success path
                // here: it restores the icon, refreshes the main screen's cart count, shows a
                // snackbar linking to the cart and sets cartFlag so a second add is blocked.
                CartActivity.submitCartRequest(appContext, params, "product_requests", new DownloadCallback() {
                    @Override
                    public void onDownloadProgress(long result) {
                        if (addToCartImage != null) {
                            addToCartImage.setVisibility(View.VISIBLE);
                        }
                        if (addToCartProgress != null) {
                            addToCartProgress.setVisibility(View.INVISIBLE);
                        }

                        MainActivity.refreshCartCountStatic();
                        int colorId = ContextCompat.getColor(ProductDetailsActivity.this, R.color.colorAccent);
                        String text = getString(R.string.Product) + " " + getString(R.string.added_to_cart);
                        final Snackbar snackbar = Snackbar.make(containerLayout, text, Snackbar.LENGTH_LONG).setActionTextColor(colorId)
                                .setAction(R.string.Go_to_cart, new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View view) {
                                        MainActivity.getInstance().showCart();
                                    }
                                });
                        View sbView = snackbar.getView();
                        TextView textView = (TextView) sbView.findViewById(android.support.design.R.id.snackbar_text);
                        textView.setTextColor(Color.WHITE);
                        snackbar.show();
                        cartFlag = 1;
                    }

                    @Override
                    public void onDownloadStatus(VolleyError error, int type) {
                        try {
                            if (addToCartImage != null) {
                                addToCartImage.setVisibility(View.VISIBLE);
                            }
                            if (addToCartProgress != null) {
                                addToCartProgress.setVisibility(View.INVISIBLE);
                            }

                            if (type != 0) {
                                Snackbar.make(containerLayout, "you can't add products to processing cart!", Snackbar.LENGTH_LONG)
                                        .setAction(R.string.Go_to_cart, new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View view) {
                                                MainActivity.getInstance().showCart();
                                            }
                                        }).show();
                            } else {
                                Snackbar.make(containerLayout, R.string.not_available_right_now, Snackbar.LENGTH_LONG)
                                        .setAction(R.string.Retry, new View.OnClickListener() {
                                            @Override
                                            public void onClick(final View view) {
                                                addToCart();
                                            }
                                        }).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                Toast.makeText(appContext, R.string.this_product_is_already_add, Toast.LENGTH_LONG).show();
            }
        } else {
            LoginDialogFragment loginDialogFragment = LoginDialogFragment.newInstance(new LoginDialogFragment.LoginSuccessListener() {
                @Override
                public void onLoginSuccess(String loginName) {
                    addToCart();
                }
            });
            loginDialogFragment.show(getSupportFragmentManager(), LoginDialogFragment.class.getSimpleName());
        }
    }

    /**
     * Shows either a single price or a discounted price with the original struck through,
     * depending on whether the two values differ.
     */
    private void bindPrice() {
        if (productPriceState == 1) {
            priceLayout.setVisibility(View.VISIBLE);
            subContactContainer.setVisibility(View.GONE);
            // The exact comparison comes first, so two zero prices never reach the 0/0 division.
            // Otherwise the prices count as equal when their relative difference is under one
            // millionth; for example 10.0 and 9.5 give 0.5 / 10 = 0.05, so the discount branch
            // runs.
            if (price == priceAfterDiscount ||
                    Math.abs(price - priceAfterDiscount) / Math.max(Math.abs(price), Math.abs(priceAfterDiscount)) < 0.000001) {
                discountPriceView.setText(String.valueOf(priceAfterDiscount) +currency);
                discountPriceView.setTextColor(ContextCompat.getColor(appContext, R.color.text_Primary));
                priceView.setVisibility(View.GONE);
                discountPercentLabel.setLabelEnable(false);
            } else {
                // The currency is appended with no space, so 9.5 with "$" shows as "9.5$"; the
                // percentage label comes from formatDiscount.
                discountPriceView.setText(String.valueOf(priceAfterDiscount)+currency);
                discountPriceView.setTextColor(ContextCompat.getColor(appContext, R.color.colorAccent));
                priceView.setVisibility(View.VISIBLE);
                priceView.setText(String.valueOf(price)+currency);
                priceView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                discountPercentLabel.setLabelEnable(true);
                discountPercentLabel.setLabelText(CommonApplication.formatDiscount(appContext, price, priceAfterDiscount));
            }
        } else {
            priceLayout.setVisibility(View.GONE);
            subContactContainer.setVisibility(View.GONE);
            discountPercentLabel.setLabelEnable(false);
            discountPercentLabel.setVisibility(View.GONE);
        }
    }
    // Moves the image header at half the scroll speed and fades in the background.
    private void setupScrollListener() {
        // The listener only reads state when it is called, so it can be built here and registered
        // later in onResume.
        final View background = findViewById(R.id.product_background);
        scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
            // Gives hysteresis: the background alpha is applied on each event until it reaches
            // 0.9, then it is left alone until alpha drops to 0.99 or below again.
            private boolean faded = false;
            @Override
            public void onScrollChanged() {
                float alpha = 1;
                // While any part of the header is still below the scroll offset, it moves down by
                // half the offset (integer division) and alpha is offset divided by height. For
                // example, a height of 800 and a scroll of 400 give a translation of 200 and alpha
                // 0.5. Past the header, alpha stays 1.
                int scrollY = scrollLayout.getScrollY();
                if (imagesContainer != null) {
                    if (imagesContainer.getHeight() > scrollY) {
                        imagesContainer.setTranslationY(scrollY / 2);
                        alpha = ( (float) scrollY / imagesContainer.getHeight());
                    }
                    if (faded) {
                        if (alpha <= 0.99) {
                            faded = false;
                        }
                    } else {
                        // The alpha is still applied on the event that sets faded. The event that
                        // clears faded does not apply it, so the next event does.
                        if (alpha >= 0.9) {
                            faded = true;
                        }
                        background.setAlpha(alpha);
                    }
                } else {
                    timber.log.Timber.w("Null productImagesScroll");
                }
            }
        };
    }

    /**
     * Sets up the product image strip and the recommended products list.
     */
    private void setupImages() {
        // Builds the horizontal photo strip, starting with the intent photo, and the
        // recommended-products strip and its adapter.
        imagesRecycler = (RecyclerView) findViewById(R.id.product_images_recycler_view);
        LinearLayoutManager  horizontalLayoutmanager
                = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        imagesRecycler.setLayoutManager(horizontalLayoutmanager);
        imagesAdapter = new ProductImageAdapter(this, new ProductImageAdapter.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });
        imagesRecycler.setAdapter(imagesAdapter);
        imagesAdapter.addImage(photo);
        ViewGroup.LayoutParams params = imagesRecycler.getLayoutParams();
        DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
        float dpi = displaymetrics.densityDpi;

        // The final height comes from the branch below: 40% of the screen height at or below the
        // default 160 dpi, and 48% above it. For example, a 1920 px tall high-density screen gives
        // 921 px.
        params.height =   displaymetrics.widthPixels;
        if(dpi<= DisplayMetrics.DENSITY_DEFAULT){
            params.height = (int) (displaymetrics.heightPixels * 0.4);

        }else {
            params.height = (int) (displaymetrics.heightPixels * 0.48);


        }

        RecyclerView recommendRecyclerView = (RecyclerView) findViewById(R.id.product_recommended_images_recycler);
        recommendRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        int insets = appContext.getResources().getDimensionPixelSize(R.dimen.card_insets_horizantl);
        recommendRecyclerView.addItemDecoration(new SpaceItemDecoration(insets));

        // Uses 3 columns for phone landscape or tablet portrait, 4 for tablet landscape, and 2
        // otherwise.
        if(appContext.isPhoneLandscape() || appContext.isTabletPortrait()){

            gridColumns = 3;
        }else if(appContext.isTabletLandscape()){

            gridColumns = 4;

        }else{
            gridColumns = 2;
        }

        // This is the horizontal space CatalogAdapter receives: two insets per column plus two
        // more. For example, 2 columns with 8 px insets give (2*2+2)*8 = 48 px.
        recommendAdapter = new CatalogAdapter(this, recommendedList, gridColumns, (gridColumns*2+2)*insets, new CatalogAdapter.ItemActionListener() {
            @Override
            public void onItemClick(View view, JSONObject data) {
                // Opens another instance of this screen with the same extra keys that onCreate
                // reads, mapping CurrencySign to "Currency". Request code 4 lets onActivityResult
                // reload this screen when the child reports 101.
                Bundle bundle = new Bundle();
                bundle.putString("ID", data.optString("ID"));
                bundle.putInt("MRID", data.optInt("MRID"));
                bundle.putString("Name", data.optString("Name"));
                bundle.putString("NameEn", data.optString("NameEn"));
                bundle.putDouble("Price", data.optDouble("Price"));
                bundle.putDouble("PriceAfterDiscount", data.optDouble("PriceAfterDiscount"));
                bundle.putString("Desc", data.optString("Desc"));
                bundle.putString("Photo", data.optString("Photo"));
                bundle.putString("Currency",data.optString("CurrencySign"));
                bundle.putInt("ProductPriceState", data.optInt("ProductPriceState"));
                Intent intent= new Intent(ProductDetailsActivity.this ,ProductDetailsActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, 4);

            }

            @Override
            public void onOverflowClick(View v, JSONObject data, final int position) {
                // Changes the item's WishFlag in recommendedList before the request and redraws
                // the list; updateWishlist puts the old value back if the request fails.
                if (CommonApplication.isUserHashValid(appContext)) {
                    try {
                        if (data.optInt("WishFlag") == 1) {
                            recommendedList.getJSONObject(position).put("WishFlag", 0);
                            updateWishlist(0, data.optString("ID"), position);
                        } else {
                            recommendedList.getJSONObject(position).put("WishFlag", 1);
                            updateWishlist(1, data.optString("ID"), position);
                        }
                        recommendAdapter.setData(recommendedList);
                        recommendAdapter.notifyDataSetChanged();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(appContext, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();

                }
            }
        });
        recommendRecyclerView.setAdapter(recommendAdapter);

    }
    /**
     * Sends a wishlist change for a recommended product, whose ID parameter hides the productId
     * field. On success it sets result 101 for the parent; on failure it restores the flag at the
     * given position and redraws the list.
     */
    public void updateWishlist(final int process, String productId, final int position) {
        Map<String, String> params = new HashMap<>();
        try {
            params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
            params.put("Process", String.valueOf(process));
            params.put("ProductID", productId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ProductActivity.sendWishlistRequest(appContext, params, "product_requests", new DownloadCallback() {
            @Override
            public void onDownloadProgress(long result) {
                CommonApplication.logDebug("requestSuccess", "Success");
                setResult(101, null);

            }

            @Override
            public void onDownloadStatus(VolleyError error, int type) {
                // Revert the optimistic wish flag change.
                try {
                    // A failed removal (process 0) puts the flag back to 1, and a failed add puts
                    // it back to 0.
                    if (process == 0) {

                        recommendedList.getJSONObject(position).put("WishFlag", 1);
                    } else {
                        recommendedList.getJSONObject(position).put("WishFlag", 0);
                    }
                    recommendAdapter.setData(recommendedList);
                    recommendAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
         // Registering here and removing in onPause keeps at most one registration active and
         // stops header animation while the screen is paused.
         if (scrollLayout != null) {
            scrollLayout.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
         if (scrollLayout != null) {
            scrollLayout.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
        super.onPause();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,  Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        CommonApplication.logDebug("onActivityResult", "PRODUCT_ACTIVITY");
        // Only a recommended product opened from this screen (request code 4) that changed the
        // wishlist (result 101) triggers a reload, which refreshes the flags and the recommended
        // list.
        if (requestCode == 4) {
            if (resultCode == 101) {
                CommonApplication.logDebug("onActivityResult", "RESULT_REQUIRED_UPDATE");
                loadProductDetails();

            }
        }
    }
    /**
     * Starts a new download thread on every call, replacing shareImageThread. It then lists the
     * activities that accept plain-text ACTION_SEND and keeps those whose package or class name
     * contains one of the listed identifiers (checked in lower case); if none match, nothing
     * opens.
     */
    public void shareProduct() {

        // The download runs alongside app selection. The WhatsApp branch of shareToApp waits for
        // this thread and then reads the file it writes.
        shareImageThread = new Thread(shareImageRunnable);
        shareImageThread.start();
        final List<String> packageNames = new ArrayList<String>();
        final List<String> activityNames = new ArrayList<String>();


        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        PackageManager pm = appContext.getPackageManager();
        final List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
        if (!activityList.isEmpty()) {
            System.out.println("Have package");
            for (final ResolveInfo resolveInfo : activityList) {

                if (resolveInfo.activityInfo.name.equals("com.twitter.android.composer.ComposerActivity")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("com.facebook")
                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("com.instagram")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("com.instagram")
                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("android.gm")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("android.gm")
                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("com.whatsapp")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("com.whatsapp")) {
                    packageNames.add(resolveInfo.activityInfo.packageName);
                    activityNames.add(resolveInfo.activityInfo.name);
                }

            }
        }
        if(packageNames.size()>1) // let the user pick when several apps match
        {
            AppListBottomSheet.show(this, packageNames, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    shareToApp( packageNames.get(i),activityNames.get(i));

                }
            });
        }else if(packageNames.size()==1){
            // With exactly one match, the share goes straight to that app without showing the
            // picker.
            shareToApp( packageNames.get(0), activityNames.get(0));

        }

    }
    /**
     * Builds a subject from the product name and a body from details, price plus currency, seller
     * name and the app's "shared by" line. If any of this throws, the exception is ignored and the
     * empty strings are used.
     */
    private void shareToApp(String packageName, String activityName)
    {

        String sub = "";
        String text = "";

        try {
            sub = productName;
            text = productJson.optString("ProductDetails")+"\n"+getString(R.string.format_price_text,String.valueOf(priceAfterDiscount))+currency+"\n"+getString(R.string.format_seller_text,productJson.optString("SellerName"))+"\n"+getResources().getString(R.string.shared_by)+" " + getResources().getString(R.string.app_name);
        } catch (Exception e) {
        }

        // The Facebook SDK share dialog receives link content with the product photo URL built
        // from the app base and the photo path, and it is shown only when canShow allows that
        // content type.
        if(packageName.contains("com.facebook")||packageName.contains("com.facebook.katana")) {

            com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
            if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {
                com.facebook.share.model.ShareLinkContent shareLinkContent = new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentTitle(sub)
                        .setContentDescription(text)
                        .setContentUrl(Uri.parse("http://storefront.example"))
                        .setImageUrl(Uri.parse(appContext.getAppId() + photo))
                        .build();
                shareDialog.show(shareLinkContent);
            }



        }else if(packageName.contains("com.whatsapp")) {
            Intent shareIntent = new Intent();
            shareIntent.setComponent(new ComponentName(packageName, activityName));
            final Uri contentUri;
            // Uses the same network check as shareImageRunnable. With a network the intent points
            // at the downloaded file through FileProvider, whose authority must match the package
            // name plus ".fileprovider"; without one it points at a bundled drawable resource.
            if(appContext.isNetworkAvailable()){
                File imageFile = new File(appContext.getStorageFile(appContext,"share").getPath(), "news"+102+".jpg");
                contentUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile);
            }else{
                contentUri = Uri.parse("android.resource://" + getPackageName() + "/drawable/"
                        + "image_placeholder");
            }

            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_TEXT, sub +"\n"+text);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setPackage(packageName);
            // The read grant lets the target app open the content URI.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // WhatsApp starts once the picture download has ended.
            CommonApplication.startActivityAfter(this, shareImageThread, shareIntent);
        }else{
            // Every other matched app receives plain text with the product name as the subject.
            Intent shareIntent = new Intent();
            shareIntent.setComponent(new ComponentName(packageName, activityName));
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, sub+"\n");
            shareIntent.setPackage(packageName);
            startActivity(shareIntent);
        }

    }
    /**
     * Adds the same gap to the left and right of each recommended item and none above or below, so
     * neighbours end up two spacings apart.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
        private int spacing;

        public SpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.set(spacing, 0, spacing, 0);
            outRect.left = spacing;
        }
    }
    /** The last share's download, which the WhatsApp share waits for. */
    Thread shareImageThread;
    /**
     * Downloads only when the network is available. Otherwise no file is written, and the
     * com.whatsapp branch of shareToApp uses the bundled drawable instead.
     */
    Runnable shareImageRunnable = new Runnable() {
        @Override
        public void run() {
            if(appContext.isNetworkAvailable()){
                downloadShareImage(appContext.getAppId()+photo);
            }
        }
    };
    /**
     * Makes sure the share folder and file exist, reads the whole URL into memory in 4096-byte
     * chunks, then writes the bytes to the fixed file. Any IOException, including a malformed URL,
     * falls back to the server placeholder image.
     */
    public void downloadShareImage(String url){
        try {
            File imageFile = new File(appContext.getStorageFile(appContext,"share").getPath(), "news"+102+".jpg");
            appContext.getStorageFile(appContext,"share").mkdirs();

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            URL url1 = new URL(url);


            ByteArrayOutputStream os = new ByteArrayOutputStream();

            try (InputStream in = url1.openStream()) {
                byte[] buffer = new byte[4096];
                int n = - 1;

                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            }
            // The output file is opened only after the read has finished, so a failed download
            // leaves the previous file contents in place.
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                os.writeTo(out);
            }
            os.close();
        }catch (IOException e){
            downloadPlaceholderImage();
        }
    }
    /**
     * Fetches the server's placeholder image into the same file that shareToApp shares, so the
     * share still finds an image at that path. A failure is only logged, and the file keeps
     * whatever it held before.
     */
    private void downloadPlaceholderImage()
    {
        try {

            File imageFile = new File(appContext.getStorageFile(appContext,"share").getPath(), "news"+102+".jpg");
            appContext.getStorageFile(appContext,"share").mkdirs();

            if (!imageFile.exists()) {
                imageFile.createNewFile();
            }
            URL url1 = new URL(appContext.getAppId()+"assets/img/image_placeholder.png");


            ByteArrayOutputStream os = new ByteArrayOutputStream();

            // The whole image is buffered in memory before the file is opened, as in
            // downloadShareImage.
            try (InputStream in = url1.openStream()) {
                byte[] buffer = new byte[4096];
                int n = - 1;

                while ((n = in.read(buffer)) > 0) {
                    os.write(buffer, 0, n);
                }
            }
            try (FileOutputStream out = new FileOutputStream(imageFile)) {
                os.writeTo(out);
            }
            os.close();
        }catch (IOException e){
            Log.e("shareShow",e.getMessage());

        }
    }
}
