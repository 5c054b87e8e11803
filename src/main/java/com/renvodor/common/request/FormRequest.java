package com.renvodor.common.request;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base of the app's requests: its params are posted as a form, and its text answer is parsed into R.
 * A kept request keeps its last answer (per method, URL and params) in Volley's cache: the kept
 * answer is delivered at once and the server's new answer follows it, unless the request is told to
 * refresh, which drops the kept answer first.
 */
abstract class FormRequest<R> extends Request<R> {
    private final Map<String, String> params;
    private final boolean refresh;
    private final Response.Listener<R> listener;

    FormRequest(int method, Map<String, String> params, boolean keep, boolean refresh, String url,
                Response.Listener<R> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.params = params;
        this.refresh = refresh;
        this.listener = listener;
        setShouldCache(keep);
    }

    /** Turns the server's text into the answer the listener gets. */
    abstract R parse(String text) throws JSONException;

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    public String getCacheKey() {
        return params == null ? super.getCacheKey() : super.getCacheKey() + new TreeMap<>(params);
    }

    @Override
    public Request<?> setRequestQueue(RequestQueue requestQueue) {
        if (refresh && shouldCache()) requestQueue.getCache().invalidate(getCacheKey(), true);
        return super.setRequestQueue(requestQueue);
    }

    @Override
    protected Response<R> parseNetworkResponse(NetworkResponse response) {
        try {
            String text = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            if (entry != null) {
                // Kept until replaced, and always asked for again.
                entry.ttl = Long.MAX_VALUE;
                entry.softTtl = 0;
            }
            return Response.success(parse(text), entry);
        } catch (JSONException | UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(R response) {
        listener.onResponse(response);
    }

    /** The rows of first followed by those of second. */
    static JSONArray join(JSONArray first, JSONArray second) {
        JSONArray rows = new JSONArray();
        for (int i = 0; i < first.length(); i++) rows.put(first.opt(i));
        for (int i = 0; i < second.length(); i++) rows.put(second.opt(i));
        return rows;
    }
}
