/*
 * Stand-in for the device's media store (the "media" content provider of Android).
 * Robolectric has no MediaStore provider, and at sdk 35 the app reaches shared storage only through
 * it (database export and share, photos, old photo clean-up). This small provider keeps the entries
 * in an SQLite table with the MediaStore columns the app's selections name, and their files in a
 * folder under the emulated shared storage. It answers query, insert, getType, openFile, delete and
 * the call behind MediaStore.createDeleteRequest: that call returns a PendingIntent; sending it
 * stands for the user allowing the deletion, and the listed entries and files are then deleted.
 * Compiled with the tests; the start and the tests register it with register().
 */
package mediastore;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

    private static final String TABLE = "files";
    private static final String ACTION_DELETE_ALLOWED = "mediastore.DELETE_ALLOWED";
    private static final String EXTRA_URIS = "uris";

    private SQLiteDatabase db;
    private int requestCount;

    /** Registers the provider for the "media" authority, as a phone has it. */
    public static MediaStoreProvider register() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " mime_type TEXT, relative_path TEXT, _data TEXT, date_added INTEGER)");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ArrayList<Uri> uris = intent.getParcelableArrayListExtra(EXTRA_URIS, Uri.class);
                if (uris != null) {
                    for (Uri uri : uris) {
                        delete(uri, null, null);
                    }
                }
            }
        }, new IntentFilter(ACTION_DELETE_ALLOWED), Context.RECEIVER_NOT_EXPORTED);
        return true;
    }

    /** content://media/<volume>/images/media[/id] or content://media/<volume>/file[/id]. */
    private static boolean isImages(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() >= 3 && "images".equals(s.get(1)) && "media".equals(s.get(2));
    }

    private static long idOf(Uri uri) {
        List<String> s = uri.getPathSegments();
        int idIndex = isImages(uri) ? 3 : 2;
        if (s.size() > idIndex) {
            return Long.parseLong(s.get(idIndex));
        }
        return -1;
    }

    private static String where(Uri uri, String selection) {
        StringBuilder sb = new StringBuilder("1");
        if (isImages(uri)) {
            sb.append(" AND mime_type LIKE 'image/%'");
        }
        long id = idOf(uri);
        if (id >= 0) {
            sb.append(" AND _id = ").append(id);
        }
        if (selection != null && !selection.isEmpty()) {
            sb.append(" AND (").append(selection).append(")");
        }
        return sb.toString();
    }

    /**
     * Every entry is visible to every query here; from Android 10 on, the media store shows an app
     * without read permission only the entries it inserted.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE);
        return qb.query(db, projection, where(uri, selection), selectionArgs, null, null,
                sortOrder == null || sortOrder.isEmpty() ? null : sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        String relativePath = v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
        if (relativePath == null) {
            relativePath = (isImages(uri) ? Environment.DIRECTORY_PICTURES : Environment.DIRECTORY_DOWNLOADS) + "/";
        } else if (!relativePath.endsWith("/")) {
            relativePath = relativePath + "/";
        }
        v.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        // Without a MIME type this falls back on the collection, image/jpeg or
        // application/octet-stream, whereas the media store derives the type from the display
        // name's extension.
        if (v.getAsString(MediaStore.MediaColumns.MIME_TYPE) == null) {
            v.put(MediaStore.MediaColumns.MIME_TYPE, isImages(uri) ? "image/jpeg" : "application/octet-stream");
        }
        if (!v.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
            v.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        }
        // A second entry with the same relative path and display name gets the same file here,
        // whereas the media store gives it a distinct name.
        File file = new File(Environment.getExternalStorageDirectory(), relativePath + name);
        file.getParentFile().mkdirs();
        v.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        long id = db.insert(TABLE, null, v);
        if (id < 0) {
            return null;
        }
        Uri collection = isImages(uri)
                ? MediaStore.Images.Media.getContentUri(uri.getPathSegments().get(0))
                : MediaStore.Files.getContentUri(uri.getPathSegments().get(0));
        return ContentUris.withAppendedId(collection, id);
    }

    /**
     * Any entry is deleted here, whoever inserted it; the media store lets an app delete another
     * app's entries only with the user's consent.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = where(uri, selection);
        try (Cursor c = db.query(TABLE, new String[]{MediaStore.MediaColumns.DATA}, where, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                new File(c.getString(0)).delete();
            }
        }
        return db.delete(TABLE, where, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Updates are refused here, whereas the media store accepts them, for example a new
        // display name or IS_PENDING cleared.
        throw new UnsupportedOperationException("update");
    }

    @Override
    public String getType(Uri uri) {
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.MIME_TYPE}, null, null, null)) {
            if (idOf(uri) >= 0 && c.moveToFirst()) {
                return c.getString(0);
            }
        }
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (idOf(uri) < 0) {
            throw new FileNotFoundException(uri.toString());
        }
        try (Cursor c = query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(c.getString(0));
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * MediaStore.createDeleteRequest calls "create_delete_request" with the Uris as "clip_data" and
     * reads the PendingIntent from "result".
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            throw new UnsupportedOperationException(method);
        }
        ClipData clip = extras.getParcelable("clip_data", ClipData.class);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        Intent intent = new Intent(ACTION_DELETE_ALLOWED).setPackage(getContext().getPackageName());
        intent.putParcelableArrayListExtra(EXTRA_URIS, uris);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getBroadcast(getContext(), ++requestCount, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return result;
    }
}
