/*
 * Debounces clicks: onClick passes a click to the subclass's onDebouncedClick only when at least
 * 800 ms of uptime have passed since the last click it passed on.
 */
package com.renvodor.pharmacy.callbacks;

import android.os.SystemClock;
import android.view.View;

import org.json.JSONObject;

public abstract class SafeClickListener implements View.OnClickListener {

  private long lastClickTime = 0L;

  @Override
  public final void onClick(View v) {
    // ignore clicks that follow the previous one within 800 ms
    if (SystemClock.uptimeMillis() - lastClickTime >= 800L) {
      lastClickTime = SystemClock.uptimeMillis();
      onDebouncedClick(v);
    }
  }

  public abstract void onDebouncedClick(View v);
  public abstract void onDebouncedClickWithData(View v, JSONObject params);
}
