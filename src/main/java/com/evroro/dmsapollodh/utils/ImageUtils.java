/*
 * Handles the shop photos from capture to upload. createDirectoryAndSaveFile draws time,
 * coordinates and address onto a copy of the bitmap and writes it as a JPEG. From Android 10 that
 * goes into MediaStore under the relative photo folder; before that, into a plain folder.
 * getListUriFromFile, getUriFromFile and decodeImage find a photo again by display name in the
 * same folder, and convertImageToBase64 turns a bitmap into the string sent to the server.
 */
package com.evroro.dmsapollodh.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The shop photos: where they are kept (Pictures/ApolloDMSDH/Images, through MediaStore from
 * Android 10), how they are stamped and found again by name, and their upload form.
 */
public class ImageUtils {

    /**
     * Appended under the shared Pictures directory in both forms getFolderImages returns.
     */
    private static final String FOLDER = "ApolloDMSDH/Images";

    private ImageUtils() {
    }

    /**
     * The photo folder: relative gives it as MediaStore's RELATIVE_PATH ("Pictures/ApolloDMSDH/Images"),
     * otherwise its absolute path on the shared storage.
     */
    public static String getFolderImages(boolean relative) {
        if (relative) {
            // Has no trailing slash; callers add "/" both when storing RELATIVE_PATH and in the
            // LIKE patterns that search it.
            return Environment.DIRECTORY_PICTURES + "/" + FOLDER;
        }
        // The pre-Android-10 location; decodeImage reads old photos from here.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + FOLDER;
    }

    /**
     * The street address of a position, "" when none is known (no geocoder, no network).
     */
    public static String getAddressString(Context context, double lat, double lng) {
        try {
            // No geocoder backend on the device gives "" without trying a lookup.
            if (!Geocoder.isPresent()) {
                return "";
            }
            // Blocks until the lookup finishes, which may need the network. It asks for at most
            // one result.
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lng, 1);
            // getMaxAddressLineIndex is -1 when the result has no address lines.
            if (addresses == null || addresses.isEmpty() || addresses.get(0).getMaxAddressLineIndex() < 0) {
                return "";
            }
            // Only the first address line is used.
            return addresses.get(0).getAddressLine(0);
        } catch (Exception e) {
            Timber.w(e, "No address for %s,%s", lat, lng);
            return "";
        }
    }

    /**
     * Saves the photo as a JPEG named fileName, stamped with the time, the position and its address.
     * From Android 10 it goes into MediaStore's image collection under the photo folder; before, into
     * folder, which is created when missing.
     */
    public static void createDirectoryAndSaveFile(Context context, Bitmap bitmap, String fileName, String folder, double lat, double lng) {
        // The caller's bitmap is never changed or recycled here; only the stamped copy is, in
        // finally.
        Bitmap stamped = stamp(context, bitmap, lat, lng);
        try {
            // On this path the folder argument is not used; the location always comes from
            // getFolderImages(true).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                // Stored with a trailing slash, e.g. "Pictures/ApolloDMSDH/Images/", which the
                // LIKE patterns in the lookups expect.
                values.put(MediaStore.Images.Media.RELATIVE_PATH, getFolderImages(true) + "/");
                ContentResolver resolver = context.getContentResolver();
                // Every insert makes a new entry, so saving the same fileName twice leaves two
                // matches for getListUriFromFile.
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    stamped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            } else {
                File dir = new File(folder);
                if (!dir.exists() && !dir.mkdirs()) {
                    Timber.e("Cannot create %s", folder);
                }
                try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
                    stamped.compress(Bitmap.CompressFormat.JPEG, 100, out);
                }
            }
        } catch (Exception e) {
            // Failures, including any from insert or the stream, are only logged; the caller gets
            // no result and is not told.
            Timber.e(e, "Cannot save %s", fileName);
        } finally {
            stamped.recycle();
        }
    }

    private static Bitmap stamp(Context context, Bitmap bitmap, double lat, double lng) {
        // A Canvas needs a mutable bitmap, so the stamp is drawn on a mutable ARGB_8888 copy.
        Bitmap stamped = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(stamped);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.YELLOW);
        paint.setShadowLayer(2f, 1f, 1f, Color.BLACK);
        // Text scales with the photo but is never below 12 px; for example, an 800-px-high photo
        // gives 800/28 ≈ 28.6 px.
        paint.setTextSize(Math.max(12f, stamped.getHeight() / 28f));
        // Three lines: the current time from getDay, "lat, lng", then the address, which may be ""
        // and still takes up its line.
        String[] lines = {Utils.getDay(), lat + ", " + lng, getAddressString(context, lat, lng)};
        // Puts the first baseline so that the last line sits half a text height above the bottom.
        // With height 800 and size 28.6, y = 800 − 57.1 − 14.3 ≈ 728.6, so the lines fall at about
        // 728.6, 757.1 and 785.7.
        float y = stamped.getHeight() - paint.getTextSize() * (lines.length - 1) - paint.getTextSize() / 2;
        for (String line : lines) {
            // Indents each line by half the text size from the left edge.
            canvas.drawText(line, paint.getTextSize() / 2, y, paint);
            y += paint.getTextSize();
        }
        return stamped;
    }

    /**
     * The MediaStore entries of the photos named fileName (from Android 10).
     */
    public static List<Uri> getListUriFromFile(String fileName, Context context) {
        List<Uri> uris = new ArrayList<>();
        // VOLUME_EXTERNAL_PRIMARY and RELATIVE_PATH exist only from Android 10, so this lookup
        // belongs to that path.
        Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cursor = context.getContentResolver().query(collection,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DISPLAY_NAME + " = ? AND " + MediaStore.Images.Media.RELATIVE_PATH + " LIKE ?",
                new String[]{fileName, getFolderImages(true) + "/%"}, null)) {
            // A null cursor yields an empty list, not an exception.
            while (cursor != null && cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(collection, cursor.getLong(0)));
            }
        }
        return uris;
    }

    /**
     * The MediaStore entry of the photo named fileName, null when there is none.
     */
    public static Uri getUriFromFile(String fileName, Context context) {
        List<Uri> uris = getListUriFromFile(fileName, context);
        // No sort order is given, so with duplicate names which entry comes first is up to the
        // provider.
        return uris.isEmpty() ? null : uris.get(0);
    }

    /**
     * The saved photo named imageName, found as createDirectoryAndSaveFile stored it; null when gone.
     */
    public static Bitmap decodeImage(Context context, String imageName) {
        // From Android 10 the photo is found by name in the media store instead of by path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri uri = getUriFromFile(imageName, context);
            if (uri == null) {
                return null;
            }
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // Returns null when the stored data cannot be decoded.
                return BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Timber.e(e, "Cannot read %s", imageName);
                return null;
            }
        }
        // Looks only in the public Pictures folder, so a pre-Android-10 photo is found only if it
        // was saved with folder equal to getFolderImages(false). A missing file decodes to null.
        return BitmapFactory.decodeFile(getFolderImages(false) + "/" + imageName);
    }

    /**
     * The photo as a JPEG in Base64, as the image upload sends it.
     */
    public static String convertImageToBase64(Bitmap bitmap) {
        // The whole JPEG, at quality 100, is built in memory before encoding.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // NO_WRAP produces one line with no newlines, so the string can go straight into a JSON
        // value.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
