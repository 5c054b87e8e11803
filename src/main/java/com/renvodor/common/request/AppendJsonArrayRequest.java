package com.renvodor.common.request;

import com.android.volley.Response;
import com.renvodor.common.app.CommonApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

/**
 * A request for one page of a JSON array. When appending, the listener gets the current rows
 * followed by the new page; otherwise the page alone.
 */
public class AppendJsonArrayRequest<T> extends FormRequest<JSONArray> {
    private final boolean append;
    private final JSONArray current;

    public AppendJsonArrayRequest(int method, Map<String, String> params, boolean append, JSONArray current,
                                  CommonApplication app, String url, Response.Listener<JSONArray> listener,
                                  Response.ErrorListener errorListener) {
        super(method, params, false, true, url, listener, errorListener);
        this.append = append;
        this.current = current;
    }

    @Override
    JSONArray parse(String text) throws JSONException {
        return new JSONArray(text);
    }

    @Override
    protected void deliverResponse(JSONArray page) {
        // Joined on the main thread, where the caller changes its rows.
        super.deliverResponse(append && current != null ? join(current, page) : page);
    }
}
