/*
 * Binds the research list into two row kinds chosen by item type. A "FILE" item gets view type 9,
 * the file layout and a FileViewHolder; any other type gets view type 10, the link layout and a
 * LinkViewHolder. File buttons report clicks to the registered listener with the bind-time
 * position and item, while link buttons open the URL themselves. setItems swaps the list reference
 * without notifying, so the caller must call notifyDataSetChanged afterwards.
 */
package com.renvodor.common.ResearchActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;

import java.util.List;

public class ResearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Replaced wholesale by setItems; after the first load it is the same object as the activity's
     * items.
     */
    private List<ResearchItem> items;
    Context context;
    Activity activity;
    CommonApplication app;

    private FileViewHolder.ItemClickListener<ResearchItem> clickListener;

    public ResearchAdapter(Context context, List<ResearchItem> items,Activity activity) {
        this.items = items;
        this.context = context;
        this.activity = activity;
        app = (CommonApplication) context.getApplicationContext();
    }

    public void setOnItemClickListener(FileViewHolder.ItemClickListener<ResearchItem> onItemClickListener) {
        this.clickListener = onItemClickListener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The comparison is exact and case-sensitive: "FILE" gives 9, while "file" or any other
        // value gives 10.
        return items.get(position).getType().equals("FILE") ? 9 : 10 ;

    }

    public void setItems(List<ResearchItem> items) {
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType){
            case 9:
                View v = inflater.inflate(R.layout.list_view_item_research, parent, false);
                // The holders receive the adapter's stored context, not the parent's, for the
                // application cast and font loading.
                viewHolder = new FileViewHolder(context,v);
                break;
            case 10:
                View v2 = inflater.inflate(R.layout.list_view_item_research_link, parent, false);
                viewHolder = new LinkViewHolder(context,v2);
                break;
            default:
                break;
        }
        // Null only for a view type other than 9 or 10, which getItemViewType never returns.
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        // Dispatches on the holder's view type, which matches the holder class built in
        // onCreateViewHolder, so the casts line up.
        switch (viewHolder.getItemViewType()){
            case 9:
                bindFileViewHolder((FileViewHolder) viewHolder, position);
                break;
            case 10:
                bindLinkViewHolder((LinkViewHolder) viewHolder, position);
                break;
        }
    }
    private void bindFileViewHolder(final FileViewHolder holder, final int position) {

        try {
            final ResearchItem item = items.get(position);

            // The shown name joins name and extension, so "report" and "pdf" appear as
            // "report.pdf".
            holder.nameView.setText(item.getName() + "." + item.getExtension());
            holder.sizeView.setText(item.getDownloadedSize());
            holder.statusView.setText(CommonApplication.getStatusText(this.context, item.getStatus()));
            holder.progressBar.setProgress(item.getProgress());
            holder.downloadButton.setText(CommonApplication.getActionText(this.context, item.getStatus()));

            // A failed icon load shows the unknown-file drawable; link rows set no error image.
            Picasso.with(holder.itemView.getContext()).load(item.getImageUrl()).error(R.drawable.unkown_file).into(holder.icon);

            // The listener captures this bind's position and item. A later bind replaces it, so a
            // recycled row never reports a stale item.
            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null)
                        clickListener.onItemClick(v, position, item);
                }
            });
        }
        catch (Exception e){
            // A failure mid-bind is only printed, which can leave the row partly filled.
            e.printStackTrace();
        }
    }


    private void bindLinkViewHolder(final LinkViewHolder holder, final int position) {

        try {
            final ResearchItem item = items.get(position);

            holder.nameView.setText(item.getName());
            holder.statusView.setText(item.getUrl());
            // Every link row shows the action label for status 6, whatever the item's own status
            // is.
            holder.downloadButton.setText(CommonApplication.getActionText(this.context, 6));

            Picasso.with(holder.itemView.getContext())
                    .load(item.getImageUrl())
                    .into(holder.icon);

            holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The link opens only when a listener is registered, although the listener
                    // itself is never called for link rows.
                    if (clickListener != null)
                       {
                           try{
                        Uri webpage = Uri.parse(item.getUrl());
                        // Opens the URL through ACTION_VIEW; if nothing can handle it, a toast is
                        // shown instead.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, webpage));
                           }catch (Exception e){
                               e.printStackTrace();
                               Toast.makeText(activity, R.string.you_dont_have_the_right_app_to_open_this_type_of_file, Toast.LENGTH_LONG).show();
                           }
                    }
                }
            });
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
