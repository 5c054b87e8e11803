/*
 * Adapts a list of ProductKey objects for a spinner, showing each product's name in one simple
 * text layout for both the closed spinner and its drop-down. getItem and getItemId answer from the
 * same list, and createView reuses recycled views through a holder kept in the view's tag.
 */
package com.renvodor.pharmacy.listeners;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.Product.ProductKey;

import java.util.List;

import timber.log.Timber;

public class TextSpinnerAdapter extends ArrayAdapter{
    static class SpinnerViewHolder {
        TextView textView;
    }

    private static final int ITEM_LAYOUT = R.layout.spinner_item_simple_text;
    private final LayoutInflater inflater;
    private List<ProductKey> items;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public TextSpinnerAdapter(Context context, List<ProductKey> items){
        super(context, ITEM_LAYOUT, items);
        this.items = items;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ProductKey getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the product id, so a selection's id names the product rather than its
        // position.
        return items.get(position).getProductId();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return createView(position, convertView, parent);
    }

    private View createView(int position, View convertView, ViewGroup parent) {
        SpinnerViewHolder holder;
        // A view is inflated and tagged only when none is offered for reuse; a reused view came
        // from this method, so its tag is a SpinnerViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(ITEM_LAYOUT, parent, false);
            holder = new SpinnerViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.text);
            convertView.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) convertView.getTag();
        }
        ProductKey item = getItemAt(position);
        // A null entry only logs a warning, so a reused view keeps the text it showed before.
        if (item != null) {
            holder.textView.setText(getItemAt(position).getProductName());
        } else {
            Timber.w("Received null value in %s", getClass().getSimpleName());
        }
        return convertView;
    }
}
