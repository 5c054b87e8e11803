/*
 * Shows the current user's message thread with the server as a chat list. onCreate wires the views
 * and posts initRunnable after 200 ms. initRunnable builds the spinner and MessageAdapter and
 * starts pollRunnable, which fetches the whole list every 5 seconds while the handler exists. Sent
 * text first becomes a placeholder JSON object. It is appended to messageArray, tracked in
 * pendingMessages, shown at once and then posted, and the server's reply overwrites it at its
 * index. onResume and onPause start and stop polling and set app.licenseChecked; onDestroy cancels
 * both runnables and nulls the handler.
 */
package com.renvodor.common.MessageActivity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.app.VolleySingleton;
import com.renvodor.pharmacy.listeners.SortSpinnerAdapter;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.request.JsonArrayRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageActivity extends AppCompatActivity{
	private ListView listView;
	private MessageAdapter adapter;

	private CommonApplication app;
	private Context appContext;

	public int fragmentId;
	public LinearLayout header;
	LinearLayout progressLayout;
	TextView emptyView;
	TextView titleView;
	String title;
	LinearLayoutManager layoutManager;
	View fab;
	EditText chatEditText;
	/**
	 * Placeholders sent but not yet confirmed; while this list is non-empty, poll results are not
	 * applied to the screen.
	 */
	List pendingMessages = new ArrayList();
	Handler handler;
	Spinner categorySpinner;
	/**
	 * The first onItemSelected call, which a Spinner fires when it is set up, is swallowed so that
	 * it does not count as a user choice.
	 */
	private boolean ignoreNextSelection = true;
	public int selectedPosition = -1;
	/**
	 * Backing list shown by the adapter: replaced wholesale by a poll response, appended to by
	 * sendChatText, patched in place by postMessage.
	 */
	JSONArray messageArray = new JSONArray();
	int lastIndex = 0;

	ArrayList<Object> pendingItems = new ArrayList<Object>();
	/**
	 * Formats the placeholder's send time as 24-hour hours and minutes, e.g. a message sent at
	 * 2:05 pm shows "14:05".
	 */
	public static final SimpleDateFormat TIME_FORMAT = new java.text.SimpleDateFormat("HH:mm", Locale.ENGLISH);
    @Override
	protected void onCreate(Bundle savedInstanceState) {
    	appContext = getApplicationContext();
		app = ((CommonApplication) appContext);

		handler = new Handler();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

		getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.background));

        // Defaults to 8 when the intent carries no such extra.
        fragmentId = getIntent().getIntExtra("fragmentId", 8);

        listView = (ListView)this.findViewById(R.id.browser_sub_list_view);
		header = (LinearLayout)this.findViewById(R.id.header);
		chatEditText =(EditText) findViewById(R.id.chat_edit_text1);
		chatEditText.setTypeface(FontLoader.getLocalizedTypeface(appContext, "Regular"));
		fab = findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == fab) {
					sendChatText(chatEditText.getText().toString());
				}
				// The input is cleared after every tap, even when sendChatText rejects the text as
				// blank or the device is offline.
				chatEditText.setText("");
			}
		});
		setupToolbar();

		emptyView = (TextView)this.findViewById(R.id.empty_view_text);
		progressLayout = (LinearLayout)this.findViewById(R.id.linlaHeaderProgress);
		// Stays visible until a load or post response, or an error, hides it.
		progressLayout.setVisibility(View.VISIBLE);

		layoutManager = new LinearLayoutManager(this);
		layoutManager.setStackFromEnd(true);
		layoutManager.setReverseLayout(true);
		categorySpinner = (Spinner)findViewById(R.id.category_sort_spinner);

		// Adapter creation and the first poll are deferred to initRunnable; load responses that
		// arrive before the adapter exists are dropped.
		handler.postDelayed(initRunnable, 200);
    }

	public void setupToolbar() {
		title = getString(R.string.contact_us);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		setSupportActionBar(toolbar);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
		}
		toolbar.setNavigationOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
	}

	@Override
	public void onBackPressed() {

		finish();

	}

	public void loadMessages() {

		// GET of the user's full message list, built from the app's base address plus the UserID;
		// the server answers with a JSON array.
		String url = app.getAppId() +"restapi/getUserMsgs/"+ app.getUserInfoValue("UserID");
		CommonApplication.logDebug("MessageActivity", url);
		JsonArrayRequest request = new JsonArrayRequest<JSONArray>(Request.Method.GET, null, true, app,
                url, new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response) {
	                    try {
	                    	// Without an adapter the response is ignored entirely and the progress
	                    	// layout remains visible.
	                    	if (adapter!=null) {
	                    		if (response != null) {
	                    			emptyView.setVisibility(View.GONE);

	                        		// Replacing the list now would drop unconfirmed placeholders
	                        		// and shift the index that a pending postMessage will
	                        		// overwrite.
	                        		if (pendingMessages.size() == 0) {
	                    	            messageArray = response;
	                    				adapter.setMessages(response);
	                    				adapter.notifyDataSetChanged();
	                        		}
	                    		}

								progressLayout.setVisibility(View.GONE);
	                    	}
	                    }
	                    catch (Exception e) {
	                        CommonApplication.logDebug("MessageActivity", e.getMessage());

	                    }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// The no-connection text appears only when offline and nothing has been
                    	// loaded yet; other errors just hide the progress layout.
                    	if (!app.isNetworkAvailable()) {
							if (messageArray.length() == 0) {
								emptyView.setText(R.string.no_internet_connection);
								emptyView.setVisibility(View.VISIBLE);
							}
						}
						progressLayout.setVisibility(View.GONE);
                    }
                });

		VolleySingleton.getInstance(app).addToRequestQueue(request);
	}
	/**
	 * Sends the text as the form field MessageDetails; message must be the same placeholder
	 * instance that was added to pendingMessages, and position is its index in messageArray.
	 */
	public void postMessage(String messageDetails, final JSONObject message, final int position) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("MessageDetails", messageDetails);

		String url = app.getAppId() +"restapi/setUserMsg/"+ app.getUserInfoValue("UserID");

		JsonArrayRequest request = new JsonArrayRequest<>(Request.Method.POST, params, true, app,
				url, new Response.Listener<JSONArray>()
				{
					@Override
					public void onResponse(JSONArray response) {
						try {
							if (adapter!=null) {
								if (response != null) {
									emptyView.setVisibility(View.GONE);

									// This index is still valid because polls do not replace
									// messageArray while the placeholder is in pendingMessages.
									messageArray.put(position, response.getJSONObject(0));
									adapter.setMessages(messageArray);
									adapter.notifyDataSetChanged();
									pendingMessages.remove(message);
								}

								progressLayout.setVisibility(View.GONE);
								canSend = true;
							}
						}
						catch (Exception e) {
							CommonApplication.logDebug("MessageActivity", e.getMessage());

						}
					}
				}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The placeholder leaves pendingMessages but stays in messageArray, so once no
				// other sends are pending, the next poll replaces the list without it unless the
				// server stored it.
				pendingMessages.remove(message);
				if (!app.isNetworkAvailable()) {
					if (messageArray.length() == 0) {
						emptyView.setText(R.string.no_internet_connection);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
				progressLayout.setVisibility(View.GONE);
			}
		});

		VolleySingleton.getInstance(app).addToRequestQueue(request);
	}

	@Override
	protected void onDestroy() {
		// licenseChecked is true only between onResume and onPause or onDestroy.
		app.licenseChecked = false;
		handler.removeCallbacks(pollRunnable);
		handler.removeCallbacks(initRunnable);

		super.onDestroy();

		// Nulling the handler stops pollRunnable from re-posting itself if a run was already under
		// way.
		releaseHandler();
	}

	public void releaseHandler() {

		handler = null;
		System.gc();
	}
	@Override
    public void onResume() {
		super.onResume();

		// The handler is null only after onDestroy.
		if (handler != null) {
			handler.removeCallbacks(pollRunnable);

	        // Removing first keeps a single poll chain; polling restarts 1 s after the screen
	        // resumes.
	        handler.postDelayed(pollRunnable, 1000);

			app.licenseChecked = true;
		}
    }
    @Override
	protected void onPause() {

		// No null check is needed because onPause always precedes onDestroy.
		handler.removeCallbacks(pollRunnable);
		app.licenseChecked = false;
		super.onPause();

		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	private Runnable initRunnable = new Runnable() {
		@Override
		public void run() {
			setupSpinner();
			adapter = new MessageAdapter(appContext, messageArray, MessageActivity.this);

			listView.setAdapter(adapter);

			// Cancels the poll that onResume queued for 1 s and starts one now, so only one chain
			// runs.
			handler.removeCallbacks(pollRunnable);
			handler.postDelayed(pollRunnable, 0);
		}
	};

	// Reloads the messages every 5 seconds until the handler is released
	private Runnable pollRunnable = new Runnable() {
		@Override
		public void run() {

			if (handler!=null) {
				loadMessages();

				// Re-posting itself makes one chain run about every 5000 ms.
				handler.postDelayed(this, 5000);
			}
		}
	};
	boolean canSend = true;
	/**
	 * Offline shows a toast; whitespace-only text is ignored.
	 */
	private void sendChatText(String text) {
		int position = 0;
		if (app.isNetworkAvailable()) {
			if (text.trim().length() != 0) {
				canSend = false;
				final JSONObject message = new JSONObject();
				try {
					message.put("MessageID", "");
					message.put("FromID", app.getUserInfoValue("UserID"));
					message.put("FromType", "P");
					message.put("MessageDetails", text);
					// MessageState "2" makes the adapter show the clock icon, and the empty
					// ReplyedByUserID marks the message as outgoing.
					message.put("MessageState", "2");
					message.put("InsertDate", "0000-00-00 00:00");
					message.put("SendTime", TIME_FORMAT.format(new Date().getTime()));
					message.put("StateLogo", "2");
					message.put("ReplyedByUserID", "");

					pendingMessages.add(message);
					messageArray.put(message);

					// Index of the just-appended placeholder, e.g. with 5 messages already loaded
					// it is 4.
					position = messageArray.length() - 1;
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The message is posted only once initRunnable has created the adapter.
				if (adapter != null) {
					adapter.setMessages(messageArray);
					adapter.notifyDataSetChanged();
					scrollToBottom();
					postMessage(text, message, position);
				}
			}
		} else {
			Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show();
		}
	}

	public void scrollToBottom() {
		// Posting defers the selection until the list has processed notifyDataSetChanged.
		listView.post(new Runnable() {
			@Override
			public void run() {
				// Selects the last row, e.g. index 4 when there are 5 messages.
				listView.setSelection(adapter.getCount() - 1);
			}
		});
	}

	private void setupSpinner() {
		SortSpinnerAdapter sortAdapter = new SortSpinnerAdapter(this, 8);
		categorySpinner.setAdapter(sortAdapter);

		// Clearing first ensures that only the new listener stays attached.
		categorySpinner.setOnItemSelectedListener(null);
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
				if (ignoreNextSelection) {
					ignoreNextSelection = false;
				} else {
					timber.log.Timber.d("Selected pos: %d", position);
					
					// selectedPosition starts at -1, so the first real choice always triggers a
					// reload; reselecting the same entry does nothing.
					if (position != selectedPosition) {
						timber.log.Timber.d("OnItemSelected change");
						progressLayout.setVisibility(View.VISIBLE);
						selectedPosition = position;
						loadMessages();
					} else {
						timber.log.Timber.d("OnItemSelected no change");
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				timber.log.Timber.d("OnNothingSelected - no change");
			}
		});
	}
}
