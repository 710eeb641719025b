package com.valrorio.appviewer.utils.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view that shows one icon glyph, given as a string resource value.
 */
public class IconView extends AppCompatTextView {

    public IconView(Context context) {
        super(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
