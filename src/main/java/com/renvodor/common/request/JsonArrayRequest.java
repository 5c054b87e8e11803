package com.renvodor.common.request;

import com.android.volley.Response;
import com.renvodor.common.app.CommonApplication;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.Map;

/** A request whose answer is a JSON array; answers are not kept, so each one comes fresh. */
public class JsonArrayRequest<T> extends FormRequest<JSONArray> {

    public JsonArrayRequest(int method, Map<String, String> params, boolean refresh, CommonApplication app,
                            String url, Response.Listener<JSONArray> listener,
                            Response.ErrorListener errorListener) {
        super(method, params, false, refresh, url, listener, errorListener);
    }

    @Override
    JSONArray parse(String text) throws JSONException {
        return new JSONArray(text);
    }
}
