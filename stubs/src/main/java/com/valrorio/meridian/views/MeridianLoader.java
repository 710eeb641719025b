// Stand-in for the maker's SDK: the loading spinner view (an indeterminate ProgressBar that can be tinted).
package com.valrorio.meridian.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

public class MeridianLoader extends ProgressBar {

    public MeridianLoader(Context context) {
        this(context, null);
    }

    public MeridianLoader(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public MeridianLoader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
    }

    public void setTintColor(int color) {
        setIndeterminateTintList(ColorStateList.valueOf(color));
    }
}
