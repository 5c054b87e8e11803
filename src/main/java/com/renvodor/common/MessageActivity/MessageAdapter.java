/*
 * Draws each message in a JSON array as a chat bubble, choosing the layout by whether
 * ReplyedByUserID is empty. Rows with an empty value are outgoing and show a delivery-status icon,
 * and all others are incoming. getItemViewType applies the same test, so the ListView recycles a
 * row only into the same layout, and the cast of the tag to its holder type holds. The array is
 * held by reference and swapped through setMessages; all rows are disabled.
 */
package com.renvodor.common.MessageActivity;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageAdapter extends BaseAdapter {
	HashMap itemCache = new HashMap();
	private final int TYPE_OUTGOING = 0;
	private final int TYPE_INCOMING = 1;

	private int lastViewType = -1;
	private JSONArray messages;
	CommonApplication app;

	Context context;
	Activity activity;
	/**
	 * Caches the row's child views in the convertView tag, so rebinding skips findViewById.
	 */
	private class OutgoingHolder {
		public TextView messageView;
		public TextView timeView;
		public ImageView statusIcon;
		public View bubble;
	}
	
	private class IncomingHolder {
		public TextView messageView;
		public TextView timeView;
		public View bubble;
	}
	
	public MessageAdapter(final Context context, JSONArray messages, final Activity activity) {
		this.messages = messages;

		this.context = context;
		this.activity = activity;

		this.app = (CommonApplication) context.getApplicationContext();
	}
	
	/**
	 * Only swaps the reference; the caller must call notifyDataSetChanged for the list to redraw.
	 */
	public void setMessages(JSONArray messages){
		this.messages = messages;
	}
	
	@Override
	public int getCount() {
		return messages.length();
	}
	
	@Override
	public Object getItem(int position) {
		// Returns null when the position holds no JSON object.
		JSONObject json = null;
		try {
			json = messages.getJSONObject(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return json;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject json = (JSONObject)getItem(position);
		// no replier set: the message is the user's own outgoing one
		if (json.optString("ReplyedByUserID").equals("")) {
			OutgoingHolder holder = null;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(this.activity).inflate(R.layout.chat_user2_item,null, false);
				holder = new OutgoingHolder();
				holder.messageView = (TextView) convertView.findViewById(R.id.textview_message);
				holder.timeView = (TextView) convertView.findViewById(R.id.textview_time);
				holder.statusIcon = (ImageView) convertView.findViewById(R.id.user_reply_status);
				holder.bubble = convertView.findViewById(R.id.outgoing_layout_bubble);
				convertView.setTag(holder);
			} else {
				holder = (OutgoingHolder) convertView.getTag();
			}

			holder.messageView.setText(json.optString("MessageDetails"));
			holder.timeView.setText(json.optString("SendTime"));
			// optInt also parses string values, so "1" shows the read icon and "0" or a missing
			// state shows the server receipt; anything else, such as a placeholder's "2", shows
			// the clock.
			if (json.optInt("MessageState") == 1){

				holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.message_got_read_receipt_from_target));
			}
			else if (json.optInt("MessageState")==0) {
				holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.message_got_receipt_from_server));
			}
			else {
				holder.statusIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_access_time));
			}
			// Stores the message id on the bubble under the R.string.ID key; it is empty for
			// unconfirmed placeholders.
			holder.bubble.setTag(R.string.ID, json.optString("MessageID"));
		} else {
			IncomingHolder holder = null;
			
			if (convertView == null) {
				convertView = LayoutInflater.from(this.activity).inflate(R.layout.chat_user1_item,null, false);
				holder = new IncomingHolder();
				holder.messageView = (TextView) convertView.findViewById(R.id.textview_message);
				holder.timeView = (TextView) convertView.findViewById(R.id.textview_time);
				holder.bubble = convertView.findViewById(R.id.incoming_layout_bubble);
				convertView.setTag(holder);
			} else {
				holder = (IncomingHolder)convertView.getTag();
			}
			
			holder.messageView.setText(json.optString("MessageDetails"));
			holder.timeView.setText(json.optString("SendTime"));
			holder.bubble.setTag(R.string.ID, json.optString("MessageID"));
		}
		
		return convertView;
	}
	
	@Override
	public int getViewTypeCount() {
		// Two types, matching TYPE_OUTGOING (0) and TYPE_INCOMING (1).
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// If lookup fails, it stays AdapterView.ITEM_VIEW_TYPE_IGNORE, so that row's view is not
		// recycled.
		int type = AdapterView.ITEM_VIEW_TYPE_IGNORE;
		JSONObject json;
		try {
			json = messages.getJSONObject(position);
			// This must be the same test that getView uses, or a recycled view of the wrong layout
			// would fail the holder cast.
			type = json.optString("ReplyedByUserID").equals("") ? TYPE_OUTGOING : TYPE_INCOMING;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return type;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Every row is disabled, so rows cannot be selected or highlighted.
		return false;
	}
	
}
