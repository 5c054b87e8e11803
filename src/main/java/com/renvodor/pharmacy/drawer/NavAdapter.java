/*
 * Binds the drawer's list, where each element is a NavItem row or a NavHeaderItem header, to a
 * RecyclerView. getItemViewType picks the row kind from the element's class, onCreateViewHolder
 * inflates the matching layout into an ItemHolder or HeaderHolder, and onBindViewHolder hands each
 * holder to bindItem or bindHeader. Rows take their title and icon from the NavItem, while the
 * header reads the signed-in user's details from the CommonApplication and loads an avatar with
 * Picasso.
 */
package com.renvodor.pharmacy.drawer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.transform.CircleTransformation;
import com.renvodor.pharmacy.R;

import java.util.Collections;
import java.util.List;

public class NavAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    List<Object> items = Collections.emptyList();
    private Context context;
    private LayoutInflater inflater;
    final private int TYPE_ITEM = 0;
    final private int TYPE_HEADER = 1;
    final private int TYPE_SEPARATOR = 2;
    private CommonApplication app;
    Boolean enabled;


    /**
     * The context must be the application object itself, since it is cast to CommonApplication;
     * the drawer fragment passes its application context.
     */
    public NavAdapter(Boolean enabled, Context context, List<Object> items){
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.app = (CommonApplication)context;
        this.enabled = enabled;
    }

    @Override
    public int getItemViewType(int position) {
        // Chooses by runtime class: NavItem gives TYPE_ITEM, NavHeaderItem gives TYPE_HEADER, and
        // any other element gives -1.
        return (items.get(position) instanceof NavItem ?
                TYPE_ITEM  : (items.get(position) instanceof NavHeaderItem ?
                TYPE_HEADER : -1));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // create a new view
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        // A holder is made for the two handled types; layouts are inflated with attachToRoot false
        // because RecyclerView attaches the row itself.
        switch (viewType)
        {
            case TYPE_ITEM:
                View drawerItemView = layoutInflater.inflate(R.layout.nav_drawer_row, parent, false);
                return new ItemHolder(drawerItemView);
            case TYPE_HEADER:
                View headerItemView = layoutInflater.inflate(R.layout.nav_drawer_header, parent, false);
                return new HeaderHolder(headerItemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatches on the type stored in the holder when it was created, so each cast matches
        // the holder class made in onCreateViewHolder.
        switch (holder.getItemViewType())
        {
            case TYPE_ITEM:
                bindItem((ItemHolder) holder, position);
                break;
            case TYPE_HEADER:
                bindHeader((HeaderHolder)holder, position);
        }
    }

    private void bindItem(ItemHolder holder, int position)
    {
        NavItem current = (NavItem)items.get(position);
        if(current != null)
        {
            holder.titleView.setText(current.getTitle());
            holder.iconView.setImageDrawable(current.getIcon());
        }

    }

    private void bindHeader(NavAdapter.HeaderHolder holder, int position) {

        // The header object is used only for the null check; the shown text and avatar come from
        // the application's preferences and user info.
        NavHeaderItem header = (NavHeaderItem) items.get(position);
        if (header != null) {
            // A stored pref_user_info string marks a signed-in user; without it the header shows a
            // greeting, a sign-up prompt and a profile icon.
            if (app.getPrefs().getString("pref_user_info", null) != null) {
                holder.nameView.setText("" + app.getUserInfoValue("UserName"));
                holder.emailView.setText("" + app.getUserInfoValue("UserEmail"));
                // The logo URL is the app id followed by the SellerLogo value; Picasso crops it to
                // a circle and shows the mood icon if loading fails, and an empty logo value loads
                // that icon directly.
                if (!app.getUserInfoValue("SellerLogo").isEmpty()) {
                    Picasso.with(context).load(app.getAppId() + app.getUserInfoValue("SellerLogo")).transform(new CircleTransformation()).error(R.drawable.ic_mood_white_48dp).into(holder.avatarView);
                } else {
                    Picasso.with(context).load(R.drawable.ic_mood_white_48dp).error(R.drawable.ic_mood_white_48dp).into(holder.avatarView);
                }

            } else {
                holder.nameView.setText(context.getResources().getString(R.string.hallo));
                holder.emailView.setText(context.getString(R.string.login_sign_up));
                Picasso.with(context).load(R.drawable.ic_profile).into(holder.avatarView);
            }
        }

    }

    @Override
    public int getItemCount() {
        // Counts the header too, so a list built by the drawer fragment with five labels gives
        // six.
        return items.size();
    }


    /**
     * Row views are looked up once here so binding does not repeat findViewById; HeaderHolder
     * below does the same for the header.
     */
    class ItemHolder extends RecyclerView.ViewHolder
    {
        TextView titleView;
        ImageView iconView;
        LinearLayout parentLayout;
        public ItemHolder(View view)
        {
            super(view);
            titleView = (TextView)view.findViewById(R.id.title);
            iconView = (ImageView)view.findViewById(R.id.icon_item);
            parentLayout = (LinearLayout)view.findViewById(R.id.parent);
        }

    }

    class HeaderHolder extends RecyclerView.ViewHolder
    {
        TextView nameView;
        TextView emailView;
        ImageView avatarView;

        public HeaderHolder(View view)
        {
            super(view);
            nameView = (TextView) view.findViewById(R.id.title_name);
            emailView = (TextView) view.findViewById(R.id.title_email);
            avatarView = (ImageView) view.findViewById(R.id.account_icon);
        }

    }

}
