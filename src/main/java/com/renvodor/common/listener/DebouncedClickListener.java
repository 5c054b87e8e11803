package com.renvodor.common.listener;

import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

/**
 * Click listener of the common screens that drops repeated taps: a click within 800 ms of the last
 * accepted one is ignored, like the app's SafeClickListeners. onClick dispatches to onSafeClick;
 * adapters that know the row's data call onSafeClickWithData themselves.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public final void onClick(View v){
        // Drops clicks within 800 ms of the last accepted one; uptimeMillis ignores wall-clock
        // changes.
        if(SystemClock.uptimeMillis() - lastClickTime < 800)
        {
            return;
        }

        lastClickTime = SystemClock.uptimeMillis();
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
    public abstract void onSafeClickWithData(View v, JSONObject data);
}
