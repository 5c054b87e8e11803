/*
 * Gives every RecyclerView item the same inset on all four sides, read once from a dimension
 * resource.
 */
package com.renvodor.common.Views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renvodor.common.R;

/**
 * Applies equal insets around each card
 */

public class CardItemDecoration extends RecyclerView.ItemDecoration {

    private int insets;

    public CardItemDecoration(Context context) {


        insets = context.getResources().getDimensionPixelSize(R.dimen.card_insets_horizantl);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                                RecyclerView.State state) {

        // Neighbours each add an inset: at 8 px, cards sit 16 px apart but 8 px from the list
        // edges.
        outRect.set(insets, insets,
                insets, insets);
    }
}
