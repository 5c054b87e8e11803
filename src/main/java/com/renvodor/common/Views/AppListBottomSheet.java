/*
 * Shows a bottom-sheet dialog with a three-column grid of installed apps, one cell per package
 * name in the given list. Everything happens in the constructor: it stores the list, package
 * manager and listener, inflates the sheet, attaches the inner adapter and shows the dialog, so
 * the static show method only needs to construct an instance. The adapter resolves each package
 * name to a label and icon when a cell is bound. Each view holder forwards its click to
 * notifyItemSelected, which calls the caller's listener with the cell's position. The stored list
 * is the caller's own reference, read on every bind and count.
 */
package com.renvodor.common.Views;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.common.R;

import java.util.List;

/**
 * Application List BottomSheet
 * Provides Application icon and name
 * User interface to select from Bottomsheet
 *
 * Usage:
 * AppListBottomSheet.show(activity, list, listener);
 */

public class AppListBottomSheet {

    List<String> items;
    PackageManager packageManager;
    Context context;
    AdapterView.OnItemClickListener itemClickListener;

    public AppListBottomSheet(Activity activity, List<String> items, AdapterView.OnItemClickListener clickListener) {
        this.items = items;
        this.packageManager = activity.getPackageManager();
        this.context = activity;
        this.itemClickListener = clickListener;

        BottomSheetDialog mBottomSheetDialog = new BottomSheetDialog(activity);
        View sheetView = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_recycleview, null);

        RecyclerView recyclerView = (RecyclerView) sheetView.findViewById(R.id.bottom_sheet_recycler_view);
        // Three equal columns are laid out top to bottom; cells of different heights stagger
        // rather than line up in rows.
        recyclerView.setLayoutManager(new StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL));

        recyclerView.setAdapter(new AppListAdapter());

        mBottomSheetDialog.setContentView(sheetView);
        mBottomSheetDialog.show();
    }

    public static void show(Activity activity, List<String> items, AdapterView.OnItemClickListener clickListener) {
        new AppListBottomSheet(activity, items, clickListener);
    }

    private class AppListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createItemView(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // The cast holds because every holder this adapter makes comes from createItemView.
            bindAppItem((AppViewHolder) viewHolder, i);
        }

        public AppViewHolder createItemView(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.bottom_sheet_recycleview_item, null);

            return new AppViewHolder(view);
        }

        public void bindAppItem(AppViewHolder appHolder, int index) {
            // Bind the app's label and icon
            String packageName = items.get(index);

            ApplicationInfo applicationInfo = null;
            try {
                // Flags 0 asks only for the basic ApplicationInfo; a package that is not installed
                // throws NameNotFoundException and lands in the catch.
                applicationInfo = packageManager.getApplicationInfo(packageName, 0);

                CharSequence label = packageManager.getApplicationLabel(applicationInfo);
                Drawable icon = packageManager.getApplicationIcon(packageName);

                appHolder.labelView.setText(label);
                appHolder.labelView.setTextColor(context.getResources().getColor(R.color.text_Primary));
                appHolder.iconView.setImageDrawable(icon);
            } catch (PackageManager.NameNotFoundException e) {
                // The stack trace goes to standard error, and the row then shows no label and no
                // icon.
                e.printStackTrace();
                // A recycled row must not keep the last app's label and icon.
                appHolder.labelView.setText(null);
                appHolder.iconView.setImageDrawable(null);
            }
        }

        @Override
        public int getItemCount() {
            // Get total app items
            return items.size();
        }
    }

    // View Holder for app
    private class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView labelView;
        private ImageView iconView;

        public AppViewHolder(View rootView) {
            super(rootView);
            labelView = (TextView) rootView.findViewById(R.id.list_item_text_view);
            iconView = (ImageView) rootView.findViewById(R.id.list_item_image_view);

            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Fire callback to user
            notifyItemSelected(this);
        }
    }

    // Item selected
    public void notifyItemSelected(RecyclerView.ViewHolder viewHolder) {
        if(itemClickListener != null) {
            // The parent argument is null, and the item id is -1 because the adapter has no stable
            // ids; the position is the adapter position, which is -1 (NO_POSITION) when the holder
            // is no longer bound, so a listener indexing into items must handle -1.
            itemClickListener.onItemClick(null, viewHolder.itemView, viewHolder.getAdapterPosition(), viewHolder.getItemId());
        }
    }
}
