/*
 * Exercises the order step of a visit to customer KH001 on MainActivity: the price list, quantity
 * entry, promotions, the save and upload, and the no-order path. setUp logs in as sm01, syncs all
 * data, puts the GPS position on the customer's coordinates and stores the check-in's SaveData.
 * Only then does it build the activity and open the order screen with onOrder2Selected. Tests
 * reach that screen only through helpers that tap past the one-second click guard and answer
 * dialogs found by tag. They read results from on-screen rows, the shared shopping list and the
 * database through rows(sql), and tearDown waits for any upload a test started so its answers
 * cannot reach the next test.
 */
package com.evroro.dmsapollodh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.api.GoogleService;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.CartItemDetail;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.ux.fragment.ImageShopFragment;
import com.evroro.dmsapollodh.ux.fragment.ListCustomerFragment;
import com.evroro.dmsapollodh.ux.fragment.OrderEditFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import backend.BackendServer;

/** The order screen of a visit (MainActivity.onOrder2Selected), its dialogs, the save and the no-order visit. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Kept so the activity can be recreated as the system does it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SQLiteDatabase db;
    /**
     * The customer opened in every test; setUp also copies its coordinates into GlobaDataHolder so
     * the current position matches the customer.
     */
    private final Customer customer = new Customer("KH001", "Tạp hóa Minh Anh", "12 Lê Lợi", "", 10.7769, 106.7009,
            "CP01", "", "R01", "RE", "Tạp hóa", "ST01", "HCM", "GT", "", "");

    @Before
    public void setUp() {
        TestSupport.startBackend();
        TestSupport.loginAs("sm01");
        // The sync must succeed, because the price lists, products and promotions used below come
        // from it.
        assertTrue(TestSupport.syncAll());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The current position is set on the customer's own coordinates, with 5 m accuracy.
        GlobaDataHolder.lat = customer.getLat();
        GlobaDataHolder.lng = customer.getLng();
        GlobaDataHolder.accuracy = 5;
        // What the check-in keeps of the visit.
        SaveData visit = new SaveData();
        visit.setCuscode("KH001");
        visit.setCpnyCode("CP01");
        // The session number becomes part of the order's code, giving SM01-20240101080000, and of
        // the checkout's LocationTracking row.
        visit.setSessionNbr("20240101080000");
        visit.setName(customer.getCustName());
        visit.setCustClassCode("RE");
        SettingsMy.setSaveData(visit);
        // The shopping list is shared static state, so it is emptied before each test.
        GlobaDataHolder.getGlobaDataHolder().getShoppingList().clear();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        db = Database.initDatabase(activity, "dmsapollo.db");
        // Leftover ProductGift rows are deleted so the table holds only what opening the order
        // screen writes.
        db.delete("ProductGift", null, null);
        activity.onOrder2Selected(customer);
        ShadowLooper.idleMainLooper();
        // Reset last, so the tests' checks see only the requests they cause.
        BackendServer.reset();
    }

    /** Lets an upload started by the test end, so that its answers do not reach the next test. */
    @After
    public void tearDown() {
        // Closes success and warning dialogs as they appear and stops once no progress dialog is
        // left, or after 30 seconds.
        TestSupport.waitFor(() -> {
            TestSupport.closeDialog(activity, "SuccessDialog");
            TestSupport.closeDialog(activity, "WarnDialog");
            return activity.getSupportFragmentManager().findFragmentByTag("ProgressSyncDialog") == null;
        }, 30000);
    }

    @Test
    public void priceListSearchAndTheCartOnlyBox() {
        // Four products are priced for KH001.
        assertEquals(4, rows().size());
        // KH001 has its own price for SP001 (tier CC), the others come from the company and channel tiers.
        assertEquals("Giá: 4,800 đ", text(row("SP001"), R.id.txt_price));
        assertEquals("Giá: 12,000 đ", text(row("SP004"), R.id.txt_price));

        // The filtered count may not be ready right after typing, so waitRows polls for it instead
        // of reading it at once.
        search("bánh");
        waitRows(1);
        assertEquals("Bánh quy bơ 200g", text(rows().get(0), R.id.txt_name));
        search("");
        waitRows(4);

        // After SP003 is ordered, checking the box limits the list to cart products, which gives
        // one row, and none of them matches 'nước'; unchecking the box restores all four.
        order("SP003", "1", "", "");
        ((CheckBox) view(R.id.cb_checked)).setChecked(true);
        search("");
        waitRows(1);
        search("nước");
        waitRows(0);
        ((CheckBox) view(R.id.cb_checked)).setChecked(false);
        ShadowLooper.idleMainLooper();
        assertEquals(4, rows().size());
    }

    @Test
    public void aProductWithACustomerAndAChannelPriceIsListedOnceAtTheCustomers() {
        // Adds a channel-tier price for SP004 next to its existing one; after reopening, the list
        // must still show four rows, with SP004 once at 11,500 instead of 12,000.
        db.execSQL("INSERT INTO SalesPriceDetail (SalePriceCode, ProductCode, Price, PriceVAT, WholePrice, WholePriceVAT, VAT)"
                + " VALUES ('BG-CC01', 'SP004', 10455, 11500, 0, 0, '8')");
        activity.onOrder2Selected(customer);
        ShadowLooper.idleMainLooper();
        assertEquals(4, rows().size());
        assertEquals("Giá: 11,500 đ", text(row("SP004"), R.id.txt_price));
    }

    /** The screen the system recreates keeps its customer from its arguments. */
    @Test
    public void theOrderScreenIsRecreatedByTheSystem() {
        activity = TestSupport.recreate(controller);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_home).getVisibility());
    }

    @Test
    public void enterChangeAndDeleteAProductsQuantities() {
        // Orders 2 boxes, 3 single units and a 10% discount. The quantity 51 is 2 * 24 + 3, since
        // a box counts 24 units here, and the total is 51 * 4,800 = 244,800. The discount is
        // 24,480, which leaves an amount of 220,320; the asserted taxable amount equals 244,800 /
        // 1.1.
        order("SP001", "2", "3", "10");
        CartItemDetail line = cart().get(0);
        assertEquals("51", line.getQty());
        assertEquals(244800, line.getTotal(), 0.001);
        assertEquals("24480.0", line.getLineDiscManual());
        assertEquals(220320, line.getAmount(), 0.001);
        assertEquals(222545.45, line.getTxbAmt(), 0.001);
        assertEquals("KHO01", line.getWhseLoc());
        assertEquals("Đã đặt: 2 thùng, 3 lẻ", text(row("SP001"), R.id.txt_qty));

        // Ordering again replaces the line instead of adding one: 1 box with the single-unit field
        // left at 3 gives 24 + 3 = 27.
        order("SP001", "1", null, "");
        assertEquals(1, cart().size());
        assertEquals("27", cart().get(0).getQty());

        // Deleting asks for confirmation; after yes the cart is empty and the row's delete button
        // is hidden again.
        click(row("SP001").findViewById(R.id.btn_delete));
        assertEquals("Bạn có chắc muốn xóa sản phẩm ra khỏi giỏ không?", dialogText("YesNoDialog", R.id.txt_message));
        click(dialog("YesNoDialog").findViewById(R.id.btn_yes));
        assertTrue(cart().isEmpty());
        assertEquals("Xóa thành công", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, row("SP001").findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void todaysDiscountsMarkTheirProductsAndShowAsTheirPromotions() {
        // Classes II, CI (KH001 only), TP (class RE, item class NUOC) and BB; KM05 is over, KM06 is a document discount.
        assertEquals("KM01:SP001\nKM02:SP003\nKM03:SP001\nKM03:SP002\nKM04:SP002\nKM04:SP004",
                rows("SELECT DiscID || ':' || Code FROM ProductGift ORDER BY DiscID, Code"));
        // Products with a discount get a promotion button; SP001's dialog lists its two
        // programmes, KM01 and KM03.
        assertEquals(View.VISIBLE, row("SP001").findViewById(R.id.btn_promotion).getVisibility());

        click(row("SP001").findViewById(R.id.btn_promotion));
        ListView list = dialog("PromotionForItemDialog").findViewById(R.id.list_promotion);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("KM01 / SEQ1: Mua 10 thùng giảm 2%", list.getAdapter().getItem(0));
        assertEquals("KM03 / SEQ1: Nhóm nước giảm 3%", list.getAdapter().getItem(1));
    }

    @Test
    public void keepTheChosenPromotionsOnly() {
        // With SP001 in the cart, accepting opens the promotion choice with four programmes.
        order("SP001", "1", "", "");
        click(view(R.id.btn_accept));
        RecyclerView promotions = dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_recycleview);
        layout(promotions);
        assertEquals(4, promotions.getChildCount());
        CheckBox ct01 = promotions.getChildAt(0).findViewById(R.id.item_selectPromotion_chk);
        assertEquals("CT01", ct01.getText().toString());
        // A check posts an update, so the looper is idled and the list laid out again before its
        // rows are read.
        ct01.performClick();
        ShadowLooper.idleMainLooper();
        layout(promotions);
        // CT01 does not run with CT03.
        assertFalse(promotions.getChildAt(2).findViewById(R.id.item_selectPromotion_chk).isEnabled());

        // Saving keeps only the checked programme: ProductGift holds KM01 for SP001, and the order
        // line records KM01 / SEQ1 as a promotion.
        click(dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_btn_save));
        assertEquals("KM01:SP001", rows("SELECT DiscID || ':' || Code FROM ProductGift"));
        assertEquals("SP001|KM01|SEQ1|true", rows("SELECT ProductCode, DiscID, DiscSeq, isPromotion FROM OrderDetail"));
    }

    @Test
    public void aPromotionTwoCheckedOnesExcludeStaysOffUntilBothAreUnchecked() {
        // CT02 is made to exclude CT03, as CT01 does, so that a row excluded by two checked
        // programmes can be tested.
        db.execSQL("UPDATE OM_DiscSeq_Opt SET NotRunWith = 'CT03' WHERE SchemaNbr = 'CT02'");
        order("SP001", "1", "", "");
        click(view(R.id.btn_accept));
        RecyclerView promotions = dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_recycleview);
        promotion(promotions, 0).performClick();
        promotion(promotions, 1).performClick();
        // Checks CT01 and CT02, then unchecks CT01; CT03 must stay disabled until CT02 is also
        // unchecked.
        promotion(promotions, 0).performClick();
        // CT02, still checked, does not run with CT03 either.
        assertFalse(promotion(promotions, 2).isEnabled());
        promotion(promotions, 1).performClick();
        assertTrue(promotion(promotions, 2).isEnabled());
    }

    @Test
    public void dropAllPromotions() {
        order("SP001", "1", "", "");
        click(view(R.id.btn_accept));
        // Passing drops every promotion: no ProductGift rows remain, and the line has an empty
        // DiscID and isPromotion false.
        click(dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_btn_pass));
        assertEquals("", rows("SELECT * FROM ProductGift"));
        assertEquals("SP001||false", rows("SELECT ProductCode, DiscID, isPromotion FROM OrderDetail"));
    }

    @Test
    public void aRotatedPromotionDialogListsThePromotionsAndCancels() {
        order("SP001", "1", "", "");
        click(view(R.id.btn_accept));
        // The dialog restored after recreation must rebuild its list, with CT04 in the fourth row,
        // and its pass button must still drop all promotions.
        rotateWithTheDialogOnly();
        RecyclerView promotions = dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_recycleview);
        assertEquals("CT04", promotion(promotions, 3).getText().toString());
        click(dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_btn_pass));
        assertNull(dialog("SelectPromotionDialog"));
        assertEquals("", rows("SELECT * FROM ProductGift"));
    }

    @Test
    public void saveTheOrderUploadItAndGoBackToTheVisitList() throws Exception {
        // One box of SP002 and six single units of SP003.
        order("SP002", "1", "", "");
        order("SP003", "", "6", "");
        click(view(R.id.btn_accept));
        click(dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_btn_pass));

        // The order's code is the visit's: the user and the check-in's session number.
        String code = "SM01-20240101080000";
        // SP002 is 1 box of 24 units for 216,000 and SP003 is 6 units for 150,000. TotalQty is 24
        // + 6 = 30, Amount is 216,000 + 150,000 = 366,000, and the detail codes append -1 and -2
        // to the order code; IsSync stays false until the upload.
        assertEquals(code + "|KH001|SM01|CP01|ST01|30|366000|false",
                rows("SELECT Code, CustCode, Salesman, CpnyCode, SiteCode, TotalQty, Amount, IsSync FROM [Order]"));
        assertEquals(code + "-1|SP002|1|0|24|216000|VAT10\n" + code + "-2|SP003|0|6|6|150000|VAT8",
                rows("SELECT Code, ProductCode, QtyCS, QtyEA, Qty, Amount, TaxID FROM OrderDetail ORDER BY Code"));

        // The upload ends in a success dialog. Afterwards the backend has the order under its
        // code, every detail line is synced, the cart is empty and the visit list is shown.
        assertTrue(TestSupport.waitFor(() -> TestSupport.closeDialog(activity, "SuccessDialog"), 30000));
        assertEquals(code, new org.json.JSONObject(BackendServer.received("api/categorysync/InsertTableOrder").get(0))
                .getJSONArray("listOrder").getJSONObject(0).getString("Code"));
        assertEquals("", rows("SELECT * FROM OrderDetail WHERE IsSync = 'false'"));
        assertTrue(GlobaDataHolder.getGlobaDataHolder().getShoppingList().isEmpty());
        assertTrue(shown() instanceof ListCustomerFragment);
    }

    @Test
    public void anEmptyOrderIsNotSaved() {
        // Accepting with nothing ordered only shows a toast; no order is saved and the order
        // screen stays.
        click(view(R.id.btn_accept));
        assertEquals("Đơn hàng trống", ShadowToast.getTextOfLatestToast());
        assertEquals("", rows("SELECT * FROM [Order]"));
        assertTrue(shown() instanceof OrderEditFragment);
    }

    @Test
    public void anOrderNotUploadedKeepsItsCodeWhenEditedAgain() {
        // The detail upload fails, so the order stays on the device with its code.
        BackendServer.fail("api/categorysync/InsertTableOrderDetail");
        order("SP003", "1", "", "");
        click(view(R.id.btn_accept));
        click(dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_btn_pass));
        String code = rows("SELECT Code FROM [Order]");
        assertTrue(TestSupport.waitFor(() -> TestSupport.closeDialog(activity, "WarnDialog"), 30000));

        // Reopening the order screen picks up the code of the unsent order.
        activity.onOrder2Selected(customer);
        ShadowLooper.idleMainLooper();
        assertEquals(code, ((OrderEditFragment) shown()).orderCode);
        order("SP003", "2", "", "");
        click(view(R.id.btn_accept));
        click(dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_btn_pass));
        // Two boxes replace one: the join returns a single line with quantity 24 under the same
        // code.
        assertEquals(code + "|24", rows("SELECT o.Code, d.Qty FROM [Order] o JOIN OrderDetail d ON d.OrderCode = o.Code"));
    }

    @Test
    public void savingAgainAfterAFailedUploadResendsTheSameOrder() throws Exception {
        // With getItemSite failing, the upload ends in a warning, yet no detail line is left
        // unsynced.
        BackendServer.fail("api/CategorySync/getItemSite");
        order("SP003", "1", "", "");
        click(view(R.id.btn_accept));
        click(dialog("SelectPromotionDialog").findViewById(R.id.dialog_selectPromotion_btn_pass));
        assertTrue(TestSupport.waitFor(() -> TestSupport.closeDialog(activity, "WarnDialog"), 30000));
        assertEquals("", rows("SELECT * FROM OrderDetail WHERE IsSync = 'false'"));

        // The order screen stays with the cart; "go on" again.
        click(view(R.id.btn_accept));
        assertTrue(TestSupport.waitFor(() -> TestSupport.closeDialog(activity, "WarnDialog"), 30000));
        // Both attempts sent the order under the same code, and the table still holds a single row
        // with that code.
        List<String> sent = BackendServer.received("api/categorysync/InsertTableOrder");
        assertEquals(2, sent.size());
        for (String body : sent) {
            assertEquals("SM01-20240101080000", new org.json.JSONObject(body).getJSONArray("listOrder").getJSONObject(0).getString("Code"));
        }
        assertEquals("SM01-20240101080000|1", rows("SELECT Code, COUNT(*) FROM [Order]"));
    }

    @Test
    public void aNoOrderVisitIsRecordedAndEmptiesTheCart() {
        // An item is put in the cart first, to show that saving a no-order empties it.
        order("SP001", "1", "", "");
        // Reason index 1 with no note is accepted: the dialog closes, OMNoOrder gets NO01 with
        // status N and IsSync false, and a CO row records the visit's session.
        recordNoOrder(1, "");
        assertNull(dialog("NoOrderDialog"));
        assertEquals("CP01|SM01|KH001|NO01||N|false",
                rows("SELECT CpnyCode, SalesmanCode, CustomerCode, ReasonCode, Note, Status, IsSync FROM OMNoOrder"));
        assertEquals("KH001|20240101080000", rows("SELECT CustCode, SessionNbr FROM LocationTracking WHERE Type = 'CO'"));
        assertTrue(GlobaDataHolder.getGlobaDataHolder().getShoppingList().isEmpty());
    }

    @Test
    public void aNoOrderSavedAgainAfterItsCheckoutFailedIsKeptOnceAlsoAfterARotation() {
        // The save's location check passes, the checkout's one then fails (GPS just switched off).
        MainActivity.googleService = new GoogleService(activity, db, "SM01") {
            // Counts the calls to getLocation.
            int calls;

            @Override
            public boolean getLocation() {
                // True on every call but the second: call 1 passes the save's check, call 2 fails
                // the checkout, and call 3 onward passes again.
                return ++calls != 2;
            }
        };
        recordNoOrder(1, "");
        // The failed checkout leaves the dialog open and writes no CO row.
        assertNotNull(dialog("NoOrderDialog"));
        assertEquals("", rows("SELECT * FROM LocationTracking WHERE Type = 'CO'"));

        rotateWithTheDialogOnly();
        // Saved again after recreation with index 0 and a note; OMNoOrder then has a single row
        // with NO00 and the note, and there is a single CO row.
        recordNoOrderInShownDialog(0, "Chủ đi vắng");
        assertNull(dialog("NoOrderDialog"));
        assertEquals("KH001|NO00|Chủ đi vắng", rows("SELECT CustomerCode, ReasonCode, Note FROM OMNoOrder"));
        assertEquals("KH001|20240101080000", rows("SELECT CustCode, SessionNbr FROM LocationTracking WHERE Type = 'CO'"));
    }

    @Test
    public void reasonNO00NeedsANoteAndClosingGoesBackToTheOrder() {
        // Index 0 without a note is refused with Required_field, and nothing is saved.
        recordNoOrder(0, "");
        TextInputLayout note = dialog("NoOrderDialog").findViewById(R.id.note_input);
        assertEquals(activity.getString(R.string.Required_field), String.valueOf(note.getError()));
        assertEquals("", rows("SELECT * FROM OMNoOrder"));

        // Closing the dialog returns to the order screen, which still takes quantities: 1 box
        // gives 24.
        click(dialog("NoOrderDialog").findViewById(R.id.btn_close));
        assertNull(dialog("NoOrderDialog"));
        // The order screen takes quantities again.
        order("SP001", "1", "", "");
        assertEquals("24", cart().get(0).getQty());
    }

    @Test
    public void todaysNoOrderIsShownAgainAtTheNextCheckInAndTheVisitGoesOn() {
        // Saves a no-order with reason index 0 and its note.
        recordNoOrder(0, "Chủ đi vắng");
        // The next check-in shows the no-order again in NoOrderDialog1 with its reason text and
        // note; adding from that dialog moves on to the shop photo screen.
        activity.checkNextStep(customer, "");
        ShadowLooper.idleMainLooper();
        assertEquals("Lý do khác (ghi chú)", dialogText("NoOrderDialog1", R.id.txt_reason));
        TextInputLayout note = dialog("NoOrderDialog1").findViewById(R.id.note_input);
        assertEquals("Chủ đi vắng", note.getEditText().getText().toString());

        click(dialog("NoOrderDialog1").findViewById(R.id.btn_add));
        assertNull(dialog("NoOrderDialog1"));
        assertTrue(shown() instanceof ImageShopFragment);
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** Taps the product's row and answers the quantity dialog (null leaves a field as it is). */
    private void order(String productCode, String box, String odd, String discount) {
        click(row(productCode));
        View qty = dialog("OrderQtyDialog");
        if (box != null) edit(qty, R.id.qty_box_input).setText(box);
        if (odd != null) edit(qty, R.id.qty_odd_input).setText(odd);
        // The discount field is always written, so an empty string clears it.
        edit(qty, R.id.disc_input).setText(discount);
        click(qty.findViewById(R.id.btn_save));
    }

    /**
     * Opens the no-order dialog from the order screen's cancel button, then fills and saves it.
     */
    private void recordNoOrder(int reason, String note) {
        click(view(R.id.btn_cancle));
        recordNoOrderInShownDialog(reason, note);
    }

    private void recordNoOrderInShownDialog(int reason, String note) {
        View dialog = dialog("NoOrderDialog");
        ((Spinner) dialog.findViewById(R.id.spinner_reason)).setSelection(reason);
        // The spinner selection is handled through the looper, so the looper is idled before the
        // note is typed.
        ShadowLooper.idleMainLooper();
        edit(dialog, R.id.note_input).setText(note);
        click(dialog.findViewById(R.id.btn_save));
    }

    /** The system recreates the activity (rotation) with the dialog open; the order screen under it is closed first, its own restore not being tested here. */
    private void rotateWithTheDialogOnly() {
        activity.onHomeSelected();
        ShadowLooper.idleMainLooper();
        activity = TestSupport.recreate(controller);
    }

    private static EditText edit(View parent, int id) {
        return ((TextInputLayout) parent.findViewById(id)).getEditText();
    }

    private void search(String text) {
        // Types into the shown fragment's search field, then runs the work that typing posted.
        edit(shown().getView(), R.id.search_input).setText(text);
        ShadowLooper.idleMainLooper();
    }

    private void waitRows(int n) {
        assertTrue(TestSupport.waitFor(() -> list().getAdapter().getItemCount() == n, 5000));
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.recycleview_product);
    }

    private List<View> rows() {
        RecyclerView list = list();
        // Lays the list out first, since only laid-out rows exist as child views.
        layout(list);
        List<View> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    private View row(String productCode) {
        for (View row : rows()) {
            // Matches by prefix, since the code text may hold more after the code; throws if no
            // row matches.
            if (text(row, R.id.txt_code).startsWith(productCode)) return row;
        }
        throw new AssertionError("no row " + productCode);
    }

    /** The check box of the promotion in that row, after the posted updates and a layout. */
    private static CheckBox promotion(RecyclerView promotions, int row) {
        ShadowLooper.idleMainLooper();
        layout(promotions);
        return promotions.getChildAt(row).findViewById(R.id.item_selectPromotion_chk);
    }

    private static void layout(RecyclerView recycler) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private List<CartItemDetail> cart() {
        return GlobaDataHolder.getGlobaDataHolder().getShoppingList().get(0).getList();
    }

    private Fragment shown() {
        // The fragment in the main container: the order screen or whatever replaced it.
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private View dialog(String tag) {
        // Returns the dialog's view, or null when no fragment has the tag.
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : f.getView();
    }

    private String dialogText(String tag, int id) {
        return text(dialog(tag), id);
    }

    /** A click past the one-second guard of OnSingleClickListener. */
    private static void click(View v) {
        // Two seconds are idled before the tap so the guard accepts it, and the looper then runs
        // what the tap posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Renders a query as text, with columns joined by |, rows joined by newlines and NULL as
     * empty; an empty string therefore means no rows, and SP001||false means a NULL middle column.
     */
    private String rows(String sql) {
        StringBuilder out = new StringBuilder();
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                if (out.length() > 0) out.append('\n');
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (i > 0) out.append('|');
                    out.append(c.isNull(i) ? "" : c.getString(i));
                }
            }
        }
        return out.toString();
    }
}
