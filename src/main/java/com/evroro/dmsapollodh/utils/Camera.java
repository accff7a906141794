/*
 * Runs a single capture through the system camera app and then prepares the file it wrote.
 * takePicture picks a file in the app cache, passes a FileProvider Uri to the camera intent and
 * remembers the path. getCameraBitmapPath runs fit at most once per capture, and only after the
 * camera app has written data. fit rotates the image upright from its EXIF tag, shrinks it to the
 * Builder's height and overwrites the same file. The Builder's settings stay shared with the
 * Camera that build creates.
 */
package com.evroro.dmsapollodh.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;

import timber.log.Timber;

/**
 * One photo taken with the phone's camera app. takePicture() asks the camera app to write the
 * photo into a file of this app, offered to it through the app's FileProvider; the answer reaches
 * the fragment's onActivityResult under the request code set on the Builder. Then
 * getCameraBitmapPath() gives the file, fitted to the Builder's height and orientation.
 */
public class Camera {

    // Same authority as the FileProvider in the manifest (see LoginPageActivity.shareViaEmail).
    private static final String AUTHORITY = "com.evroro.dmsapollodh.imageprovider";

    /**
     * Held by reference, so setter calls on the same Builder after build still change how this
     * Camera names and fits its photos.
     */
    private final Builder builder;
    private final Fragment fragment;
    /**
     * Set by each takePicture call and kept until the next one; a later capture with the same
     * directory and name reuses the same path.
     */
    private String cameraBitmapPath;
    /**
     * Guards fit so it runs once per capture; takePicture resets it.
     */
    private boolean fitted;

    private Camera(Builder builder, Fragment fragment) {
        this.builder = builder;
        this.fragment = fragment;
    }

    /**
     * Opens the camera app. The photo goes to <app cache>/<directory>/<name>.<format>, a
     * temporary file: the caller stores the photo elsewhere and deletes it.
     */
    public void takePicture() {
        Context context = fragment.requireContext();
        File dir = new File(context.getCacheDir(), builder.directory);
        // A failure is only logged, and the steps below still run.
        if (!dir.exists() && !dir.mkdirs()) {
            Timber.e("Cannot create %s", dir);
        }
        File file = new File(dir, builder.name + "." + builder.imageFormat);
        cameraBitmapPath = file.getAbsolutePath();
        // Cleared so that a new capture to a reused path is fitted again.
        fitted = false;
        // The camera app runs in another process, so it gets a content Uri instead of the path,
        // with the grant flags below allowing it to write and read that one file.
        Uri uri = FileProvider.getUriForFile(context, AUTHORITY, file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The result comes back to the fragment's onActivityResult under this code, which is 0
        // when the Builder never set one.
        fragment.startActivityForResult(intent, builder.requestCode);
    }

    /**
     * The file of the last photo, null before takePicture(). On the first call after the capture
     * the photo is turned upright (when resetToCorrectOrientation) and scaled down to imageHeight.
     */
    public String getCameraBitmapPath() {
        // A cancelled capture leaves the file missing or empty, which makes length 0. Fitting then
        // waits for a later call, but the path is still returned.
        if (cameraBitmapPath != null && !fitted && new File(cameraBitmapPath).length() > 0) {
            fitted = true;
            fit();
        }
        return cameraBitmapPath;
    }

    private void fit() {
        try {
            // Returns null when the data is not a decodable image; the file is then left as the
            // camera wrote it.
            Bitmap bitmap = BitmapFactory.decodeFile(cameraBitmapPath);
            if (bitmap == null) {
                return;
            }
            Matrix matrix = new Matrix();
            // Only the three rotation tags change the matrix. Other tags, such as mirrored ones,
            // leave it as identity, so the image is not rotated.
            if (builder.resetToCorrectOrientation) {
                int orientation = new ExifInterface(cameraBitmapPath).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    matrix.postRotate(90);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    matrix.postRotate(180);
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    matrix.postRotate(270);
                }
            }
            // Applies the rotation; with filter true the rotated pixels are smoothed.
            Bitmap upright = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            Bitmap result = upright;
            // Only shrinks, never enlarges; an imageHeight of 0, which is the default, or a photo
            // already short enough skips scaling.
            if (builder.imageHeight > 0 && upright.getHeight() > builder.imageHeight) {
                // Keeps the aspect ratio with integer math. For example, 3000×4000 with
                // imageHeight 800 gives 3000*800/4000 = 600 wide. max(1, …) keeps an extremely
                // tall, narrow image at least 1 pixel wide.
                int width = Math.max(1, upright.getWidth() * builder.imageHeight / upright.getHeight());
                result = Bitmap.createScaledBitmap(upright, width, builder.imageHeight, true);
            }
            // Overwrites the captured file in place, so the path returned is now the fitted photo.
            try (FileOutputStream out = new FileOutputStream(cameraBitmapPath)) {
                // PNG only when imageFormat is "png" in any case; every other format, including
                // the default "jpg", is written as JPEG at quality 100.
                result.compress("png".equalsIgnoreCase(builder.imageFormat)
                        ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
            }
        } catch (Exception e) {
            // fitted is already true, so a failed fit is not retried on later calls.
            Timber.e(e, "Cannot fit %s", cameraBitmapPath);
        }
    }

    /**
     * The defaults are an empty directory and name (the file becomes "<cache>/.jpg"), no
     * orientation fix, no scaling and request code 0.
     */
    public static class Builder {
        private boolean resetToCorrectOrientation;
        private int requestCode;
        private String directory = "";
        private int imageHeight;
        private String name = "";
        private String imageFormat = "jpg";

        public Builder resetToCorrectOrientation(boolean reset) {
            this.resetToCorrectOrientation = reset;
            return this;
        }

        public Builder setTakePhotoRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public Builder setDirectory(String directory) {
            this.directory = directory;
            return this;
        }

        public Builder setImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setImageFormat(String imageFormat) {
            this.imageFormat = imageFormat;
            return this;
        }

        public Camera build(Fragment fragment) {
            return new Camera(this, fragment);
        }
    }
}
