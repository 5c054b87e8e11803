/*
 * Callbacks the cart adapter fires for row taps, update and delete buttons, and discount removal.
 */
package com.renvodor.pharmacy.CartActivity;

import org.json.JSONObject;

public interface CartItemListener {
  void onItemClick(JSONObject item);
  
  void onUpdate(JSONObject item);
  
  void onDelete(JSONObject item, int position);
  
  void onDiscountDelete(JSONObject item);
}
