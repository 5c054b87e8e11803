/*
 * Holds the views of one downloadable-file row, so that the adapter can bind an item into it and
 * the activity can later patch status, size, progress and button text in place. The constructor
 * looks up each child view once and gives the status, name and button labels the regular asset
 * typeface. Clicks reach the owner through the nested generic listener, which receives the row
 * position and its item.
 */
package com.renvodor.common.ResearchActivity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.font.FontLoader;

public class FileViewHolder extends RecyclerView.ViewHolder {

    /**
     * Generic over the row's item type so that the adapter and the activity share one callback
     * shape.
     */
    public interface ItemClickListener<T> {
        void onItemClick(View view, int position, T item);
    }

    public ImageView icon;
    public TextView nameView;
    public TextView sizeView;
    public TextView statusView;
    public ProgressBar progressBar;
    public TextView downloadButton;

    CommonApplication app;

    public FileViewHolder(Context context, View itemView) {
        super(itemView);
        app = (CommonApplication) context.getApplicationContext();

        icon = (ImageView) itemView.findViewById(R.id.ivIcon);
        nameView = (TextView) itemView.findViewById(R.id.tvName);
        downloadButton = (TextView) itemView.findViewById(R.id.btnDownload);
        sizeView = (TextView) itemView.findViewById(R.id.tvDownloadPerSize);
        statusView = (TextView) itemView.findViewById(R.id.tvStatus);
        progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);

        // The size view keeps its layout typeface; only these three labels get the loaded font.
        statusView.setTypeface(FontLoader.loadFromAssets(context, "NotoKufiArabic-Regular"));
        downloadButton.setTypeface(FontLoader.loadFromAssets(context, "NotoKufiArabic-Regular"));
        nameView.setTypeface(FontLoader.loadFromAssets(context, "NotoKufiArabic-Regular"));

    }


}
