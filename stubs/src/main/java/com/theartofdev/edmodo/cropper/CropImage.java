// Stand-in for the image cropping library's entry point (the real library is not to be had here).
// Picks an image with the system chooser and starts CropImageActivity, which crops the image's
// centre to the requested aspect ratio, writes it to the cache dir and returns the file's Uri.
package com.theartofdev.edmodo.cropper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Process;
import android.support.v4.app.Fragment;

import java.io.InputStream;

public final class CropImage {

    public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 1;
    public static final int PICK_IMAGE_PERMISSIONS_REQUEST_CODE = 2;
    public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 3;

    static final String EXTRA_ASPECT_X = "com.theartofdev.edmodo.cropper.ASPECT_X";
    static final String EXTRA_ASPECT_Y = "com.theartofdev.edmodo.cropper.ASPECT_Y";
    static final String EXTRA_FORMAT = "com.theartofdev.edmodo.cropper.FORMAT";
    static final String EXTRA_QUALITY = "com.theartofdev.edmodo.cropper.QUALITY";

    private CropImage() {
    }

    public static void startPickImageActivity(Context context, Fragment fragment) {
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        fragment.startActivityForResult(Intent.createChooser(pick, null), PICK_IMAGE_CHOOSER_REQUEST_CODE);
    }

    public static Uri getPickImageResultUri(Context context, Intent data) {
        return data != null ? data.getData() : null;
    }

    /** True when the image can't be read and reading external storage isn't granted. */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (context.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Process.myPid(), Process.myUid())
                == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    public static ActivityBuilder activity(Uri source) {
        return new ActivityBuilder(source);
    }

    public static ActivityResult getActivityResult(Intent data) {
        return new ActivityResult(data != null ? data.getData() : null);
    }

    /** With no aspect ratio set, the whole image is kept. */
    public static final class ActivityBuilder {
        private final Uri source;
        private int aspectX;
        private int aspectY;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        private int quality = 90;

        private ActivityBuilder(Uri source) {
            this.source = source;
        }

        public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
            aspectX = aspectRatioX;
            aspectY = aspectRatioY;
            return this;
        }

        /** The shape only outlines the crop window on screen; the image written is the rectangle. */
        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            return this;
        }

        public ActivityBuilder setOutputCompressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public ActivityBuilder setOutputCompressQuality(int quality) {
            this.quality = quality;
            return this;
        }

        public void start(Context context, Fragment fragment) {
            Intent intent = new Intent(context, CropImageActivity.class)
                    .setData(source)
                    .putExtra(EXTRA_ASPECT_X, aspectX)
                    .putExtra(EXTRA_ASPECT_Y, aspectY)
                    .putExtra(EXTRA_FORMAT, format)
                    .putExtra(EXTRA_QUALITY, quality);
            fragment.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }

    public static final class ActivityResult {
        private final Uri uri;

        ActivityResult(Uri uri) {
            this.uri = uri;
        }

        /** The Uri of the cropped image. */
        public Uri getUri() {
            return uri;
        }
    }
}
