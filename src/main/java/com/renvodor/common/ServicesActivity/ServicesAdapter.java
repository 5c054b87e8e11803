/*
 * Shows a JSONArray of row objects in a RecyclerView and picks one of seven row layouts for each
 * row from the object's "Type" value, 0 to 6. getItemViewType reads that value and
 * onCreateViewHolder inflates the matching layout and holder. onBindViewHolder then casts the
 * holder back and passes it to the bind method for its type, which stores the row object in the
 * holder and copies its fields into the views. On a tap, holders of types 0, 1, 3, 4 and 5 pass
 * their stored object to itemClickListener, while survey rows report answer changes to
 * answerListener. Each constructor sets only one of these two listeners, and the bind methods
 * share the row array, the language suffix and the user id.
 */
package com.renvodor.common.ServicesActivity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.font.FontLoader;
import com.renvodor.common.listener.DebouncedClickListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServicesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Row objects in display order. A null array shows as an empty list. Each entry is fetched
     * with getJSONObject, so an entry that is not an object gets type -1 and its bind stops at the
     * first line.
     */
    private JSONArray items;
    private CommonApplication app;
    private boolean initialized = false;
    private int itemWidth;
    private int imageWidth;
    boolean enabled=false;
    /**
     * Appended to "Name" to build the title key for rtl and rating rows, so each language reads
     * its own field of the row object.
     */
    String languageSuffix;
    /**
     * Set only by the click-listener constructor, from the UserID of the stored user info. It
     * stays -1 when there is no user info or the info fails to parse, and it becomes 0 when the
     * info has no UserID, because optInt returns 0 for a missing key.
     */
    private int userId=-1;

    /**
     * Replaces the array reference only. RecyclerView redraws nothing until the caller also calls
     * one of the adapter's notify methods.
     */
    public void setItems(JSONArray items) {
        this.items = items;
    }

    /**
     * Builds an adapter whose tappable rows (types 0, 1, 3, 4 and 5) send their row object to
     * listener. answerListener stays unset on this path.
     */
    public ServicesAdapter(Context context, JSONArray items, int gridColumns, DebouncedClickListener listener) {
        this.items = items;
        this.context = context;
        this.app = (CommonApplication) this.context.getApplicationContext();
        this.itemClickListener = listener;
        // Each cell gets an equal share of the full screen width, for example 1080 px over 3
        // columns gives 360 px. gridColumns must be above zero or this division throws.
        this.itemWidth = Resources.getSystem().getDisplayMetrics().widthPixels / gridColumns;
        this.imageWidth=itemWidth;
        try {
            // The stored user info is a JSON string. A parse failure is printed and leaves userId
            // at -1, so no consultation row is coloured as the user's own.
            if(CommonApplication.getUserInfo()!=null) {
                JSONObject userObject = new JSONObject(CommonApplication.getUserInfo());
                userId=userObject.optInt("UserID");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Read once here. Every later bind reuses this value.
        languageSuffix = CommonApplication.getLanguageCode(context);
    }




    /**
     * Receives the tapped view and the row's JSONObject. Only the first constructor assigns it.
     */
    DebouncedClickListener itemClickListener;
    /**
     * Receives survey answer changes. Only the second constructor assigns it.
     */
    OnAnswerListener answerListener;
    /**
     * Builds an adapter for survey rows (type 2), whose radio choices go to listener. This
     * constructor does not parse user info, so userId stays -1, and it leaves itemClickListener
     * unset.
     */
    public ServicesAdapter(Context context, JSONArray items, int gridColumns, OnAnswerListener listener) {
        this.items = items;
        this.context = context;
        this.app = (CommonApplication) this.context.getApplicationContext();
        this.answerListener = listener;
        this.itemWidth = Resources.getSystem().getDisplayMetrics().widthPixels / gridColumns;
        this.imageWidth=itemWidth;

        languageSuffix = CommonApplication.getLanguageCode(context);
    }

    public class RtlViewHolder extends RecyclerView.ViewHolder {
        public JSONObject item;
        public ImageView iconView;
        public TextView titleText;
        public TextView subtitleText;
        public LinearLayout detailsLayout;


        public RtlViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            titleText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subtitleText = (TextView) itemView.findViewById(R.id.listViewSubTitleText);
            detailsLayout = (LinearLayout) itemView.findViewById(R.id.listViewDetialesItem);

            // The listener reads the item field at tap time, not when the holder is built. It
            // therefore reports whatever object the last bind stored through setItem.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onSafeClickWithData(view, item);
                }
            });

        }

        /**
         * Each bind method calls this first, so taps and answer callbacks carry the row now on
         * screen and not one from before the holder was recycled.
         */
        public void setItem(JSONObject item) {
            this.item = item;
        }
    }

    public class RatingViewHolder extends RecyclerView.ViewHolder {
        public JSONObject item;
        public TextView titleText;
        public ImageView iconView;
        public RatingBar ratingBar;


        public RatingViewHolder(View itemView) {
            super(itemView);

            titleText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            iconView = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            ratingBar = (RatingBar) itemView.findViewById(R.id.rating_bar);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onSafeClickWithData(view, item);
                }
            });

        }

        public void setItem(JSONObject item) {
            this.item = item;
        }
    }

    public class StateViewHolder extends RecyclerView.ViewHolder {
        public JSONObject item;
        public ImageView iconView;
        public TextView titleText;
        public TextView subtitleText;
        public LinearLayout detailsLayout;


        public StateViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            titleText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subtitleText = (TextView) itemView.findViewById(R.id.listViewSubTitleText);
            detailsLayout = (LinearLayout) itemView.findViewById(R.id.listViewDetialesItem);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onSafeClickWithData(view, item);
                }
            });

        }

        public void setItem(JSONObject item) {
            this.item = item;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public JSONObject item;
        public ImageView iconView;
        public TextView headerText;
        public TextView titleText;
        public TextView subtitleText;
        public LinearLayout detailsLayout;
        public LinearLayout headerDetailsLayout;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.listViewLeftIcon);
            headerText = (TextView) itemView.findViewById(R.id.listViewTitleTextHeader);
            titleText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subtitleText = (TextView) itemView.findViewById(R.id.listViewSubTitleText);
            detailsLayout = (LinearLayout) itemView.findViewById(R.id.listViewDetialesItem);
            headerDetailsLayout = (LinearLayout) itemView.findViewById(R.id.listViewDetialesItemHeader);

            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemClickListener.onSafeClickWithData(view, item);
                }
            });

        }

        public void setItem(JSONObject item) {
            this.item = item;
        }
    }

    public class SurveyViewHolder extends RecyclerView.ViewHolder {
        public JSONObject item;
        public TextView questionText;
        public TextView subtitleText;
        public RadioGroup answerGroup;
        public LinearLayout detailsLayout;


        public SurveyViewHolder(View itemView) {
            super(itemView);

            answerGroup = (RadioGroup) itemView.findViewById(R.id.welcome_radio_group);
            questionText = (TextView) itemView.findViewById(R.id.listViewTitleText);
            subtitleText = (TextView) itemView.findViewById(R.id.listViewSubTitleText);
            detailsLayout = (LinearLayout) itemView.findViewById(R.id.listViewDetialesItem);

            // Order matters here. ColorStateList uses the first state set that matches, so an
            // unchecked button gets dark gray and a checked one gets its own colour below.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };

            int[] colors = new int[]{
                    Color.DKGRAY,
                    context.getResources().getColor(R.color.cat_green)
            };
            ColorStateList colorStateList = new ColorStateList(states, colors);
            // When checked, positive is tinted cat_green, normal md_blue_700 and negative cat_red.
            // Each button needs its own ColorStateList because only the checked colour differs.
            AppCompatRadioButton positiveBtn = (AppCompatRadioButton) itemView.findViewById(R.id.positive_radio);
            positiveBtn.setSupportButtonTintList(colorStateList);
            // All three buttons get the same font, loaded from assets through the application
            // object.
            positiveBtn.setTypeface(FontLoader.loadFromAssets(app ,"NotoKufiArabic-Regular"));


            states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };

            colors = new int[]{
                    Color.DKGRAY,
                    context.getResources().getColor(R.color.md_blue_700)
            };
            colorStateList = new ColorStateList(states, colors);
            AppCompatRadioButton normalBtn = (AppCompatRadioButton) itemView.findViewById(R.id.normal_radio);
            normalBtn.setSupportButtonTintList(colorStateList);
            normalBtn.setTypeface(FontLoader.loadFromAssets(app ,"NotoKufiArabic-Regular"));

            states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked}  // checked
            };

            colors = new int[]{
                    Color.DKGRAY,
                    context.getResources().getColor(R.color.cat_red)
            };
            colorStateList = new ColorStateList(states, colors);
            AppCompatRadioButton negativeButton = (AppCompatRadioButton) itemView.findViewById(R.id.negative_radio);
            negativeButton.setSupportButtonTintList(colorStateList);
            negativeButton.setTypeface(FontLoader.loadFromAssets(app ,"NotoKufiArabic-Regular"));

            // Maps the checked button to an answer score: positive 2, normal 1, negative 0, the
            // same scale bindSurveyViewHolder reads from SurveyAnswer. RadioGroup also calls this
            // when bind uses check(), so binding a row can send its stored answer back to
            // answerListener with the current adapter position. clearCheck passes -1, which
            // matches no branch and sends nothing.
            answerGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int id) {
                    if(id == R.id.positive_radio)
                        answerListener.onAnswerChanged(item,getAdapterPosition() ,2);
                    else if(id == R.id.normal_radio)
                        answerListener.onAnswerChanged(item,getAdapterPosition() ,1);
                    else if(id == R.id.negative_radio)
                        answerListener.onAnswerChanged(item,getAdapterPosition() ,0);
                }
            });

        }

        public void setItem(JSONObject item) {
            this.item = item;
        }
    }


    public class NotificationViewHolder extends RecyclerView.ViewHolder {

        public JSONObject item;

        public ImageView iconView;
        public TextView titleText;
        public TextView downloadButton;
        public TextView statusText;


        public NotificationViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView) itemView.findViewById(R.id.ivIcon);
            titleText = (TextView) itemView.findViewById(R.id.tvName);
            downloadButton = (TextView) itemView.findViewById(R.id.btnDownload);
            statusText = (TextView) itemView.findViewById(R.id.tvStatus);
            // In notification rows only the download label takes taps, and the row itself has no
            // click listener. The label is hidden when the row's URL is empty.
            downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Any exception thrown while handling the tap is printed here and does not
                    // reach the framework.
                    try {
                        itemClickListener.onSafeClickWithData(view, item);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        public void setItem(JSONObject item) {
            this.item = item;
        }
    }
    public class ConsultationViewHolder extends RecyclerView.ViewHolder {
        public JSONObject item;

        public TextView askText;
        public TextView replyText;
        public TextView askTimeText;
        public TextView replyTimeText;
        public ImageView replyStatusIcon;
        public LinearLayout incomingBubble;
        public LinearLayout outgoingBubble;


        public ConsultationViewHolder(View itemView) {
            super(itemView);

            askText = (TextView) itemView.findViewById(R.id.textview_message_ask);
            replyText = (TextView) itemView.findViewById(R.id.textview_message);
            askTimeText = (TextView) itemView.findViewById(R.id.textview_time_ask);
            replyTimeText = (TextView) itemView.findViewById(R.id.textview_time);
            replyStatusIcon= (ImageView) itemView.findViewById(R.id.user_reply_status);
            incomingBubble = (LinearLayout) itemView.findViewById(R.id.incoming_layout_bubble);
            outgoingBubble = (LinearLayout) itemView.findViewById(R.id.outgoing_layout_bubble);

            incomingBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            outgoingBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

        public void setItem(JSONObject item) {
            this.item = item;
        }
    }

    @Override
    public int getItemCount() {
        if (items != null) return items.length();
        else return 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the row's "Type" field. A missing field gives 0, an rtl row, and an entry that is
        // not a JSON object gives -1.
        int type=-1;
        try {
            type=items.getJSONObject(position).optInt("Type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        View inflatedView;
        // Maps each viewType from getItemViewType to a layout and holder: 0 rtl, 1 rating, 2
        // survey, 3 state, 4 state with header, 5 notification, 6 consultation.
        switch (viewType) {
            case 0: inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_rtl, null);
                viewHolder = new RtlViewHolder(inflatedView);
                break;

            case 1: inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_rate, null);
                viewHolder = new RatingViewHolder(inflatedView);
                break;


            case 2: inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_survey, null);
                viewHolder = new SurveyViewHolder(inflatedView);
                break;

            case 3: inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_with_state, null);
                viewHolder = new StateViewHolder(inflatedView);
                break;


            case 4: inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_with_state_header, null);
                viewHolder = new HeaderViewHolder(inflatedView);
                break;

            case 5: inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_notifications, null);
                viewHolder = new NotificationViewHolder(inflatedView);
                break;



            case 6: inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.consultation_reply_item, null);
                viewHolder= new ConsultationViewHolder(inflatedView);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // holder.getItemViewType() returns the type the holder was created for, and that type
        // matches the class chosen in onCreateViewHolder, so each cast below holds.
        switch (holder.getItemViewType()) {
            case 0: bindRtlViewHolder((RtlViewHolder) holder, position);
                break;

            case 1: bindRatingViewHolder((RatingViewHolder) holder, position);
                break;

            case 2: bindSurveyViewHolder((SurveyViewHolder) holder, position);
                break;

            case 3: bindStateViewHolder((StateViewHolder) holder, position);
                break;

            case 4: bindHeaderViewHolder((HeaderViewHolder) holder, position);
                break;

            case 5: bindNotificationViewHolder((NotificationViewHolder) holder, position);
                break;

            case 6: bindConsultationViewHolder((ConsultationViewHolder) holder, position);
                break;

        }

    }


    public void bindRtlViewHolder(RtlViewHolder holder, int position) {
        try {
            // A JSONException from any get call is caught at the end. Fields set before the
            // failing call keep their new values, and later views keep what the recycled holder
            // last showed.
            final JSONObject item = items.getJSONObject(position);
            holder.setItem(item);

            // The title key is "Name" followed by languageSuffix. getString throws if the row
            // lacks that key, which skips the photo and subtitle.
            holder.titleText.setText(item.getString("Name" + languageSuffix));

            // PhotoType 1 means Photo names a drawable bundled with the app, which is resolved to
            // a resource id. Any other value, including a missing one, loads the string
            // app.getAppId() + Photo.
            if (item.optInt("PhotoType", 0) == 1) {
                // Both branches crop the image to 250 by 250 px and show the same empty circular
                // patch while loading and on failure.
                Picasso.with(context).load(CommonApplication.getDrawableId(context, item.getString("Photo"))).resize(250, 250).centerCrop().
                        placeholder(R.drawable.empty_color_patch_circular).
                        error(R.drawable.empty_color_patch_circular).
                        into(holder.iconView);
            } else {
                Picasso.with(context).load(app.getAppId() + item.optString("Photo")).resize(250, 250).centerCrop().
                        placeholder(R.drawable.empty_color_patch_circular).
                        error(R.drawable.empty_color_patch_circular).
                        into(holder.iconView);
            }

            // An empty or missing Desc hides the subtitle. The other branch sets VISIBLE again
            // because a recycled holder may have hidden it.
            if (item.optString("Desc", "").isEmpty()) {
                holder.subtitleText.setVisibility(View.GONE);

            } else {
                holder.subtitleText.setVisibility(View.VISIBLE);
                holder.subtitleText.setText(item.optString("Desc"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void bindRatingViewHolder(RatingViewHolder holder, int position) {
        try {
            final JSONObject item = items.getJSONObject(position);
            holder.setItem(item);

            // Uses the same per-language title key as rtl rows, but Photo is always loaded through
            // app.getAppId(), with no PhotoType check.
            holder.titleText.setText(item.getString("Name" + languageSuffix));
            Picasso.with(context).load(app.getAppId() + item.optString("Photo")).resize(250, 250).centerCrop().
                    placeholder(R.drawable.empty_color_patch_circular).
                    error(R.drawable.empty_color_patch_circular).
                    into(holder.iconView);

            // "Rate" is read as a number, for example "3.5" sets a rating of 3.5. A missing or
            // non-numeric value shows no stars.
            holder.ratingBar.setRating((float) item.optDouble("Rate", 0));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void bindSurveyViewHolder(SurveyViewHolder holder, int position) {
        try {
            final JSONObject item = items.getJSONObject(position);
            // setItem runs before the radio group is checked because check() fires the group's
            // listener, which reads item. The callback then reports this row's object and not the
            // previous one.
            holder.setItem(item);

            holder.questionText.setText(item.getString("SurveyQuestion"));

            // SurveyAnswer uses the listener's scale: -1 none, 0 negative, 1 normal, 2 positive. A
            // missing field reads as 0 and checks the negative button.
            switch (item.optInt("SurveyAnswer"))
            {
                case -1: {
                    holder.answerGroup.clearCheck();
                    break;
                }
                case 0: {
                    holder.answerGroup.check(R.id.negative_radio);
                    break;
                }
                case 1: {
                    holder.answerGroup.check(R.id.normal_radio);
                    break;
                }
                case 2: {
                    holder.answerGroup.check(R.id.positive_radio);
                    break;
                }
            }

            // alternate row backgrounds
            if ((position & 1) == 0){
                // (position & 1) tests the lowest bit, so positions 0 and 2 get white and
                // positions 1 and 3 get list_secondary. Both branches set a colour, so a recycled
                // row never keeps the previous one.
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.white));
            }else {
                holder.itemView.setBackgroundColor(context.getResources().getColor(R.color.list_secondary));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void bindStateViewHolder(StateViewHolder holder, int position) {
        try {
            final JSONObject item = items.getJSONObject(position);
            holder.setItem(item);

            // Unlike rtl and rating rows, the title comes from plain "Name" with no language
            // suffix.
            holder.titleText.setText(item.getString("Name"));

            // State sets the icon background: -1 cat_red, 0 md_blue_500, 1 cat_green. A missing
            // State reads as 0 and shows blue.
            switch (item.optInt("State"))
            {
                case -1:
                {
                    holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.cat_red));

                    break;
                }
                case 0:
                {
                    holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.md_blue_500));

                    break;
                }
                case 1:
                {
                    holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.cat_green));

                    break;
                }
            }

            if (item.optString("Desc", "").isEmpty()) {
                holder.subtitleText.setVisibility(View.GONE);

            } else {
                holder.subtitleText.setVisibility(View.VISIBLE);
                // Desc is inserted into the format_insurance_card_text string resource instead of
                // being shown raw.
                holder.subtitleText.setText(context.getResources().getString(R.string.format_insurance_card_text, item.optString("Desc")));
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void bindHeaderViewHolder(HeaderViewHolder holder, int position) {
        try {
            final JSONObject item = items.getJSONObject(position);
            holder.setItem(item);

            holder.titleText.setText(item.getString("Name"));

            // Uses the same State-to-colour mapping as bindStateViewHolder.
            switch (item.optInt("State"))
            {
                case -1:
                {
                    holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.cat_red));

                    break;
                }
                case 0:
                {
                    holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.md_blue_500));

                    break;
                }
                case 1:
                {
                    holder.iconView.setBackgroundColor(context.getResources().getColor(R.color.cat_green));

                    break;
                }
            }

            if (item.optString("Desc", "").isEmpty()) {
                holder.subtitleText.setVisibility(View.GONE);

            } else {
                holder.subtitleText.setVisibility(View.VISIBLE);
                // Works as in state rows, except that the format resource is
                // format_insurance_code_text.
                holder.subtitleText.setText(context.getResources().getString(R.string.format_insurance_code_text, item.optString("Desc")));
            }

            // InsertDate fills the header text. optString returns an empty string when the field
            // is absent.
            holder.headerText.setText(item.optString("InsertDate"));

            // The header block is hidden on the first row and shown on every later row, whatever
            // their InsertDate values.
            if(position==0){
                holder.headerDetailsLayout.setVisibility(View.GONE);
            }else{
                holder.headerDetailsLayout.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    private void bindNotificationViewHolder(NotificationViewHolder holder, int position) {
        try {
            // Name, Desc and URL are read with getString, so a row without one of them stops
            // binding at that line. The broad catch prints the error.
            final JSONObject notification = items.getJSONObject(position);
            holder.setItem(notification);
            holder.titleText.setText(notification.getString("Name"));
            holder.statusText.setText(notification.getString("Desc"));

            // The download label appears only when URL is non-empty. The URL itself is not read
            // here, and a tap hands the whole row object to itemClickListener.
            if (notification.getString("URL").isEmpty()) {
                holder.downloadButton.setVisibility(View.GONE);
            } else {
                holder.downloadButton.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void bindConsultationViewHolder(final ConsultationViewHolder holder, int position) {
        try {
            final JSONObject consultationItem = items.getJSONObject(position);
            holder.setItem(consultationItem);



            // optString and optInt never throw, so once the row object is fetched this bind cannot
            // stop early. Absent fields show as empty text or 0.
            holder.askText.setText(consultationItem.optString("ConsultationDetails"));
            holder.askTimeText.setText(consultationItem.optString("AskTime"));
            // For example, with userId 42 a row whose UserID is 42 gets colorAccent and a row with
            // 7 gets text_Primary. A row without UserID reads as 0, which matches only when userId
            // is 0.
            if (consultationItem.optInt("UserID") == userId) {
                holder.askText.setTextColor(app.getResources().getColor(R.color.colorAccent));
            } else {
                holder.askText.setTextColor(app.getResources().getColor(R.color.text_Primary));
            }

            // ConsultationState 0 shows the reply status icon, and so does a missing field, since
            // it reads as 0. Any other value hides the icon.
            if (consultationItem.optInt("ConsultationState")==0) {
                holder.replyStatusIcon.setVisibility(View.VISIBLE);
            } else {
                holder.replyStatusIcon.setVisibility(View.GONE);
            }



            // ReplyedByUserID defaults to -1 when absent, and any other value shows the outgoing
            // bubble. The reply text and time are written only in that branch, so a hidden bubble
            // may still hold an earlier row's reply.
            if (consultationItem.optInt("ReplyedByUserID", -1)!=-1) {
                holder.outgoingBubble.setVisibility(View.VISIBLE);
                holder.replyText.setText(consultationItem.optString("ConsultationReply"));
                holder.replyTimeText.setText(consultationItem.optString("ReplyTime"));
            } else {
                holder.outgoingBubble.setVisibility(View.GONE);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The owner of survey rows implements this. answer is 2 for positive, 1 for normal and 0 for
     * negative, and position is the holder's getAdapterPosition at the moment of the change.
     */
    public interface OnAnswerListener
    {
        void onAnswerChanged(JSONObject questionObject,int position, int answer);
    }
}
