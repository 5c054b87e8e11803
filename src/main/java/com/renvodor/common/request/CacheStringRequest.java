/*
 * Delivers the server's answer as unparsed text through FormRequest, kept in Volley's cache unless
 * the caller passes keep false; refresh drops the kept answer before the request is sent.
 */
package com.renvodor.common.request;

import com.android.volley.Response;
import com.renvodor.common.app.CommonApplication;

import java.util.Map;

/** A kept request whose answer is the server's text. */
public class CacheStringRequest<T> extends FormRequest<String> {

    public CacheStringRequest(int method, Map<String, String> params, boolean refresh, CommonApplication app,
                              String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Kept by default, so a kept answer reaches the listener first and the server's new one
        // follows it.
        this(method, params, refresh, true, app, url, listener, errorListener);
    }

    /** keep false leaves the answer out of the cache. */
    public CacheStringRequest(int method, Map<String, String> params, boolean refresh, boolean keep,
                              CommonApplication app, String url, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        // FormRequest takes keep before refresh, the reverse of this constructor's order.
        super(method, params, keep, refresh, url, listener, errorListener);
    }

    @Override
    String parse(String text) {
        return text;
    }
}
