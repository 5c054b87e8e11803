package com.renvodor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renvodor.common.app.CommonApplication;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** Helpers the tests share: the server stand-in, the main looper, going offline, views found by their text, and a signed-in seed user. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Waits until the server stand-in, which Maven starts just before the tests, listens. */
    public static void awaitServer() throws InterruptedException {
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

    /**
     * Takes the device off the network (no active network, and the server stand-in out of reach,
     * so requests fail), or back on it. A test that goes offline goes online again when done.
     */
    public static void setOnline(boolean online) throws java.io.IOException {
        ConnectivityManager connectivity = (ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            System.setProperty("http.proxyPort", System.getProperty("server.port"));
        } else {
            shadowOf(connectivity).setActiveNetworkInfo(null);
            try (ServerSocket closed = new ServerSocket(0)) {
                System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
            }
        }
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

    /** Stores seed user 1 as the server's login answers it. */
    public static void signInSara() {
        CommonApplication.saveUserInfo("{\"UserID\":\"1\",\"UserName\":\"Sara Ahmed\",\"UserEmail\":\"sara@example.com\","
                + "\"UserAddress\":\"Olaya Street 12, Riyadh\",\"UserMobile\":\"0501234567\","
                + "\"SellerLogo\":\"uploads/users/user-1.png\",\"Hash\":\"5f2b9c1e8a7d4036b1e9c2a4d8f07e13\"}");
    }
}
