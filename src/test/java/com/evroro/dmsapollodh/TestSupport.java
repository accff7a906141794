/*
 * Gives the Robolectric tests a backend and a logged-in, synced app. startBackend must run first,
 * because it sets "api.url" and the app reads that when its classes load. loginAs posts to the
 * backend's token endpoint. It writes the returned User into the app's database and into
 * SettingsMy. syncAll shows ProgressSyncDialog and then polls through waitFor until a callback
 * reports the result. While polling it closes any SuccessDialog or WarnDialog, so the run can
 * reach its end.
 */
package com.evroro.dmsapollodh;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import mediastore.MediaStoreProvider;

/** Shared set-up for the tests: the backend stand-in, a logged-in salesman, a finished download sync. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the backend stand-in (sets "api.url"; call before any app class reads EndPoints), forgets its
     *  received bodies and failing paths, and registers the media store stand-in. */
    public static void startBackend() {
        // start() sets "api.url" on every call, and reset() then clears what the previous test
        // left: received bodies, failing paths and changed data.
        BackendServer.start();
        BackendServer.reset();
        MediaStoreProvider.register();
    }

    /** Logs in through the backend's token endpoint (password 123456) and stores the user as
     *  LoginPageActivity does: the User row and SettingsMy's active user. Returns the user. */
    public static User loginAs(String username) {
        // The form is URL-encoded by hand, so the username must not contain '&' or '='. The imei
        // value is the device id that SettingsMy reports, so a user tied to a device can log in.
        String body = "username=" + username + "&password=123456&grant_type=password&imei=" + SettingsMy.getUserUIID();
        // post() throws AssertionError on any status other than 200, so a refused login fails the
        // test here. On success the JSON body is mapped onto User with the app's own Gson parser.
        User user = Utils.getGsonParser().fromJson(post(BackendServer.url() + "token", body), User.class);
        // Opens the same "dmsapollo.db" file that the app and UploadSyncTest use.
        SQLiteDatabase db = Database.initDatabase(RuntimeEnvironment.getApplication(), "dmsapollo.db");
        // Clears every User row first, so after a second login the table holds exactly one user.
        db.delete("User", null, null);
        ContentValues values = new ContentValues();
        values.put("Code", user.getUserCode());
        values.put("Name", user.getName());
        values.put("Email", user.getEmail());
        values.put("Password", "Password");
        values.put("Phone", user.getPhone());
        values.put("Token", user.getAccessToken());
        values.put("CpnyName", user.getCpnyName());
        values.put("ProjectName", user.getProjectType());
        values.put("ProjectType", user.getProjectType());
        db.insert("User", null, values);
        SettingsMy.setActiveUser(user, "123456");
        return user;
    }

    /** Runs the download sync (ProgressSyncDialog) in a new host activity to its end; true on success. */
    public static boolean syncAll() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show the dialog.
        return syncAll(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
    }

    /** Runs the download sync over the given activity, closes its result dialog, and returns true on success. */
    public static boolean syncAll(FragmentActivity host) {
        // A one-element array lets the anonymous callbacks write the result. Null means neither
        // callback has run yet.
        Boolean[] result = new Boolean[1];
        ProgressSyncDialog.newInstance(new SyncInterface() {
            @Override
            public void onSyncSuccess() {
                result[0] = true;
            }

            @Override
            public void onSyncFail() {
                result[0] = false;
            }
        }).show(host.getSupportFragmentManager(), "ProgressSyncDialog");
        // Each poll closes a result dialog if one is shown and then checks the result. The dialog
        // is dismissed even when the callback has already run.
        waitFor(() -> {
            closeDialog(host, "SuccessDialog");
            closeDialog(host, "WarnDialog");
            return result[0] != null;
        }, 30000);
        // A timeout fails the test instead of returning false, so callers only ever see a finished
        // sync's outcome.
        if (result[0] == null) throw new AssertionError("the download sync did not finish");
        return result[0];
    }

    /** Taps the close button of a shown SuccessDialog/WarnDialog with that tag; false if none is shown. */
    public static boolean closeDialog(FragmentActivity host, String tag) {
        Fragment f = host.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns false when the tag is absent, is not a dialog, or has no view yet. This lets
        // waitFor poll it until the dialog appears.
        if (!(f instanceof DialogFragment) || f.getView() == null) return false;
        View close = f.getView().findViewById(R.id.btn_close);
        if (close == null) return false;
        close.performClick();
        // Runs the work the click posted, such as the dismissal and any callback, before
        // returning.
        ShadowLooper.idleMainLooper();
        return true;
    }

    /** Recreates the activity as the system does (e.g. on rotation), with the fragments it shows, and returns the new one. */
    public static <T extends android.app.Activity> T recreate(org.robolectric.android.controller.ActivityController<T> controller) {
        controller.recreate();
        // Lets the recreated activity and its restored fragments finish their queued main-thread
        // work before the caller inspects it.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Sleeps 50 ms and runs the main looper (where Volley answers) until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The looper is drained once before the first check, so a condition that is already met
        // returns true without sleeping.
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition fails. With 30000 ms that allows
            // about 600 polls of 50 ms each, plus the time spent running the looper.
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared and gives up with false.
                Thread.currentThread().interrupt();
                return false;
            }
            ShadowLooper.idleMainLooper();
        }
        return true;
    }

    private static String post(String url, String form) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) throw new AssertionError("login refused: HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                // Reads the whole response body into memory before decoding it as UTF-8.
                in.transferTo(buf);
                return buf.toString(StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Wraps I/O failures, such as a refused connection when the backend was not started,
            // as AssertionError so the test fails.
            throw new AssertionError(e);
        }
    }
}
