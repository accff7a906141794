/*
 * Drives the report screens through MainActivity under Robolectric. Each test starts the backend,
 * logs in as sm01, then either syncs everything or writes orders straight into the app's SQLite
 * file before opening a report from its home button. It then reads texts and row counts off the
 * rendered views. open must run before selectTab, cell, list or salePage, since they all read the
 * activity it stores. Clicks, tab changes and text edits queue work on the main looper, so the
 * looper is idled before views are read. Tests without syncAll check the same screens on an empty
 * database.
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/** The report screens, opened from MainActivity's home, on synced data and on an empty database. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /**
     * Set by open; each call replaces it with a fresh activity, so later lookups only see the
     * newest screen.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.startBackend();
        // Granted on the Robolectric application shadow, so the app's permission checks pass
        // without any prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
        TestSupport.loginAs("sm01");
    }

    private void open(int homeButton) {
        // setup() runs create, start, resume and visible, so the home buttons exist before the
        // click.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(homeButton).performClick();
        // Runs the fragment transactions and posted work the click queued; without this the report
        // views may not be attached yet.
        ShadowLooper.idleMainLooper();
    }

    private void selectTab(int index) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // getTabAt returns null for an index past the tab count, which would throw here.
        tabs.getTabAt(index).select();
        ShadowLooper.idleMainLooper();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(View root, int id) {
        return root.findViewById(id);
    }

    /** Text of a view in row `position` of the list. */
    private static String cell(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so only
        // bound rows can be read.
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    @Test
    public void kpiReportShowsSyncedFigures() {
        assertTrue(TestSupport.syncAll());
        open(R.id.btnReportKPI);

        // Searching the decor view covers the whole window, including views inside fragments.
        assertEquals("Ngày công: 12/26", text(activity.getWindow().getDecorView(), R.id.txt_day_of_work));
        RecyclerView overview = activity.findViewById(R.id.recycleview_kpi_overview);
        assertEquals(3, overview.getAdapter().getItemCount());
        assertEquals("Khách hàng viếng thăm", cell(overview, 2, R.id.txt_descr)); // SortNbr 10 sorts last
        assertEquals("Chỉ tiêu: 150,000,000 · Hôm nay: 2,500,000 · Tháng: 60,000,000 · Còn lại: 90,000,000",
                cell(overview, 0, R.id.txt_figures));

        selectTab(1);
        CheckBox cumulative = activity.findViewById(R.id.cb_start_to_current);
        // The expected label is built with the same call the screen uses, so the test holds on any
        // day.
        assertEquals("Lũy kế đến " + Utils.getCurrentDayVN(), cumulative.getText().toString());
        RecyclerView kpi = activity.findViewById(R.id.recycleview_kpi_report);
        assertEquals(3, kpi.getAdapter().getItemCount());
        // Row 0 pairs 60,000,000 done with the 150,000,000 target from the overview: 60/150 gives
        // 40%.
        assertEquals("40%", cell(kpi, 0, R.id.txt_percent));
        assertEquals("60,000,000", cell(kpi, 0, R.id.txt_process));
        assertEquals("62.5%", cell(kpi, 2, R.id.txt_percent));
    }

    @Test
    public void customersWithoutSalesThisMonthAreListedAndSearched() {
        assertTrue(TestSupport.syncAll());
        // DH1 dated today makes KH001 a customer with a sale this month, so it drops out; DH2 is
        // dated 2001, so KH002 stays listed and sorts first.
        addOrder("DH1", "KH001", Utils.getDay(), 100000, 1);
        addOrder("DH2", "KH002", "2001-01-05 09:00:00", 100000, 1);
        open(R.id.btnReportKPI);
        selectTab(2);

        RecyclerView customers = activity.findViewById(R.id.recycleview_noorder);
        assertEquals(3, customers.getAdapter().getItemCount());
        assertEquals("KH002 - Cửa hàng Bình Minh", cell(customers, 0, R.id.txt_cust_name));
        TextInputLayout search = activity.findViewById(R.id.customer_input);
        // The lowercase query still matches "Cô Ba", so the filter ignores case and narrows the
        // list to one row.
        search.getEditText().setText("cô ba");
        ShadowLooper.idleMainLooper();
        assertEquals(1, customers.getAdapter().getItemCount());
        // A second idle gives the list a pass to lay out the filtered row before its view holder
        // is read.
        ShadowLooper.idleMainLooper();
        assertEquals("KH004 - Tạp hóa Cô Ba", cell(customers, 0, R.id.txt_cust_name));
    }

    @Test
    public void kpiReportOnEmptyDatabaseShowsNothing() {
        open(R.id.btnReportKPI);
        // Nothing is synced, so the counter reads 0/0 and the empty-state view is shown.
        assertEquals("Ngày công: 0/0", text(activity.getWindow().getDecorView(), R.id.txt_day_of_work));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_empty).getVisibility());
        selectTab(1);
        assertEquals(0, list(activity.getWindow().getDecorView(), R.id.recycleview_kpi_report).getAdapter().getItemCount());
        selectTab(2);
        assertEquals(0, list(activity.getWindow().getDecorView(), R.id.recycleview_noorder).getAdapter().getItemCount());
    }

    /**
     * Writes one order header for SM01/CP01 plus `lines` detail rows with product codes SP001,
     * SP002 and so on; the sale report counts these rows as "mặt hàng", so lines=2 gives "2 mặt
     * hàng".
     */
    private void addOrder(String code, String custCode, String orderDate, double amount, int lines) {
        // Opens the database file name the app reads, so rows inserted before open appear in the
        // report.
        SQLiteDatabase db = Database.initDatabase(RuntimeEnvironment.getApplication(), "dmsapollo.db");
        ContentValues order = new ContentValues();
        order.put("Code", code);
        order.put("CustCode", custCode);
        order.put("Salesman", "SM01");
        order.put("CpnyCode", "CP01");
        order.put("OrderDate", orderDate);
        order.put("Amount", amount);
        db.insert("[Order]", null, order);
        for (int i = 0; i < lines; i++) {
            ContentValues line = new ContentValues();
            line.put("OrderCode", code);
            line.put("ProductCode", "SP00" + (i + 1));
            db.insert("OrderDetail", null, line);
        }
    }

    /** The sale report's page for a period ("D", "W", "M"). */
    private View salePage(String period) {
        Fragment report = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        // Only pages held by the report's child fragment manager are found, which is why the month
        // page is looked up after its tab is selected.
        for (Fragment page : report.getChildFragmentManager().getFragments()) {
            if (period.equals(page.getArguments().getString("period"))) {
                return page.getView();
            }
        }
        // Thrown rather than returning null, so a missing page fails with its period named.
        throw new AssertionError("no page " + period);
    }

    @Test
    public void saleReportListsOrdersOfTheDayWeekAndMonth() {
        assertTrue(TestSupport.syncAll());
        Calendar day = Calendar.getInstance();
        String today = Utils.getDay();
        day.add(Calendar.DAY_OF_MONTH, -1);
        String yesterday = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(day.getTime());
        // On a Monday yesterday falls in the previous week, and on the 1st in the previous month,
        // so the expected counts drop from 2 to 1 on those days.
        boolean yesterdayThisWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY;
        boolean yesterdayThisMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) != 1;
        addOrder("DH1", "KH001", today, 1250000, 2);
        addOrder("DH2", "KH002", yesterday, 500000, 1);
        addOrder("DH3", "KH003", "2001-01-05 09:00:00", 700000, 1);
        open(R.id.btnReportSale);

        View day1 = salePage("D");
        // Only DH1 is dated today: 1 order totalling 1,250,000.
        assertEquals("1 đơn hàng · Tổng: 1,250,000 đ", text(day1, R.id.txt_summary));
        RecyclerView orders = list(day1, R.id.recycleview_order);
        assertEquals("KH001 - Tạp hóa Minh Anh", cell(orders, 0, R.id.txt_customer));
        assertEquals(today + " · 2 mặt hàng", cell(orders, 0, R.id.txt_order_date));
        assertEquals("1,250,000 đ", cell(orders, 0, R.id.txt_amount));

        assertEquals(yesterdayThisWeek ? 2 : 1, list(salePage("W"), R.id.recycleview_order).getAdapter().getItemCount());
        selectTab(2);
        assertEquals(yesterdayThisMonth ? 2 : 1, list(salePage("M"), R.id.recycleview_order).getAdapter().getItemCount());
    }

    @Test
    public void saleReportOnEmptyDatabaseAndItsSyncTab() {
        open(R.id.btnReportSale);
        assertEquals("0 đơn hàng · Tổng: 0 đ", text(salePage("D"), R.id.txt_summary));

        // After the sync click, each poll closes any SuccessDialog and checks the latest toast,
        // giving up after 30000.
        activity.findViewById(R.id.action_sync).performClick();
        assertTrue(TestSupport.waitFor(() -> {
            TestSupport.closeDialog(activity, "SuccessDialog");
            return "Đồng bộ thành công".equals(ShadowToast.getTextOfLatestToast());
        }, 30000));
        SQLiteDatabase db = Database.initDatabase(activity, "dmsapollo.db");
        // A successful sync fills KPI_Report with the same three rows the synced KPI overview
        // shows.
        assertEquals(3, android.database.DatabaseUtils.queryNumEntries(db, "KPI_Report"));
    }

    @Test
    public void sellOutReportsShowQuantitiesAndSales() {
        assertTrue(TestSupport.syncAll());
        open(R.id.btnReportSellOutQuantity);
        RecyclerView quantities = activity.findViewById(R.id.recycleview_selloutQty_overview);
        assertEquals(3, quantities.getAdapter().getItemCount());
        assertEquals("Nước suối 500ml", cell(quantities, 0, R.id.txt_descr));
        assertEquals("75%", cell(quantities, 0, R.id.txt_percent));

        open(R.id.btnReportSellOutSales);
        RecyclerView sales = activity.findViewById(R.id.recycleview_selloutSales_overview);
        assertEquals(2, sales.getAdapter().getItemCount()); // the product without sales is left out
        assertEquals("600,000 đ", cell(sales, 0, R.id.txt_target));
        assertEquals("450,000 đ", cell(sales, 0, R.id.txt_process));
        assertEquals(View.GONE, sales.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_percent).getVisibility());
    }

    @Test
    public void sellOutReportsOnEmptyDatabaseShowNothing() {
        open(R.id.btnReportSellOutQuantity);
        assertEquals(0, list(activity.getWindow().getDecorView(), R.id.recycleview_selloutQty_overview).getAdapter().getItemCount());
        // Opens a second, separate activity; the lookups below see only that one.
        open(R.id.btnReportSellOutSales);
        assertEquals(0, list(activity.getWindow().getDecorView(), R.id.recycleview_selloutSales_overview).getAdapter().getItemCount());
    }
}
