/*
 * Shows a seller's profile screen: it reads the seller's names, photo path, id and display type
 * from the launching intent, binds the views in onCreate, and then tints the screen from the
 * seller photo and fetches full details, gallery and rating from the REST API. loadSellerInfo
 * fills the shared seller JSON and the rating and URL fields, and the rating listener, the email
 * menu item and the share flow read them. Sharing starts a background download of the seller photo
 * into a fixed share file. It then picks a target app, and the WhatsApp branch waits on that
 * download thread before sending the file.
 */
package com.renvodor.pharmacy.SellerActivity;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.daimajia.slider.library.SliderLayout;
import com.squareup.picasso.Callback;
import com.mikepenz.iconics.view.IconicsTextView;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.transform.PaletteTransformation;
import com.renvodor.common.ServicesActivity.SendEmailDialogFragment;
import com.renvodor.common.Views.AppListBottomSheet;
import com.renvodor.pharmacy.R;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SellerActivity extends AppCompatActivity {

    /**
     * Name shown in the title when the app language code is empty, and as the main seller name
     * until the server response replaces it.
     */
    String displayName;
    String displayNameEn;
    /**
     * Photo path relative to app.getAppId(), used both for the header image and for the photo that
     * sharing downloads.
     */
    String photoPath;
    /**
     * Seller id from the "SellerID" extra, 0 when absent; it goes into the info URL and the rating
     * POST.
     */
    int sellerId;

    /**
     * Loads the seller photo into leftIcon and, once it is drawn, recolours the header, labels,
     * action bar and status bar from the photo's palette.
     */
    private Runnable photoTask = new Runnable() {
        @Override
        public void run() {
            // An empty path skips the load entirely, so the views keep their layout colours.
            if (!SellerActivity.this.photoPath.isEmpty()) {
                // PaletteTransformation computes a palette while Picasso transforms the bitmap, so
                // onSuccess can fetch it from the bitmap shown in leftIcon.
                app.getPicasso().load(app.getAppId() + photoPath)
                        .transform(PaletteTransformation.getInstance())
                        .placeholder(R.drawable.empty_color_patch_circular)
                        .into(leftIcon, new Callback.EmptyCallback() {
                            @Override
                            public void onSuccess() {
                                // The cast relies on Picasso having set a BitmapDrawable by the
                                // time onSuccess runs.
                                android.support.v7.graphics.Palette palette = PaletteTransformation.getPalette(((BitmapDrawable) leftIcon.getDrawable()).getBitmap());
                                // With no vibrant swatch, getVibrantColor returns the default 1,
                                // which is then darkened like any other colour.
                                int paletteColor = palette.getVibrantColor(1);
                                mColorDark = CommonApplication.darkenColor(paletteColor, 0.7f);
                                Log.e("mColorDark", String.valueOf(mColorDark));
                                // A darkened result of 0 falls back to the theme's primary colour,
                                // so the header never gets a fully transparent background.
                                if (mColorDark == 0) {
                                    mColorDark = app.getResources().getColor(R.color.colorPrimary);
                                }
                                colorChildView.setBackgroundColor(mColorDark);
                                // stickyHeader is tinted only in landscape layouts, both here and
                                // in onError.
                                if (app.isPhoneLandscape() || app.isTabletLandscape()) {
                                    stickyHeader.setBackgroundColor(mColorDark);
                                }
                                headerLabel0.setTextColor(mColorDark);
                                headerLabel1.setTextColor(mColorDark);
                                headerLabel2.setTextColor(mColorDark);
                                headerLabel3.setTextColor(mColorDark);
                                headerLabel4.setTextColor(mColorDark);

                                actionBar.setBackgroundDrawable(new ColorDrawable(mColorDark));
                                // Status-bar colouring needs API 21; the
                                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag must be set for
                                // setStatusBarColor to take effect.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Window window = getWindow();
                                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                                    window.setStatusBarColor(mColorDark);
                                }


                            }

                            @Override
                            public void onError() {
                                // On a failed load only the colour strip and the landscape header
                                // get the primary colour; the labels, action bar and status bar
                                // stay as they are.
                                mColorDark = app.getResources().getColor(R.color.colorPrimary);
                                colorChildView.setBackgroundColor(mColorDark);
                                if (app.isPhoneLandscape() || app.isTabletLandscape()) {
                                    stickyHeader.setBackgroundColor(mColorDark);
                                }
                            }
                        });
            }
        }
    };
    /**
     * Application object cast to CommonApplication; it supplies the base URL, Picasso, login state
     * and storage folders used throughout.
     */
    CommonApplication app;
    /**
     * Colour chosen by photoTask; it stays 0 until the photo load finishes or fails.
     */
    int mColorDark;
    Toolbar toolbar;
    android.support.v7.app.ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // app is set before super.onCreate, so every later step in onCreate can use it.
        app = (CommonApplication) getApplicationContext();
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_seller);
        Intent intent = getIntent();
        displayName = intent.getStringExtra("Name");
        displayNameEn = intent.getStringExtra("NameEn");
        photoPath = intent.getStringExtra("Photo");
        sellerId = intent.getIntExtra("SellerID", 0);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // The empty toolbar title together with setDisplayShowTitleEnabled(false) leaves titleText
        // as the only visible title.
        toolbar.setTitle("");

        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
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

        titleText = (TextView) findViewById(R.id.title);

        // An empty language code selects the default-language name, and any other code selects the
        // "NameEn" extra.
        if (CommonApplication.getLanguageCode(app).isEmpty())
            titleText.setText(displayName);
        else
            titleText.setText(displayNameEn);

        rootView = findViewById(R.id.root_view);


        slider = (SliderLayout) findViewById(R.id.slider);

        slider.setPresetTransformer(SliderLayout.Transformer.Accordion);

        slider.setCustomAnimation(new com.daimajia.slider.library.Animations.DescriptionAnimation());
        // Each slide of the gallery stays on screen for 4000 ms, that is four seconds, before the
        // accordion transition.
        slider.setDuration(4000);

        stickyHeader = (RelativeLayout) findViewById(R.id.stickyHeader);
        colorChildView = (LinearLayout) findViewById(R.id.color_child_view);
        ratingText = (TextView) findViewById(R.id.browser_sub_header_rating_text);
        ratingSubText = (TextView) findViewById(R.id.browser_sub_header_sub_rating_text);
        overflowButton = (IconicsTextView) findViewById(R.id.gridViewOverflowButton);
        // The overflow button in the header starts the share flow instead of opening a menu.
        overflowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSeller();
            }
        });
        progressBar = (ProgressBar) findViewById(R.id.circle_progress_bar);
        TextView starView = (TextView) findViewById(R.id.star_view);
        // Styles the star icon in starView as white on a yellow background at normal size.
        new com.mikepenz.iconics.Iconics.IconicsBuilder().ctx(app).style(new ForegroundColorSpan(Color.WHITE), new BackgroundColorSpan(Color.YELLOW), new RelativeSizeSpan(1f)).styleFor(com.mikepenz.fontawesome_typeface_library.FontAwesome.Icon.faw_star).on(starView).build();
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);
        // The listener posts a new rating only for user changes; setRating calls made from code
        // report fromUser as false, so the resets below do not post again.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, final float rating, boolean fromUser) {
                if (fromUser) {
                    // Guests get the bar reset to 0 and a toast, and nothing is sent.
                    if (CommonApplication.isUserHashValid(app)) {
                        final ProgressDialog progressDialog = new ProgressDialog(SellerActivity.this);
                        progressDialog.setMessage("Please wait..");
                        progressDialog.show();
                        Map<String, String> params = new HashMap<>();
                        try {
                            // The parameters are user id, the chosen value as a float string (e.g.
                            // 3.5 becomes "3.5"), and the seller id.
                            params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
                            params.put("RatingValue", String.valueOf(rating));
                            params.put("SID", String.valueOf(sellerId));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CommonApplication.logDebug("SellerActivity", "Parse new user registration exception.");
                        }
                        String url = app.getAppId() + "restapi/setSellerRating";
                        // method 1 is POST
                        CacheStringRequest request = new CacheStringRequest<>(
                                Request.Method.POST, params, true, app, url,
                                new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        try {
                                            JSONObject seller = new JSONObject(response);
                                            // The server replies with the updated aggregate: the
                                            // average goes into ratingText and the voter count
                                            // into ratingSubText.
                                            ratingText.setText(getString(R.string.format_rating, seller.optString("SellerRatingValue")));
                                            ratingSubText.setText(getString(R.string.format_rating_from, seller.optString("TotalUser")));
                                            progressDialog.dismiss();
                                        } catch (JSONException e) {
                                            CommonApplication.logDebug("SellerActivity", "Error");
                                            progressDialog.dismiss();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On failure the bar goes back to the user's own rating from the
                                // last loadSellerInfo response.
                                ratingBar.setRating(SellerActivity.this.rating);
                                progressDialog.dismiss();
                            }
                        });
                        request.setRetryPolicy(CommonApplication.createRetryPolicy());
                        // setShouldCache(false) makes every rating POST reach the server rather
                        // than a cached reply.
                        request.setShouldCache(false);
                        // The request is tagged "login_dialog_requests" so that the queue can
                        // cancel it by that tag.
                        VolleySingleton.getInstance(app).addToRequestQueueWithTag(request, "login_dialog_requests");
                    } else {
                        ratingBar.setRating(0);
                        Toast.makeText(app, R.string.please_login_before_you_can_use_this_feature, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        headerLabel0 = (TextView) findViewById(R.id.headerText0);
        headerLabel1 = (TextView) findViewById(R.id.headerText1);
        headerLabel2 = (TextView) findViewById(R.id.headerText2);
        headerLabel3 = (TextView) findViewById(R.id.headerText3);
        headerLabel4 = (TextView) findViewById(R.id.headerText4);
        sellerName = (TextView) findViewById(R.id.seller_name);
        sellerNameSub = (TextView) findViewById(R.id.seller_name_sub);
        leftIcon = (ImageView) findViewById(R.id.listViewLeftIcon);
        sellerName.setText(displayName);
        sellerNameSub.setText(displayNameEn);
        detailsText = (TextView) findViewById(R.id.tvNumber1);
        keywordsText = (TextView) findViewById(R.id.tvNumber1Sub);
        addressText = (TextView) findViewById(R.id.tvNumber2);
        landPhoneText = (TextView) findViewById(R.id.tvNumber3);
        mobilePhoneText = (TextView) findViewById(R.id.tvNumber4);
        emailText = (TextView) findViewById(R.id.tvNumber5);
        postalCodeText = (TextView) findViewById(R.id.tvNumber6);
        ImageView socialIcon1 = (ImageView) findViewById(R.id.social_icon_1);
        // Opens the seller's social or web link in a viewer. The URL stays null until
        // loadSellerInfo succeeds, so any exception from parsing or from starting the viewer is
        // only printed.
        socialIcon1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Uri uri = Uri.parse(facebookUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageView socialIcon2 = (ImageView) findViewById(R.id.social_icon_2);
        socialIcon2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Uri uri = Uri.parse(websiteUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        ImageView socialIcon3 = (ImageView) findViewById(R.id.social_icon_3);
        socialIcon3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    Uri uri = Uri.parse(linkedInUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // Posting photoTask runs it on the main thread after onCreate returns, when leftIcon and
        // the coloured views are already bound.
        new Handler().post(photoTask);
        // Type 1 shows the contact details only
        if (intent.getIntExtra("Type", 0) == 1) {
            // Contact mode hides the photo, gallery, header, first and last sections and the
            // rating bar, leaving the contact details.
            findViewById(R.id.listViewLeftIconRelativeLayout).setVisibility(View.GONE);
            slider.setVisibility(View.GONE);
            stickyHeader.setVisibility(View.GONE);
            headerLabel0.setVisibility(View.GONE);
            findViewById(R.id.continerView0).setVisibility(View.GONE);
            headerLabel3.setVisibility(View.GONE);
            ratingBar.setVisibility(View.GONE);
            headerLabel4.setVisibility(View.GONE);
            findViewById(R.id.continerView4).setVisibility(View.GONE);
        }
        // The info request starts 200 ms after onCreate through the activity's handler.
        handler.postDelayed(sellerInfoTask, 200);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The contact menu, with its send-message action, exists only in contact mode (Type 1).
        if (getIntent().getIntExtra("Type", 0) == 1)
            getMenuInflater().inflate(R.menu.menu_contact, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_send_msg) {
            // seller starts as an empty JSONObject, so before the info loads optString returns ""
            // and no dialog opens; the item is still reported as handled.
            if (seller != null && !seller.optString("SellerEmail").isEmpty())
                SendEmailDialogFragment.newInstance(seller.optString("SellerEmail")).show(getSupportFragmentManager(), SendEmailDialogFragment.class.getSimpleName());
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public IconicsTextView overflowButton;
    View rootView;
    private SliderLayout slider;
    private LinearLayout colorChildView;
    TextView headerLabel0;
    TextView headerLabel1;
    TextView headerLabel2;
    TextView headerLabel3;
    TextView headerLabel4;
    TextView sellerName;
    TextView sellerNameSub;
    TextView detailsText;
    TextView keywordsText;
    TextView addressText;
    TextView landPhoneText;
    TextView mobilePhoneText;
    TextView emailText;
    TextView postalCodeText;
    RelativeLayout stickyHeader;
    /**
     * Main-thread handler used to delay sellerInfoTask; it is created as a field, so it exists
     * before onCreate runs.
     */
    Handler handler = new Handler();
    ProgressBar progressBar;
    TextView ratingText;
    TextView ratingSubText;
    /**
     * Holds the first entry of the "data" array from getSellerInfo; it starts empty, so optString
     * calls before loading return empty strings.
     */
    JSONObject seller = new JSONObject();
    TextView titleText;
    /**
     * The signed-in user's own rating ("RatingValue"), as opposed to the seller's average
     * ("SellerRatingValue"); it is 0 when missing or unparsable.
     */
    float rating;
    RatingBar ratingBar;
    ImageView leftIcon;
    private Runnable sellerInfoTask = new Runnable() {
        @Override
        public void run() {
            loadSellerInfo();
        }
    };

    /**
     * Social and website links from the seller response, read by the three icon click listeners.
     */
    String facebookUrl;
    String websiteUrl;
    String linkedInUrl;

    public void loadSellerInfo() {
        // Guests send "-1" as the user id, so the response carries the user's own rating only for
        // signed-in users, e.g. ".../getSellerInfo/12/-1" for seller 12.
        String url = app.getAppId() + "restapi/getSellerInfo/" + sellerId + "/" + (CommonApplication.isUserHashValid(app) ? app.getUserInfoValue("UserID") : "-1");
        // method 0 is GET
        CacheStringRequest request = new CacheStringRequest<>(
                Request.Method.GET, null, true, true, app, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // A null response or a missing slider skips every update, and the
                            // progress bar is left as it is.
                            if (slider != null && response != null) {
                                JSONObject jsonObject = new JSONObject(response);
                                // Only the first entry of "data" is used as the seller record.
                                seller = jsonObject.optJSONArray("data").getJSONObject(0);
                                sellerName.setText(seller.optString("SellerName"));
                                sellerNameSub.setText(seller.optString("SellerNameEn"));
                                detailsText.setText(seller.optString("SellerDetails"));
                                keywordsText.setText(seller.optString("SellerKeywords"));
                                // The address line is the province name, then a space, then the
                                // street address.
                                addressText.setText(seller.optString("ProvinceName") + " " + seller.optString("SellerAddress"));
                                landPhoneText.setText(seller.optString("SellerLandPhone"));
                                mobilePhoneText.setText(seller.optString("SellerMobilePhone"));
                                emailText.setText(seller.optString("SellerEmail"));
                                postalCodeText.setText(seller.optString("SellerPostalCode"));
                                facebookUrl = seller.optString("SellerFacebook");
                                websiteUrl = seller.optString("SellerWebsite");
                                linkedInUrl = seller.optString("SellerLinkedIn");

                                JSONArray galleryArray = jsonObject.optJSONArray("photo");
                                // Old slides are removed first, so a retry replaces the gallery
                                // instead of appending to it.
                                slider.removeAllSliders();
                                for (int i = 0; i < galleryArray.length(); i++)
                                {
                                    com.daimajia.slider.library.SliderTypes.TextSliderView sliderView = new com.daimajia.slider.library.SliderTypes.TextSliderView(SellerActivity.this);
                                    // Each gallery entry's "SellerPhoto" path is appended to the
                                    // base URL, given an empty description and scaled to fit.
                                    sliderView.description("").image(app.getAppId() + galleryArray.optJSONObject(i).optString("SellerPhoto")).setScaleType(com.daimajia.slider.library.SliderTypes.BaseSliderView.ScaleType.Fit);
                                    slider.addSlider(sliderView);
                                }


                                ratingText.setText(getString(R.string.format_rating, seller.optString("SellerRatingValue")));
                                ratingSubText.setText(getString(R.string.format_rating_from, seller.optString("TotalUser")));
                                try {
                                    // Parsing optString output means a missing key gives "" and
                                    // lands in the catch, which sets the rating to 0.
                                    rating = Float.parseFloat(seller.optString("RatingValue"));
                                } catch (Exception e) {
                                    rating = 0;
                                }
                                ratingBar.setRating(rating);
                                // The progress bar is hidden only after a parsed response; a
                                // JSONException leaves it showing.
                                progressBar.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CommonApplication.logDebug("SellerActivity", e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                // A retry snackbar appears only when the device is offline; other server errors
                // just hide the progress bar.
                if (!app.isNetworkAvailable()) {
                    // LENGTH_INDEFINITE keeps the snackbar shown until dismissed
                    Snackbar.make(rootView, R.string.no_internet_connection, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.Retry, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    loadSellerInfo();
                                }
                            }).show();
                }
                // This runs for every error, including right after the snackbar is shown; Retry
                // makes the bar visible again.
                progressBar.setVisibility(View.GONE);
            }
        });
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }

    /** The last share's photo download, which the WhatsApp share waits for. */
    Thread downloadThread;

    /**
     * Body of the share download thread; it fetches the seller photo only when a network is
     * available and otherwise writes nothing.
     */
    Runnable downloadTask = new Runnable() {
        @Override
        public void run() {
            if (app.isNetworkAvailable()) {
                downloadPhoto(app.getAppId() + photoPath);
            }
        }
    };

    public void shareSeller() {
        // The photo download runs on its own thread because network I/O on the main thread throws
        // NetworkOnMainThreadException. The share target list is built right after the thread
        // starts, without waiting; the WhatsApp share waits for it.
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
        // packageNames and activityNames are parallel lists, so index i in both names the same
        // share target.
        final List<String> packageNames = new ArrayList<>();
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        final List<String> activityNames = new ArrayList<>();

        // Queries every activity that accepts a plain-text ACTION_SEND, and the filter below keeps
        // only the wanted apps.
        List<ResolveInfo> activities = app.getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!activities.isEmpty()) {
            System.out.println("Have package");
            for (ResolveInfo resolveInfo : activities) {
                // Offer only Twitter, Facebook, Instagram, Gmail and WhatsApp targets
                if (resolveInfo.activityInfo.name.equals("com.twitter.android.composer.ComposerActivity")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("com.facebook")
                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("com.instagram")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("com.instagram")
                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("android.gm")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("android.gm")
                        || resolveInfo.activityInfo.packageName.toLowerCase().contains("com.whatsapp")
                        || resolveInfo.activityInfo.name.toLowerCase().contains("com.whatsapp"))
                {
                    packageNames.add(resolveInfo.activityInfo.packageName);
                    activityNames.add(resolveInfo.activityInfo.name);
                }
            }
        }
        // Two or more targets open a bottom sheet whose click position indexes the parallel lists.
        // With no match, nothing opens, although the download thread has already started.
        if (packageNames.size() > 1) {
            AppListBottomSheet.show(SellerActivity.this, packageNames, new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    shareToApp(packageNames.get(i), activityNames.get(i));
                }
            });
        } else if (packageNames.size() == 1) {
            // A single matching target is used directly, without a chooser.
            shareToApp(packageNames.get(0), activityNames.get(0));
        }

    }

    /**
     * Builds a subject and message from the seller JSON and sends them to the chosen app in one of
     * three ways: the Facebook share dialog, an image-plus-text intent to WhatsApp, or a
     * plain-text intent.
     */
    private void shareToApp(String packageName, String activityName) {
        String subject = "";
        String message = "";
        try {
            // The subject is the seller name; the message is details, address and land phone on
            // separate lines, followed by the localised "shared by" text and the app name.
            subject = seller.optString("SellerName");
            message = seller.optString("SellerDetails")
                    + "\n" +
                    seller.optString("SellerAddress")
                    + "\n" +
                    seller.optString("SellerLandPhone")
                    + "\n" +
                    getResources().getString(R.string.shared_by)
                    + " " +
                    getResources().getString(R.string.app_name);
        } catch (Exception e) {
        }

        // Facebook targets go through the SDK's ShareDialog with a link card instead of an intent;
        // when canShow is false nothing is shared.
        if (packageName.contains("com.facebook") || packageName.contains("com.facebook.katana")) {
            com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
            if (com.facebook.share.widget.ShareDialog.canShow(com.facebook.share.model.ShareLinkContent.class)) {

                com.facebook.share.model.ShareLinkContent linkContent = new com.facebook.share.model.ShareLinkContent.Builder()
                        .setContentTitle(subject)
                        .setContentDescription(message)
                        .setContentUrl(Uri.parse("http://pharmacy.example"))
                        .setImageUrl(Uri.parse(app.getAppId() + photoPath))
                        .build();
                shareDialog.show(linkContent);
            }
        } else if (packageName.contains("com.whatsapp")) {
            // The explicit component plus setPackage makes the intent go to the exact activity the
            // user picked.
            Intent whatsapp = new Intent();
            whatsapp.setComponent(new ComponentName(packageName, activityName));
            // Downloaded seller photo when online, bundled placeholder otherwise
            Uri imageUri;
            if (app.isNetworkAvailable()) {
                // This path must match the file downloadPhoto writes, because WhatsApp receives
                // this file.
                String imagePath = new File(app.getStorageFile(app, "share").getPath(), "news101.jpg").getAbsolutePath();
                // FileProvider turns the private file into a content URI; the authority
                // "<package>.fileprovider" must match a provider the app declares.
                imageUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(imagePath));
            } else {
                // Offline, a resource URI to the bundled image_placeholder drawable is sent
                // instead of the downloaded file.
                String resourceIdString = "android.resource://" + getPackageName() + "/drawable/image_placeholder";
                imageUri = Uri.parse(resourceIdString);
            }

            whatsapp.setAction(Intent.ACTION_SEND);
            whatsapp.setType("image/jpeg");
            whatsapp.putExtra(Intent.EXTRA_TEXT, subject + "\n" + message);
            whatsapp.putExtra(Intent.EXTRA_STREAM, imageUri);
            whatsapp.setPackage(packageName);
            // Read permission lets WhatsApp open the content URI it receives.
            whatsapp.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // WhatsApp starts once the photo download has ended.
            CommonApplication.startActivityAfter(this, downloadThread, whatsapp);

        } else {
            // Any other target gets plain text: the message as EXTRA_TEXT and the seller name plus
            // a newline as EXTRA_SUBJECT.
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activityName));

            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);

            // extra fields for subject
            intent.putExtra(Intent.EXTRA_SUBJECT, subject + "\n");

            intent.setPackage(packageName);
            startActivity(intent);
        }
    }

    /**
     * Downloads the image at path into the "share" storage folder as news101.jpg, replacing any
     * earlier copy; any IOException falls back to the server placeholder image.
     */
    public void downloadPhoto(String path) {
        try {
            File shareFile = new File(app.getStorageFile(app, "share").getPath(), "news101.jpg");
            // The folder is created before the file, because createNewFile fails when its parent
            // directory is missing.
            app.getStorageFile(app, "share").mkdirs();
            if (!shareFile.exists()) {
                shareFile.createNewFile();
            }
            URL url = new URL(path);
            // The whole image is buffered in memory first, so the share file is opened for writing
            // only after the download has fully succeeded.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream is = url.openStream()) {
                byte[] b = new byte[4096];
                int n;

                // read returns -1 at end of stream; with a 4096-byte buffer it never returns 0, so
                // the loop stops only at end of data.
                while ((n = is.read(b)) > 0) {
                    bos.write(b, 0, n);
                }
            }
            try (FileOutputStream out = new FileOutputStream(shareFile)) {
                bos.writeTo(out);
            }
            bos.close();
        } catch (IOException ioe) {
            // A failed photo download, or a failure while saving it, downloads the server's
            // placeholder image into the same share file.
            downloadPlaceholder();
        }
    }

    /**
     * Same steps as downloadPhoto but from the fixed placeholder URL; a failure here is only
     * logged, so the share file may be empty or keep an earlier image.
     */
    private void downloadPlaceholder() {
        try {
            File shareFile = new File(app.getStorageFile(app, "share").getPath(), "news101.jpg");
            app.getStorageFile(app, "share").mkdirs();
            if (!shareFile.exists()) {
                shareFile.createNewFile();
            }
            // The placeholder is fetched from the app's server under assets/img, relative to
            // app.getAppId().
            URL url = new URL(app.getAppId() + "assets/img/image_placeholder.png");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();


            try (InputStream is = url.openStream()) {
                byte[] b = new byte[4096];
                int n;

                while ((n = is.read(b)) > 0) {
                    bos.write(b, 0, n);
                }
            }
            try (FileOutputStream out = new FileOutputStream(shareFile)) {
                bos.writeTo(out);
            }
            bos.close();
        } catch (IOException ioe) {
            // This is the end of the fallback chain: the error is only logged and sharing
            // continues with whatever the file holds.
            Log.e("shareShow", ioe.getMessage());
        }
    }

}
