/*
 * Hosts the home menu and every other screen as a fragment in main_container, swapping the
 * toolbar, the back arrow and the bottom-bar actions as it goes. It walks a customer visit through
 * its steps: check-in, shop photos, display sign-up, order entry, promotion choice and saving. The
 * order is written from the first cart of GlobaDataHolder into the local [Order] and OrderDetail
 * tables in one transaction, then uploaded by ProgressSyncOrderDialog. One SQLite database opened
 * in onCreate serves every query, and the GoogleService started there runs until onDestroy or
 * sign-out. It also uploads unsent RealTimeGPS rows and handles logout, including the forced one
 * for a mocked position.
 */
package com.evroro.dmsapollodh;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.evroro.dmsapollodh.api.EndPoints;
import com.evroro.dmsapollodh.api.GoogleService;
import com.evroro.dmsapollodh.api.JsonRequest;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.CartItem;
import com.evroro.dmsapollodh.entities.CartItemDetail;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.DisplayBreak;
import com.evroro.dmsapollodh.entities.DisplayImage;
import com.evroro.dmsapollodh.entities.PromotionC;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.interfaces.SelectDisplayInterface;
import com.evroro.dmsapollodh.interfaces.SelectPromotionInterface;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.Camera;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.dialog.NoOrderDialog1;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncOrderDialog;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncDialog;
import com.evroro.dmsapollodh.ux.dialog.SelectDisplayDialog;
import com.evroro.dmsapollodh.ux.dialog.SelectPromotionDialog;
import com.evroro.dmsapollodh.ux.dialog.WarnDialog;
import com.evroro.dmsapollodh.ux.dialog.YesNoDialog;
import com.evroro.dmsapollodh.ux.fragment.ImageShopFragment;
import com.evroro.dmsapollodh.ux.fragment.ListCustomerFragment;
import com.evroro.dmsapollodh.ux.fragment.OrderEditFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportKPIFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportSaleFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportSellOutQuantityFragment;
import com.evroro.dmsapollodh.ux.fragment.ReportSellOutSalesFragment;
import com.roughike.bottombar.BottomBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The main screen after login. With no screen open it is the home: a menu of the visit list and
 * the reports. Every other screen is a fragment shown in its container; the screens set up the
 * toolbar and the bottom bar themselves and call back here to move on. It also runs the GPS
 * tracking (googleService) for as long as it lives.
 */
public class MainActivity extends AppCompatActivity {
    /** Started in onCreate with this activity, its database and the user's code; the screens ask it whether GPS is on. */
    public static GoogleService googleService;

    public Toolbar toolbar;
    public TextView txtTitle;
    public ImageView icon_home;
    public LinearLayout viewStep;
    public TextView step;
    public ImageView navigationBack;
    /**
     * The tap target of the back arrow; showScreen binds it to onBackPressed and showHome clears
     * it.
     */
    public LinearLayout layout_back;
    public BottomBar bottomBar;

    /**
     * Its visibility doubles as the 'at the home' flag that onBackPressed reads.
     */
    private View layoutHome;
    /**
     * Opened once in onCreate and shared by all queries and the order writes below.
     */
    private SQLiteDatabase database;
    private User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initView();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Opened before GoogleService is built, because the service is handed this same handle.
        database = Database.initDatabase(this, "dmsapollo.db");
        user = SettingsMy.getActiveUser();
        // With no active user the service gets an empty user code rather than null.
        googleService = new GoogleService(this, database, user == null ? "" : user.getUserCode());
        googleService.startLocationUpdates();

        // Always starts at the home; a fragment the system restored into the container is removed
        // by showHome.
        showHome();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        txtTitle = findViewById(R.id.txtTitle);
        icon_home = findViewById(R.id.icon_home);
        viewStep = findViewById(R.id.viewStep);
        step = findViewById(R.id.step);
        navigationBack = findViewById(R.id.navigationBack);
        layout_back = findViewById(R.id.layout_back);
        bottomBar = findViewById(R.id.bottomBar);
        layoutHome = findViewById(R.id.layout_home);

