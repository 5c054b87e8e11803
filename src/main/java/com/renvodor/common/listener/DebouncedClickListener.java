package com.renvodor.common.listener;

import android.view.View;

import com.renvodor.pharmacy.listeners.SafeClickListener;

import org.json.JSONObject;

/**
 * The app's SafeClickListener, which drops a click within 800 ms of the last accepted one, for the
 * common screens: adapters that know the row's data call onSafeClickWithData themselves.
 */
public abstract class DebouncedClickListener extends SafeClickListener {

    public abstract void onSafeClickWithData(View v, JSONObject data);
}
