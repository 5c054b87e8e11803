package com.renvodor.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TextInputLayout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.facebook.FacebookSdk;
import com.renvodor.common.R;
import com.renvodor.common.ForceCloseActivity;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * The application base shared by the apps: their settings (given by each app), the signed-in user
 * (kept as JSON in the preferences under "pref_user_info"), the licence check, and the helpers the
 * screens share.
 */
public abstract class CommonApplication extends Application {
    private static final String USER_INFO = "pref_user_info";
    private static CommonApplication instance;

    protected Context appContext;
    protected SharedPreferences prefs;
    public boolean licenseChecked;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public abstract boolean isLicenseCheckEnabled();

    /** The licence user; named apart from the platform's hidden int Context.getUserId(). */
    public abstract String getUserID();

    public abstract String getUserKey();

    public abstract String getApiUrl();

    public abstract String getApiKey();

    public abstract String getServerUrl();

    /** The base of every server request and image path, ending with "/". */
    public abstract String getAppId();

    public abstract int getAppType();

    public abstract Class<? extends Activity> getLauncherClass();

    public abstract boolean isDebugBuild();

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /** One-time set-up: debug logging, and the Facebook SDK that sharing uses. */
    public void initialize(CommonApplication app) {
        if (app.isDebugBuild() && Timber.treeCount() == 0) Timber.plant(new Timber.DebugTree());
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(app.getApplicationContext());
    }

    /**
     * Asks the licence server whether this app's key is valid, when the app enables the check, and
     * gives the result to ForceCloseActivity. A valid licence clears the "Force" preference.
     */
    public void checkLicense(final CommonApplication app) {
        if (!app.isLicenseCheckEnabled()) {
            licenseResult(true);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("UserID", app.getUserID());
        params.put("UserKey", app.getUserKey());
        params.put("ApiKey", app.getApiKey());
        params.put("Package", app.getApiUrl());
        CacheStringRequest<String> request = new CacheStringRequest<>(Request.Method.POST, params, true, false, app,
                app.getAppId() + "restapi/License/Check", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    licenseResult(new JSONObject(response).optBoolean("valid"));
                } catch (JSONException e) {
                    licenseResult(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                licenseResult(false);
            }
        });
        request.setRetryPolicy(createRetryPolicy());
        VolleySingleton.getInstance(app).addToRequestQueue(request);
    }

    private void licenseResult(boolean valid) {
        if (valid) prefs.edit().remove("Force").apply();
        ForceCloseActivity screen = ForceCloseActivity.getInstance();
        if (screen != null) screen.handleResult(valid);
    }

    /** The stored user's JSON, or null when nobody is signed in. */
    public static String getUserInfo() {
        return instance.prefs.getString(USER_INFO, null);
    }

    /** Stores the signed-in user's JSON; null signs the user out. */
    public static void saveUserInfo(String userInfo) {
        instance.prefs.edit().putString(USER_INFO, userInfo).apply();
    }

    /** One field of the stored user ("UserID", "UserName", ...), "" when absent. */
    public String getUserInfoValue(String key) {
        String userInfo = getUserInfo();
        if (userInfo == null) return "";
        try {
            return new JSONObject(userInfo).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /** Whether a user is signed in: the stored user carries the hash the server gave at login. */
    public static boolean isUserHashValid(Context context) {
        String userInfo = getUserInfo();
        try {
            return userInfo != null && !new JSONObject(userInfo).optString("Hash").isEmpty();
        } catch (JSONException e) {
            return false;
        }
    }

    /** "" for Arabic, the app's first language; otherwise "En", the suffix of the English fields. */
    public static String getLanguageCode(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        return "ar".equals(locale.getLanguage()) ? "" : "En";
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    private boolean isTablet() {
        return getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    private boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isPhoneLandscape() {
        return !isTablet() && isLandscape();
    }

    public boolean isTabletPortrait() {
        return isTablet() && !isLandscape();
    }

    public boolean isTabletLandscape() {
        return isTablet() && isLandscape();
    }

    /** The app's folder named dir on external storage, for files shared with other apps. */
    public File getStorageFile(Context context, String dir) {
        return context.getExternalFilesDir(dir);
    }

    /**
     * Starts the intent from the activity once the download thread has written the file the intent
     * shares; the wait runs off the main thread.
     */
    public static void startActivityAfter(final Activity activity, final Thread download, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    download.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.startActivity(intent);
                    }
                });
            }
        }).start();
    }

    /** The image loader. */
    public Picasso getPicasso() {
        return Picasso.with(this);
    }

    /** Server requests get one try of 20 seconds, so that a post is never sent twice. */
    public static RetryPolicy createRetryPolicy() {
        return new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }

    /** Shows the menu's titles in the app's regular font. */
    public static void setMenuFonts(Context context, Menu menu) {
        TypefaceSpan font = new TypefaceSpan(FontLoader.getLocalizedTypeface(context, "Regular"));
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle() == null) continue;
            SpannableString title = new SpannableString(item.getTitle());
            title.setSpan(font, 0, title.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(title);
        }
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void logError(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void setInputText(TextInputLayout layout, String text) {
        layout.getEditText().setText(text);
    }

    public static String getInputText(TextInputLayout layout) {
        return layout.getEditText().getText().toString().trim();
    }

    /** False, with the error shown on the field, when the field is empty. */
    public static boolean validateInput(TextInputLayout layout, String error) {
        boolean valid = !getInputText(layout).isEmpty();
        layout.setError(valid ? null : error);
        return valid;
    }

    /** The drawable of that name; a name taken from a file name may end in "_png". */
    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name.replaceAll("_png$", ""), "drawable", context.getPackageName());
    }

    public static String getImageUrl(Context context, String path) {
        return ((CommonApplication) context.getApplicationContext()).getAppId() + path;
    }

    /** The discount of the price after it, as a whole percentage, e.g. "-25%". */
    public static String formatDiscount(Context context, double price, double priceAfterDiscount) {
        return String.format(Locale.US, "-%d%%", Math.round((price - priceAfterDiscount) * 100 / price));
    }

    /** The colour with its brightness multiplied by factor. */
    public static int darkenColor(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= factor;
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    /**
     * Download states of a research file: 0 not downloaded, 1 connecting, 2 connection error,
     * 3 downloading, 4 paused, 5 download error, 6 downloaded.
     */
    public static CharSequence getStatusText(Context context, int status) {
        int[] texts = {R.string.status_not_downloaded, R.string.status_connecting,
                R.string.status_connection_error, R.string.status_downloading,
                R.string.status_paused, R.string.status_download_error,
                R.string.status_downloaded};
        return context.getText(texts[status]);
    }

    /** The row button's text for a download state: what a tap does. */
    public static CharSequence getActionText(Context context, int status) {
        int[] texts = {R.string.action_download, R.string.action_pause,
                R.string.action_retry, R.string.action_pause,
                R.string.action_resume, R.string.action_retry,
                R.string.action_open};
        return context.getText(texts[status]);
    }
}
