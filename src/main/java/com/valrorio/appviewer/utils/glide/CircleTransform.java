/*
 * Crops a bitmap to a centred circle for Glide, optionally drawing a white ring. Glide calls
 * transform, which hands the work to the static circle method; InactiveCircleTransform calls the
 * same method with its own paint. The border width is part of getId, so Glide caches each width
 * under a different key.
 */
package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops an image to the largest centred circle, optionally ringed by a white border.
 */
public class CircleTransform extends BitmapTransformation {
    /**
     * Ring width in pixels; 0 or less draws no ring.
     */
    private final int borderPx;

    public CircleTransform(BitmapPool pool) {
        this(pool, 0);
    }

    public CircleTransform(BitmapPool pool, int borderPx) {
        super(pool);
        this.borderPx = borderPx;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // The requested output size is not used; the result's side is the source's shorter side.
        return circle(pool, toTransform, borderPx, null);
    }

    /**
     * Draws the circle crop of source into a square bitmap taken from the pool, through the
     * paint's colour filter when one is given.
     */
    static Bitmap circle(BitmapPool pool, Bitmap source, int borderPx, Paint filterPaint) {
        // A 300x200 source gives size 200, x = 50 and y = 0, so the middle 200x200 square is kept.
        int size = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;
        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // Takes a recycled bitmap of the exact size if the pool has one, and makes a new one
        // otherwise.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        // A pooled bitmap may still hold old pixels, so it is cleared first; the corners outside
        // the circle stay transparent.
        result.eraseColor(Color.TRANSPARENT);

        Canvas canvas = new Canvas(result);
        // A paint passed in by the caller gets the shader and anti-aliasing set on it directly.
        Paint paint = filterPaint != null ? filterPaint : new Paint();
        paint.setShader(new BitmapShader(squared, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        if (borderPx > 0) {
            Paint border = new Paint();
            border.setAntiAlias(true);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(borderPx);
            // The stroke is centred on its path, so a radius of r minus half the width keeps the
            // whole ring inside the bitmap.
            canvas.drawCircle(r, r, r - borderPx / 2f, border);
        }
        // createBitmap can return the source itself when the crop covers it all, and that bitmap
        // must not be recycled here.
        if (squared != source) {
            squared.recycle();
        }
        return result;
    }

    @Override
    public String getId() {
        return getClass().getName() + borderPx;
    }
}
