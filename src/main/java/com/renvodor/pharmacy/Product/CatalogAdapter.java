/*
 * Renders a JSONArray of items in a RecyclerView, picking each row's layout and binding from the
 * entry's integer "Type" field: 0 and 1 become grid tiles, 2 and 4 list rows, 3 a seller row with
 * a rating bar, and 5 an image tile drawn from a local drawable. The constructors work out one
 * square cell size from the screen width and column count, and the binding methods use it both to
 * size image views and to resize Picasso loads. Remote photos are loaded from app.getAppId()
 * joined with the entry's "Photo" path. Each holder keeps the JSONObject it was last bound to and
 * hands it to the ItemActionListener, or to the SafeClickListener for seller rows, when clicked.
 * setData and setColumnCount do not notify, so call refresh after them.
 */
package com.renvodor.pharmacy.Product;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.lid.lib.LabelTextView;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.callbacks.SafeClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Cleared by refresh; the shown code never reads it.
     */
    private boolean needsRefresh = false;
    /**
     * Only the margin constructor sets this to true; bindProductGridItem then also pins the whole
     * tile layout to itemWidth.
     */
    boolean fixedWidth = false;
    private Context context;
    private JSONArray data;
    /**
     * Cell size in pixels; every assignment sets height equal to width, so cells stay square.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Application object whose getAppId() is put in front of each "Photo" or "SellerLogo" path to
     * form the load URL.
     */
    private CommonApplication app;

    /**
     * Listener
     */
    ItemActionListener listener;
    SafeClickListener sellerClickListener;
    /**
     * Appended to field keys such as "Name" and "SellerName" so that product and seller names come
     * from the language-specific key.
     */
    String langSuffix;

    /**
     * Takes the margin off the full display width before dividing, e.g. widthPixels 1080, margin
     * 60, columnCount 3 gives (1080-60)/3 = 340 px square cells, with the integer division
     * dropping any remainder. A columnCount of 0 throws ArithmeticException.
     */
    public CatalogAdapter(Context context, JSONArray data, int columnCount,int margin, ItemActionListener listener) {
        this.data = data;
        this.context = context;
        this.app = ((CommonApplication)context.getApplicationContext());
        this.listener = listener;
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        fixedWidth = true;

        itemWidth = (dm.widthPixels- margin)/columnCount;
        itemHeight = itemWidth;
        langSuffix = CommonApplication.getLanguageCode(context);
        refresh(false);
    }
    /**
     * Uses the whole display width with no margin, e.g. 1080/2 = 540 px cells; fixedWidth stays
     * false, so grid tiles keep their layout width.
     */
    public CatalogAdapter(Context context, JSONArray data, int columnCount, ItemActionListener listener) {
        this.data = data;
        this.context = context;
        this.app = ((CommonApplication)context.getApplicationContext());
        this.listener = listener;
        Resources res = Resources.getSystem();
        DisplayMetrics dm = res.getDisplayMetrics();
        itemWidth = dm.widthPixels/columnCount;
        itemHeight = itemWidth;
        langSuffix = CommonApplication.getLanguageCode(context);
        refresh(false);
    }
    /**
     * Sizes cells the same way as the four-argument constructor and also stores the seller click
     * handler.
     */
    public CatalogAdapter(Context context, JSONArray data, int columnCount, ItemActionListener listener,SafeClickListener sellerClickListener) {
        this.data = data;
        this.context = context;
        this.app = ((CommonApplication)context.getApplicationContext());
        this.listener = listener;
        this.sellerClickListener = sellerClickListener;
        Resources res = Resources.getSystem();
        DisplayMetrics dm = res.getDisplayMetrics();
        itemWidth = dm.widthPixels/columnCount;
        itemHeight = itemWidth;
        langSuffix = CommonApplication.getLanguageCode(context);
        refresh(false);
    }
    /**
     * Recomputes the cell size without the margin and without notifying; fixedWidth is left as it
     * was, and rows already bound keep their old size until they are rebound.
     */
    public void setColumnCount(int columnCount){
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        itemWidth = dm.widthPixels/columnCount;
        itemHeight = dm.widthPixels/columnCount;
    }
    /**
     * Swaps the array without notifying; a null array just gives a count of 0.
     */
    public void setData(JSONArray data) {
        this.data = data;
    }
    @Override
    public int getItemViewType(int position) {
        // -1 is returned only when the entry is not a JSONObject; a missing or non-numeric "Type"
        // gives 0 through optInt, so such entries are drawn as category tiles.
        int r = -1;
        try {

            r = data.getJSONObject(position).optInt("Type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return r;
    }
    @Override
    public int getItemCount() {
        return data != null ? data.length() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder holder = null;

        switch (viewType){
            case 0:{
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_view_item,null);
                holder = new GridHolder(view);
            }
            break;
            case 1:{
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_view_item,null);
                holder = new GridHolder(view);
            }
            break;
            case 2:{
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item,null);
                holder = new ListHolder(view);
            }
            break;
            case 3:{
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item_rate,null);
                holder = new SellerHolder(view);
            }
            break;
            case 4:{
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item,null);
                holder = new ListHolder(view);
            }
            break;
            case 5:{
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.grid_view_image_item,null);
                holder = new GridImageHolder(view);
            }
            break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewholder, int i) {
        // Switching on the holder's own view type keeps each cast in step with the holder class
        // that onCreateViewHolder made for that type.
        switch (viewholder.getItemViewType()){
            case 0:{
                bindCategoryItem((GridHolder)viewholder,i);
            }
            break;
            case 1:{
                bindProductGridItem((GridHolder)viewholder,i);
            }
            break;
            case 2:{
                bindProductListItem((ListHolder)viewholder,i);
            }
            break;
            case 3:{
                bindSellerItem((SellerHolder)viewholder,i);
            }
            break;
            case 4:{
                bindCountListItem((ListHolder)viewholder,i);
            }
            break;
            case 5:{
                bindImageItem((GridImageHolder)viewholder,i);
            }
            break;
        }
    }
    /**
     * Binds a category tile with the plain "Name" key, a square itemWidth image and the "Count"
     * value shown through the items format string.
     */
    public void bindCategoryItem(final GridHolder holder, int position){
        try {
            JSONObject jsonObject = this.data.getJSONObject(position);
            holder.setItem(jsonObject);

            // getString throws if "Name" is missing; the catch then skips the rest, so a recycled
            // tile keeps the image and text of its previous binding.
            holder.title.setText(jsonObject.getString("Name"));
            //set image size
            holder.imageLayoutParams.width = itemWidth;
            holder.imageLayoutParams.height = itemWidth;
            holder.image.setLayoutParams(holder.imageLayoutParams);
            // Shows the colour patch while loading and the camera icon if the load fails.
            Picasso.with(this.context).load(app.getAppId()+jsonObject.optString("Photo")).resize(itemWidth,itemWidth).centerCrop().placeholder(R.drawable.empty_color_patch)
                    .error(R.drawable.ic_photo_camera).into(holder.image);

            holder.subText.setVisibility(View.VISIBLE);
            holder.subText.setTextColor(ContextCompat.getColor(this.context, R.color.text_secondary));
            holder.subText.setText(context.getString(R.string.format_items,jsonObject.optString("Count")));
            // INVISIBLE rather than GONE, so the overflow slot still takes up its space in the
            // tile.
            holder.overflowButton.setVisibility(View.INVISIBLE);


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Binds a product tile with the localized name, an itemWidth by itemHeight image, a price
     * block that shows discounts, and the wish-list icon.
     */
    public void bindProductGridItem(final GridHolder holder, int position){
        try {
            JSONObject jsonObject = this.data.getJSONObject(position);
            holder.setItem(jsonObject);

            holder.title.setText(jsonObject.getString("Name"+langSuffix));

            holder.imageLayoutParams.width = itemWidth;
            holder.imageLayoutParams.height = itemHeight;
            holder.image.setLayoutParams(holder.imageLayoutParams);
            if(fixedWidth)
                holder.itemLayout.getLayoutParams().width = itemWidth;

            Picasso.with(this.context).load(app.getAppId()+jsonObject.optString("Photo")).resize(itemWidth,itemHeight).centerCrop().placeholder(R.drawable.empty_color_patch)
                    .error(R.drawable.ic_photo_camera).into(holder.image);

            // Prices are shown only when ProductPriceState is 1; otherwise the price and contact
            // blocks are both hidden and the discount label is turned off.
            if(jsonObject.optInt("ProductPriceState") == 1){
                holder.subTextContainer.setVisibility(View.VISIBLE);
                holder.subContactContainer.setVisibility(View.GONE);
                double price = jsonObject.optDouble("Price");
                double priceAfterDiscount = jsonObject.optDouble("PriceAfterDiscount");
                // A discount is shown only when the two prices differ by at least one millionth of
                // the larger one, e.g. 100 and 80 gives 20/100 = 0.2, so it shows, while 100 and
                // 100.00001 gives about 1e-7 and does not. Two zero prices fail the first test, so
                // they never reach the 0/0 division. If either key is missing, optDouble gives
                // NaN, the comparison against 1e-6 is false, and the discount branch is taken.
                if(price != priceAfterDiscount  && !(Math.abs(price - priceAfterDiscount) / Math.max(Math.abs(price), Math.abs(priceAfterDiscount)) < 1e-6)){
                    holder.subText2.setVisibility(View.VISIBLE);
                    holder.subText.setText(String.valueOf(price)+jsonObject.getString("CurrencySign"));
                    // Replaces every paint flag on the old price. The else branch clears only the
                    // strike-through bit, which a recycled holder needs after it last showed a
                    // discount.
                    holder.subText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    holder.subText.setTextColor(ContextCompat.getColor(this.context,R.color.text_secondary));
                    holder.subText2.setText(String.valueOf(priceAfterDiscount)+jsonObject.getString("CurrencySign"));

                    // The label text comes from the two prices through formatDiscount.
                    holder.label.setLabelText(CommonApplication.formatDiscount(context,price,priceAfterDiscount));
                    holder.label.setLabelEnable(true);

                }else{
                    holder.subText2.setVisibility(View.INVISIBLE);
                    holder.subText.setText(String.valueOf(price)+jsonObject.getString("CurrencySign"));
                    holder.subText.setPaintFlags(holder.subText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.subText.setTextColor(ContextCompat.getColor(this.context,R.color.text_secondary));
                    holder.label.setLabelEnable(false);
                }
            }else{
                holder.subTextContainer.setVisibility(View.GONE);
                holder.subContactContainer.setVisibility(View.GONE);
                holder.label.setLabelEnable(false);
            }

            // WishFlag 1 loads the filled wish-list icon into the overflow button; any other value
            // loads the outline icon.
            if(jsonObject.optInt("WishFlag") == 1){
                Picasso.with(this.context).load(R.drawable.wish_list_pressed).into(holder.overflowButton);
            }else{
                Picasso.with(this.context).load(R.drawable.wish_list).into(holder.overflowButton);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same price logic as the grid tile, but with no discount label and with a fixed 250×250 image
     * load that does not depend on the column size.
     */
    public void bindProductListItem(final ListHolder holder, int position){
        try {
            JSONObject jsonObject = this.data.getJSONObject(position);
            holder.setItem(jsonObject);
            holder.title.setText(jsonObject.getString("Name"+langSuffix));
            Picasso.with(this.context).load(app.getAppId()+jsonObject.optString("Photo")).resize(250,250).centerCrop().placeholder(R.drawable.empty_color_patch)
                    .error(R.drawable.empty_color_patch).into(holder.image);

            if(jsonObject.optInt("ProductPriceState") == 1){
                holder.subTextContainer.setVisibility(View.VISIBLE);
                holder.subContactContainer.setVisibility(View.GONE);
                double price = jsonObject.optDouble("Price");
                double priceAfterDiscount = jsonObject.optDouble("PriceAfterDiscount");
                if(price != priceAfterDiscount  && !(Math.abs(price - priceAfterDiscount) / Math.max(Math.abs(price), Math.abs(priceAfterDiscount)) < 1e-6)){
                    holder.subText2.setVisibility(View.VISIBLE);
                    holder.subText.setText(String.valueOf(price)+jsonObject.getString("CurrencySign"));
                    holder.subText.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    holder.subText.setTextColor(ContextCompat.getColor(this.context,R.color.text_secondary));
                    holder.subText2.setText(String.valueOf(priceAfterDiscount)+jsonObject.getString("CurrencySign"));
                }else{
                    holder.subText2.setVisibility(View.INVISIBLE);
                    holder.subText.setText(String.valueOf(price)+jsonObject.getString("CurrencySign"));
                    holder.subText.setPaintFlags(holder.subText.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                    holder.subText.setTextColor(ContextCompat.getColor(this.context,R.color.text_secondary));
                }
            }else{
                holder.subTextContainer.setVisibility(View.GONE);
                holder.subContactContainer.setVisibility(View.GONE);
            }
            if(jsonObject.optInt("WishFlag") == 1){
                Picasso.with(this.context).load(R.drawable.wish_list_pressed).into(holder.overflowButton);
            }else{
                Picasso.with(this.context).load(R.drawable.wish_list).into(holder.overflowButton);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Binds a seller row with the localized seller name, the logo in a circular placeholder, and
     * the rating stars.
     */
    public void bindSellerItem(final SellerHolder holder, int position){
        try {
            JSONObject jsonObject = this.data.getJSONObject(position);
            holder.setItem(jsonObject);

            holder.title.setText(jsonObject.getString("SellerName"+langSuffix));

            Picasso.with(this.context).load(app.getAppId()+jsonObject.optString("SellerLogo")).resize(250,250).centerCrop().placeholder(R.drawable.empty_color_patch_circular)
                    .error(R.drawable.empty_color_patch_circular).into(holder.icon);

            // The rating comes in as a string; a missing or non-numeric one shows no stars.
            holder.ratingBar.setRating((float) jsonObject.optDouble("SellerRatingValue", 0));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Binds a category-style list row: plain "Name", the item count, no overflow button and no
     * second price line.
     */
    public void bindCountListItem(final ListHolder holder, int position){
        try {
            JSONObject jsonObject = this.data.getJSONObject(position);

            holder.setItem(jsonObject);

            holder.overflowButton.setVisibility(View.GONE);
            holder.subText2.setVisibility(View.INVISIBLE);
            holder.title.setText(jsonObject.getString("Name"));
            holder.subText.setText(context.getString(R.string.format_items,jsonObject.optString("Count")));

            Picasso.with(this.context).load(app.getAppId()+jsonObject.optString("Photo")).resize(250,250).centerCrop().placeholder(R.drawable.empty_color_patch_circular)
                    .error(R.drawable.empty_color_patch_circular).into(holder.image);
            //background color>>>
            if ((position & 1) == 0) {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.list_secondary));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Here "Photo" is a drawable name turned into a resource id by getDrawableId and loaded from
     * local resources, not from an appId URL; the tile is square at itemWidth.
     */
    public void bindImageItem(final GridImageHolder holder, int position){
        try {
            JSONObject jsonObject = this.data.getJSONObject(position);
            holder.setItem(jsonObject);

            holder.title.setText(jsonObject.getString("Name"));
            //set image size
            holder.imageLayoutParams.width = itemWidth;
            holder.imageLayoutParams.height = itemWidth;
            holder.image.setLayoutParams(holder.imageLayoutParams);

            Picasso.with(this.context).load(CommonApplication.getDrawableId(this.context,jsonObject.getString("Photo"))).resize(itemWidth,itemWidth).centerCrop()
                    .placeholder(R.drawable.empty_color_patch).error(R.drawable.empty_color_patch).into(holder.image);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * notifyDataSetChanged rebinds every visible row, which picks up any new data or cell size.
     */
    public void refresh(boolean pullRefresh) {
        needsRefresh = false;
        notifyDataSetChanged();
    }

    /**
     * Looks up the child views once per inflated tile. The image's parent must be a RelativeLayout
     * for the layout-params cast to work. Both click handlers read item at click time, so they
     * report the object set by the latest bind.
     */
    public class GridHolder extends RecyclerView.ViewHolder{
        public GridHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.gridViewTitleText);
            subText = (TextView) view.findViewById(R.id.gridViewSubText);
            subText2 = (TextView) view.findViewById(R.id.gridViewSubText2);
            image = (ImageView) view.findViewById(R.id.gridViewImage);
            overflowButton = (ImageView) view.findViewById(R.id.gridViewOverflowButton);
            imageLayoutParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
            itemLayout = (RelativeLayout)view.findViewById(R.id.gridViewItemLayout);
            label = (LabelTextView)view.findViewById(R.id.gridViewItemLayout2);
            subTextContainer = view.findViewById(R.id.subTextContiner);
            subContactContainer = view.findViewById(R.id.subContactContiner);

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
                    // removed or before a layout pass.
                    listener.onOverflowClick(v,item,getAdapterPosition());
                }
            });
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    listener.onItemClick(v,item);
                }
            });

        }

        public TextView title;
        public TextView subText;
        public TextView subText2;
        public ImageView image;
        public ImageView overflowButton;
        public RelativeLayout.LayoutParams imageLayoutParams;
        public RelativeLayout itemLayout;
        public LabelTextView label;
        public View subTextContainer,subContactContainer;

        public void setItem(JSONObject item) {
            this.item = item;
        }

        public JSONObject item;

    }
    /**
     * Uses the same view ids as the grid tile, so the list layouts must define them too; it has no
     * discount label and no separate tile layout.
     */
    public class ListHolder extends RecyclerView.ViewHolder{
        public ListHolder(View view){
            super(view);

            title = (TextView) view.findViewById(R.id.gridViewTitleText);
            subText = (TextView) view.findViewById(R.id.gridViewSubText);
            subText2 = (TextView) view.findViewById(R.id.gridViewSubText2);
            image = (ImageView) view.findViewById(R.id.gridViewImage);
            overflowButton = (ImageView) view.findViewById(R.id.gridViewOverflowButton);
            subTextContainer = view.findViewById(R.id.subTextContiner);
            subContactContainer = view.findViewById(R.id.subContactContiner);

            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    listener.onOverflowClick(v,item,getAdapterPosition());
                }
            });
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    listener.onItemClick(v,item);
                }
            });

        }

        public TextView title;
        public TextView subText;
        public TextView subText2;
        public ImageView image;
        public ImageView overflowButton;
        public View subTextContainer,subContactContainer;

        public void setItem(JSONObject item) {
            this.item = item;
        }

        public JSONObject item;

    }
    /**
     * Holds the seller row's title, logo and rating bar, and sends whole-row clicks with the bound
     * JSONObject to sellerClickListener.
     */
    public class SellerHolder extends RecyclerView.ViewHolder{
        public SellerHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.listViewTitleText);
            icon = (ImageView) view.findViewById(R.id.listViewLeftIcon);
            ratingBar = (RatingBar) view.findViewById(R.id.rating_bar);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    // Only the constructor that takes a SafeClickListener sets sellerClickListener,
                    // so type 3 rows need that constructor.
                    sellerClickListener.onDebouncedClickWithData(v,item);
                }
            });

        }

        public TextView title;
        public ImageView icon;
        public RatingBar ratingBar;

        public void setItem(JSONObject item) {
            this.item = item;
        }

        public JSONObject item;

    }
    /**
     * Item clicks are taken on the card view instead of the whole item view; the overflow button
     * reports its position like the other holders.
     */
    public class GridImageHolder extends RecyclerView.ViewHolder{
        public GridImageHolder(View view) {
            super(view);

            title = (TextView) view.findViewById(R.id.gridViewTitleText);
            image = (ImageView) view.findViewById(R.id.gridViewImage);
            overflowButton = (ImageView) view.findViewById(R.id.gridViewOverflowButton);
            imageLayoutParams = (RelativeLayout.LayoutParams)image.getLayoutParams();
            cardView = view.findViewById(R.id.gridViewCardView);
            icon = (ImageView) view.findViewById(R.id.gridViewIcon);
            overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    listener.onOverflowClick(v,item,getAdapterPosition());
                }
            });
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v){
                    listener.onItemClick(v,item);
                }
            });

        }

        public TextView title;
        public ImageView image;
        public ImageView icon;
        public ImageView overflowButton;
        public RelativeLayout.LayoutParams imageLayoutParams;
        public View cardView;

        public void setItem(JSONObject item) {
            this.item = item;
        }

        public JSONObject item;

    }
    /**
     * Callback for rows that use this listener: onItemClick for a tap on the row or card, and
     * onOverflowClick for the overflow or wish-list icon, with the adapter position.
     */
    public interface ItemActionListener{
        void onItemClick(View v, JSONObject item);
        void onOverflowClick(View v, JSONObject item, int position);
    }
}
