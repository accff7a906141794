/*
 * Tests the upload sync after a salesman's visit, end to end. Each test starts the backend, logs
 * in as sm01 and runs a full download sync. It then writes visit rows straight into the app's
 * SQLite tables and runs ProgressSyncOrderDialog over MainActivity. The checks cover the request
 * bodies the backend received, the dialogs shown, the IsSync flags left in the database, and which
 * callback, if any, set result. Failure cases are made on the backend side (a failing path, a
 * raised minimum version) or in the database (a trigger that refuses inserts).
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.CartItem;
import com.evroro.dmsapollodh.entities.CartItemDetail;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.ImageUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncOrderDialog;
import com.evroro.dmsapollodh.ux.fragment.OrderEditFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.util.List;

import backend.BackendServer;

/** The upload sync (ProgressSyncOrderDialog) after a visit, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UploadSyncTest.ShadowImageDecoderFd.class)
public class UploadSyncTest {

    /**
     * Robolectric's legacy ImageDecoder shadow has no SDK 35 form of nCreate(FileDescriptor, ...), which
     * the image step reaches through ImageDecoder.createSource(ContentResolver, Uri); this reads the
     * descriptor as the stream form it does have.
     */
    @Implements(value = ImageDecoder.class, isInAndroidSdk = false)
    public static class ShadowImageDecoderFd extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src) {
            // The length and preferAnimation arguments are ignored. The stream is read through a
            // 16 KiB buffer until it ends.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[16 * 1024], src);
        }
    }

    private MainActivity activity;
    private SQLiteDatabase db;
    /**
     * Written by the callbacks in sync(). Null after a run means neither onSyncSuccess nor
     * onSyncFail was called.
     */
    private final Boolean[] result = new Boolean[1];
    /**
     * The customer the upload dialog is opened for. Its code KH001 and coordinates match the visit
     * rows that recordVisit writes.
     */
    private final Customer customer = new Customer("KH001", "Khách hàng 1", "", "", 10.7769, 106.7009,
            "CP01", "", "R01", "", "", "ST01", "", "", "", "");

    @Before
    public void setUp() {
        // The order matters: the backend must set "api.url" before login, and login must store a
        // token before the download sync can call authorised paths.
        TestSupport.startBackend();
        TestSupport.loginAs("sm01");
        // The download sync fills the local tables, including ItemSite, whose QtyAvail the first
        // test reads before uploading.
        assertTrue(TestSupport.syncAll());
        // The permissions are granted before MainActivity is built, so neither the activity nor
        // the image step stops at a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = Database.initDatabase(activity, "dmsapollo.db");
        // Forgets the bodies from login and the download sync, so body() finds exactly one upload
        // request per path.
        BackendServer.reset();
    }

    @After
    public void tearDown() {
        // Puts the minimum version back to 1.0.0 after aVersionTheServerRefusesAsksForTheUpdate
        // raises it.
        BackendServer.setMinVersion("1.0.0");
    }

    @Test
    public void fullSyncAfterAVisitSendsEverythingAndMarksItSent() throws Exception {
        recordVisit("SP002", 5);
        int stockBefore = qtyAvail("SP001");
        sync();

        // The wait holds until a SuccessDialog can be closed. Closing it is what lets the success
        // callback fill result.
        assertTrue(TestSupport.waitFor(() -> TestSupport.closeDialog(activity, "SuccessDialog"), 30000));
        assertEquals(Boolean.TRUE, result[0]);
        assertEquals("DH001", body("api/categorysync/InsertTableOrder").getJSONArray("listOrder").getJSONObject(0).getString("Code"));
        assertEquals(2, body("api/categorysync/InsertTableOrderDetail").getJSONArray("listOrderDetail").length());
        // Two rows are expected, the CI and CO rows that recordVisit writes.
        assertEquals(2, body("api/CategorySync/InsertTableLocationTracking").getJSONArray("ListPLTracking").length());
        // The photo row's Image field carries the file name that recordVisit saved.
        assertEquals("KH001_1.jpg", body("api/CategorySync/InsertTableOutletPicsTracking").getJSONArray("ListPOPTracking").getJSONObject(0).getString("Image"));
        assertEquals("TB01-M1", body("api/categorysync/InsertOM_DisplayCust").getJSONArray("ListDisplayCust").getJSONObject(0).getString("DisplayBreakCode"));
        assertEquals("NO01", body("api/CategorySync/InsertTableOM_NoOrder").getJSONArray("listOM_NoOrder").getJSONObject(0).getString("ReasonCode"));
        assertEquals("true", lastCheckSync().getString("Status"));
        File image = BackendServer.storedImage("KH001_1.jpg");
        assertNotNull(image);
        assertTrue(image.length() > 0);
        // "[Order]" is bracketed because Order is an SQL keyword.
        for (String table : new String[]{"[Order]", "OrderDetail", "LocationTracking", "OutletPicsTracking", "DisplayDetail", "OMNoOrder", "OM_CheckSync"}) {
            assertEquals(table, 0, count("SELECT * FROM " + table + " WHERE IsSync = 'false'"));
        }
        assertEquals(0, count("SELECT * FROM OutletPicsTracking WHERE IsSyncImage = 'false'"));
        // The ItemSite stock is refreshed after the upload. SP001 loses the 10 units of line
        // DH001-1, so 50 before would give 40.
        assertEquals(stockBefore - 10, qtyAvail("SP001"));
    }

    @Test
    public void aPhotoWithoutItsFileStaysPendingAndAnEarlierDaysNoOrderIsMarkedSent() {
        recordVisit("SP002", 5);
        // Takes 86,400,000 ms, which is 24 hours, off the current time and uses the same timestamp
        // format as VisitDate. This makes a no-order row from an earlier day.
        String yesterday = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() - 86400000L));
        insert("OMNoOrder", "CpnyCode", "CP01", "SalesmanCode", "SM01", "CustomerCode", "KH003", "VisitDate", yesterday, "ReasonCode", "NO01",
                "Note", "", "Status", "N", "IsSync", "false");
        // A photo row whose file is gone (never saved, or deleted).
        insert("OutletPicsTracking", "CpnyCode", "CP01", "UserCode", "SM01", "CustCode", "KH001", "VisitDate", Utils.getDay(), "TypeOfShootID", "T01",
                "ImageName", "KH001_2.jpg", "SessionTime", Utils.getDay(), "Note", "", "IsClose", "0", "ReasonCode", "", "IsSync", "false", "IsSyncImage", "false");
        sync();

        assertTrue(TestSupport.waitFor(() -> TestSupport.closeDialog(activity, "SuccessDialog"), 30000));
        // The photo whose file exists is marked as sent, and the one without a file keeps
        // IsSyncImage 'false' for a later run. The sync still ends in success.
        assertEquals("true", value("SELECT IsSyncImage FROM OutletPicsTracking WHERE ImageName = 'KH001_1.jpg'"));
        assertEquals("false", value("SELECT IsSyncImage FROM OutletPicsTracking WHERE ImageName = 'KH001_2.jpg'"));
        assertEquals("true", value("SELECT IsSync FROM OMNoOrder WHERE CustomerCode = 'KH003'"));
    }

    @Test
    public void aVersionTheServerRefusesAsksForTheUpdate() {
        // 99.0.0 is above the app's version, so the backend answers the version check with Success
        // false.
        BackendServer.setMinVersion("99.0.0");
        recordVisit("SP002", 5);
        sync();

        assertTrue(TestSupport.waitFor(() -> dialogText("WarnDialog", R.id.txt_message) != null, 20000));
        assertEquals("Cập nhật phiên bản mới", dialogText("WarnDialog", R.id.txt_message));
        // A refused version also logs the user out, and the upload stops before sending the order.
        assertNull(SettingsMy.getActiveUser());
        assertTrue(BackendServer.received("api/categorysync/InsertTableOrder").isEmpty());
        TestSupport.closeDialog(activity, "WarnDialog");
        // Closing the warning starts the store page for the app's package.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.evroro.dmsapollodh", market.getDataString());
        // Neither callback runs when the version is refused.
        assertNull(result[0]);
    }

    @Test
    public void anOrderLineBeyondStockIsWarnedAndTakenOutOfTheCart() {
        // 900 units of SP004 is more than the backend holds, so the order detail upload is refused
        // with the product named.
        recordVisit("SP004", 900);
        // The in-memory cart mirrors order DH001, so the test can check that the app removes the
        // short line from it.
        CartItem cart = new CartItem();
        cart.setCode("DH001");
        cart.getList().add(line("SP001", 10));
        cart.getList().add(line("SP004", 900));
        GlobaDataHolder.getGlobaDataHolder().getShoppingList().clear();
        GlobaDataHolder.getGlobaDataHolder().getShoppingList().add(cart);
        sync();

        assertTrue(TestSupport.waitFor(() -> dialogText("WarnDialog", R.id.txt_detail) != null, 20000));
        assertEquals("Các sản phẩm sau đây không đủ tồn, vui lòng cập nhật lại đơn hàng: SP004",
                dialogText("WarnDialog", R.id.txt_detail));
        TestSupport.closeDialog(activity, "WarnDialog");
        // After the warning the app opens OrderEditFragment, so the salesman can change the order.
        assertTrue(TestSupport.waitFor(() -> shown() instanceof OrderEditFragment, 20000));
        List<CartItemDetail> lines = GlobaDataHolder.getGlobaDataHolder().getShoppingList().get(0).getList();
        assertEquals(1, lines.size());
        assertEquals("SP001", lines.get(0).getProductCode());
        // Both detail rows stay unsent, and the check-sync upload is never reached.
        assertEquals(2, count("SELECT * FROM OrderDetail WHERE IsSync = 'false'"));
        assertTrue(BackendServer.received("api/categorysync/InsertOM_CheckSync").isEmpty());
        assertNull(result[0]);
    }

    @Test
    public void aFailingStepShowsTheFailureAndSendsAFailedCheckSyncRow() throws Exception {
        // Only the location step fails. Every other path still answers normally.
        BackendServer.fail("api/CategorySync/InsertTableLocationTracking");
        recordVisit("SP002", 5);
        sync();

        assertTrue(TestSupport.waitFor(() -> dialogText("WarnDialog", R.id.txt_detail) != null, 20000));
        // The step's name, "Upload Location", appears both in the dialog and as the check-sync
        // row's Message.
        assertEquals("Quá trình đồng bộ \"Upload Location\" bị lỗi", dialogText("WarnDialog", R.id.txt_detail));
        TestSupport.closeDialog(activity, "WarnDialog");
        assertEquals(Boolean.FALSE, result[0]);
        JSONObject row = lastCheckSync();
        assertEquals("false", row.getString("Status"));
        assertEquals("Upload Location", row.getString("Message"));
        try (Cursor c = db.rawQuery("SELECT Status, IsSync FROM OM_CheckSync WHERE Message = 'Upload Location'", null)) {
            assertTrue(c.moveToFirst());
            // The failed run's row is stored locally with Status 'false', and IsSync 'true' once
            // it has been sent.
            assertEquals("false|true", c.getString(0) + "|" + c.getString(1));
        }
        assertEquals(2, count("SELECT * FROM LocationTracking WHERE IsSync = 'false'"));
        // Nothing was sent to the photo path. The location step comes before it, and the sync
        // stops at the first failure.
        assertFalse(BackendServer.received("api/CategorySync/InsertTableOutletPicsTracking").size() > 0);
    }

    @Test
    public void aStockRowTheDatabaseRefusesFailsTheSyncOnly() {
        // The trigger is added after the download sync. Only the ItemSite refresh that follows the
        // upload hits it, when it inserts the SP004 row.
        db.execSQL("CREATE TRIGGER refuse_sp004 BEFORE INSERT ON ItemSite WHEN NEW.ProductCode = 'SP004' BEGIN SELECT RAISE(ABORT, 'refused'); END");
        recordVisit("SP002", 5);
        // Counted before the run, so the check below proves this run added exactly one
        // OM_CheckSync row.
        int checkSyncRows = count("SELECT * FROM OM_CheckSync");
        sync();

        assertTrue(TestSupport.waitFor(() -> dialogText("WarnDialog", R.id.txt_detail) != null, 30000));
        assertEquals("Quá trình đồng bộ \"Insert ItemSite\" bị lỗi", dialogText("WarnDialog", R.id.txt_detail));
        assertNull(dialogText("SuccessDialog", R.id.txt_message));
        // The failure is still written as a check-sync row, and no success dialog is shown.
        assertEquals(checkSyncRows + 1, count("SELECT * FROM OM_CheckSync"));
        TestSupport.closeDialog(activity, "WarnDialog");
        assertEquals(Boolean.FALSE, result[0]);
    }

    /** What a visit to KH001 leaves behind: check-in/out, a shop photo, a display sign-up, an order, and a no-order at KH002. */
    private void recordVisit(String secondProduct, int secondQty) {
        // Every row uses the current time, so the upload treats them all as today's visit.
        String now = Utils.getDay();
        for (String type : new String[]{"CI", "CO"}) {
            insert("LocationTracking", "CpnyCode", "CP01", "UserCode", "SM01", "CustCode", "KH001", "Type", type, "SessionNbr", "1",
                    "SessionTime", now, "BatteryPercent", "80", "NetworkStatus", "WIFI", "Lat", "10.7769",
                    "Lng", "106.7009", "Accuracy", "5", "Note", "", "IsSync", "false");
        }
        // A 64×48 bitmap filled with one colour gives the image step a real, non-empty file named
        // KH001_1.jpg.
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        ImageUtils.createDirectoryAndSaveFile(activity, photo, "KH001_1.jpg", ImageUtils.getFolderImages(false), 10.7769, 106.7009);
        insert("OutletPicsTracking", "CpnyCode", "CP01", "UserCode", "SM01", "CustCode", "KH001", "VisitDate", now, "TypeOfShootID", "T01",
                "ImageName", "KH001_1.jpg", "SessionTime", now, "Note", "", "IsClose", "0", "ReasonCode", "", "IsSync", "false", "IsSyncImage", "false");
        insert("DisplayDetail", "DisplayCode", "TB01", "DisplayBreakCode", "TB01-M1", "CustCode", "KH001", "CpnyCode", "CP01", "Status", "1", "IsSync", "false");
        insert("OMNoOrder", "CpnyCode", "CP01", "SalesmanCode", "SM01", "CustomerCode", "KH002", "VisitDate", now, "ReasonCode", "NO01",
                "Note", "", "Status", "N", "IsSync", "false");
        // Amount 300000 is the sum of the two line amounts, 200000 and 100000.
        insert("[Order]", "CpnyCode", "CP01", "Code", "DH001", "CustCode", "KH001", "Salesman", "SM01", "OrderDate", now, "ShipDate", now,
                "Status", "H", "Type", "IN", "TranType", "SO", "SiteCode", "ST01", "Amount", "300000", "TotalQty", "15", "IsSync", "false");
        insert("OrderDetail", "CpnyCode", "CP01", "OrderCode", "DH001", "Code", "DH001-1", "ProductCode", "SP001", "Qty", "10", "Price", "20000",
                "Amount", "200000", "SiteCode", "ST01", "Status", "H", "IsSync", "false");
        // The second line's product and quantity come from the caller. This lets a test push one
        // product beyond the backend's stock.
        insert("OrderDetail", "CpnyCode", "CP01", "OrderCode", "DH001", "Code", "DH001-2", "ProductCode", secondProduct, "Qty", String.valueOf(secondQty),
                "Price", "20000", "Amount", "100000", "SiteCode", "ST01", "Status", "H", "IsSync", "false");
    }

    private void insert(String table, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // Arguments alternate column and value, and every value is stored as a string. An odd
        // count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndValues.length; i += 2) values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        // db.insert returns -1 on failure. The table name is the assertion message, so a schema
        // mismatch shows which insert failed.
        assertTrue(table, db.insert(table, null, values) != -1);
    }

    private static CartItemDetail line(String product, int qty) {
        CartItemDetail d = new CartItemDetail();
        d.setProductCode(product);
        d.setQty(String.valueOf(qty));
        return d;
    }

    private void sync() {
        // This returns as soon as the dialog is shown. Callers must then wait for a dialog,
        // because the sync answers through the main looper.
        ProgressSyncOrderDialog.newInstance(new SyncInterface() {
            @Override
            public void onSyncSuccess() {
                result[0] = true;
            }

            @Override
            public void onSyncFail() {
                result[0] = false;
            }
        }, activity, customer).show(activity.getSupportFragmentManager(), "ProgressSyncDialog");
    }

    private String dialogText(String tag, int id) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null while the dialog is absent or its view is not yet created. This makes it a waitFor
        // condition.
        if (f == null || f.getView() == null) return null;
        // The id must name a TextView in that dialog's layout. Otherwise this throws instead of
        // returning null.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the last fragment that is not a dialog in the manager's order, or null if there is
     * none.
     */
    private Fragment shown() {
        Fragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof androidx.fragment.app.DialogFragment)) last = f;
        }
        return last;
    }

    private static JSONObject body(String path) throws Exception {
        List<String> bodies = BackendServer.received(path);
        // Exactly one body must have arrived on the path. A repeated upload or a skipped step
        // fails here, with the path in the message.
        assertEquals(path, 1, bodies.size());
        return new JSONObject(bodies.get(0));
    }

    /** The OM_CheckSync row this run wrote: the last of the unsent rows the upload sends. */
    private static JSONObject lastCheckSync() throws Exception {
        // The upload sends every unsent OM_CheckSync row. This run's row is the last element of
        // LstCheckSync.
        org.json.JSONArray rows = body("api/categorysync/InsertOM_CheckSync").getJSONArray("LstCheckSync");
        return rows.getJSONObject(rows.length() - 1);
    }

    private int qtyAvail(String product) {
        try (Cursor c = db.rawQuery("SELECT QtyAvail FROM ItemSite WHERE ProductCode = ?", new String[]{product})) {
            // -1 means ItemSite has no row for the product.
            return c.moveToFirst() ? c.getInt(0) : -1;
        }
    }

    private String value(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // Null when the query returns no row. A NULL column value also comes back as null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int count(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            // Returns the row count of any query, so callers pass SELECT * with their WHERE
            // clause.
            return c.getCount();
        }
    }
}
