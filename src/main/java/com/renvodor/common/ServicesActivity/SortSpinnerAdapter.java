/*
 * Feeds a JSON array of sort options to a spinner, one row per element. getView and
 * getDropDownView bind rows the same way with different layouts: the element's Name becomes the
 * row text, and its ID is stored on the row view. Each lookup goes through getSortItem, which
 * returns null instead of throwing for a position that is out of range or does not hold an object.
 */
package com.renvodor.common.ServicesActivity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.renvodor.common.R;
import timber.log.Timber;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SortSpinnerAdapter extends BaseAdapter {

    Context context;

    /**
     * Kept as passed in, not copied, so changes to the array show on the next getCount or bind.
     */
    private JSONArray items;

    private final LayoutInflater inflater;

    @Override
    public Object getItem(int position) {
        return getSortItem(position);
    }

    public SortSpinnerAdapter(Activity context, int filterType, JSONArray sortItemList) {
        super();

        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );

        items = sortItemList;

    }

    @Override
    public int getCount() {
        return items.length();
    }

    /**
     * getJSONObject throws for a bad position or a non-object element; that is caught and printed,
     * so callers must handle null, as both view builders do.
     */
    public JSONObject getSortItem(int position) {
        JSONObject item = null;
        try {
            item = items.getJSONObject(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return item;
    }

    /**
     * Every row reports id 0, so the spinner's selected id carries nothing; the option's ID is
     * read from the row tag or from getItem instead.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return buildDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return buildView(position, convertView, parent);
    }

    private View buildDropDownView(final int position, View view, final ViewGroup parent) {

        ViewHolder holder;

        // A recycled view already carries its holder from an earlier bind, so only new views are
        // inflated and tagged.
        if (view == null) {
            view = inflater.inflate(R.layout.spinner_item_sort_dropdown, parent, false);

            holder = new ViewHolder();

            holder.text = (TextView) view.findViewById(R.id.text1);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The holder sits in the plain tag and the ID in the tag keyed by
        // R.string.ID, so neither overwrites the other. setTag(int, Object) needs
        // that key to be a resource id.
        if (getSortItem(position) != null) {
            holder.text.setText(getSortItem(position).optString("Name"));
            view.setTag(R.string.ID, getSortItem(position).optString("ID"));
        } else {
            Timber.w("Received null sortItemList in %s", getClass().getSimpleName());
        }

        return view;
    }

    private View buildView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_sort, parent, false);

            holder = new ViewHolder();

            holder.text = (TextView) convertView.findViewById(R.id.text1);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // When the item is null, a recycled view keeps the text and ID it showed before.
        if (getSortItem(position) != null) {
            holder.text.setText(getSortItem(position).optString("Name"));
            convertView.setTag(R.string.ID, getSortItem(position).optString("ID"));
        } else {
            Timber.w("Received null sortItemList in %s", getClass().getSimpleName());
        }


        return convertView;
    }

    /**
     * Caches the row's TextView so recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView text;
    }


}
