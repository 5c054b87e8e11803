/*
 * Holds the views of one link row: an icon, a name, a status line and a button. The adapter fills
 * these with the item's name and URL, and makes the button open that URL instead of downloading
 * anything.
 */
package com.renvodor.common.ResearchActivity;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvodor.common.R;
import com.renvodor.common.app.CommonApplication;
import com.renvodor.common.font.FontLoader;

public class LinkViewHolder extends RecyclerView.ViewHolder {

    public ImageView icon;
    public TextView nameView;
    public TextView statusView;
    public TextView downloadButton;

    CommonApplication app;

    public LinkViewHolder(Context context, View itemView) {
        super(itemView);
        app = (CommonApplication) context.getApplicationContext();

        icon = (ImageView) itemView.findViewById(R.id.ivIcon);
        nameView = (TextView) itemView.findViewById(R.id.tvName);
        downloadButton = (TextView) itemView.findViewById(R.id.btnDownload);
        statusView = (TextView) itemView.findViewById(R.id.tvStatus);

        // The status view keeps its layout typeface because it displays the raw URL, not localized
        // text.
        downloadButton.setTypeface(FontLoader.loadFromAssets(context, "NotoKufiArabic-Regular"));
        nameView.setTypeface(FontLoader.loadFromAssets(context, "NotoKufiArabic-Regular"));

    }
}
