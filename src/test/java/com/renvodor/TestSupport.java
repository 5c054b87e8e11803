package com.renvodor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.squareup.picasso.Picasso;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share: the server stand-in, the main looper, signed-in seed users, going offline, share targets, and views found by their text. */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Waits until the server stand-in, which Maven starts just before the tests, listens, and points
     * requests at it. The last test's requests are cancelled, and the file provider forgets the last
     * test's folders, as each test has its own.
     */
    public static void awaitServer() throws InterruptedException {
        // A request that the last test left in flight must not answer into this one.
        VolleySingleton last = ReflectionHelpers.getStaticField(VolleySingleton.class, "instance");
        if (last != null) last.getRequestQueue().cancelAll(request -> true);
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(android.support.v4.content.FileProvider.class, "sCache").clear();
        System.setProperty("http.proxyPort", System.getProperty("server.port"));
        int port = Integer.parseInt(System.getProperty("server.port"));
        for (int tries = 0; tries < 600; tries++) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        fail("the server stand-in did not start");
    }

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds: Volley delivers its
     * answers there.
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out waiting for the screen");
    }

    /** Runs the main looper for a while, for answers that may or may not come. */
    public static void idleFor(long millis) throws InterruptedException {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Stores seed user 1 as the server's login answers it. */
    public static void signInSara() {
        CommonApplication.saveUserInfo("{\"UserID\":\"1\",\"UserName\":\"Sara Ahmed\",\"UserEmail\":\"sara@example.com\","
                + "\"UserAddress\":\"Olaya Street 12, Riyadh\",\"UserMobile\":\"0501234567\","
                + "\"SellerLogo\":\"uploads/users/user-1.png\",\"Hash\":\"5f2b9c1e8a7d4036b1e9c2a4d8f07e13\"}");
    }

    /** Stores seed user 2, whom tests that change server state use. */
    public static void signInOmar() {
        CommonApplication.saveUserInfo("{\"UserID\":\"2\",\"UserName\":\"Omar Khalid\",\"UserEmail\":\"omar@example.com\","
                + "\"UserAddress\":\"Tahlia Street 3, Jeddah\",\"UserMobile\":\"0557654321\","
                + "\"SellerLogo\":\"\",\"Hash\":\"a3c8e6f1b2d94705c6e1f8a2b7d03c49\"}");
    }

    /** Clicks a view once the app's 800 ms click debounce has passed on the main looper's clock. */
    public static void click(View view) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        view.performClick();
    }

    /**
     * Online or not: offline has no active network, and its requests fail (the proxy is a closed
     * port). Each test starts online.
     */
    public static void setOnline(boolean online) throws java.io.IOException {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", online ? System.getProperty("server.port") : String.valueOf(closed.getLocalPort()));
        }
    }

    /** An installed app whose activity takes ACTION_SEND text/plain. */
    public static void shareTarget(String packageName, String activityName) {
        ResolveInfo target = new ResolveInfo();
        target.activityInfo = new ActivityInfo();
        target.activityInfo.packageName = packageName;
        target.activityInfo.name = activityName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), target);
    }

    /** The text view under root that shows text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The view that takes the click on the text under root: the text view or its nearest clickable parent. */
    public static View clickableWithText(View root, String text) {
        View view = findText(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        return view;
    }

    /** The server can't be reached though the device is online: requests fail (a closed port). */
    public static void serverUnreachable() throws java.io.IOException {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
    }

    /**
     * Drops the image loader, so the next load builds a new one: Robolectric clears the loader's
     * pending work between tests, which leaves a request that was retrying hanging, and later loads
     * of the same image wait on it.
     */
    public static void newImageLoader() {
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
    }

    /** The row at position of a list, after laying the list out on a phone-sized area. */
    public static View rowAt(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The text of the Snackbar shown on the activity, or null when none shows. */
    public static String snackbarText(Activity activity) {
        View text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
