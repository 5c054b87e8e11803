package com.renvodor.common.ResearchActivity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.common.AppResources;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.font.FontLoader;

/**
 * Row for a link entry. It has no size or progress views, and statusView shows the URL rather than
 * a status.
 */
public class LinkViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView nameView;
    public TextView statusView;
    public TextView downloadButton;

    CommonApplication app;

    /**
     * The layout must contain all four ids used below.
     */
    public LinkViewHolder(Context c, View itemView) {
        super(itemView);
        app = (CommonApplication) c.getApplicationContext();

        icon = (ImageView) itemView.findViewById(AppResources.IdIds.ivIcon);
        nameView = (TextView) itemView.findViewById(AppResources.IdIds.tvName);
        downloadButton = (TextView) itemView.findViewById(AppResources.IdIds.btnDownload);
        statusView = (TextView) itemView.findViewById(AppResources.IdIds.tvStatus);

        downloadButton.setTypeface(FontLoader.loadFromAssets(c, "NotoKufiArabic-Regular"));
        nameView.setTypeface(FontLoader.loadFromAssets(c, "NotoKufiArabic-Regular"));

    }
}
