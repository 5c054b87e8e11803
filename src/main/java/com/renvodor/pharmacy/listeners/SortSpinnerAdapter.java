/*
 * Supplies the rows of a sort-option spinner. The constructor fills sortItems with NamedItem
 * entries chosen by an integer sort type, and getCount, getItem, getView and getDropDownView all
 * read that one list. Closed and drop-down rows inflate different layouts but share the ViewHolder
 * pattern, and each row displays the item's getValue() text.
 */
package com.renvodor.pharmacy.listeners;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import timber.log.Timber;

import com.renvodor.pharmacy.R;

import java.util.ArrayList;
import java.util.List;

public class SortSpinnerAdapter extends ArrayAdapter {
    @Override
    public Object getItem(int position) {
        // Returns the NamedItem from sortItems rather than from ArrayAdapter's own list, which is
        // never filled here.
        return getSortItem(position);
    }

    private List<NamedItem> sortItems = new ArrayList<NamedItem>();
    private final LayoutInflater inflater;
    Context context;

    public SortSpinnerAdapter(Activity activity, int sortType) {
        super(activity, R.layout.spinner_item_sort);

        context = activity;
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // sortType selects which set of sort options the spinner offers
        switch (sortType) {
            // Types 6 and 7 get the same two options; any other value not listed leaves the list
            // empty, so getCount returns 0 and the spinner has no rows.
            case 3:
                sortItems.add(new NamedItem("newest", activity.getString(R.string.Whats_new)));
                break;
            case 6:
            case 7:
                sortItems.add(new NamedItem("product", activity.getString(R.string.Product)));
                sortItems.add(new NamedItem("seller", activity.getString(R.string.Branch)));
                break;
            case 8:
                sortItems.add(new NamedItem("inquiries", activity.getString(R.string.inquiries)));
                sortItems.add(new NamedItem("medicalConsultations", activity.getString(R.string.medical_consultations)));
                break;
        }
    }

    @Override
    public int getCount() {
        // Overrides the ArrayAdapter count so the spinner sizes itself from sortItems alone.
        return sortItems.size();
    }

    public NamedItem getSortItem(int position) {
        // A position outside 0 to size minus 1 makes ArrayList.get throw
        // IndexOutOfBoundsException.
        return sortItems.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createDropDownView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    /**
     * Kept in a row's tag so a recycled row reuses its label without another findViewById lookup.
     */
    static class ViewHolder {
        TextView label;
    }

    private View createDropDownView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A non-null convertView is a recycled row from this method's layout, so its ViewHolder is
        // taken from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.spinner_item_sort_dropdown, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // For a null entry, setText is skipped and a recycled row keeps the text it last showed.
        if (sortItems.get(position) != null) {
            viewHolder.label.setText(sortItems.get(position).getValue());
        } else {
            Timber.w("Received null sortItemList in %s", getClass().getSimpleName());
        }

        return convertView;
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            // Same steps as createDropDownView, but with the layout for the closed spinner's
            // selected row.
            convertView = inflater.inflate(R.layout.spinner_item_sort, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.label = (TextView) convertView.findViewById(R.id.text1);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (sortItems.get(position) != null) {
            viewHolder.label.setText(sortItems.get(position).getValue());
        } else {
            Timber.w("Received null sortItemList in %s", getClass().getSimpleName());
        }

        return convertView;
    }
}
