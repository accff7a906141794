/*
 * Opens the app's SQLite file through a single static helper and builds its tables from an assets
 * script the first time the file is created. initDatabase reuses the helper while the application
 * context and file name stay the same. When either changes, it closes the old helper and makes a
 * new one, and it always returns a writable handle. On creation, onCreate gets the script text
 * from readSchema and runs it one statement at a time.
 */
package com.evroro.dmsapollodh.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/**
 * The app's local SQLite database. It is created on first use from the assets script
 * "schema.sql" (plain CREATE TABLE statements separated by ';'). Every screen asks for it again
 * and none closes it, so one open handle is shared.
 */
public class Database extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String SCHEMA_FILE = "schema.sql";

    private static Database helper;
    private static Context helperContext;

    private final Context context;

    private Database(Context context, String name) {
        super(context, name, null, DATABASE_VERSION);
        this.context = context;
    }

    public static synchronized SQLiteDatabase initDatabase(Context context, String dbName) {
        Context appContext = context.getApplicationContext();
        // A call with a different dbName replaces the helper. The old helper is closed first, so
        // handles returned earlier for the old file can no longer be used.
        if (helper == null || helperContext != appContext || !dbName.equals(helper.getDatabaseName())) {
            if (helper != null) {
                helper.close();
            }
            helper = new Database(appContext, dbName);
            helperContext = appContext;
        }
        // getWritableDatabase opens or creates the file. On first creation SQLiteOpenHelper calls
        // onCreate inside a transaction and then records DATABASE_VERSION.
        return helper.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Splitting on ';' assumes no statement has a semicolon inside it. The piece after the
        // final ';' is empty or whitespace and is skipped by the check below.
        for (String statement : readSchema().split(";")) {
            if (!statement.trim().isEmpty()) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only version 1 exists. Later columns are added by LoginPageActivity.checkDatabase.
    }

    private String readSchema() {
        try (InputStream in = context.getAssets().open(SCHEMA_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; each chunk of up to
            // 4096 bytes is appended in order.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            Timber.e(e, "Cannot read %s", SCHEMA_FILE);
            // Throwing here aborts onCreate, so SQLiteOpenHelper rolls back and does not record
            // the version, and the next open runs onCreate again.
            throw new IllegalStateException("Cannot read " + SCHEMA_FILE, e);
        }
    }
}
