/*
 * Drives the display sign-up step of a visit through Robolectric, on data synced from the test
 * backend. Each test opens the display dialog for a customer with onDisplayImageSelected, works
 * its rows (tick boxes, break radio buttons, save or pass), then checks the DisplayDetail table
 * and which fragment is shown. The helpers share the activity and the db handle opened in setUp.
 * rows() lays the dialog's RecyclerView out so its row views exist. dialog() returns null once the
 * dialog is no longer added, which is how the tests tell it has closed.
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.ux.dialog.SelectDisplayDialog;
import com.evroro.dmsapollodh.ux.dialog.WarnDialog;
import com.evroro.dmsapollodh.ux.fragment.OrderEditFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Display sign-up during a visit: MainActivity.onDisplayImageSelected and SelectDisplayDialog, on synced data. */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SQLiteDatabase db;
    /**
     * The seventh argument, "CP01", is the company code that later appears as
     * DisplayDetail.CpnyCode; the no-display test builds the same customer with only this changed
     * to "CP09".
     */
    private final Customer customer = new Customer("KH001", "Khách hàng 1", "", "", 10.7769, 106.7009,
            "CP01", "", "R01", "", "", "ST01", "", "", "", "");

    @Before
    public void setUp() {
        // Backend, login and a successful sync run before the activity is built, so the screens
        // start on filled tables; assertTrue fails setUp if the sync reports false.
        TestSupport.startBackend();
        TestSupport.loginAs("sm01");
        assertTrue(TestSupport.syncAll());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Opens the same database file the app writes to, so the tests can read DisplayDetail
        // directly.
        db = Database.initDatabase(activity, "dmsapollo.db");
    }

    @Test
    public void showsTheCompanysDisplaysNotYetSignedWithTheirBreaks() {
        List<View> rows = openDisplays(customer);
        assertEquals(3, rows.size());
        assertEquals("Trưng bày kệ đầu quầy", checkBox(rows.get(0)).getText().toString());
        // The first display has two breaks as radio buttons; index 1 is the second one, whose
        // label is checked next.
        assertEquals(2, breaks(rows.get(0)).getChildCount());
        assertEquals("Mức 2: 2 kệ", ((TextView) breaks(rows.get(0)).getChildAt(1)).getText().toString());
        assertEquals("Trưng bày cửa sổ", checkBox(rows.get(2)).getText().toString());
    }

    @Test
    public void tickAndBreakThenSaveWritesDisplayDetailAndGoesToTheOrder() {
        List<View> rows = openDisplays(customer);
        // Row 0 is ticked and given its second break, while row 1 is ticked with no break chosen;
        // that is why the second saved row has a null DisplayBreakCode.
        checkBox(rows.get(0)).performClick();
        breaks(rows.get(0)).getChildAt(1).performClick();
        checkBox(rows.get(1)).performClick();
        click(R.id.dialog_selectDisplay_btn_save);

        assertNull(dialog());
        assertTrue(shown() instanceof OrderEditFragment);
        try (Cursor c = db.rawQuery("SELECT DisplayCode, DisplayBreakCode, CustCode, CpnyCode, Status, IsSync FROM DisplayDetail ORDER BY DisplayCode", null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("TB01|TB01-M2|KH001|CP01|1|false", row(c));
            c.moveToNext();
            // Cursor.getString gives null for a NULL column, and row() appends it through
            // StringBuilder, which writes the text "null".
            assertEquals("TB02|null|KH001|CP01|1|false", row(c));
        }
        // Signed displays are not offered again to this customer.
        assertEquals(1, openDisplays(customer).size());
    }

    @Test
    public void aDisplayWhoseBudgetIsSpentIsRefusedWithAWarning() {
        List<View> rows = openDisplays(customer);
        checkBox(rows.get(2)).performClick();
        // Runs the posted work so the warning dialog is actually added before it is looked up.
        ShadowLooper.idleMainLooper();

        // The refused tick is undone, so the box reads unchecked even though it was clicked.
        assertFalse(checkBox(rows.get(2)).isChecked());
        Fragment warn = activity.getSupportFragmentManager().findFragmentByTag("WarnDialog");
        assertTrue(warn instanceof WarnDialog);
        assertEquals(activity.getString(R.string.outOfBudget),
                ((TextView) warn.getView().findViewById(R.id.txt_detail)).getText().toString());
    }

    @Test
    public void saveWithNothingTickedKeepsTheDialogOpen() {
        openDisplays(customer);
        click(R.id.dialog_selectDisplay_btn_save);

        assertEquals(activity.getString(R.string.pls_select_display), ShadowToast.getTextOfLatestToast());
        assertNotNull(dialog());
        // An empty save must write nothing, so DisplayDetail stays at zero rows.
        assertEquals(0, count("SELECT * FROM DisplayDetail"));
    }

    @Test
    public void cancelWritesNothingAndGoesToTheOrder() {
        List<View> rows = openDisplays(customer);
        checkBox(rows.get(0)).performClick();
        click(R.id.dialog_selectDisplay_btn_pass);

        assertNull(dialog());
        assertTrue(shown() instanceof OrderEditFragment);
        assertEquals(0, count("SELECT * FROM DisplayDetail"));
    }

    @Test
    public void aRotatedDisplayDialogStillShowsTheDisplaysAndCancels() {
        openDisplays(customer);
        // recreate hands back a new activity; it is reassigned so dialog(), rows() and click()
        // search the new fragment manager.
        activity = TestSupport.recreate(controller);

        List<View> rows = rows();
        assertEquals(3, rows.size());
        assertEquals("Trưng bày cửa sổ", checkBox(rows.get(2)).getText().toString());
        click(R.id.dialog_selectDisplay_btn_pass);
        assertNull(dialog());
        assertEquals(0, count("SELECT * FROM DisplayDetail"));
    }

    @Test
    public void withNoDisplayTheVisitGoesStraightToTheOrder() {
        Customer other = new Customer("KH001", "Khách hàng 1", "", "", 10.7769, 106.7009,
                "CP09", "", "R01", "", "", "ST01", "", "", "", "");
        // "CP09" has no displays on the synced data, so no dialog is added and the order screen
        // opens at once.
        activity.onDisplayImageSelected(other, "next");
        ShadowLooper.idleMainLooper();

        assertNull(dialog());
        assertTrue(shown() instanceof OrderEditFragment);
    }

    /**
     * Opens the dialog for the given customer, runs queued main-thread work so the dialog is
     * added, then returns its row views.
     */
    private List<View> openDisplays(Customer c) {
        activity.onDisplayImageSelected(c, "next");
        ShadowLooper.idleMainLooper();
        return rows();
    }

    /** The rows of the shown display dialog. */
    private List<View> rows() {
        SelectDisplayDialog dialog = dialog();
        assertNotNull(dialog);
        // The RecyclerView makes child views only during layout, so it is measured and laid out at
        // a fixed 1080x1920 first; rows that do not fit in that height would not be returned.
        RecyclerView recycler = dialog.getView().findViewById(R.id.dialog_selectDisplay_recycleview);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) rows.add(recycler.getChildAt(i));
        return rows;
    }

    private SelectDisplayDialog dialog() {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("SelectDisplayDialog");
        // A dialog that was dismissed can still be found by tag for a moment, so isAdded is
        // required as well before it counts as shown.
        return f instanceof SelectDisplayDialog && f.isAdded() ? (SelectDisplayDialog) f : null;
    }

    private Fragment shown() {
        Fragment last = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Dialogs are skipped and the last other fragment in the manager's list wins, taken as
            // the screen under any dialog.
            if (!(f instanceof androidx.fragment.app.DialogFragment)) last = f;
        }
        return last;
    }

    private void click(int id) {
        // Clicks a view of the shown display dialog; dialog() must not be null here, or this
        // throws.
        dialog().getView().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static CheckBox checkBox(View row) {
        return row.findViewById(R.id.item_selectDisplay_chk);
    }

    private static RadioGroup breaks(View row) {
        return row.findViewById(R.id.item_selectDisplay_breaks);
    }

    private static String row(Cursor c) {
        StringBuilder s = new StringBuilder();
        // Joins every column of the current row with "|", in the SELECT's column order.
        for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : "|").append(c.getString(i));
        return s.toString();
    }


    private int count(String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.getCount();
        }
    }
}
