// Stand-in for the image cropping library's crop screen (the real library is not to be had here).
// Without showing anything, crops the centre of the image in the intent's data to the requested
// aspect ratio, writes it to the cache dir in the requested format and quality, and returns the
// written file's Uri as the result's data (cancelled when the image can't be read or written).
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Uri source = request.getData();
        int aspectX = request.getIntExtra(CropImage.EXTRA_ASPECT_X, 0);
        int aspectY = request.getIntExtra(CropImage.EXTRA_ASPECT_Y, 0);
        Bitmap.CompressFormat format = (Bitmap.CompressFormat) request.getSerializableExtra(CropImage.EXTRA_FORMAT);
        int quality = request.getIntExtra(CropImage.EXTRA_QUALITY, 90);
        try {
            Bitmap image;
            try (InputStream in = getContentResolver().openInputStream(source)) {
                image = BitmapFactory.decodeStream(in);
            }
            if (image == null) {
                throw new IOException("Not an image: " + source);
            }
            int width = image.getWidth();
            int height = image.getHeight();
            int cropWidth = width;
            int cropHeight = height;
            if (aspectX > 0 && aspectY > 0) {
                if ((long) width * aspectY > (long) height * aspectX) {
                    cropWidth = height * aspectX / aspectY;
                } else {
                    cropHeight = width * aspectY / aspectX;
                }
            }
            Bitmap cropped = Bitmap.createBitmap(image, (width - cropWidth) / 2, (height - cropHeight) / 2, cropWidth, cropHeight);
            File out = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + "." + format.name().toLowerCase());
            try (OutputStream os = new FileOutputStream(out)) {
                cropped.compress(format, quality, os);
            }
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(out)));
        } catch (IOException e) {
            Log.w("CropImageActivity", "Cropping " + source + " failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
