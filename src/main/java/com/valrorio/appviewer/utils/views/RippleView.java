package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A row container that shows the platform ripple when touched. Without a background of its own
 * it takes the theme's selectable item background.
 */
public class RippleView extends RelativeLayout {

    public RippleView(Context context) {
        this(context, null);
    }

    public RippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getBackground() == null) {
            TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
            setBackground(a.getDrawable(0));
            a.recycle();
        }
    }
}
