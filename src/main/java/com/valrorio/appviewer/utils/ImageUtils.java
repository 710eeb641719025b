/*
 * Reads and prepares photos referenced by content URIs. getPhotoOrientation finds the photo's file
 * path through a MediaStore query in getImagePath and turns its EXIF orientation tag into degrees.
 * saveScaledPicture reads the image with readStream, shrinks it, and writes a compressed JPEG copy
 * to a temporary file. Both public methods log failures and return 0 or null instead of throwing.
 */
package com.valrorio.appviewer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.media.ExifInterface;

import com.valrorio.appviewer.utils.log.WhitelabelLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    private static final WhitelabelLogger LOG = WhitelabelLogger.getLogger("Images");

    /**
     * Returns 90, 180 or 270 for the matching EXIF rotations. It returns 0 for any other tag
     * value, a missing tag, or any error, such as a URI with no MediaStore data path.
     */
    public static int getPhotoOrientation(Context context, Uri uri) {
        int orientation;
        try {
            ContentResolver cr = context.getContentResolver();
            cr.notifyChange(uri, null);
            String imagePath = getImagePath(context, uri);
            File file = new File(imagePath);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            LOG.warn("Error getting photo orientation", e);
            return 0;
        }

        // EXIF orientation values mapped to rotation degrees
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }

    /**
     * Returns a file URI for the scaled JPEG, or null on any exception. That includes an image
     * BitmapFactory cannot decode, since the null bitmap fails at getHeight.
     */
    public static Uri saveScaledPicture(ContentResolver cr, Uri uri) {
        try {
            InputStream in = cr.openInputStream(uri);
            byte[] buffer = readStream(in);
            in.close();
            Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
            // Only images wider than 640 or taller than 480 are resized. Smaller images keep their
            // size but are still recompressed.
            if (bmp.getHeight() > 480 || bmp.getWidth() > 640) {
                // Taking the smaller ratio makes both sides fit while keeping the aspect ratio.
                // For example, 2000x1000 gives min(0.32, 0.48) = 0.32, which is 640x320.
                float ratio = Math.min(640.0F / bmp.getWidth(), 480.0F / bmp.getHeight());
                bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * ratio), (int) (bmp.getHeight() * ratio), true);
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 25 of 100 gives up image detail for a small file.
            bmp.compress(Bitmap.CompressFormat.JPEG, 25, bos);

            // written to a temporary file (the app's cache directory on a device)
            File scaled = File.createTempFile("scaled", ".jpg");
            FileOutputStream out = new FileOutputStream(scaled);
            out.write(bos.toByteArray());
            out.close();
            return Uri.fromFile(scaled);
        } catch (Exception e) {
            LOG.debug("Error saving the picture", e);
            return null;
        }
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1. The caller
     * still owns the stream and has to close it.
     */
    public static byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        while (true) {
            int l = is.read(b);
            if (l == -1) {
                break;
            }
            bo.write(b, 0, l);
        }
        return bo.toByteArray();
    }

    /**
     * Expects the URI to resolve to a row with a MediaStore DATA column, and a missing column
     * throws. The cursor is closed in every case.
     */
    private static String getImagePath(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

}
