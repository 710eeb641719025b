/*
 * Draws the theme's list divider below every row of a RecyclerView. The constructor reads the
 * android:listDivider drawable from the context's theme. getItemOffsets leaves room under each row
 * and onDraw paints into that room; both do nothing when the theme has no divider.
 */
package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider under each row.
 */
public class RecyclerViewDividerItemDecoration extends RecyclerView.ItemDecoration {

    public enum Style {
        BOTTOM
    }

    private final Drawable divider;
    private final Style style;

    public RecyclerViewDividerItemDecoration(Context context, Style style) {
        // Reads one attribute, so the drawable is at index 0; the TypedArray is recycled right
        // after.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        this.divider = a.getDrawable(0);
        a.recycle();
        this.style = style;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Pushes the next row down by the divider's height; with no drawable rows keep their
        // normal place.
        if (divider != null && style == Style.BOTTOM) {
            outRect.set(0, 0, 0, divider.getIntrinsicHeight());
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (divider == null || style != Style.BOTTOM) {
            return;
        }
        // The divider spans the list's width inside its left and right padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // A row whose bottom is at 120 with a bottom margin of 8 gets a 2-pixel divider drawn
            // from 128 to 130.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            divider.setBounds(left, top, right, top + divider.getIntrinsicHeight());
            divider.draw(c);
        }
    }
}
