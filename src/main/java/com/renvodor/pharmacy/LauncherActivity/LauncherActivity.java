/*
 * Shows the launcher layout and, after a one-second delay, opens MainActivity; if the app's
 * preferences hold Force as true, it opens ForceCloseActivity straight away instead. Both paths
 * finish this activity. The Handler is created only on the delayed path, so the field stays null
 * on the Force path, and onDestroy checks for that.
 */
package com.renvodor.pharmacy.LauncherActivity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.renvodor.common.ForceCloseActivity;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.MainActivity;

public class LauncherActivity extends FragmentActivity {
    public Context appContext;
    public CommonApplication app;
    private BroadcastReceiver receiver = null;
    private Handler handler;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        appContext = this.getApplicationContext();
        app = (CommonApplication) appContext.getApplicationContext();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        if (app.getPrefs().getBoolean("Force", false)) {
            Intent intent = new Intent(this, ForceCloseActivity.class);
            startActivity(intent);
            finish();
        } else {
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The launching intent's data URI, which may be null, is passed on to
                    // MainActivity, and finish() removes this screen from the back stack.
                    startActivity(new Intent(LauncherActivity.this, MainActivity.class).setData(getIntent().getData()));
                    finish();
                }
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving with Back within the second drops the pending start of MainActivity.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