        findViewById(R.id.btnVisit).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // "0" opens the salesman's own route list.
                onSaleSelected("0");
            }
        });
        findViewById(R.id.btnReportSale).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // ReportSale and ReportKPI pass no title, so txtTitle keeps whatever text it
                // already had.
                showScreen(ReportSaleFragment.newInstance(), null);
            }
        });
        findViewById(R.id.btnReportKPI).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showScreen(ReportKPIFragment.newInstance(), null);
            }
        });
        findViewById(R.id.btnReportSellOutQuantity).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showScreen(ReportSellOutQuantityFragment.newInstance(), getString(R.string.home_report_sellout_quantity));
            }
        });
        findViewById(R.id.btnReportSellOutSales).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showScreen(ReportSellOutSalesFragment.newInstance(), getString(R.string.home_report_sellout_sales));
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only stops the updates; the static googleService reference stays set after the activity
        // is gone.
        if (googleService != null) {
            googleService.stopLocationUpdates();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * Hides every action first; the screen shown then makes visible the ones it handles (the
     * fragments' onPrepareOptionsMenu runs after this one).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            menu.getItem(i).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shows a screen in place of the current one. The toolbar gets a back arrow (to the home) and
     * the title, and the bottom bar the home's tab actions; screens that set their own replace them
     * when their view is created.
     */
    private void showScreen(Fragment fragment, String title) {
        // The home menu is only hidden, not removed; its visibility is what onBackPressed reads to
        // know that a screen is open.
        layoutHome.setVisibility(View.GONE);
        txtTitle.setVisibility(View.VISIBLE);
        if (title != null) {
            txtTitle.setText(title);
        }
        icon_home.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the step indicator's space in the toolbar layout.
        viewStep.setVisibility(View.INVISIBLE);
        navigationBack.setVisibility(View.VISIBLE);
        // Rebound on every call, so the back arrow always goes through onBackPressed and its
        // per-screen rules.
        layout_back.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onBackPressed();
            }
        });
        // Reset before the replace is committed, and that commit runs after this method returns,
        // so a screen that sets its own tab listener when its view is created overrides these.
        setHomeTabs();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, fragment).commit();
        // Makes onPrepareOptionsMenu run again, so the previous screen's actions are hidden.
        invalidateOptionsMenu();
    }

    /** The home: no screen open, the menu of the top-level screens. */
    private void showHome() {
        // The fragment is removed, not just hidden; until this asynchronous commit runs,
        // findFragmentById can still return it.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        layoutHome.setVisibility(View.VISIBLE);
        toolbar.setVisibility(View.VISIBLE);
        txtTitle.setVisibility(View.VISIBLE);
        txtTitle.setText(getString(R.string.home_title));
        icon_home.setVisibility(View.VISIBLE);
        navigationBack.setVisibility(View.GONE);
        viewStep.setVisibility(View.INVISIBLE);
        // Cleared so that tapping the back area at the home does nothing.
        layout_back.setOnClickListener(null);
        // Screens may hide the bottom bar; the home always shows it again.
        bottomBar.setVisibility(View.VISIBLE);
        setHomeTabs();
        invalidateOptionsMenu();
    }

    /** The bottom-bar actions of the home, the same as the report screens give them. */
    private void setHomeTabs() {
        // Only reselect taps are handled here, and a listener set later by a screen replaces this
        // one.
        bottomBar.setOnTabReselectListener(tabId -> {
            switch (tabId) {
                case R.id.action_notification:
                    onNotificationSelected();
                    break;
                case R.id.action_location:
                    onMapSelected();
                    break;
                case R.id.action_sync:
                    // The sync dialog opens only with a network; otherwise a warning is shown and
                    // nothing is synced.
                    if (Utils.checkNetwork(this)) {
                        ProgressSyncDialog.newInstance(new SyncInterface() {
                            @Override
                            public void onSyncSuccess() {
                                MsgUtils.showToast(MainActivity.this, MsgUtils.TOAST_TYPE_MESSAGE, "Đồng bộ thành công", MsgUtils.ToastLength.SHORT);
                            }

                            @Override
                            public void onSyncFail() {
                                MsgUtils.showToast(MainActivity.this, MsgUtils.TOAST_TYPE_MESSAGE, "Đồng bộ thất bại", MsgUtils.ToastLength.SHORT);
                            }
                        }).show(getSupportFragmentManager(), "ProgressSyncDialog");
                    } else {
                        showWarn(getString(R.string.No_network_connection), "Vui lòng bật 5G/4G/3G/Wifi để tiếp tục");
                    }
                    break;
                case R.id.action_account:
                    onAccountSelected();
                    break;
                case R.id.action_home:
                    onHomeSelected();
                    break;
            }
        });
    }

    /**
     * Back from a step of a visit goes to the visit list, from any other screen to the home, and
     * from the home closes this screen, back to the login screen that stays under it.
     */
    @Override
    public void onBackPressed() {
        // commit() is asynchronous, so right after showHome the old fragment can still be found;
        // checking layoutHome's visibility as well keeps back at the home from being routed as if
        // a screen were open.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (current == null || layoutHome.getVisibility() == View.VISIBLE) {
            // At the home the default back finishes this activity.
            super.onBackPressed();
        } else if (current instanceof ImageShopFragment || current instanceof OrderEditFragment) {
            onSaleSelected("0");
        } else {
            onHomeSelected();
        }
    }

    public void onHomeSelected() {
        showHome();
    }

    /** The reports are reached from the home, so back from a report goes there. */
    public void onReportSelected() {
        showHome();
    }

    /** The visit list; "0" is the salesman's own route list, with the bottom bar. */
    public void onSaleSelected(String code) {
        showScreen(ListCustomerFragment.newInstance(code), null);
    }

    /**
     * The next step of a visit. "" (just checked in): a no-order already recorded today for this
     * customer is shown first, and the user either goes on with the visit or back to the list;
     * otherwise the shop photos (step 1). "next" (after the photos): the display sign-up.
     */
    public void checkNextStep(Customer customer, String mode) {
        // Any mode other than "next" (compared ignoring case), including "", takes the check-in
        // path.
        if (mode.equalsIgnoreCase("next")) {
            onDisplayImageSelected(customer, "next");
            return;
        }
        // Only the continue path is passed to NoOrderDialog1; nothing here opens the list, so the
        // other choice is left to the dialog.
        if (hasNoOrderToday(customer)) {
            NoOrderDialog1.newInstance(() -> showScreen(ImageShopFragment.newInstance(customer), null))
                    .show(getSupportFragmentManager(), "NoOrderDialog1");
        } else {
            showScreen(ImageShopFragment.newInstance(customer), null);
        }
    }

    private boolean hasNoOrderToday(Customer customer) {
        // With no saved data the company code is empty, so the query then matches only rows stored
        // with CpnyCode ''.
        String cpnyCode = SettingsMy.getSaveData() == null ? "" : SettingsMy.getSaveData().getCpnyCode();
        // Each argument goes through String.valueOf, so a null code is bound as the text "null"
        // rather than failing the bind. VisitDate is compared in the '%Y-%m-%d' shape, so
        // Utils.getCurrentDay must give the same shape for a match.
        try (Cursor cursor = database.rawQuery("select 1 from OMNoOrder where CustomerCode = ? and SalesmanCode = ?"
                        + " and CpnyCode = ? and strftime('%Y-%m-%d', VisitDate) = ?",
                new String[]{String.valueOf(customer.getCode()), String.valueOf(user.getUserCode()),
                        String.valueOf(cpnyCode), Utils.getCurrentDay()})) {
            return cursor.getCount() > 0;
        } catch (Exception e) {
            Timber.e(e, "OMNoOrder");
            return false;
        }
    }

    /**
     * After the photos: offers the displays of the customer's company that the customer is not
     * signed up for yet. With none, or once the dialog is saved or cancelled, the visit goes on
     * to the order screen.
     */
    public void onDisplayImageSelected(Customer customer, String mode) {
        List<DisplayImage> lstDisplay = new ArrayList<>();
        SQLiteDatabase database = Database.initDatabase(this, "dmsapollo.db");
        try (Cursor cursor = database.rawQuery(getString(R.string.GetDisplayCustomer),
                new String[]{customer.getCpnyCode(), customer.getCode()})) {
            // Rows come one per display-break pair, and consecutive rows with the same DisplayCode
            // are folded into one DisplayImage. For example, rows D1/B1, D1/B2, D2/null give D1
            // with breaks B1 and B2, and D2 with none. The folding relies on the query returning
            // each display's rows together; a code that reappears later starts a second entry.
            DisplayImage display = null;
            while (cursor.moveToNext()) {
                String displayCode = cursor.getString(cursor.getColumnIndexOrThrow("DisplayCode"));
                if (display == null || !display.getDisplayCode().equals(displayCode)) {
                    display = new DisplayImage(displayCode, cursor.getString(cursor.getColumnIndexOrThrow("DisplayName")), customer.getCpnyCode());
                    lstDisplay.add(display);
                }
                String breakCode = cursor.getString(cursor.getColumnIndexOrThrow("DisplayBreakCode"));
                // A null break code adds the display with no break.
                if (breakCode != null) {
                    display.getLstDisplayBreak().add(new DisplayBreak(breakCode, cursor.getString(cursor.getColumnIndexOrThrow("DisplayBreakName"))));
                }
            }
        } catch (Exception e) {
            Timber.e(e, "Load displays");
        }
        if (lstDisplay.isEmpty()) {
            onOrder2Selected(customer);
            return;
        }
        SelectDisplayDialog.newInstance(lstDisplay, customer.getCode(), customer.getCpnyCode(), new SelectDisplayInterface() {
            // Selection callbacks are ignored here; only the dialog closing, saved or cancelled,
            // moves the visit on.
            @Override
            public void onDisplaySelected(int position, String id, boolean isSelected) {
            }

            @Override
            public void onChangeDisplayBreak(int displayPosition, int breakPosition, String displayId) {
            }

            @Override
            public void onCancel() {
                onOrder2Selected(customer);
            }

            @Override
            public void onSaveDisplay() {
                onOrder2Selected(customer);
            }
        }).show(getSupportFragmentManager(), "SelectDisplayDialog");
    }

    /**
     * The order entry (step 5) for the customer. An order of today not fully uploaded yet (e.g. lines
     * the server refused for lack of stock) keeps its code, so the order saved next replaces it.
     */
    public void onOrder2Selected(Customer customer) {
        // Passes "" when no open order exists; saveOrder then looks again before making a new
        // code.
        showScreen(OrderEditFragment.newInstance(customer, getOpenOrderCode(customer)), null);
    }

    /** The code of the customer's order of today whose header or lines are not uploaded yet, or "". */
    private String getOpenOrderCode(Customer customer) {
        // IsSync is stored as the text 'false', so the match is on that string. An order qualifies
        // when its header or any of its lines is unsent, and the latest OrderDate of today wins
        // when several qualify.
        try (Cursor cursor = database.rawQuery("SELECT o.Code FROM [Order] o WHERE o.CustCode = ? AND o.Salesman = ?"
                        + " AND strftime('%Y-%m-%d', o.OrderDate) = ? AND (o.IsSync = 'false' OR EXISTS (SELECT 1 FROM OrderDetail d"
                        + " WHERE d.OrderCode = o.Code AND d.IsSync = 'false')) ORDER BY o.OrderDate DESC LIMIT 1",
                new String[]{String.valueOf(customer.getCode()), String.valueOf(user.getUserCode()), Utils.getCurrentDay()})) {
            // Column 0 is o.Code; no row gives "".
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        } catch (Exception e) {
            Timber.e(e, "Open order");
            return "";
        }
    }

    /**
     * Saves the cart as the customer's order. When today's discounts put promotions in ProductGift,
     * the user first chooses which to keep; then the order is written and uploaded.
     */
    public void onOrderSaveSelected(Customer customer, String orderCode) {
        int promotions = 0;
        // Only the row count matters; a query error leaves 0, and the order is then saved without
        // the dialog.
        try (Cursor cursor = database.rawQuery(getString(R.string.GetSelectedPromotion), null)) {
            promotions = cursor.getCount();
        } catch (Exception e) {
            Timber.e(e, "Promotions");
        }
        if (promotions == 0) {
            saveOrder(customer, orderCode);
            return;
        }
        SelectPromotionDialog.newInstance(customer.getCode(), customer.getCpnyCode(), new SelectPromotionInterface() {
            @Override
            public void onPromotionSelected(int position, PromotionC promotionC, boolean isSelected) {
            }

            // Save and cancel both go on to saveOrder, so the dialog cannot stop the order from
            // being saved.
            @Override
            public void onSave() {
                saveOrder(customer, orderCode);
            }

            @Override
            public void onCancel() {
                saveOrder(customer, orderCode);
            }
        }).show(getSupportFragmentManager(), "SelectPromotionDialog");
    }

    /**
     * Writes the first cart to [Order] and OrderDetail (replacing the rows of the same order code),
     * a line being a promotion line with the DiscID/DiscSeq of a promotion kept for its product and
     * carrying its product's TaxID, then uploads it with ProgressSyncOrderDialog. A new order's code
     * is the user's and the visit's session number, so saving again in the same visit (after an
     * upload that failed) re-writes and re-sends that order. When the sync succeeds the cart is
     * emptied and the visit list comes back.
     */
    private void saveOrder(Customer customer, String orderCode) {
        // Expects the shopping list to hold a cart; get(0) throws on an empty list.
        CartItem cart = GlobaDataHolder.getGlobaDataHolder().getShoppingList().get(0);
        // The code comes from the caller, else from today's open order, else a new one. For
        // example, user "U01" with session 7 gives "U01-7", and its lines become "U01-7-1",
        // "U01-7-2".
        String code = orderCode.isEmpty() ? getOpenOrderCode(customer) : orderCode;
        if (code.isEmpty()) {
            code = user.getUserCode() + "-" + SettingsMy.getSaveData().getSessionNbr();
        }
        String siteCode = "";
        // Customer.SiteCode is copied onto the header and every line; a missing customer or a NULL
        // value leaves "".
        try (Cursor cursor = database.rawQuery("SELECT SiteCode FROM Customer WHERE CustCode = ?", new String[]{customer.getCode()})) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                siteCode = cursor.getString(0);
            }
        }
        // One timestamp serves OrderDate, BillDate, ShipDate and ReturnDate.
        String now = Utils.getDay();
        // Totals are summed unrounded over the lines and rounded to two places only when the
        // header is written.
        double origAmt = 0, txbAmt = 0, taxAmt = 0, amount = 0, disc = 0;
        int totalQty = 0;
        try {
            // The deletes and inserts share one transaction. A failure anywhere skips
            // setTransactionSuccessful, so endTransaction rolls everything back and the old rows
            // of this code survive.
            database.beginTransactionNonExclusive();
            // Removing the header and lines of the same code first makes a re-save replace the
            // order rather than duplicate it.
            database.delete("[Order]", "Code = ?", new String[]{code});
            database.delete("OrderDetail", "OrderCode = ?", new String[]{code});
            int line = 0;
            for (CartItemDetail item : cart.getList()) {
                // taxID stays null when the product is not in Product, and is then stored as NULL.
                String discID = "", discSeq = "", taxID = null;
                // A ProductGift row for the product makes the line a promotion line; with several
                // rows, LIMIT 1 without ORDER BY takes just one.
                try (Cursor cursor = database.rawQuery("SELECT DiscID, DiscSeqID FROM ProductGift WHERE Code = ? LIMIT 1",
                        new String[]{item.getProductCode()})) {
                    if (cursor.moveToFirst()) {
                        discID = cursor.getString(0);
                        discSeq = cursor.getString(1);
                    }
                }
                try (Cursor cursor = database.rawQuery("SELECT TaxID FROM Product WHERE Code = ?", new String[]{item.getProductCode()})) {
                    if (cursor.moveToFirst()) {
                        taxID = cursor.getString(0);
                    }
                }
                ContentValues values = new ContentValues();
                values.put("CpnyCode", customer.getCpnyCode());
                values.put("OrderCode", code);
                // Line numbers start at 1 and follow the cart's order.
                values.put("Code", code + "-" + (++line));
                values.put("ProductCode", item.getProductCode());
                values.put("ProductType", item.getProductType());
                values.put("ParentProductCode", item.getParentProductCode());
                values.put("Qty", item.getQty());
                values.put("QtyCS", item.getQtyBox());
                values.put("QtyEA", item.getQtyOdd());
                values.put("Unit", item.getUnit());
                values.put("UnitRate", item.getUnitRate());
                values.put("UnitMullDiv", "M");
                values.put("Price", item.getPriceVAT());
                values.put("PriceManual", "0");
                values.put("TxbAmt", item.getTxbAmt());
                values.put("TaxAmt", item.getTaxAmt());
                values.put("OrigAmt", item.getOrigAmt());
                values.put("Amount", item.getAmount());
                values.put("TaxID", taxID);
                values.put("FreeItem", item.getFreeItem());
                values.put("SiteCode", siteCode);
                values.put("WhseLoc", item.getWhseLoc());
                values.put("DiscID", discID);
                values.put("DiscSeq", discSeq);
                // Stored as the text "true" or "false", like the IsSync flags.
                values.put("isPromotion", String.valueOf(!discID.isEmpty()));
                values.put("LineDisc", item.getLineDisc());
                values.put("LineDiscPercent", item.getLineDiscPercent());
                values.put("LineDiscManual", item.getLineDiscManual());
                values.put("LineDiscPercentManual", item.getLineDiscPercentManual());
                // LineDiscManualAuto takes the automatic LineDisc value.
                values.put("LineDiscManualAuto", item.getLineDisc());
                values.put("GroupDiscID", "");
                values.put("GroupDiscSeq", "");
                values.put("GroupDisc", item.getGroupDisc());
                values.put("GroupDiscManual", item.getGroupDiscManual());
                values.put("GroupDiscPercent", "0");
                values.put("DocDiscID", "");
                values.put("DocDiscSeq", "");
                values.put("DocDisc", item.getDocDisc());
                values.put("DocDiscPercent", "0");
                values.put("BottleCode", item.getBottleCode());
                values.put("PalletCode", "");
                values.put("Note", "");
                // Status "H" and IsSync "false" on every line keep it counted by
                // getOpenOrderCode's unsent test.
                values.put("Status", "H");
                values.put("IsSync", "false");
                // insert returns -1 on failure; throwing turns that into a rollback of the whole
                // order.
                if (database.insert("OrderDetail", null, values) == -1) {
                    throw new IllegalStateException("OrderDetail " + item.getProductCode());
                }
                origAmt += item.getOrigAmt();
                txbAmt += item.getTxbAmt();
                taxAmt += item.getTaxAmt();
                amount += item.getAmount();
                // Line discounts are held as strings and parsed here, and a value that is not a
                // number throws and rolls the save back. For example, LineDisc "2" with manual
                // "0.5" plus LineDisc "1" with manual "0" gives disc 3.5.
                disc += Double.parseDouble(item.getLineDisc()) + Double.parseDouble(item.getLineDiscManual());
                // Qty must be a whole number: "1.5" throws NumberFormatException and aborts the
                // save.
                totalQty += Integer.parseInt(item.getQty());
            }
            ContentValues values = new ContentValues();
            values.put("CpnyCode", customer.getCpnyCode());
            values.put("Code", code);
            values.put("BackOrderCode", "");
            values.put("Note", "");
            values.put("Status", "H");
            values.put("ReasonCode", "");
            values.put("ContractCode", "");
            values.put("GroupDisc", "0");
            values.put("CycleNbr", "");
            values.put("Cashier", "");
            // The summed line discounts are written both as LineDisc and as TotalDisc, while
            // GroupDisc and DocDisc stay "0".
            values.put("LineDisc", String.valueOf(Utils.roundTo(disc, 2)));
            values.put("Salesman", user.getUserCode());
            values.put("ReturnDate", now);
            values.put("BillDate", now);
            values.put("ShipDate", now);
            values.put("OrderDate", now);
            values.put("DocDiscSeq", "");
            values.put("DocDiscID", "");
            values.put("DocDisc", "0");
            values.put("DocDiscManual", "0");
            values.put("DocDiscPercentManual", "0");
            values.put("DocDiscPercent", "0");
            values.put("ShippingFee", "0");
            values.put("OrigAmt", Utils.roundTo(origAmt, 2));
            values.put("TxbAmt", Utils.roundTo(txbAmt, 2));
            values.put("TaxAmt", Utils.roundTo(taxAmt, 2));
            values.put("Amount", Utils.roundTo(amount, 2));
            values.put("TotalQty", String.valueOf(totalQty));
            values.put("TotalQtyBottle", "0");
            values.put("CustCode", customer.getCode());
            values.put("Type", "SO");
            values.put("TranType", "IN");
            values.put("SiteCode", siteCode);
            values.put("TotalDisc", String.valueOf(Utils.roundTo(disc, 2)));
            values.put("IsSync", "false");
            if (database.insert("[Order]", null, values) == -1) {
                throw new IllegalStateException("Order " + code);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e, "Save order %s", code);
            MsgUtils.showToast(this, MsgUtils.TOAST_TYPE_MESSAGE, "Lưu đơn hàng thất bại", MsgUtils.ToastLength.SHORT);
            return;
        } finally {
            database.endTransaction();
        }
        // Reached only after a committed write, so the upload always has the rows just saved.
        ProgressSyncOrderDialog.newInstance(new SyncInterface() {
            @Override
            public void onSyncSuccess() {
                // On success the cart is emptied so the next visit starts blank. On failure
                // nothing changes: the rows stay unsent and the cart stays, so saving again
                // re-writes the same code.
                GlobaDataHolder.getGlobaDataHolder().getShoppingList().clear();
                onSaleSelected("0");
            }

            @Override
            public void onSyncFail() {
            }
        }, this, customer).show(getSupportFragmentManager(), "ProgressSyncDialog");
    }

    public void onCustomerDetailSelected(Customer customer) {
        // Every value is HTML-escaped and made null-safe because the detail is joined with <br>
        // tags; the trim drops the joining space when Addr2 is empty.
        String detail = "Mã KH: " + TextUtils.htmlEncode(nz(customer.getCode()))
                + "<br>Địa chỉ: " + TextUtils.htmlEncode((nz(customer.getAddr1()) + " " + nz(customer.getAddr2())).trim())
                + "<br>Nhóm KH: " + TextUtils.htmlEncode(nz(customer.getCustClassCode()))
                + "<br>Tuyến: " + TextUtils.htmlEncode(nz(customer.getRoute()));
        showWarn(customer.getCustName(), detail);
    }

    /** A map app at the current position. */
    public void onMapSelected() {
        // Before any position is stored, both values are 0.0, which gives "geo:0.0,0.0?q=0.0,0.0".
        String position = GlobaDataHolder.lat + "," + GlobaDataHolder.lng;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + position + "?q=" + position)));
        } catch (ActivityNotFoundException e) {
            MsgUtils.showToast(this, MsgUtils.TOAST_TYPE_MESSAGE, "Không tìm thấy ứng dụng bản đồ", MsgUtils.ToastLength.SHORT);
        }
    }

    /** The notices the download sync brought, newest first. */
    public void onNotificationSelected() {
        StringBuilder detail = new StringBuilder();
        // Each notice becomes a bold Descr followed by BriefDescr and TotalDescr on their own
        // lines, all escaped, with a blank line between notices.
        try (Cursor cursor = database.rawQuery("select Descr, BriefDescr, TotalDescr from Notice order by CreatedTime desc", null)) {
            while (cursor.moveToNext()) {
                if (detail.length() > 0) {
                    detail.append("<br><br>");
                }
                detail.append("<b>").append(TextUtils.htmlEncode(nz(cursor.getString(0)))).append("</b><br>")
                        .append(TextUtils.htmlEncode(nz(cursor.getString(1)))).append("<br>")
                        .append(TextUtils.htmlEncode(nz(cursor.getString(2))));
            }
        } catch (Exception e) {
            Timber.e(e, "Notice");
        }
        // An empty table or a failed query shows the no-notices message.
        showWarn("Thông báo", detail.length() == 0 ? "Không có thông báo nào" : detail.toString());
    }

    /** The active user, with a way to log out. */
    public void onAccountSelected() {
        User active = SettingsMy.getActiveUser();
        // With no active user, nothing is shown.
        if (active == null) {
            return;
        }
        // Plain text with newlines, unlike the HTML of the other detail dialogs.
        String detail = "Mã NV: " + nz(active.getUserCode()) + "\nTên: " + nz(active.getName())
                + "\nCông ty: " + nz(active.getCpnyCode()) + " " + nz(active.getCpnyName());
        YesNoDialog.newInstance("Tài khoản", detail, new PopupInterface() {
            @Override
            public void successDialog() {
            }

            @Override
            public void warnDialog() {
            }

            @Override
            public void yesOption() {
                // Only the yes button, labelled for logging out, acts; the close button just
                // leaves the dialog.
                logout();
            }

            @Override
            public void noOption() {
            }
        }, "Đăng xuất", "Đóng").show(getSupportFragmentManager(), "YesNoDialog");
    }

    private void logout() {
        // Location updates stop first, then the user is logged out, and only after that does the
        // login screen open.
        signOut();
        openLogin();
    }

    private void signOut() {
        if (googleService != null) {
            googleService.stopLocationUpdates();
        }
        LoginPageActivity.logoutUser();
    }

    private void openLogin() {
        Intent intent = new Intent(this, LoginPageActivity.class);
        // NEW_TASK with CLEAR_TASK drops this activity and everything under it, so back from the
        // login cannot return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** Opens the camera for the capture of ImageShopFragment; the photo reaches that fragment's onActivityResult. */
    public void setCamera(Camera camera) {
        // A null camera is ignored.
        if (camera != null) {
            camera.takePicture();
        }
    }

    /**
     * A mocked position: the user is logged out at once and, after the warning, taken to the
     * login screen. The warning cannot be dismissed otherwise.
     */
    public void logoutFakeGPS() {
        // Signed out before the warning shows, so leaving the app at this point still leaves the
        // user logged out.
        signOut();
        WarnDialog warnDialog = WarnDialog.newInstance("Phát hiện vị trí giả",
                "Vui lòng tắt ứng dụng giả lập vị trí và đăng nhập lại", new PopupInterface() {
                    @Override
                    public void successDialog() {
                    }

                    @Override
                    public void warnDialog() {
                        // The dialog's button is the only way on to the login screen.
                        openLogin();
                    }

                    @Override
                    public void yesOption() {
                    }

                    @Override
                    public void noOption() {
                    }
                });
        // Not cancellable, so back or a tap outside cannot dismiss it and skip the login.
        warnDialog.setCancelable(false);
        warnDialog.show(getSupportFragmentManager(), "WarnDialog");
    }

    /**
     * Uploads the RealTimeGPS rows not sent yet to the server, with the user's token, and marks
     * them sent once the server accepts them. Rows that fail stay for the next batch.
     */
    public void syncRealtimeGPS() {
        User active = SettingsMy.getActiveUser();
        // No user means no token and no user code, so nothing is sent.
        if (active == null) {
            return;
        }
        List<String> ids = new ArrayList<>();
        JSONObject datarequest = new JSONObject();
        // rowid is selected as Id so each row can be marked afterwards; lower(Status) matches
        // 'false' in any case, 'False' included.
        try (Cursor cursor = database.rawQuery("select rowid as Id, * from RealTimeGPS where lower(Status) = 'false'", null)) {
            JSONArray jsonArray = new JSONArray();
            // Each column is read as a string, so numbers reach the server as JSON strings.
            String[] columns = {"UserCode", "Lat", "Lng", "Accuracy", "NetworkStatus", "TimeTracking",
                    "BatteryPercent", "Address", "IsMock"};
            while (cursor.moveToNext()) {
                // The ids are captured with the batch, so rows added while the request is in
                // flight are not marked and go with the next batch.
                ids.add(cursor.getString(cursor.getColumnIndexOrThrow("Id")));
                JSONObject object = new JSONObject();
                for (String column : columns) {
                    object.put(column, cursor.getString(cursor.getColumnIndexOrThrow(column)));
                }
                jsonArray.put(object);
            }
            datarequest.put("CreatedScreen", "android_" + Utils.getVersion(this));
            datarequest.put("UserCode", active.getUserCode());
            datarequest.put("LstRealtimeGPS", jsonArray);
        } catch (JSONException | RuntimeException e) {
            Timber.e(e, "RealTimeGPS");
            return;
        }
        // Nothing unsent means no request.
        if (ids.isEmpty()) {
            return;
        }
        JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, EndPoints.UPLOAD_GPS, datarequest,
                response -> {
                    // Only Success "true" (in any case) marks the rows; a refusal or a network
                    // error leaves them for the next call.
                    if (response.optString("Success").equalsIgnoreCase("true")) {
                        markGPSSent(ids);
                    } else {
                        Timber.w("RealTimeGPS refused: %s", response.optString("MessageCode"));
                    }
                },
                error -> Timber.w("RealTimeGPS upload failed: %s", error.toString()),
                getSupportFragmentManager(), active.getAccessToken());
        jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        jsonRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
    }

    private void markGPSSent(List<String> ids) {
        try {
            // All updates run in one transaction: an error rolls them all back, so the whole batch
            // stays unsent and is sent again next time.
            database.beginTransactionNonExclusive();
            ContentValues cv = new ContentValues();
            cv.put("Status", "true");
            for (String id : ids) {
                database.update("RealTimeGPS", cv, "rowid = ?", new String[]{id});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e, "RealTimeGPS");
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Every callback is empty, so this dialog only shows text.
     */
    private void showWarn(String message, String detail) {
        WarnDialog.newInstance(message, detail, new PopupInterface() {
            @Override
            public void successDialog() {
            }

            @Override
            public void warnDialog() {
            }

            @Override
            public void yesOption() {
            }

            @Override
            public void noOption() {
            }
        }).show(getSupportFragmentManager(), "WarnDialog");
    }

    /**
     * Null becomes "", so the joined strings never print "null".
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
