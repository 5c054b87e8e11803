package com.renvodor.common.request;

import com.android.volley.Response;
import com.renvodor.common.app.CommonApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * A request for a JSON object. For more of a paged answer, each array of the new answer is joined
 * to the end of the same array of the current one; the listener gets the joined object.
 */
public class JsonObjectRequest<T> extends FormRequest<JSONObject> {
    private final boolean more;
    private final JSONObject current;

    public JsonObjectRequest(int method, Map<String, String> params, boolean more, JSONObject current,
                             CommonApplication app, String url, Response.Listener<JSONObject> listener,
                             Response.ErrorListener errorListener) {
        super(method, params, false, true, url, listener, errorListener);
        this.more = more;
        this.current = current;
    }

    @Override
    JSONObject parse(String text) throws JSONException {
        return new JSONObject(text);
    }

    @Override
    protected void deliverResponse(JSONObject answer) {
        if (more && current != null) {
            for (Iterator<String> keys = answer.keys(); keys.hasNext(); ) {
                String key = keys.next();
                JSONArray before = current.optJSONArray(key);
                JSONArray page = answer.optJSONArray(key);
                if (before == null || page == null) continue;
                try {
                    answer.put(key, join(before, page));
                } catch (JSONException e) {
                    // A key read from the answer can always be written back.
                }
            }
        }
        super.deliverResponse(answer);
    }
}
