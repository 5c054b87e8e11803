/*
 * Ignores clicks that come within 800 ms of the last accepted one.
 */
package com.renvodor.pharmacy.listeners;

import android.os.SystemClock;
import android.view.View;

public abstract class SafeClickListener implements View.OnClickListener {
    private long lastClickTime = 0;

    @Override
    public final void onClick(View v){
        if(SystemClock.uptimeMillis() - lastClickTime < 800)
        {
            return;
        }

        // Only accepted clicks reset the timer: of clicks at 1000, 1500 and 1900 ms, the first and
        // third run.
        lastClickTime = SystemClock.uptimeMillis();
        onSafeClick(v);
    }

    public abstract void onSafeClick(View v);
}
