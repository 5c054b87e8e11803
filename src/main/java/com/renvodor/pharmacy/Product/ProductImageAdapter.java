/*
 * Feeds a RecyclerView with product images, one item per stored image path. setImages fills the
 * path list from the ProductPhoto field of each JSON object, and addImage grows it by one; binding
 * loads each path through Picasso into the holder's ResizableImageViewHeight. Each holder keeps
 * the position it was last bound to and reports it, with the tapped view, to the ItemClickListener
 * passed in at construction.
 */
package com.renvodor.pharmacy.Product;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;
import com.renvodor.common.Views.ResizableImageViewHeight;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ProductImageAdapter extends RecyclerView.Adapter {

    private final ItemClickListener listener;
    private List<String> imageUrls;
    private CommonApplication app;
    private LayoutInflater inflater;
    private final Context context;

    /**
     * Starts with an empty list; images arrive later through setImages or addImage.
     */
    public ProductImageAdapter(Context context, ItemClickListener listener) {
        this.context = context;
        this.app = (CommonApplication) context.getApplicationContext();
        this.listener = listener;
        this.imageUrls = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindProductImage((ProductImageViewHolder) holder, position);
    }

    public ProductImageViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // The inflater comes from the first parent's context and is reused for every later holder.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        final View view = inflater.inflate(R.layout.list_item_product_image, parent, false);
        return new ProductImageViewHolder(view, listener);
    }

    public void bindProductImage(ProductImageViewHolder holder, int position) {
        final String url = getImageUrl(position);
        holder.setPosition(position);

        // Each path is appended to the app's base address from getAppId(). Picasso resizes the
        // image to detail_backdrop_height on both sides, center-crops it, shows empty_color_patch
        // while loading and ic_camera if loading fails.
        Picasso.with(context).load(app.getAppId() + url).resizeDimen(R.dimen.detail_backdrop_height, R.dimen.detail_backdrop_height).centerCrop()
                .placeholder(R.drawable.empty_color_patch).error(R.drawable.ic_camera).into(holder.image);
    }

    private String getImageUrl(int position) {
        return this.imageUrls.get(position);
    }

    @Override
    public int getItemCount() {
        return this.imageUrls.size();
    }

    public void addImage(String url) {
        // Inserting at the current size appends, and notifyItemInserted gets the new last index,
        // for example 3 for a fourth image, so only that row is bound.
        this.imageUrls.add(this.imageUrls.size(), url);
        notifyItemInserted(imageUrls.size() - 1);
    }


    public void setImages(JSONArray images) {
        // A fresh list replaces the old one, and the whole adapter is redrawn.
        imageUrls = new ArrayList<>();
        for (int i = 0; i < images.length(); i++) {
            this.imageUrls.add(i, images.optJSONObject(i).optString("ProductPhoto"));
        }
        notifyDataSetChanged();
    }

    public static class ProductImageViewHolder extends RecyclerView.ViewHolder {
        ResizableImageViewHeight image;
        int position;

        public ProductImageViewHolder(View view, final ItemClickListener listener) {
            super(view);
            this.image = (ResizableImageViewHeight) view.findViewById(R.id.list_item_product_images_view);
            // The click listener is set once per holder, so it reads the position field, which
            // bindProductImage refreshes on every bind; with a null listener, taps do nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(v, position);
                    }
                }
            });
        }

        public void setPosition(int position) {
            this.position = position;
        }

    }

    public interface ItemClickListener {
        void onItemClick(View v, int position);
    }
}
