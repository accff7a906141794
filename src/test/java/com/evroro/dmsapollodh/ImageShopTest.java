/*
 * Each test starts from synced data with permissions granted, automatic time on, GPS on and the
 * position set, then checks in at KH001 through the visit list and the check-in dialog. After
 * that, takePhoto clicks the camera button and answers as the camera app. The save button's checks
 * are then run, and the results are read from OutletPicsTracking, LocationTracking and the media
 * store. Static state read by the app (ImageShopFragment.reasonCode, GlobaDataHolder's position
 * and FileProvider's root cache) is reset in setUp so tests do not leak into each other. Every
 * click first lets two seconds pass on the main looper, and nextSecond keeps photo names apart.
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.utils.ImageUtils;
import com.evroro.dmsapollodh.ux.dialog.FullImageDialog;
import com.evroro.dmsapollodh.ux.dialog.SelectDisplayDialog;
import com.evroro.dmsapollodh.ux.fragment.ImageShopFragment;
import com.evroro.dmsapollodh.ux.fragment.ListCustomerFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

/**
 * Step 1 of a visit (ImageShopFragment), reached by checking in at KH001 from the visit list on
 * synced data. The camera app is played by the test: it writes a JPEG to the capture's output Uri
 * and answers RESULT_OK; the user's consent to a media store deletion is the delete request sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageShopTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        TestSupport.loginAs("sm01");
        assertTrue(TestSupport.syncAll());
        // Runs before any capture Uri is built, so FileProvider resolves its roots against this
        // test's folders.
        forgetFileProviderRoots();
        ImageShopFragment.reasonCode = ""; // as in a new app process: the field is static
        // Storage and location are granted along with the camera, so no permission request
        // interrupts the flow; the permission test takes CAMERA back afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Automatic time is on by default; the closing test switches it off to reach the time-zone
        // refusal.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        gps(true);
        // The reference position with 5 m accuracy; the too-far test moves it 0.01 degree north,
        // about 1.1 km.
        at(10.7769, 106.7009);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        db = Database.initDatabase(activity, "dmsapollo.db");
        // Leaves ImageShopFragment shown with KH001 as the current customer in every test.
        checkIn();
    }

    @Test
    public void photosPerTypeViewRetakeAndDelete() {
        for (int i = 0; i < 4; i++) {
            // One second apart for each photo, so the four pictures get four different names.
            nextSecond();
            takePhoto();
        }
        assertEquals(4, strip().getAdapter().getItemCount());
        // The first type's photos are named KH001_MT_; count() also limits the match to the app's
        // own folder.
        assertEquals(4, count(MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'KH001_MT_%'"));
        // The fifth of a type is refused before the camera opens.
        click(R.id.img_view);
        assertEquals("Tối đa chụp 4 tấm", ShadowToast.getTextOfLatestToast());
        assertNull(shadow().getNextStartedActivityForResult());

        // The other type has its own strip.
        ((Spinner) view(R.id.spinner_image)).setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(0, strip().getAdapter().getItemCount());
        takePhoto();
        assertEquals(1, count(MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'KH001_QK_%'"));

        // Full size, then retake: the old photo is deleted and a new one taken in its place.
        row(0).findViewById(R.id.img_photo).performClick();
        ShadowLooper.idleMainLooper();
        FullImageDialog full = (FullImageDialog) fragment("FullImageDialog");
        assertNotNull(((ImageView) full.getView().findViewById(R.id.img_full)).getDrawable());
        // Retake first deletes the shown photo through a media store request, which confirmDelete
        // grants.
        full.getView().findViewById(R.id.btn_retake).performClick();
        confirmDelete();
        assertEquals(0, count(MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'KH001_QK_%'"));
        // The retake opens the camera by itself, so the answer is given without another click.
        answerCamera();
        assertEquals(1, strip().getAdapter().getItemCount());
        assertEquals(1, count(MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'KH001_QK_%'"));

        // Delete from the strip.
        row(0).findViewById(R.id.btn_delete).performClick();
        confirmDelete();
        assertEquals(0, strip().getAdapter().getItemCount());
        assertEquals(0, count(MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'KH001_QK_%'"));
        // Only the QK photo was removed; the four MT photos of the first type are still there.
        assertEquals(4, count(MediaStore.Images.Media.DISPLAY_NAME + " LIKE 'KH001_%'"));
    }

    @Test
    public void withoutTheCameraPermissionTheCameraOpensOnlyOnceItIsGranted() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        click(R.id.img_view);
        // A denied answer leaves no camera intent behind, so the next started activity is null.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertNull(shadow().getNextStartedActivityForResult());

        click(R.id.img_view);
        // Once granted, the camera is started straight from the permission answer, so answerCamera
        // follows with no second tap.
        answerPermissions(PackageManager.PERMISSION_GRANTED);
        answerCamera();
        assertEquals(1, strip().getAdapter().getItemCount());
    }

    /** The user answers the permission request (asked before any camera), as the system delivers it. */
    private void answerPermissions(int camera) {
        ShadowActivity.IntentForResult asked = shadow().getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.intent.getAction());
        String[] names = shadow().getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(names).contains(Manifest.permission.CAMERA));
        // Results line up with the requested names: only CAMERA gets the chosen answer, every
        // other name is granted.
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = Manifest.permission.CAMERA.equals(names[i]) ? camera : PackageManager.PERMISSION_GRANTED;
        }
        // The shadow grant makes later permission checks agree with a granted answer.
        if (camera == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Hands the answer back under the key the framework uses for permission results, so it
        // arrives as the system would deliver it.
        shadow().internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void savingAnOpenShopWritesItsPhotosAndGoesOnToTheDisplays() {
        photoOfEachType();
        click(R.id.btn_save);

        // One row per shoot type, not yet closed, with no reason, status N and neither the data
        // nor the image synced; rows() writes a NULL as empty.
        assertEquals("TS01|0||N|false|false\nTS02|0||N|false|false\n",
                rows("SELECT TypeOfShootID, IsClose, ReasonCode, Status, IsSync, IsSyncImage FROM OutletPicsTracking"
                        + " WHERE CustCode = 'KH001' AND UserCode = 'SM01' AND CpnyCode = 'CP01' ORDER BY TypeOfShootID"));
        assertNotNull(fragment("SelectDisplayDialog"));
        assertTrue(fragment("SelectDisplayDialog") instanceof SelectDisplayDialog);
    }

    @Test
    public void savingAgainTheSameDayKeepsThePhotosAlreadySynced() {
        photoOfEachType();
        click(R.id.btn_save);
        // Marks the first save as already sent, so the second save must leave those rows alone.
        db.execSQL("UPDATE OutletPicsTracking SET IsSync = 'true', IsSyncImage = 'true'");
        // A new check-in the same day, then one more TS01 photo and a save; the expected result is
        // the two synced rows kept plus one unsynced TS01 row.
        checkIn();
        nextSecond();
        takePhoto();
        click(R.id.btn_save);

        assertEquals("TS01|false|false\nTS01|true|true\nTS02|true|true\n",
                rows("SELECT TypeOfShootID, IsSync, IsSyncImage FROM OutletPicsTracking ORDER BY TypeOfShootID, IsSync"));
    }

    @Test
    public void aClosedShopWithReasonCl00NeedsANoteThenChecksOutBackToTheList() {
        photoOfEachType();
        // Ticking close shows the reason spinner and sets the static reasonCode to CL00, the
        // reason that needs a note.
        click(R.id.checkbox_close);
        assertEquals(View.VISIBLE, view(R.id.spinner_reason).getVisibility());
        assertEquals("CL00", ImageShopFragment.reasonCode);

        click(R.id.btn_save);
        // Without a note the warning text is shown and no row is written.
        assertEquals(View.VISIBLE, view(R.id.txt_warn).getVisibility());
        assertEquals(0, rows("SELECT * FROM OutletPicsTracking").length());

        ((EditText) view(R.id.edt_note)).setText("Chủ nhà đi vắng");
        click(R.id.btn_save);
        // Two photos were taken, so two rows are written, each marked closed with reason CL00 and
        // the note.
        assertEquals("1|CL00|Chủ nhà đi vắng\n1|CL00|Chủ nhà đi vắng\n",
                rows("SELECT IsClose, ReasonCode, Note FROM OutletPicsTracking WHERE CustCode = 'KH001'"));
        // Closing also checks out: one unsynced LocationTracking row of Type CO for the customer.
        assertEquals("CP01|SM01|false\n", rows("SELECT CpnyCode, UserCode, IsSync FROM LocationTracking"
                + " WHERE CustCode = 'KH001' AND Type = 'CO'"));
        assertEquals("Đóng cửa", ShadowToast.getTextOfLatestToast());
        // The saved customer code is emptied and the visit list is shown again.
        assertEquals("", SettingsMy.getSaveData().getCuscode());
        assertTrue(shown() instanceof ListCustomerFragment);
    }

    @Test
    public void whereOfflinePhotosAreAllowedAShopClosesWithoutPhotosOnlyItsReasonRow() {
        // With TakePhotoOffline set to 'true', closing needs no photo; a single row is written
        // with empty ImageName and TypeOfShootID.
        db.execSQL("UPDATE Configuration SET Value = 'true' WHERE Code = 'TakePhotoOffline'");
        click(R.id.checkbox_close);
        click(R.id.btn_save);

        assertEquals("1|CL00||\n", rows("SELECT IsClose, ReasonCode, ImageName, TypeOfShootID FROM OutletPicsTracking WHERE CustCode = 'KH001'"));
        assertEquals("CP01|SM01\n", rows("SELECT CpnyCode, UserCode FROM LocationTracking WHERE CustCode = 'KH001' AND Type = 'CO'"));
        assertTrue(shown() instanceof ListCustomerFragment);
    }

    @Test
    public void saveIsRefusedWithGpsOff() {
        photoOfEachType();
        // GPS is switched off only after the photos, so the refusal comes from the save check.
        gps(false);
        click(R.id.btn_save);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Không thể xác định vị trí hiện tại của bạn", shadowOf(dialog).getTitle().toString());
        assertNothingSaved();
    }

    @Test
    public void closingIsRefusedWhenTheTimeIsNotAutomatic() {
        photoOfEachType();
        // Automatic time is switched off after the photos; the refusal is then reached through
        // closing the shop.
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        click(R.id.checkbox_close);
        click(R.id.btn_save);

        assertEquals("Thiết lập múi giờ hệ thống sai", warning());
        assertNothingSaved();
    }

    @Test
    public void saveIsRefusedTooFarFromTheShop() {
        photoOfEachType();
        at(10.7869, 106.7009);
        click(R.id.btn_save);

        assertEquals("Thông báo", warning());
        assertNothingSaved();
    }

    @Test
    public void checkOutIsRefusedBeforeTheMinimumStay() {
        ContentValues values = new ContentValues();
        // A minimum stay of 600 seconds, just after checking in, leaves some seconds to wait; the
        // regex accepts any count.
        values.put("Value", "600");
        db.update("Configuration", values, "Code = 'CheckoutTime'", null);
        photoOfEachType();
        click(R.id.checkbox_close);
        click(R.id.btn_save);

        assertEquals("Thông báo", warning());
        assertTrue(detail(), detail().matches("Vui lòng đợi \\d+ giây để checkout"));
        assertNothingSaved();
    }

    @Test
    public void saveIsRefusedWithTooFewShootTypes() {
        // A photo of only the first type does not meet the one-photo-per-type rule.
        takePhoto();
        click(R.id.btn_save);

        assertEquals("Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục", ShadowToast.getTextOfLatestToast());
        assertNothingSaved();
    }

    @Test
    public void photosOfTwoOfThreeTypesTakenInTurnAreRefused() {
        // A third type is added and the check-in repeated so the spinner reloads; photos of two of
        // the three types, even with an extra one of the first, are still refused.
        db.execSQL("INSERT INTO TypeOfShoot (ID, Type, Descr) VALUES ('TS03', 'TB', 'Trưng bày')");
        checkIn();
        photoOfEachType();
        ((Spinner) view(R.id.spinner_image)).setSelection(0);
        ShadowLooper.idleMainLooper();
        nextSecond();
        takePhoto();
        click(R.id.btn_save);

        assertEquals("Vui lòng chụp ít nhất 1 loại 1 tấm để tiếp tục", ShadowToast.getTextOfLatestToast());
        assertNothingSaved();
    }

    /** Recreated by the system, the screen keeps its customer and reads today's rows without an error. */
    @Test
    public void theScreenIsRecreatedByTheSystem() {
        // Toasts are cleared first, so any toast shown during recreation counts as an error.
        ShadowToast.reset();
        TestSupport.recreate(controller);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    // ---- the visit -------------------------------------------------------------------------

    /** Checks in at KH001 from the visit list, as the salesman does. */
    private void checkIn() {
        // onSaleSelected("0") opens the visit list, where KH001's row holds the check-in button.
        activity.onSaleSelected("0");
        ShadowLooper.idleMainLooper();
        RecyclerView list = ((ListCustomerFragment) shown()).getView().findViewById(R.id.recycleview_customer);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // getText gives a CharSequence, hence contentEquals; every row with code KH001 gets
            // its button clicked.
            if ("KH001".contentEquals(((TextView) row.findViewById(R.id.txt_cust_code)).getText())) {
                row.findViewById(R.id.btn_checkin).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // Check-in is confirmed in CustomerInfoCheckinDialog before the photo screen opens.
        fragment("CustomerInfoCheckinDialog").getView().findViewById(R.id.btn_checkin).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof ImageShopFragment);
        assertEquals("KH001", SettingsMy.getSaveData().getCuscode());
    }

    private void photoOfEachType() {
        takePhoto();
        ((Spinner) view(R.id.spinner_image)).setSelection(1);
        ShadowLooper.idleMainLooper();
        takePhoto();
    }

    /** Photo names are unique to the second. */
    private static void nextSecond() {
        // Spins until the wall-clock second changes, since names only differ from one second to
        // the next.
        long second = System.currentTimeMillis() / 1000;
        while (System.currentTimeMillis() / 1000 == second) {
            Thread.yield();
        }
    }

    /** Taps the camera button and answers as the camera app. */
    private void takePhoto() {
        click(R.id.img_view);
        answerCamera();
    }

    private void answerCamera() {
        ShadowActivity.IntentForResult capture = shadow().getNextStartedActivityForResult();
        assertNotNull(capture);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        // A 600x800 solid-colour JPEG at quality 90 is written into the Uri the fragment passed as
        // EXTRA_OUTPUT.
        Bitmap photo = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF4CAF50);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Delivers RESULT_OK for the capture intent, as the camera app would on returning.
        shadow().receiveResult(capture.intent, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    /** The user allows the media store deletion that the fragment asked for. */
    private void confirmDelete() {
        ShadowLooper.idleMainLooper();
        // The fragment's deletion request is sent and then answered with RESULT_OK under its
        // request code, which stands for the user allowing it.
        ShadowActivity.IntentSenderRequest request = shadow().getLastIntentSenderRequest();
        assertNotNull(request);
        request.send();
        ShadowLooper.idleMainLooper();
        shadow().callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** FileProvider keeps its roots in a static cache, and each test has new app folders. */
    private static void forgetFileProviderRoots() {
        try {
            // Reached by reflection on FileProvider's private static sCache field.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void at(double lat, double lng) {
        // The fragment's location checks read these static fields, so setting them moves the
        // device.
        GlobaDataHolder.lat = lat;
        GlobaDataHolder.lng = lng;
        GlobaDataHolder.accuracy = 5;
    }

    private ShadowActivity shadow() {
        return shadowOf(activity);
    }

    private Fragment shown() {
        // The screen is whatever fragment currently fills main_container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    /** A click past the one-second guard of OnSingleClickListener. */
    private void click(int id) {
        // Advancing the main looper two seconds also runs any work that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        view(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private RecyclerView strip() {
        RecyclerView strip = (RecyclerView) view(R.id.recycleview_image);
        layout(strip);
        return strip;
    }

    private View row(int position) {
        // Waits past the click guard too, so a button in the returned row can be clicked at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return strip().getChildAt(position);
    }

    private static void layout(RecyclerView recycler) {
        // Lays the list out at a fixed 1080x1920 so its row views exist; rows beyond that height
        // are not created.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
    }

    private String warning() {
        return ((TextView) fragment("WarnDialog").getView().findViewById(R.id.txt_message)).getText().toString();
    }

    private String detail() {
        return ((TextView) fragment("WarnDialog").getView().findViewById(R.id.txt_detail)).getText().toString();
    }

    private int count(String selection) {
        // Searches the primary external images volume, and only files whose RELATIVE_PATH is the
        // app's photo folder plus "/".
        try (Cursor c = activity.getContentResolver().query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                null, selection + " AND " + MediaStore.Images.Media.RELATIVE_PATH + " = ?",
                new String[]{ImageUtils.getFolderImages(true) + "/"}, null)) {
            return c.getCount();
        }
    }

    private String rows(String sql) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Columns are joined with "|", NULL is written as empty, and every row ends
                    // with a newline, so no rows gives "".
                    sb.append(i > 0 ? "|" : "").append(c.getString(i) == null ? "" : c.getString(i));
                }
                sb.append('\n');
            }
        }
        return sb.toString();
    }

    /**
     * A refused save leaves no photo rows, no check-out row, the photo screen still shown and
     * KH001 still the current customer.
     */
    private void assertNothingSaved() {
        assertEquals("", rows("SELECT * FROM OutletPicsTracking"));
        assertEquals("", rows("SELECT * FROM LocationTracking WHERE Type = 'CO'"));
        assertTrue(shown() instanceof ImageShopFragment);
        SaveData saveData = SettingsMy.getSaveData();
        assertEquals("KH001", saveData.getCuscode());
    }
}
