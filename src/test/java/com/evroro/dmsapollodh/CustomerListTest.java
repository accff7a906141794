/*
 * Tests the customer visit list and the check-in with Robolectric against synced data. setUp
 * starts the test backend, logs in as sm01, syncs, enables automatic time, location permission and
 * GPS, then opens the list in MainActivity. Each test changes tables in the app's own database or
 * the device state, then reads the list rows or the dialogs found by tag. Helpers lay out the
 * RecyclerView at a fixed size so its rows exist, and count LocationTracking rows of type CI to
 * tell whether a check-in was written.
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.dialog.CustomerInfoCheckinDialog;
import com.evroro.dmsapollodh.ux.fragment.ImageShopFragment;
import com.evroro.dmsapollodh.ux.fragment.ListCustomerFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The visit list (ListCustomerFragment, from MainActivity.onSaleSelected("0")) and the check-in, on synced data. */
@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {

    private MainActivity activity;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        // The sync must finish before the activity is built, so the list reads synced tables from
        // its first load.
        TestSupport.startBackend();
        TestSupport.loginAs("sm01");
        assertTrue(TestSupport.syncAll());
        Context app = RuntimeEnvironment.getApplication();
        // Automatic time is on by default so the time check passes, and
        // timeNotAutomaticRefusesTheCheckIn turns it off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // This is the same database file the fragments open, so rows written here are visible to
        // them on their next query.
        db = Database.initDatabase(app, "dmsapollo.db");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSaleSelected("0");
        idle();
    }

    @Test
    public void todaysRouteIsChosenFirstAnotherRouteShowsItsCustomersAndSearchFilters() {
        AppCompatSpinner spinner = list().getView().findViewById(R.id.spinner_tuyen);
        // These expectations come from the synced data: two routes, with today's route selected
        // first and KH001 marked as due today.
        assertEquals(2, spinner.getCount());
        assertEquals("R01 - Tuyến Quận 1 - A (Thứ 2-4-6)", spinner.getSelectedItem().toString());
        assertEquals("KH001 KH002 KH003", codes());
        assertEquals(View.VISIBLE, row("KH001").findViewById(R.id.txt_cust_today).getVisibility());

        // Another route shows its own customer, and that row has no due-today marker.
        spinner.setSelection(1);
        idle();
        assertEquals("KH004", codes());
        assertEquals(View.GONE, row("KH004").findViewById(R.id.txt_cust_today).getVisibility());

        spinner.setSelection(0);
        idle();
        TextInputLayout search = list().getView().findViewById(R.id.customer_input);
        // Setting the text and idling is enough, because the filter applies as the text changes.
        search.getEditText().setText("minh");
        idle();
        assertEquals("KH001 KH002", codes());
        search.getEditText().setText("nguyễn huệ");
        idle();
        assertEquals("KH003", codes());
    }

    @Test
    public void newCustomersOfTheSiteDueTodayAreListedOnlyWhenNewCustomerOrdersAreAllowed() {
        db.execSQL("INSERT INTO Customer (CustCode, CustName, SiteCode, CpnyCode, Lat, Lng) VALUES ('KH009', 'Khách mới', 'ST01', 'CP01', '10.7769', '106.7009')");
        // The frequency flag goes in the column named by Utils.getMon(), and the customer has no
        // RouteDetail row.
        db.execSQL("INSERT INTO OM_Frequency (CpnyCode, SlsperID, CustCode, [" + Utils.getMon() + "]) VALUES ('CP01', 'SM01', 'KH009', '1')");
        // onSaleSelected is called again because the list only re-reads the tables when it is
        // rebuilt.
        activity.onSaleSelected("0");
        idle();
        assertEquals("KH001 KH002 KH003 KH009", codes());

        // With AllowNewCustOrder false, the same new customer drops out of the list.
        db.execSQL("UPDATE Configuration SET Value = 'false' WHERE Code = 'AllowNewCustOrder'");
        activity.onSaleSelected("0");
        idle();
        assertEquals("KH001 KH002 KH003", codes());
    }

    @Test
    public void refreshReloadsTheRouteShown() {
        db.execSQL("INSERT INTO Customer (CustCode, CustName, CpnyCode, Lat, Lng) VALUES ('KH009', 'Khách mới', 'CP01', '10.7769', '106.7009')");
        db.execSQL("INSERT INTO RouteDetail (RouteID, SlsperID, CustCode, DayofWeek) VALUES ('R01', 'SM01', 'KH009', 'Thứ 2-4-6')");
        // The inserted row is not shown yet, because the list is not reloaded until the refresh
        // action runs.
        assertEquals("KH001 KH002 KH003", codes());
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        idle();
        assertEquals("KH001 KH002 KH003 KH009", codes());
    }

    @Test
    public void refreshWithNoRouteShowsTheSitesNewCustomers() {
        // With no SalesRoute row, the list starts empty until refresh.
        db.execSQL("DELETE FROM SalesRoute");
        db.execSQL("INSERT INTO Customer (CustCode, CustName, SiteCode, CpnyCode, Lat, Lng) VALUES ('KH009', 'Khách mới', 'ST01', 'CP01', '10.7769', '106.7009')");
        db.execSQL("INSERT INTO OM_Frequency (CpnyCode, SlsperID, CustCode, [" + Utils.getMon() + "]) VALUES ('CP01', 'SM01', 'KH009', '1')");
        activity.onSaleSelected("0");
        idle();
        assertEquals("", codes());
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.action_refresh, 0));
        idle();
        assertEquals("KH009", codes());
    }

    /** A new process has no static code; the recreated list reads its code from its arguments. */
    @Test
    public void theListIsRecreatedByTheSystem() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onSaleSelected("0");
        idle();
        // Clearing the static code mimics a new process. Recreation must then rebuild the list
        // from its arguments alone.
        ListCustomerFragment.code = null;
        assertEquals(View.VISIBLE, TestSupport.recreate(controller).findViewById(R.id.layout_home).getVisibility());
    }

    @Test
    public void tapOnACustomerOpensItsDetails() {
        row("KH003").performClick();
        idle();
        DialogFragment warn = dialog("WarnDialog");
        assertEquals("Siêu thị mini Hòa Bình", text(warn, R.id.txt_message));
        assertTrue(text(warn, R.id.txt_detail).contains("KH003"));
    }

    @Test
    public void checkInWritesTheVisitAndGoesToTheShopPhotos() {
        // The fix is set before the check-in because the distance rule reads the current position.
        moveTo(10.7769, 106.7009);
        checkIn("KH001");

        assertTrue(shown() instanceof ImageShopFragment);
        try (Cursor c = db.rawQuery("SELECT CpnyCode, UserCode, Type, SessionNbr, IsSync FROM LocationTracking WHERE CustCode = 'KH001'", null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The four fields are joined with | so that one assertion checks them all. IsSync
            // false means the row is not yet uploaded.
            assertEquals("CP01|SM01|CI|false", c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(4));
            assertEquals(c.getString(3), SettingsMy.getSaveData().getSessionNbr());
        }
        assertEquals("KH001", SettingsMy.getSaveData().getCuscode());

        // Back on the list the visited customer is marked as checked in.
        activity.onSaleSelected("0");
        idle();
        assertEquals(Color.parseColor("#EF6C00"), ((TextView) row("KH001").findViewById(R.id.txt_cust_name)).getCurrentTextColor());
    }

    @Test
    public void noSuccessfulSyncTodayRefusesTheCheckIn() {
        db.execSQL("UPDATE OM_CheckSync SET Status = 'false'");
        clickCheckin("KH001");
        assertWarning(activity.getString(R.string.Notify));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CustomerInfoCheckinDialog"));
    }

    @Test
    public void timeNotAutomaticRefusesTheCheckIn() {
        Settings.Global.putInt(activity.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        clickCheckin("KH001");
        assertWarning("Thiết lập múi giờ hệ thống sai");
    }

    @Test
    public void gpsOffAsksToOpenTheGps() {
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        clickCheckin("KH001");
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(gps);
        assertTrue(gps.isShowing());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("CustomerInfoCheckinDialog"));
        assertCheckIns(0);
    }

    @Test
    public void checkInAfterTheDeadlineIsRefused() {
        // A deadline of 00:00:00 has passed at any time of day, so the check-in is always late.
        db.execSQL("UPDATE Configuration SET Value = '00:00:00' WHERE Code = 'CheckinTime'");
        moveTo(10.7769, 106.7009);
        checkIn("KH001");
        assertWarning("Thông báo");
        assertTrue(text(dialog("WarnDialog"), R.id.txt_detail).startsWith("Đã quá thời gian checkin"));
    }

    @Test
    public void checkInTooFarFromTheShopIsRefused() {
        // A latitude 0.01 degrees north of the shop at 10.7769 is about 1.1 km away, which is
        // beyond the distance allowed.
        moveTo(10.7869, 106.7009);
        checkIn("KH001");
        assertWarning("Thông báo");
        assertTrue(text(dialog("WarnDialog"), R.id.txt_detail).startsWith("Vị trí hiện tại không chính xác"));
    }

    @Test
    public void noNetworkRefusesOnlyWhereTheDistanceRuleNeedsIt() {
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        moveTo(10.7769, 106.7009);
        checkIn("KH001");
        assertWarning("Không có kết nối internet");

        // KH002 has no distance rule: the check-in goes through offline.
        closeWarning();
        checkIn("KH002");
        assertTrue(shown() instanceof ImageShopFragment);
        assertCheckIns(1);
    }

    // ----- helpers -----

    /** Runs the main looper, frames included (the spinner reports its selection on layout). */
    private static void idle() {
        // Advancing the clock 50 ms also runs the posted frame callbacks, not just messages that
        // are due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    private ListCustomerFragment list() {
        Fragment f = shown();
        assertTrue(f instanceof ListCustomerFragment);
        return (ListCustomerFragment) f;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private RecyclerView recycler() {
        RecyclerView rv = list().getView().findViewById(R.id.recycleview_customer);
        // A fixed 1080 by 4000 layout creates the children. Only attached rows are read, so rows
        // below 4000 px would be missing.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv;
    }

    private List<View> rows() {
        RecyclerView rv = recycler();
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) rows.add(rv.getChildAt(i));
        return rows;
    }

    private String codes() {
        StringBuilder sb = new StringBuilder();
        for (View row : rows()) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(((TextView) row.findViewById(R.id.txt_cust_code)).getText());
        }
        return sb.toString();
    }

    private View row(String code) {
        for (View row : rows()) {
            // contentEquals compares against the CharSequence directly, without building a String.
            if (code.contentEquals(((TextView) row.findViewById(R.id.txt_cust_code)).getText())) return row;
        }
        // The error lists the codes shown, so a failure shows what was on screen.
        throw new AssertionError("no row " + code + " in " + codes());
    }

    private void clickCheckin(String code) {
        row(code).findViewById(R.id.btn_checkin).performClick();
        idle();
    }

    /** The check-in button of the row, then the one of CustomerInfoCheckinDialog. */
    private void checkIn(String code) {
        clickCheckin(code);
        DialogFragment info = dialog("CustomerInfoCheckinDialog");
        assertTrue(info instanceof CustomerInfoCheckinDialog);
        assertEquals(code, text(info, R.id.txt_cust_code));
        info.getView().findViewById(R.id.btn_checkin).performClick();
        idle();
    }

    /** A GPS fix, as GoogleService receives it. */
    private void moveTo(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A small accuracy and current times make the fix look fresh and precise to the code that
        // receives it.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
        // This checks that the app took the fix into GlobaDataHolder before any check-in reads it.
        assertEquals(lat, GlobaDataHolder.lat, 1e-9);
    }

    private DialogFragment dialog(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " not shown", f);
        return (DialogFragment) f;
    }

    private void assertWarning(String title) {
        assertEquals(title, text(dialog("WarnDialog"), R.id.txt_message));
        // Every refusal must also leave no CI row behind.
        assertCheckIns(0);
    }

    private void closeWarning() {
        assertTrue(TestSupport.closeDialog(activity, "WarnDialog"));
    }

    private void assertCheckIns(int count) {
        // Only CI rows count, so other LocationTracking types do not affect the check.
        try (Cursor c = db.rawQuery("SELECT 1 FROM LocationTracking WHERE Type = 'CI'", null)) {
            assertEquals(count, c.getCount());
        }
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }
}
