/*
 * Feeds a RecyclerView from one JSON object: row 0 is a banner slider built from its "banner"
 * array, and each later row shows one entry of its "data" array as either a compact card or a big
 * card. getItemViewType picks the row kind from the entry's FeedType, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder routes to a bind method that fills text, loads images
 * with Picasso and stores the entry's fields as view tags. The card holders read those tags back
 * on tap and start DetailsActivity with them. The JSON can be swapped through setFeedJson, after
 * which the caller must notify the adapter.
 */
package com.renvodor.common.FeedActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;
import com.squareup.picasso.Picasso;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used as the Picasso context, as the holders' context and to start DetailsActivity from a
     * card tap.
     */
    private Activity activity;
    private JSONObject feedJson;
    /**
     * Supplies getAppId, which is prefixed to every banner, feed and seller image path before
     * loading.
     */
    private CommonApplication app;
    /**
     * Receives the banner slider on each bind and acts as the click listener for every slide.
     */
    FeedFragment fragment;


    /**
     * The application context is cast to CommonApplication, so the app must be that type or
     * construction fails with a ClassCastException.
     */
    public FeedAdapter(Activity activity, JSONObject feedJson, FeedFragment feedFragment) {
        this.feedJson = feedJson;
        this.activity = activity;
        app = (CommonApplication) activity.getApplicationContext();
        fragment = feedFragment;
    }

    /**
     * Only replaces the reference; nothing is redrawn until the caller calls notifyDataSetChanged,
     * as FeedFragment does right after.
     */
    public void setFeedJson(JSONObject feedJson) {
        this.feedJson = feedJson;
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is the banner with type 0; every other position takes its type from its data
        // entry. The catch path, for example no "data" array or an index past its end, falls
        // through to -1, a big card.
        switch (position) {
            case 0:
                return 0;

            default:
                try {
                    // The data entry sits one behind the adapter position because of the banner
                    // row. For example, position 3 reads data[2]. A missing or 0 FeedType is a big
                    // card, since 0 is the banner's type.
                    int type = feedJson.getJSONArray("data")
                            .getJSONObject(position - 1).optInt("FeedType");
                    return type == 0 ? -1 : type;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

        }

        return -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder holder;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Type 2 gets the compact card, 0 the banner, and any other type, including -1, the big
        // card, matching the routing in onBindViewHolder.
        switch (viewType) {
            case 0:
                view = layoutInflater.inflate(R.layout.layout_viewholder_image,
                        parent, false);
                holder = new BannerViewHolder(activity, view);
                break;
            case 2:
                view = layoutInflater.inflate(R.layout.layout_viewholder_cardview_new,
                        parent, false);
                holder = new FeedCardViewHolder(activity, view);
                break;
            default:
                view = layoutInflater.inflate(R.layout.layout_viewholder_feed_big_card,
                        parent, false);
                holder = new FeedBigCardViewHolder(activity, view);
                break;
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Switches on the holder's own type rather than recomputing it from position, so each cast
        // matches the holder built in onCreateViewHolder.
        switch (holder.getItemViewType()) {
            case 0:
                bindBannerHolder((BannerViewHolder) holder, position);
                break;
            case 2:
                bindCardHolder((FeedCardViewHolder) holder, position);
                break;
            default:
                bindBigCardHolder((FeedBigCardViewHolder) holder, position);
                break;
        }

    }

    /**
     * Rebuilds the slider from the "banner" array on every bind. If that array is missing, the
     * JSONException skips everything, including handing the slider to the fragment.
     */
    private void bindBannerHolder(final BannerViewHolder holder, int position) {

        try {
            JSONArray jsonArray = feedJson.getJSONArray("banner");
            fragment.setSlider(holder.getSlider());

            // Clearing first keeps a rebind of a recycled banner row from appending a second copy
            // of every slide.
            holder.getSlider().removeAllSliders();

            // With an empty banner array the slider is left with no slides.
            if (jsonArray.length() == 0) return;

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);

                // Each slide shows BannerTitle as its caption and loads the app id prefix plus
                // BannerPhoto; taps go to the fragment's onSliderClick.
                TextSliderView sliderView = new TextSliderView(activity);
                // configure the banner slide
                sliderView
                        .description(jsonObject.optString("BannerTitle"))
                        .image(app.getAppId() + jsonObject.optString("BannerPhoto"))
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(fragment);

                //add your extra information
                sliderView.bundle(new Bundle());

                // These bundle entries are what onSliderClick reads back: BannerType decides
                // whether anything happens and BannerExtra1 is the address opened.
                sliderView.getBundle().putInt("ID",jsonObject.optInt("BannerID"));
                sliderView.getBundle().putString("BannerTitle",jsonObject.optString("BannerTitle"));
                sliderView.getBundle().putString("BannerType",jsonObject.optString("BannerType"));
                sliderView.getBundle().putString("BannerExtra1", jsonObject.optString("BannerExtra1"));
                sliderView.getBundle().putString("BannerPhoto", jsonObject.optString("BannerPhoto"));

                holder.getSlider().addSlider(sliderView);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a big card from data[position - 1], the banner row taking position 0; the tags set at
     * the end are what FeedBigCardViewHolder.onClick forwards to DetailsActivity.
     */
    private void bindBigCardHolder(FeedBigCardViewHolder holder, int position) {

        try {
            JSONObject jsonObject = feedJson
                    .getJSONArray("data")
                    .getJSONObject(position - 1);

            if (jsonObject != null) {
                holder.getTitleView().setText(jsonObject.optString("FeedTitle"));
                holder.getDescriptionView().setText(jsonObject.optString("FeedDescription"));
                holder.getSourceView().setText(jsonObject.optString("FeedSource"));
                holder.getPubDateView().setText(jsonObject.optString("FeedPubDate"));

                // Only a FeedImage longer than 20 characters is loaded from the app id prefix;
                // shorter or empty values show the plain patch resized to the zero-size news
                // dimensions. RGB_565 stores two bytes per pixel instead of four.
                if (jsonObject.optString("FeedImage").length() > 20) {

                    Picasso
                            .with(activity)
                            .load(app.getAppId() + jsonObject.optString("FeedImage"))
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.empty_color_patch)
                            .error(R.drawable.empty_color_patch)
                            .into(holder.getImageView());
                } else {
                    Picasso
                            .with(activity)
                            .load(R.drawable.empty_color_patch)
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.empty_color_patch)
                            .resizeDimen(R.dimen.pic_size_news_width_zero,
                                    R.dimen.pic_size_news_hight_zero)
                            .into(holder.getImageView());
                }

                // The seller logo follows the same pattern with a circular patch, but any
                // non-empty SellerLogo is loaded, with no length threshold.
                holder.userTitleView.setText(jsonObject.optString("SellerName"));
                if (!jsonObject.optString("SellerLogo").isEmpty()) {
                    Picasso
                            .with(activity)
                            .load(app.getAppId() + jsonObject.optString("SellerLogo"))
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.empty_color_patch_circular)
                            .error(R.drawable.empty_color_patch_circular)
                            .into(holder.userIconView);
                } else {
                    Picasso
                            .with(activity)
                            .load(R.drawable.empty_color_patch_circular)
                            .into(holder.userIconView);
                }

                // Tags are keyed by string resource ids and overwritten on every bind, so a
                // recycled view always carries the current entry's fields when tapped.
                holder.itemView.setTag(R.string.FeedTitle,
                        jsonObject.optString("FeedTitle"));
                holder.itemView.setTag(R.string.FeedImage,
                        jsonObject.optString("FeedImage"));
                holder.itemView.setTag(R.string.FeedDescription,
                        jsonObject.optString("FeedDescription"));
                holder.itemView.setTag(R.string.FeedLink,
                        jsonObject.optString("FeedLink"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like bindBigCardHolder for the compact card, without source, date or seller fields,
     * and its fallback patch is not resized.
     */
    private void bindCardHolder(FeedCardViewHolder holder, int position) {

        try {
            JSONObject jsonObject = feedJson
                    .getJSONArray("data")
                    .getJSONObject(position - 1);

            if (jsonObject != null) {
                holder.getTitleView().setText(jsonObject.optString("FeedTitle"));
                holder.getDescriptionView().setText(jsonObject.optString("FeedDescription"));

                if (jsonObject.optString("FeedImage").length() > 20) {

                    Picasso
                            .with(activity)
                            .load(app.getAppId() + jsonObject.optString("FeedImage"))
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.empty_color_patch)
                            .error(R.drawable.empty_color_patch)
                            .into(holder.getImageView());
                } else {
                    Picasso
                            .with(activity)
                            .load(R.drawable.empty_color_patch)
                            .config(Bitmap.Config.RGB_565)
                            .placeholder(R.drawable.empty_color_patch)
                            .into(holder.getImageView());
                }

                holder.itemView.setTag(R.string.FeedTitle,
                        jsonObject.optString("FeedTitle"));
                holder.itemView.setTag(R.string.FeedImage,
                        jsonObject.optString("FeedImage"));
                holder.itemView.setTag(R.string.FeedDescription,
                        jsonObject.optString("FeedDescription"));
                holder.itemView.setTag(R.string.FeedLink,
                        jsonObject.optString("FeedLink"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts one banner row plus one row per data entry, e.g. 5 entries give 6 rows. An empty
        // data array returns 0, which hides the banner too, and a missing one ends in the catch
        // and also returns 0.
        try {
            if (feedJson.getJSONArray("data") == null ||
                    feedJson.getJSONArray("data").length() + 1 == 1)
                return 0;
            else return feedJson.getJSONArray("data").length() + 1;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;

    }


    /**
     * Holds the banner slider; the constructor configures it once per holder with accordion
     * transitions, the description animation and a 4000 ms automatic cycle.
     */
    public class BannerViewHolder extends RecyclerView.ViewHolder {
        private SliderLayout slider;
        public LinearLayout container;

        public BannerViewHolder(Context context, View v) {
            super(v);
            slider = (SliderLayout) v
                    .findViewById(R.id.slider);
            container = (LinearLayout) v
                    .findViewById(R.id.llContainer);
            slider.setPresetTransformer(SliderLayout.Transformer.Accordion);
            slider.setCustomAnimation(new DescriptionAnimation());
            slider.setDuration(4000);
        }

        public SliderLayout getSlider() {
            return slider;
        }
    }

    /**
     * Compact card holder; tapping it opens DetailsActivity with the tags stored on the item view
     * at bind time.
     */
    public class FeedCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView descriptionView;
        public ImageView imageView;
        public LinearLayout container;

        /**
         * Sizes the image from the whole device display, not from the parent: width is half the
         * screen width and height is seven eighths of that with integer division. For a 1080 px
         * wide screen: 540 wide, 540 - 67 = 473 high.
         */
        private int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels / 2,
                imageWidth = screenWidth,
                imageHeight = imageWidth - (imageWidth / 8);

        public FeedCardViewHolder(Context context, View v) {
            super(v);
            titleView = (TextView) v
                    .findViewById(R.id.title);
            descriptionView = (TextView) v
                    .findViewById(R.id.description);
            imageView = (ImageView) v
                    .findViewById(R.id.imageView);
            container = (LinearLayout) v
                    .findViewById(R.id.llContainer);

            // The cast requires the image view's parent in layout_viewholder_cardview_new to be a
            // RelativeLayout.
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) imageView.getLayoutParams();
            p.width = imageWidth;
            p.height = imageHeight;

            imageView.setLayoutParams(p);

            v.setOnClickListener(this);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getDescriptionView() {
            return descriptionView;
        }

        public ImageView getImageView() {
            return imageView;
        }

        @Override
        public void onClick(View v) {
            // An unset tag gives a null string in the bundle; Title, Image, Description and Link
            // are the extras keys DetailsActivity is started with.
            Bundle bundle = new Bundle();

            bundle.putString("Title", (String) v.getTag(R.string.FeedTitle));
            bundle.putString("Image", (String) v.getTag(R.string.FeedImage));
            bundle.putString("Description", (String) v.getTag(R.string.FeedDescription));
            bundle.putString("Link", (String) v.getTag(R.string.FeedLink));

            Intent i = new Intent(activity, DetailsActivity.class);
            i.putExtras(bundle);
            activity.startActivity(i);
        }
    }

    /**
     * Big card holder with source, date and seller views; unlike the compact card it keeps the
     * layout's own image size.
     */
    public class FeedBigCardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView titleView;
        private TextView descriptionView, sourceView, pubDateView;
        public ImageView imageView;
        public LinearLayout container;
        public ImageView userIconView;
        public TextView userTitleView;

        public FeedBigCardViewHolder(Context context, View v) {
            super(v);
            titleView = (TextView) v
                    .findViewById(R.id.title);
            descriptionView = (TextView) v
                    .findViewById(R.id.description);
            sourceView = (TextView) v
                    .findViewById(R.id.sourcetitle);
            pubDateView = (TextView) v
                    .findViewById(R.id.pubdate);
            imageView = (ImageView) v
                    .findViewById(R.id.imageView);
            container = (LinearLayout) v
                    .findViewById(R.id.llContainer);
            userIconView = (ImageView) v
                    .findViewById(R.id.userIcon);
            userTitleView = (TextView) v
                    .findViewById(R.id.userTitleText);

            v.setOnClickListener(this);
        }

        public TextView getTitleView() {
            return titleView;
        }

        public TextView getDescriptionView() {
            return descriptionView;
        }

        public TextView getSourceView() {
            return sourceView;
        }

        public TextView getPubDateView() {
            return pubDateView;
        }

        public ImageView getImageView() {
            return imageView;
        }

        @Override
        public void onClick(View v) {
            // Builds the same four extras from the item view's tags as the compact card's onClick.
            Bundle bundle = new Bundle();

            bundle.putString("Title", (String) v.getTag(R.string.FeedTitle));
            bundle.putString("Image", (String) v.getTag(R.string.FeedImage));
            bundle.putString("Description", (String) v.getTag(R.string.FeedDescription));
            bundle.putString("Link", (String) v.getTag(R.string.FeedLink));

            Intent i = new Intent(activity, DetailsActivity.class);
            i.putExtras(bundle);
            activity.startActivity(i);
        }
    }

}
