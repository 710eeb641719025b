/*
 * Draws CircleTransform's circle crop in grey at about half opacity, by giving it a paint with a
 * colour filter and no border.
 */
package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * The circle crop of CircleTransform in faded greys, for someone not sharing their location.
 */
public class InactiveCircleTransform extends BitmapTransformation {

    public InactiveCircleTransform(BitmapPool pool) {
        super(pool);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        ColorMatrix matrix = new ColorMatrix();
        // A saturation of 0 turns every colour into grey.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        // An alpha of 128 out of 255 draws the image about half transparent.
        paint.setAlpha(128);
        return CircleTransform.circle(pool, toTransform, 0, paint);
    }

    @Override
    public String getId() {
        // The filter is fixed, so the class name alone is the cache key.
        return getClass().getName();
    }
}
