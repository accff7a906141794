/*
 * Runs MainActivity as the login opens it, under Robolectric with the local backend and a shadowed
 * GPS provider. Each test logs in as sm01 through loginAndOpenMain, which keeps the controller,
 * the activity and the database for the helpers. The backend's recorded requests are reset after
 * the login, so only the test's own traffic is checked. Taps go through tap(), which idles two
 * seconds so repeated taps pass the guard, and GPS fixes go through fix(), which idles ten seconds
 * per fix. Dialogs are found by tag after idling the main looper, and the shown screen is the last
 * non-dialog fragment, which is null at the home.
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncDialog;
import com.evroro.dmsapollodh.ux.dialog.SuccessDialog;
import com.evroro.dmsapollodh.ux.fragment.ImageShopFragment;
import com.evroro.dmsapollodh.ux.fragment.ListCustomerFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportKPIFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportSaleFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportSellOutQuantityFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportSellOutSalesFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;

/** MainActivity as the login opens it: the home, its screens, the bottom bar, the visit steps and GPS tracking. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The endpoint that receives batched GPS rows; the tracking tests fail it or read its bodies
     * to observe uploads.
     */
    private static final String GPS_UPLOAD = "api/SysAdmin/InsertRealtimeGPS";

    /**
     * Kept so tests can recreate the activity through TestSupport.recreate.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        // GPS is enabled so that location-dependent paths run; each test sends its own fixes.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Logs in as sm01 on the login screen and opens the MainActivity it starts. */
    private void loginAndOpenMain() {
        LoginPageActivity login = Robolectric.buildActivity(LoginPageActivity.class).setup().get();
        ((TextInputLayout) login.findViewById(R.id.login_email_phone_wrapper)).getEditText().setText("sm01");
        ((TextInputLayout) login.findViewById(R.id.login_email_password_wrapper)).getEditText().setText("123456");
        login.findViewById(R.id.login_email_confirm).performClick();
        ShadowActivity shadow = shadowOf(login);
        // A one-element array lets the lambda store the intent it finds.
        Intent[] next = new Intent[1];
        assertTrue(TestSupport.waitFor(() -> {
            // The login screen first asks for its permissions, then opens MainActivity.
            Intent started = shadow.getNextStartedActivity();
            // Each poll takes one started intent and keeps it only if it targets MainActivity, so
            // earlier starts are drained and dropped.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                next[0] = started;
            }
            return next[0] != null;
        }, 10000));
        // MainActivity is built from the very intent the login started, so any extras on it reach
        // the activity.
        controller = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        activity = controller.get();
        db = Database.initDatabase(activity, "dmsapollo.db");
        // Cleared after the login so that later checks of received bodies see only requests the
        // test caused.
        BackendServer.reset();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /**
     * Walks all fragments and keeps the last one that is not a dialog; null means no screen lies
     * over the home.
     */
    private Fragment shown() {
        Fragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof DialogFragment)) last = f;
        }
        return last;
    }

    /**
     * Idles first so that a dialog shown by a posted call is attached; returns null when no
     * fragment has the tag.
     */
    private DialogFragment dialog(String tag) {
        ShadowLooper.idleMainLooper();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** A tap, then time enough for the next tap to pass the one-second double-tap guard. */
    private void tap(int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * The home requires all four conditions: home layout and icon visible, back arrow gone, and no
     * screen fragment shown.
     */
    private boolean atHome() {
        return activity.findViewById(R.id.layout_home).getVisibility() == View.VISIBLE
                && activity.icon_home.getVisibility() == View.VISIBLE
                && activity.navigationBack.getVisibility() == View.GONE && shown() == null;
    }

    /**
     * Number of rows any query returns from the app database.
     */
    private int count(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }

    /** One GPS fix, ten seconds after the last one. */
    private void fix(double lat, double lng, boolean mock) {
        // An accuracy of 5 m and current timestamps make each fix look fresh; the mock flag is
        // what aMockedFixLogsTheUserOut turns on.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(5f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        location.setMock(mock);
        shadowOf(locationManager()).simulateLocation(location);
        // Ten seconds are idled after each fix, so consecutive fixes are ten seconds apart on the
        // looper's clock.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
    }

    @Test
    public void eachTopLevelScreenIsReachedFromTheHomeAndLeftBackToIt() {
        loginAndOpenMain();
        assertTrue(atHome());
        // Each entry holds the home button, the fragment class it must show and the title it must
        // set.
        Object[][] screens = {
                {R.id.btnVisit, ListCustomerFragment.class, activity.getString(R.string.list_customer)},
                {R.id.btnReportSale, ReportSaleFragment.class, "Báo cáo bán hàng"},
                {R.id.btnReportKPI, ReportKPIFragment.class, "Báo cáo KPI"},
                {R.id.btnReportSellOutQuantity, ReportSellOutQuantityFragment.class, activity.getString(R.string.home_report_sellout_quantity)},
                {R.id.btnReportSellOutSales, ReportSellOutSalesFragment.class, activity.getString(R.string.home_report_sellout_sales)},
        };
        for (Object[] screen : screens) {
            // After each screen, the back arrow must bring back the home before the next button is
            // tried.
            tap((Integer) screen[0]);
            assertEquals(screen[1], shown().getClass());
            assertEquals(screen[2], activity.txtTitle.getText().toString());
            assertEquals(View.VISIBLE, activity.navigationBack.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.layout_home).getVisibility());
            tap(R.id.layout_back);
            assertTrue(screen[1].toString(), atHome());
        }
        // The system back key does the same, and on the home closes the main screen (back to the login).
        tap(R.id.btnReportKPI);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(atHome());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomBarTabsOpenNoticesMapSyncAndHome() {
        loginAndOpenMain();
        tap(R.id.action_notification);
        // Before a sync the notice list is empty; syncAll fills it from the backend, after which
        // both notices appear in one detail text.
        assertEquals("Không có thông báo nào", text(dialog("WarnDialog"), R.id.txt_detail));
        TestSupport.closeDialog(activity, "WarnDialog");

        assertTrue(TestSupport.syncAll(activity));
        tap(R.id.action_notification);
        String notices = text(dialog("WarnDialog"), R.id.txt_detail);
        assertTrue(notices, notices.contains("Chương trình khuyến mãi tháng này"));
        assertTrue(notices, notices.contains("Họp lúc 17:00 tại văn phòng"));
        TestSupport.closeDialog(activity, "WarnDialog");

        // A fix is sent first so the map tab has a position; the geo URI uses it twice, as the
        // centre and as the query.
        fix(10.7769, 106.7009, false);
        tap(R.id.action_location);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("geo:10.7769,106.7009?q=10.7769,106.7009", map.getDataString());

        tap(R.id.action_sync);
        assertTrue(dialog("ProgressSyncDialog") instanceof ProgressSyncDialog);
        // The sync runs in the background, so the test polls for up to 30 seconds until the
        // success dialog can be closed.
        assertTrue(TestSupport.waitFor(() -> TestSupport.closeDialog(activity, "SuccessDialog"), 30000));

        // A screen that sets no tabs of its own keeps the home's; the home tab comes back.
        tap(R.id.btnVisit);
        tap(R.id.action_home);
        assertTrue(atHome());
    }

    @Test
    public void accountShowsTheUserAndLogsOut() {
        loginAndOpenMain();
        // The account dialog lists the user and company codes; confirming it clears the active
        // user, opens the login and finishes the activity.
        tap(R.id.action_account);
        DialogFragment account = dialog("YesNoDialog");
        String detail = text(account, R.id.txt_detail);
        assertTrue(detail, detail.contains("SM01") && detail.contains("CP01"));
        account.getView().findViewById(R.id.btn_yes).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(SettingsMy.getActiveUser());
        assertEquals(LoginPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCustomerRowShowsTheCustomerDetails() {
        loginAndOpenMain();
        // The customer list is filled only after a full sync.
        assertTrue(TestSupport.syncAll(activity));
        tap(R.id.btnVisit);
        RecyclerView list = activity.findViewById(R.id.recycleview_customer);
        // A RecyclerView creates row views only during a layout pass, so it is measured and laid
        // out at 1080x1920 before the holder at position 0 is taken.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        DialogFragment details = dialog("WarnDialog");
        assertNotNull(details);
        String detail = text(details, R.id.txt_detail);
        // Tapping a row opens a warning dialog whose detail includes the customer code and the
        // route.
        assertTrue(detail, detail.contains("Mã KH: KH00") && detail.contains("Tuyến: R01"));
    }

    /** A check-in at KH001: the visit's SaveData. Returns the customer. */
    private static Customer checkInAtKH001() {
        // Only the customer and company codes are set on the visit; the returned Customer has the
        // same coordinates that fix() uses in the other tests.
        SaveData saveData = new SaveData();
        saveData.setCuscode("KH001");
        saveData.setCpnyCode("CP01");
        SettingsMy.setSaveData(saveData);
        return new Customer("KH001", "Khách hàng 1", "", "", 10.7769, 106.7009,
                "CP01", "", "R01", "", "", "ST01", "", "", "", "");
    }

    /** A no-order recorded today at KH001, with its reason. */
    private void recordNoOrderToday() {
        // The reason row is inserted first, since the dialog shows this row's Descr for ReasonCode
        // NO01.
        db.execSQL("INSERT INTO Reason (Code, Descr, Type, Status) VALUES ('NO01', 'Còn hàng', 'NO', 'AC')");
        ContentValues noOrder = new ContentValues();
        noOrder.put("CpnyCode", "CP01");
        noOrder.put("SalesmanCode", "SM01");
        noOrder.put("CustomerCode", "KH001");
        // VisitDate comes from Utils.getDay(), which makes the record count as today's.
        noOrder.put("VisitDate", Utils.getDay());
        noOrder.put("ReasonCode", "NO01");
        noOrder.put("Note", "ghi chú");
        db.insert("OMNoOrder", null, noOrder);
    }

    @Test
    public void afterCheckInANoOrderRecordedTodayIsShownFirst() {
        loginAndOpenMain();
        Customer customer = checkInAtKH001();

        // Without a no-order record, the next step after check-in is the shop photo screen, and no
        // NoOrderDialog1 appears.
        activity.checkNextStep(customer, "");
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof ImageShopFragment);
        assertNull(dialog("NoOrderDialog1"));

        recordNoOrderToday();
        // With today's record, the same call shows NoOrderDialog1 instead, and closing it returns
        // to the customer list.
        activity.checkNextStep(customer, "");
        DialogFragment shownNoOrder = dialog("NoOrderDialog1");
        assertEquals("Còn hàng", text(shownNoOrder, R.id.txt_reason));
        shownNoOrder.getView().findViewById(R.id.btn_close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(shown() instanceof ListCustomerFragment);
    }

    @Test
    public void dialogsOverTheHomeShowTheirTextsAgainAndCloseAfterARotation() {
        loginAndOpenMain();
        Customer customer = checkInAtKH001();
        // Three dialogs end up open at once: the no-order one, the notices warning and a success
        // dialog; recreation must bring each back with its own text.
        recordNoOrderToday();
        activity.checkNextStep(customer, "");
        tap(R.id.action_notification);
        // As a sync ends (the callback a recreated dialog cannot get back is left out).
        SuccessDialog.newInstance("Đồng bộ dữ liệu thành công", null).show(activity.getSupportFragmentManager(), "SuccessDialog");
        activity = TestSupport.recreate(controller);

        assertEquals("Còn hàng", text(dialog("NoOrderDialog1"), R.id.txt_reason));
        assertEquals("Không có thông báo nào", text(dialog("WarnDialog"), R.id.txt_detail));
        assertEquals("Đồng bộ dữ liệu thành công", text(dialog("SuccessDialog"), R.id.txt_message));
        assertTrue(TestSupport.closeDialog(activity, "WarnDialog"));
        assertTrue(TestSupport.closeDialog(activity, "SuccessDialog"));
        // Adding from the no-order dialog after the other two were closed leaves no dialog at all.
        dialog("NoOrderDialog1").getView().findViewById(R.id.btn_add).performClick();
        assertNull(dialog("WarnDialog"));
        assertNull(dialog("SuccessDialog"));
        assertNull(dialog("NoOrderDialog1"));
    }

    @Test
    public void gpsFixesAreSavedInBatchesOfTenAndUploaded() throws Exception {
        loginAndOpenMain();
        // Nine fixes, ten seconds apart, write nothing yet, because rows are stored ten at a time.
        for (int i = 0; i < 9; i++) fix(10.7769 + i * 0.0001, 106.7009, false);
        assertEquals(0, count("SELECT * FROM RealTimeGPS"));
        // The tenth fix writes all ten rows, marked for SM01 and not mocked, and becomes the
        // global current position.
        fix(10.7780, 106.7010, false);
        assertEquals(10.7780, GlobaDataHolder.lat, 1e-9);
        assertEquals(10, count("SELECT * FROM RealTimeGPS WHERE UserCode = 'SM01' AND IsMock = 'False'"));

        // The upload is asynchronous; once it is acknowledged every row's Status becomes 'true',
        // and exactly one request carried all ten rows, the last with latitude 10.778.
        assertTrue(TestSupport.waitFor(() -> count("SELECT * FROM RealTimeGPS WHERE Status = 'true'") == 10, 10000));
        List<String> bodies = BackendServer.received(GPS_UPLOAD);
        assertEquals(1, bodies.size());
        JSONArray rows = new JSONObject(bodies.get(0)).getJSONArray("LstRealtimeGPS");
        assertEquals(10, rows.length());
        assertEquals("10.778", rows.getJSONObject(9).getString("Lat"));
    }

    @Test
    public void gpsRowsTheServerDidNotTakeGoWithTheNextBatch() throws Exception {
        loginAndOpenMain();
        // With the upload failing, the first batch is still sent but its rows keep Status 'false'.
        BackendServer.fail(GPS_UPLOAD);
        for (int i = 0; i < 10; i++) fix(10.7769, 106.7009, false);
        assertTrue(TestSupport.waitFor(() -> !BackendServer.received(GPS_UPLOAD).isEmpty(), 10000));
        // A predicate that is never true turns waitFor into a 500 ms pause, so the failed upload
        // can settle before the rows are counted.
        TestSupport.waitFor(() -> false, 500);
        assertEquals(10, count("SELECT * FROM RealTimeGPS WHERE Status = 'false'"));

        // Once the endpoint works again, the next ten rows go out with the ten left over, so the
        // first body recorded after the reset holds 20 rows.
        BackendServer.reset();
        for (int i = 0; i < 10; i++) fix(10.7769, 106.7009, false);
        assertTrue(TestSupport.waitFor(() -> count("SELECT * FROM RealTimeGPS WHERE Status = 'true'") == 20, 10000));
        assertEquals(20, new JSONObject(BackendServer.received(GPS_UPLOAD).get(0)).getJSONArray("LstRealtimeGPS").length());
    }

    @Test
    public void aMockedFixLogsTheUserOut() {
        loginAndOpenMain();
        // A single mocked fix is enough: it shows the warning and clears the active user, and
        // closing the warning opens the login and finishes the activity.
        fix(10.7769, 106.7009, true);
        DialogFragment warn = dialog("WarnDialog");
        assertEquals("Phát hiện vị trí giả", text(warn, R.id.txt_message));
        assertNull(SettingsMy.getActiveUser());
        TestSupport.closeDialog(activity, "WarnDialog");
        assertEquals(LoginPageActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
