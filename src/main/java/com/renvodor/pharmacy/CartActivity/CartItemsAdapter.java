/*
 * Shows a cart as one scrolling list: every product row comes first, then every discount row, both
 * read straight from JSON arrays. Row type and the index into each array are derived from the
 * adapter position, so the lengths of the two arrays decide the layout. Each holder keeps the JSON
 * object of the row it was last bound to. Its click handlers pass that object to the
 * CartItemListener, so taps report the row currently shown.
 */
package com.renvodor.pharmacy.CartActivity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.listeners.SafeClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CartItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
  private final Context context;
  /**
   * Appended to "Name" when binding, to pick the product name in the device's language.
   */
  String languageSuffix;
  private CommonApplication app;
  private final CartItemListener listener;
  private LayoutInflater inflater;
  private JSONArray products;
  private JSONArray discounts;
  
  public CartItemsAdapter(Context context, JSONArray products, JSONArray discounts, CartItemListener listener) {
    this.context = context;
    this.app = (CommonApplication) context.getApplicationContext();
    this.listener = listener;
    
    this.products = products;
    this.discounts = discounts;
    
    languageSuffix = CommonApplication.getLanguageCode(this.context);
  }
  
  /**
   * Only swaps the arrays; the caller has to call a notify method afterwards for the list to
   * redraw with the new rows.
   */
  public void updateData(JSONArray products, JSONArray discounts) {
    this.products = products;
    this.discounts = discounts;
  }
  
  @Override public int getItemCount() {
    return products.length() + discounts.length();
  }
  
  /**
   * Type 0 is a product and type 1 a discount. With 3 products, positions 0 to 2 are type 0 and
   * positions from 3 on are type 1.
   */
  @Override public int getItemViewType(int position) {
    if (position < products.length()) {
      return 0;
    } else {
      return 1;
    }
  }
  
  /**
   * Discount indexes start after the products: with 3 products, position 4 reads discount 1.
   * Returns null when the array has no object at that index.
   */
  private JSONObject getDiscount(int position) {
    JSONObject element = null;
    try {
      element = discounts.getJSONObject(position - products.length());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return element;
  }
  
  private JSONObject getProduct(int position) {
    JSONObject element = null;
    try {
      element = products.getJSONObject(position);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return element;
  }
  
  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The inflater is created once, from the first parent, and reused for later rows.
    if (inflater == null) {
      inflater = LayoutInflater.from(parent.getContext());
    }
    
    if (viewType == 1) {
      View view = inflater.inflate(R.layout.list_item_cart_discount, parent, false);
      return new DiscountViewHolder(view, listener);
    } else {
      View view = inflater.inflate(R.layout.list_item_cart_product, parent, false);
      return new ProductViewHolder(view, listener);
    }
  }
  
  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder_, int position) {
    if (holder_ instanceof ProductViewHolder) {
      ProductViewHolder holder = (ProductViewHolder) holder_;
      
      JSONObject item = getProduct(position);
      // Binding first stores the item, so the buttons set up in the holder's constructor act on
      // this row's data.
      holder.bind(item);
      holder.nameText.setText(item.optString("Name" + languageSuffix));
      holder.priceText.setText(item.optString("PriceAfterDiscount") + item.optString("CurrencySign"));
      holder.detailsText.setText(item.optString("Desc"));
      holder.quantityText.setText(context.getString(R.string.format_quantity, item.optInt("ProductQTY")));
      
      // A CartState above zero hides delete and update, so such rows can only be tapped, not
      // edited or removed.
      if (item.optInt("CartState") > 0) {
        holder.deleteButton.setVisibility(View.GONE);
        holder.updateButton.setVisibility(View.GONE);
      } else {
        holder.deleteButton.setVisibility(View.VISIBLE);
        holder.updateButton.setVisibility(View.VISIBLE);
      }
      
      // The photo path is joined onto app.getAppId(), the same prefix the request URLs use. The
      // placeholder shows while loading, and the circular patch shows on failure.
      Picasso.with(context)
          .load(app.getAppId() + item.optString("Photo"))
          .fit()
          .centerCrop()
          .placeholder(R.drawable.empty_color_patch)
          .error(R.drawable.empty_color_patch_circular)
          .into(holder.image);
      
    } else if (holder_ instanceof DiscountViewHolder) {
      DiscountViewHolder holder = (DiscountViewHolder) holder_;
      
      JSONObject item = getDiscount(position);
      holder.bind(item);
      holder.nameText.setText(item.optString("Name"));
      holder.valueText.setText(item.optString("Value"));
      
      
    } else {
      // Reached only if a holder other than the two types created above is bound; it is logged,
      // not thrown.
      Timber.e(new RuntimeException(), "Unknown ViewHolder in class: %s", getClass().getSimpleName());
    }
  }
  
  /**
   * Static because it needs nothing from the adapter; its delete button reports the bound
   * discount.
   */
  public static class DiscountViewHolder extends RecyclerView.ViewHolder {
    private JSONObject item;
    public TextView nameText;
    public TextView valueText;
    
    
    public DiscountViewHolder(View v, final CartItemListener listener) {
      super(v);
      
      nameText = (TextView) v.findViewById(R.id.cart_discount_name);
      valueText = (TextView) v.findViewById(R.id.cart_discount_value);
      
      View deleteButton = v.findViewById(R.id.cart_discount_delete);
      deleteButton.setOnClickListener(new SafeClickListener() {
        @Override public void onSafeClick(View view) {
          listener.onDiscountDelete(item);
        }
      });
    }
    
    public void bind(JSONObject jsonObject) {
      item = jsonObject;
    }
  }
  
  /**
   * An inner class, so it can reach the adapter's members. Tapping the row reports the item, and
   * the two buttons ask for an update or a delete.
   */
  public class ProductViewHolder extends RecyclerView.ViewHolder {
    JSONObject item;
    
    ImageView image;
    TextView quantityText;
    TextView nameText;
    TextView priceText;
    TextView detailsText;
    
    View deleteButton;
    View updateButton;
    
    public ProductViewHolder(View view, final CartItemListener listener) {
      super(view);
      
      image = (ImageView) view.findViewById(R.id.cart_product_image);
      quantityText = (TextView) view.findViewById(R.id.cart_product_quantity);
      nameText = (TextView) view.findViewById(R.id.cart_product_name);
      priceText = (TextView) view.findViewById(R.id.cart_product_price);
      detailsText = (TextView) view.findViewById(R.id.cart_product_details);
      
      deleteButton = view.findViewById(R.id.cart_product_delete);
      deleteButton.setOnClickListener(new SafeClickListener() {
        @Override public void onSafeClick(View view) {
          // The current adapter position is sent with the item, so the listener can remove the
          // right row even after earlier rows have shifted it.
          listener.onDelete(item, ProductViewHolder.this.getAdapterPosition());
        }
      });
      
      updateButton = view.findViewById(R.id.cart_product_update);
      updateButton.setOnClickListener(new SafeClickListener() {
        @Override public void onSafeClick(View view) {
          listener.onUpdate(item);
        }
      });
      
      view.setOnClickListener(new SafeClickListener() {
        @Override public void onSafeClick(View view) {
          listener.onItemClick(item);
        }
      });
    }
    
    public void bind(JSONObject jsonObject) {
      item = jsonObject;
    }
  }
}
