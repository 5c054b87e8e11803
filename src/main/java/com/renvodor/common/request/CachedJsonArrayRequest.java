/*
 * Parses the server's answer as a JSON array and always keeps it in Volley's cache, so a kept
 * array arrives before the server's new one unless refresh drops it.
 */
package com.renvodor.common.request;

import com.android.volley.Response;
import com.renvodor.common.app.CommonApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

/** A kept request whose answer is a JSON array. */
public class CachedJsonArrayRequest<T> extends FormRequest<JSONArray> {

    public CachedJsonArrayRequest(int method, Map<String, String> params, boolean refresh, CommonApplication app,
                                  String url, Response.Listener<JSONArray> listener,
                                  Response.ErrorListener errorListener) {
        super(method, params, true, refresh, url, listener, errorListener);
    }

    @Override
    JSONArray parse(String text) throws JSONException {
        // Text that is not a JSON array throws here, and FormRequest turns that into a ParseError.
        return new JSONArray(text);
    }
}
