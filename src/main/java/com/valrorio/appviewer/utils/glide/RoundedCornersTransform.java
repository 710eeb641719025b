/*
 * Gives a bitmap rounded corners for Glide. The output is the same size as the input: the image is
 * painted through a shader into a round rectangle on a cleared bitmap. The radius is part of
 * getId, so each radius is cached separately.
 */
package com.valrorio.appviewer.utils.glide;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Rounds an image's corners to the given radius.
 */
public class RoundedCornersTransform extends BitmapTransformation {
    /**
     * Corner radius in pixels, used for both x and y.
     */
    private final int radiusPx;

    public RoundedCornersTransform(BitmapPool pool, int radiusPx) {
        super(pool);
        this.radiusPx = radiusPx;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // Reuses a pooled bitmap of the same size when there is one.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        // Clears any old pixels so the cut-off corners are transparent.
        result.eraseColor(Color.TRANSPARENT);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(toTransform, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // The rectangle covers the whole bitmap, so only the corners outside the given radius are
        // left out.
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radiusPx, radiusPx, paint);
        return result;
    }

    @Override
    public String getId() {
        return getClass().getName() + radiusPx;
    }
}
