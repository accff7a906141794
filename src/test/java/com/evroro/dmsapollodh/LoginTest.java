/*
 * Drives the login screen under Robolectric against a local test backend and checks what each form
 * action sends, stores and opens. setUp starts the backend with minimum version 1.0.0, turns
 * automatic time on and grants the screen's permissions, so start() can launch LoginPageActivity
 * as the launcher does and reach the form without prompts. Tests fill the fields with type() and
 * submit with send() or the confirm button. They read the outcome from started intents, dialogs
 * found by tag, the backend's recorded request bodies, SettingsMy and the app's SQLite database.
 * Tests that change the time setting, the minimum version or a failing endpoint do so before
 * calling start().
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** The login screen's jobs, run from LoginPageActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * The screen under test; start() replaces it, so the helpers always read the most recent
     * launch.
     */
    private LoginPageActivity activity;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Set again in every setUp, so a minimum version raised by oldVersionIsAskedToUpdate does
        // not carry into the next test.
        BackendServer.setMinVersion("1.0.0");
        // Automatic time is on by default; with it off the login stops at a warning before any
        // request, as manualTimeIsRefusedAndOpensDateSettings shows.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        // Granted as on a phone where the user allowed them, so the start asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    /**
     * Launches with a MAIN/LAUNCHER intent, then idles the main looper so work posted during
     * creation has run before the test reads the form.
     */
    private void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        activity = Robolectric.buildActivity(LoginPageActivity.class, launch).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private TextInputLayout field(int id) {
        return activity.findViewById(id);
    }

    private void type(String login, String password) {
        field(R.id.login_email_phone_wrapper).getEditText().setText(login);
        field(R.id.login_email_password_wrapper).getEditText().setText(password);
    }

    /** Sends the password field's IME action, as the keyboard's send key does. */
    private void send() {
        field(R.id.login_email_password_wrapper).getEditText().onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Polls for up to ten seconds for a fragment with the tag, then idles the looper so its view
     * exists before text() reads it; returns null if none appeared in time.
     */
    private DialogFragment waitForDialog(String tag) {
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null, 10000);
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Reads a TextView inside a dialog's view; the dialog must already have its view, which
     * waitForDialog ensures.
     */
    private static String text(Fragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Opens dmsapollo.db through Database.initDatabase so the test can read the rows the login
     * left behind.
     */
    private SQLiteDatabase db() {
        return Database.initDatabase(activity, "dmsapollo.db");
    }

    @Test
    public void loginFromPrefilledFormSavesUserAndOpensMain() {
        // A stored active user and email hint are what prefill the form, so both are set before
        // start() opens the screen.
        User last = new User();
        last.setPassword("123456");
        SettingsMy.setActiveUser(last, "123456");
        SettingsMy.setUserEmailHint("sm01");
        start();
        assertEquals("sm01", field(R.id.login_email_phone_wrapper).getEditText().getText().toString());
        assertEquals("123456", field(R.id.login_email_password_wrapper).getEditText().getText().toString());

        activity.findViewById(R.id.login_email_confirm).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The login runs asynchronously, so the test polls for up to ten seconds for a started
        // activity; peek leaves the intent for the next line to take.
        assertTrue(TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The version check is sent first, with the running version in its JSON body; the token
        // request then carries the installation id as imei.
        assertEquals("{\"Version\":\"1.0.0\"}", BackendServer.received("api/user/CheckVersion").get(0));
        assertTrue(BackendServer.received("token").get(0).contains("imei=" + SettingsMy.getUserUIID()));
        try (Cursor c = db().rawQuery("SELECT Code, Token FROM User", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The typed sm01 is stored upper-cased as SM01 with a non-empty token, and only one
            // User row exists.
            assertEquals("SM01", c.getString(0));
            assertFalse(c.getString(1).isEmpty());
        }
        assertEquals("SM01", SettingsMy.getActiveUser().getUserCode());
    }

    @Test
    public void passwordWithFormCharactersLogsIn() {
        start();
        // The characters & + = % would split or alter a form-encoded body if sent unescaped; the
        // login must still succeed for sm04.
        type("sm04", "Ab&12+3=4%");
        send();
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(TestSupport.waitFor(() -> shadow.peekNextStartedActivity() != null, 10000));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertEquals("SM04", SettingsMy.getActiveUser().getUserCode());
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        start();
        // With both fields empty, each wrapper gets the Required_field error.
        type("", "");
        send();
        assertEquals(activity.getString(R.string.Required_field), field(R.id.login_email_phone_wrapper).getError());
        assertEquals(activity.getString(R.string.Required_field), field(R.id.login_email_password_wrapper).getError());
        // Filling only the login clears that field's error while the password keeps its own, so
        // the errors are re-evaluated per field on every send.
        type("sm01", "");
        send();
        assertNull(field(R.id.login_email_phone_wrapper).getError());
        assertNotNull(field(R.id.login_email_password_wrapper).getError());
        // Idling first lets any posted request start; the empty list shows that validation stopped
        // the login before the version check.
        ShadowLooper.idleMainLooper();
        assertTrue(BackendServer.received("api/user/CheckVersion").isEmpty());
    }

    @Test
    public void manualTimeIsRefusedAndOpensDateSettings() {
        // Automatic time is switched off before the screen opens.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, 0);
        start();
        type("sm01", "123456");
        activity.findViewById(R.id.login_email_confirm).performClick();
        DialogFragment warn = waitForDialog("WarnDialog");
        assertEquals("Thiết lập múi giờ hệ thống sai", text(warn, R.id.txt_message));
        // Closing the warning opens the system date settings, and no version check has been sent.
        warn.getView().findViewById(R.id.btn_close).performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(BackendServer.received("api/user/CheckVersion").isEmpty());
    }

    @Test
    public void oldVersionIsAskedToUpdate() {
        // A minimum of 9.0.0 is above the 1.0.0 the app reports, so the version check answers with
        // an update warning; closing it opens the store page with ACTION_VIEW, and no token
        // request follows.
        BackendServer.setMinVersion("9.0.0");
        start();
        type("sm01", "123456");
        send();
        DialogFragment warn = waitForDialog("WarnDialog");
        assertEquals("Cập nhật phiên bản mới", text(warn, R.id.txt_message));
        warn.getView().findViewById(R.id.btn_close).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.evroro.dmsapollodh", store.getDataString());
        assertTrue(BackendServer.received("token").isEmpty());
    }

    @Test
    public void noConnectionShowsWarning() {
        // With the version endpoint failing, the login ends at the no-connection warning with its
        // detail and starts no activity.
        BackendServer.fail("api/user/CheckVersion");
        start();
        type("sm01", "123456");
        send();
        DialogFragment warn = waitForDialog("WarnDialog");
        assertEquals("Không có kết nối internet", text(warn, R.id.txt_message));
        assertEquals("Vui lòng bật 5G/4G/3G/Wifi để tiếp tục", text(warn, R.id.txt_detail));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void refusedLoginsShowTheirReason() {
        // Each row holds a login, a password and the expected detail text: a wrong password, then
        // two accounts the backend refuses for their own reasons.
        String[][] cases = {
                {"sm01", "wrong", app().getString(R.string.Incorrect_login)},
                {"sm02", "123456", "Tài khoản chưa được kích hoạt. Vui lòng thử lại sau"},
                {"sm03", "123456", "Số id DMS và tài khoản không trùng khớp. Vui lòng liên hệ admin để được kích hoạt"}};
        start();
        // All three attempts run on one screen, so closing each warning must leave the form usable
        // for the next attempt.
        for (String[] c : cases) {
            type(c[0], c[1]);
            send();
            DialogFragment warn = waitForDialog("WarnDialog");
            assertEquals(c[0], "Đăng nhập thất bại", text(warn, R.id.txt_message));
            assertEquals(c[0], c[2], text(warn, R.id.txt_detail));
            warn.getView().findViewById(R.id.btn_close).performClick();
            ShadowLooper.idleMainLooper();
            // The hint is updated to the typed login even when the login is refused.
            assertEquals(c[0], SettingsMy.getUserEmailHint());
        }
        // After all three attempts the code recorded as sent is SM02, not the last typed SM03, and
        // no User row was written.
        assertEquals("SM02", SettingsMy.getUserCodeSentToServer());
        assertNull(shadowOf(activity).getNextStartedActivity());
        try (Cursor c = db().rawQuery("SELECT * FROM User", null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void copyrightTapExportsDatabaseAndSharesIt() throws Exception {
        start();
        activity.findViewById(R.id.txt_copyright).performClick();

        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Gửi data cho admin - ", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // The shared stream Uri must equal the one found by the document name, and its MediaStore
        // row must lie under the app's Documents database folder.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(uri, Utils.getUriFromDocument("dmsapollo_1.db", activity));
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor c = resolver.query(uri, new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Documents/ApolloDMSDH/Database/", c.getString(0));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            // An SQLite file begins with the ASCII header SQLite format 3, so these 15 bytes show
            // that the shared file is a real database copy.
            byte[] head = new byte[15];
            assertEquals(15, in.read(head));
            assertEquals("SQLite format 3", new String(head, StandardCharsets.US_ASCII));
        }
        // The login screen finishes itself after starting the share.
        assertTrue(activity.isFinishing());
    }

    /** After the system recreates the screen (e.g. a rotation), the form still reaches its host. */
    @Test
    public void copyrightTapStillExportsAfterTheScreenIsRecreated() {
        // Saved so that the export this test triggers can be undone at the end.
        int exports = SettingsMy.getParam("dbname");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LoginPageActivity> controller = Robolectric.buildActivity(LoginPageActivity.class, launch).setup();
        activity = TestSupport.recreate(controller);
        activity.findViewById(R.id.txt_copyright).performClick();
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        SettingsMy.putParamInt("dbname", exports); // SettingsMy keeps its preferences across tests
    }

    /**
     * Inserts a JPEG row under the given relative path with DATE_ADDED set ageDays back, in
     * seconds; for example, 8 days subtracts 8 * 86400 = 691200 seconds from now.
     */
    private Uri addImage(String name, String relativePath, long ageDays) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.RELATIVE_PATH, relativePath);
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000 - ageDays * 24 * 3600);
        return app().getContentResolver().insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
    }

    /**
     * Counts every image row on external storage, whatever its folder.
     */
    private int imageCount() {
        try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void clearCacheDeletesOnlyOldPhotosOfTheAppFolder() {
        start();
        // With no images, the tap only shows a toast and asks for no deletion consent.
        activity.findViewById(R.id.txt_clearCache).performClick();
        assertEquals("Không có hình ảnh nào để xóa", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());

        String folder = Utils.getFolderImages() + "/";
        // Three images: two in the app folder, 8 days and 1 day old, and one 8 days old in another
        // folder; only the first matches both conditions.
        addImage("old.jpg", folder, 8);
        addImage("new.jpg", folder, 1);
        addImage("other.jpg", "Pictures/Other/", 8);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        activity.findViewById(R.id.txt_clearCache).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        // The low 16 bits hold the code the fragment asked with; the bits above are used to route
        // the result back to it, so only the masked value is compared.
        assertEquals(124, request.requestCode & 0xffff); // the fragment's request code
        // The deletion waits for the user's consent, so all three images remain until the request
        // is sent; afterwards only old.jpg is removed and the count goes from 3 to 2.
        assertEquals(3, imageCount());
        request.send(); // the user allows the deletion
        ShadowLooper.idleMainLooper();
        assertEquals(2, imageCount());
        try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null, MediaStore.Images.Media.DISPLAY_NAME + " = ?", new String[]{"old.jpg"}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void versionShowsInstallationIdAndTapCopiesIt() {
        start();
        // The installation id exists after the first start and must not be empty.
        String id = SettingsMy.getUserUIID();
        assertFalse(id.isEmpty());
        TextView version = activity.findViewById(R.id.txt_version);
        // The version label shows the version followed by the id in parentheses, as in V1.0.0(id).
        assertEquals("V1.0.0(" + id + ")", version.getText().toString());
        version.performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(id, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Đã sao chép mã ứng dụng DMS!", ShadowToast.getTextOfLatestToast());

        // A second launch must reuse the stored id rather than create a new one.
        start();
        assertEquals(id, SettingsMy.getUserUIID());
    }
}
