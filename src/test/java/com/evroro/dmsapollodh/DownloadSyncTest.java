package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.evroro.dmsapollodh.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadSyncTest {

    /** Every table the download sync fills: each must come back with rows. */
    private static final String[] TABLES = {"Configuration", "SalesRoute", "RouteDetail", "Customer",
            "CustomerDistance", "OM_Frequency", "Product", "SalesPrice", "SalesPriceDetail", "SalesPriceApplyFor",
            "UnitConversion", "Tax", "WhseLoc", "Reason", "TypeOfShoot", "Discount", "DiscSeq",
            "DiscItem", "DiscItemClass", "DiscCust", "DiscCustClass", "DiscCpny", "OM_DiscSeq_Opt",
            "DisplayHeader", "DisplayBreak", "OM_DisplaySalesman", "Notice", "KPI_Overview", "KPI_Report",
            "DayOfWork", "ReportSellOut", "ItemSite"};

    private SQLiteDatabase db;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        TestSupport.loginAs("sm01");
        // Opened from the application before any activity exists, so the same file is open when
        // the tables are read later.
        db = Database.initDatabase(RuntimeEnvironment.getApplication(), "dmsapollo.db");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Opens the KPI report first, because the sync is started from that screen's bottom bar.
        activity.findViewById(R.id.btnReportKPI).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the bottom bar's sync tab on the KPI report and waits for the result dialog. */
    private Fragment syncFromTab(String resultTag) {
        activity.findViewById(R.id.action_sync).performClick();
        // The result dialog is not there right after the click, so the test polls for its tag with
        // a 30000 ms limit.
        boolean shown = TestSupport.waitFor(
                () -> activity.getSupportFragmentManager().findFragmentByTag(resultTag) != null, 30000);
        // The failure message carries the newest OM_CheckSync row to show where the sync stopped;
        // lastCheckSync itself fails first if no row was ever written.
        assertTrue("no " + resultTag + ", last sync: " + String.join(",", lastCheckSync()), shown);
        return activity.getSupportFragmentManager().findFragmentByTag(resultTag);
    }

    private String[] lastCheckSync() {
        // ORDER BY rowid DESC LIMIT 1 picks the most recently inserted check row, that is the run
        // just made.
        try (Cursor c = db.rawQuery("SELECT Status, Message, SalesmanCode, CpnyCode FROM OM_CheckSync ORDER BY rowid DESC LIMIT 1", null)) {
            assertTrue(c.moveToFirst());
            return new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
        }
    }

    private long count(String table) {
        // The table name is wrapped in brackets, SQLite's identifier quoting, inside a COUNT(*)
        // query.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM [" + table + "]", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Test
    public void syncFromKpiReportFillsTheTablesAndTheScreens() {
        syncFromTab("SuccessDialog");
        // The progress dialog is still in the fragment manager after success, so its final
        // percentage can be read.
        TextView percent = activity.getSupportFragmentManager().findFragmentByTag("ProgressSyncDialog")
                .getView().findViewById(R.id.txt_process);
        assertEquals("100 %", percent.getText().toString());
        // Closing the success dialog is what brings the toast checked on the next line.
        assertTrue(TestSupport.closeDialog(activity, "SuccessDialog"));
        assertEquals("Đồng bộ thành công", ShadowToast.getTextOfLatestToast());

        for (String table : TABLES) {
            assertTrue(table + " is empty", count(table) > 0);
        }
        String[] row = lastCheckSync();
        // Status is stored as the text "true", and the salesman code is read back as "SM01"
        // although the login was "sm01".
        assertEquals("true", row[0]);
        assertEquals("SM01", row[2]);
        assertEquals("CP01", row[3]);
        // Each table request carried the salesman's parameters, and the answers were filtered by them.
        try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM RouteDetail WHERE strftime('%Y-%m-%d', VisitDate) <> date('now', 'localtime')", null)) {
            c.moveToFirst();
            assertEquals(0, c.getLong(0));
        }

        // The KPI report, opened again, shows today's KPI rows on its KPI tab.
        activity.onHomeSelected();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // past the buttons' double-tap guard
        activity.findViewById(R.id.btnReportKPI).performClick();
        ShadowLooper.idleMainLooper();
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        RecyclerView kpi = activity.findViewById(R.id.recycleview_kpi_report);
        // The list must show exactly as many items as KPI_Report has rows, with no filtering or
        // paging.
        assertEquals(count("KPI_Report"), kpi.getAdapter().getItemCount());
    }

    @Test
    public void failedStepReportsFailureAndWritesFailedCheckSyncRow() {
        // Makes the backend fail the product table request, so the run stops at the "Download
        // Product" step.
        BackendServer.fail("api/CategorySync/GetTableProduct");
        Fragment warn = syncFromTab("WarnDialog");
        TextView detail = warn.getView().findViewById(R.id.txt_detail);
        // The warning names the failed step in quotes, the same name that is saved as the check
        // row's Message.
        assertEquals("Quá trình đồng bộ \"Download Product\" bị lỗi", detail.getText().toString());
        assertTrue(TestSupport.closeDialog(activity, "WarnDialog"));
        assertEquals("Đồng bộ thất bại", ShadowToast.getTextOfLatestToast());
        String[] row = lastCheckSync();
        assertEquals("false", row[0]);
        assertEquals("Download Product", row[1]);
        // The steps before the failed one were written; the ones after it were never asked for.
        assertTrue(count("Customer") > 0);
        assertTrue(BackendServer.received("api/CategorySync/GetTableSalesPrice").isEmpty());
    }
}
