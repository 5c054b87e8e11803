/*
 * Parses a JSON array into ResearchItem rows and passes true as the third constructor argument.
 * Missing keys read as empty strings through optString, so no row fails on an absent field.
 */
package com.renvodor.common.request;

import com.android.volley.Response;
import com.renvodor.common.ResearchActivity.ResearchItem;
import com.renvodor.common.app.CommonApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A kept request for the research list: each row of the JSON array becomes a ResearchItem, with
 * relative file and image paths made absolute on the app's server.
 */
public class ResearchListRequest<T> extends FormRequest<List<ResearchItem>> {
    private final String base;

    public ResearchListRequest(int method, Map<String, String> params, boolean refresh, CommonApplication app,
                               String url, Response.Listener<List<ResearchItem>> listener,
                               Response.ErrorListener errorListener) {
        super(method, params, true, refresh, url, listener, errorListener);
        // Read once here; absolute prefixes it to each relative path.
        base = app.getAppId();
    }

    @Override
    List<ResearchItem> parse(String text) throws JSONException {
        JSONArray rows = new JSONArray(text);
        List<ResearchItem> items = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            items.add(new ResearchItem(row.optString("researchId"), row.optString("subtitle"),
                    row.optString("name"), absolute(row.optString("imageUrl")), absolute(row.optString("url")),
                    row.optString("extension"), row.optString("type")));
        }
        return items;
    }

    private String absolute(String path) {
        // A value such as "/docs/a.pdf" becomes base + "/docs/a.pdf", while one that starts with
        // letters then "://", in any case, is kept as is. An empty path stays empty, so no bare
        // base is produced.
        return path.isEmpty() || path.matches("(?i)^[a-z]+://.*") ? path : base + path;
    }
}
