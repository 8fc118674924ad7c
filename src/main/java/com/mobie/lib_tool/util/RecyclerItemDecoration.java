/*
 * Gives every RecyclerView item the same fixed insets on all four sides, in pixels, as passed to
 * the constructor.
 */
package com.mobie.lib_tool.util;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * @Title: recycle的item間距
 */
public class RecyclerItemDecoration extends RecyclerView.ItemDecoration {

    private final int leftD;
    private final int rightD;
    private final int topD;
    private final int bottomD;

    public RecyclerItemDecoration(int leftD, int rightD, int topD, int bottomD) {
        this.leftD = leftD;
        this.rightD = rightD;
        this.topD = topD;
        this.bottomD = bottomD;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // These insets apply to each item, including the first and last. Two neighbours in a
        // vertical list are therefore separated by bottomD plus topD.
        outRect.left = leftD;
        outRect.right = rightD;
        outRect.top =topD;
        outRect.bottom = bottomD;
    }
}
