/*
 * A dialog that lets the user change a cart product's quantity, from 1 to 15, and its note, then
 * posts the change to the server. newInstance stores the product JSON in the arguments, and
 * onCreate rebuilds item from them, so a recreated dialog still has it. Saving shows the progress
 * view and sends a tagged request. Every outcome reports to the DownloadCallback if one is set,
 * then dismisses the dialog; onDestroy cancels requests still pending.
 */
package com.renvodor.pharmacy.CartActivity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.CacheStringRequest;
import com.renvodor.common.request.DownloadCallback;
import com.renvodor.pharmacy.R;
import com.renvodor.pharmacy.Product.ProductKey;
import com.renvodor.pharmacy.listeners.TextSpinnerAdapter;
import com.renvodor.pharmacy.callbacks.SafeClickListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class UpdateCartItemDialog extends DialogFragment {
  /**
   * Set by newInstance, or taken from the activity in onCreate when it was lost.
   */
  private DownloadCallback listener;
  
  private View progressView;
  private View contentView;
  
  private JSONObject item;
  private Spinner quantitySpinner;
  private TextInputLayout detailsWrapper;
  public CommonApplication app;
  
  /**
   * Logs and returns null for a null item, so callers must check before showing the dialog; the
   * listener may be null.
   */
  public static UpdateCartItemDialog newInstance(JSONObject item,
                                                 DownloadCallback listener) {
    UpdateCartItemDialog fragment = null;
    if (item == null) {
      Timber.e(new RuntimeException(), "Created UpdateCartItemDialogFragment with null parameters.");
    } else {
      fragment = new UpdateCartItemDialog();
      fragment.item = item;
      fragment.listener = listener;
      Bundle args = new Bundle();
      // The item is saved as a string because a Bundle cannot hold a JSONObject directly; onCreate
      // parses it back.
      args.putString("Item", item.toString());
      fragment.setArguments(args);
    }
    return fragment;
  }
  
  @Override public void onCreate(Bundle savedInstanceState) {
    app = (CommonApplication) getActivity().getApplicationContext();
    super.onCreate(savedInstanceState);
    // A fragment that the system recreated keeps its item in the arguments and reports to its
    // activity when that is a DownloadCallback.
    try {
      // Replaces the object given to newInstance with a fresh one parsed from the arguments. On a
      // parse error, item keeps whatever it held before.
      item = new JSONObject(getArguments().getString("Item"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (listener == null && getActivity() instanceof DownloadCallback) {
      listener = (DownloadCallback) getActivity();
    }
    
    // STYLE_NO_TITLE and the theme without an action bar together leave only the custom layout.
    setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_NoActionBar_MinWidth);
  }
  
  @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // The transparent window background lets the layout's own background and shape show.
    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    dialog.getWindow().setWindowAnimations(R.style.dialogFragmentAnimation);
    return dialog;
  }
  
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Timber.d("%s - OnCreateView", getClass().getSimpleName());
    
    // inflate the content of the custom dialog
    View view = inflater.inflate(R.layout.fragment_update_cart_item, container, false);
    // init the dialog
    
    TextView titleText = (TextView) view.findViewById(R.id.dialog_update_cart_item_title);
    // As in the cart list, the language code is appended to "Name", so the title uses the
    // localized product name.
    titleText.setText(item.optString("Name" + CommonApplication.getLanguageCode(getActivity())));
    
    progressView = view.findViewById(R.id.dialog_update_cart_item_progress);
    contentView = view.findViewById(R.id.dialog_update_cart_item_content);
    
    detailsWrapper = (TextInputLayout) view.findViewById(R.id.details_wrapper);
    detailsWrapper.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
    EditText detailsEditText = (EditText) view.findViewById(R.id.details_et);
    detailsEditText.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
    
    Button saveCartItemButton = (Button) view.findViewById(R.id.dialog_update_cart_item_save_btn);
    saveCartItemButton.setTypeface(FontLoader.getLocalizedTypeface(app, "Regular"));
    saveCartItemButton.setOnClickListener(new SafeClickListener() {
      @Override public void onDebouncedClick(View v) {
        // The spinner is assigned further down in onCreateView, so it is normally present by the
        // time the button is clicked.
        if (quantitySpinner != null) {
          ProductKey quantityObj = (ProductKey) quantitySpinner.getSelectedItem();
          Timber.d("Quantity: %s", quantityObj);
          if (quantityObj != null) {
            // The selected entry's id is sent as the new quantity; getQuantityItems builds each
            // entry from the count it shows.
            sendUpdate(quantityObj.getProductId());
          } else {
            Timber.e(new RuntimeException(), "Cannot obtain info about edited cart item.");
            Toast.makeText(getActivity(), R.string.Internal_error_reload_cart_please, Toast.LENGTH_SHORT).show();
            dismiss();
          }
        } else {
          Timber.e(new NullPointerException(), "Null spinners in editing item in cart");
          Toast.makeText(getActivity(), R.string.Internal_error_reload_cart_please, Toast.LENGTH_SHORT).show();
          dismiss();
        }
        
        // The keyboard is hidden after every save attempt, including the error paths that dismiss.
        if (getActivity().getCurrentFocus() != null) {
          InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
          inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
      }
      
      @Override public void onDebouncedClickWithData(View v, JSONObject data) {
      }
    });
    
    view.findViewById(R.id.dialog_update_cart_item_cancel_btn).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
      }
    });
    
    TextSpinnerAdapter quantityAdapter = new TextSpinnerAdapter(getActivity(), getQuantityItems());
    quantitySpinner = (Spinner) view.findViewById(R.id.dialog_update_cart_item_quantity_spin);
    quantitySpinner.setAdapter(quantityAdapter);
    // ProductQTY counts from 1 while positions count from 0. A quantity of 3 selects position 2,
    // and a missing or zero quantity selects 0. A quantity of 20 exceeds the last position, 14, so
    // it is only logged and the spinner stays on its first entry.
    int quantityPosition = item.optInt("ProductQTY", 0) - 1;
    if (quantityPosition < 0) {
      quantityPosition = 0;
    }
    if (quantityPosition > quantitySpinner.getCount() - 1) {
      Timber.e(new RuntimeException(), "More item quantity that can be. Quantity: %d, max: %d",
          quantityPosition + 1, quantitySpinner.getCount());
    } else {
      quantitySpinner.setSelection(quantityPosition);
    }
    
    // The existing note is filled in, so saving without edits sends it back unchanged.
    CommonApplication.setInputText(detailsWrapper, item.optString("ProductNote"));
    
    // The content starts visible; showProgress(true) hides it only once a save is sent.
    showProgress(false);
    return view;
  }
  
  private List<ProductKey> getQuantityItems() {
    List<ProductKey> quantityItems = new ArrayList<>();
    // A fixed range of 15 entries labelled "1x" to "15x"; quantities above that cannot be chosen
    // here.
    for (int i = 1; i <= 15; i++) {
      quantityItems.add(new ProductKey(i, i + "x"));
    }
    return quantityItems;
  }
  
  @Override public void onPause() {
    // Hides the keyboard so it does not stay open over the activity after the dialog goes away.
    if (getActivity().getCurrentFocus() != null) {
      InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
      inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
    }
    super.onPause();
  }
  
  private void sendUpdate(int quantity) {
    // The progress view replaces the form until a callback below dismisses the dialog.
    showProgress(true);
    Map<String, String> params = new HashMap<>();
    try {
      // If the stored user info is not valid JSON, the catch skips the remaining entries and the
      // request is sent with only those already added.
      params.put("UserID", new JSONObject(CommonApplication.getUserInfo()).optString("UserID"));
      params.put("CartID", item.optString("CartID"));
      params.put("ProductID", item.optString("ID"));
      params.put("ProductQTY", String.valueOf(quantity));
      params.put("ProductNote", CommonApplication.getInputText(detailsWrapper));
    } catch (JSONException e) {
      e.printStackTrace();
    }
    
    String url = app.getAppId() + "restapi/updateProductsCart";
  
    // Sent as a POST with the params above; both listeners end by hiding the progress and
    // dismissing the dialog.
    CacheStringRequest request =
        new CacheStringRequest<>(Method.POST, params, true, app, url,
            new Response.Listener<String>() {
          @Override public void onResponse(String response) {
            try {
              CommonApplication.logDebug("CartUpdateDialogFragment", response);
              JSONObject  obj = new JSONObject(response);
              // A "state" of "1" counts as success and is reported through onDownloadProgress(0L).
              // Any other value, or a body that is not JSON, goes to onDownloadStatus with a null
              // error.
              if (obj.optString("state").equals("1")) {
                if (listener != null) {
                  listener.onDownloadProgress(0L);
                }
                showProgress(false);
                // dismissAllowingStateLoss is used because the answer may arrive after the
                // activity has saved its state, when a plain dismiss would throw.
                dismissAllowingStateLoss();
                
              } else {
                if (listener != null) {
                  listener.onDownloadStatus(null, 0);
                }
                showProgress(false);
                dismissAllowingStateLoss();
              }
            } catch (JSONException e) {
              e.printStackTrace();
              if (listener != null) {
                listener.onDownloadStatus(null, 0);
              }
              showProgress(false);
              dismissAllowingStateLoss();
            }
          }
          
        },
            new Response.ErrorListener() {
              @Override public void onErrorResponse(VolleyError error) {
                if (listener != null) {
                  // The Volley error is passed on, so the callback can tell a failed request from
                  // a rejected update, which arrives with null.
                  listener.onDownloadStatus(error, 0);
                }
                showProgress(false);
                dismissAllowingStateLoss();
              }
            });
    
    // Access the RequestQueue through the singleton class.
    VolleySingleton.getInstance(app).addToRequestQueueWithTag(request, "update_cart_item_requests");
  }
  
  @Override public void onDestroy() {
    // Cancelled requests get no callbacks, so nothing touches the views after the dialog is
    // destroyed. A stopped dialog still gets its answer.
    VolleySingleton.getInstance(app).getRequestQueue().cancelAll("update_cart_item_requests");
    super.onDestroy();
  }
  
  @Override public void onDetach() {
    super.onDetach();
  }
  
  /**
   * INVISIBLE keeps the form's space, so the dialog does not resize while the progress view is
   * shown.
   */
  private void showProgress(boolean show) {
    if (show) {
      progressView.setVisibility(View.VISIBLE);
      contentView.setVisibility(View.INVISIBLE);
    } else {
      progressView.setVisibility(View.GONE);
      contentView.setVisibility(View.VISIBLE);
    }
  }
}
