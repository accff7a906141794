/*
 * Shows the priced product list for one customer and keeps the shared cart in GlobaDataHolder in
 * step with the quantities the user enters. When the view is built, it sets up the MainActivity
 * toolbar and opens the local database in initView. checkSale then fills the ProductGift table and
 * listGift from the discount sequences active today, and loadProduct puts priced products into an
 * Order2RecycleviewAdapter. The adapter's callbacks open quantity, delete and promotion dialogs,
 * and confirmed quantities go through updateItem, which adds, rewrites or removes a CartItemDetail
 * with recomputed tax and amounts. The accept button recomputes the first cart's lines and hands
 * over to MainActivity, while the back control empties ProductGift and the shopping list.
 */
package com.evroro.dmsapollodh.ux.fragment;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.CartItem;
import com.evroro.dmsapollodh.entities.CartItemDetail;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.DiscSeq_DiscCpny;
import com.evroro.dmsapollodh.entities.Product;
import com.evroro.dmsapollodh.entities.ProductGift;
import com.evroro.dmsapollodh.entities.PromotionQty;
import com.evroro.dmsapollodh.entities.Reason;
import com.evroro.dmsapollodh.entities.Sales;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.CheckQtyInterface;
import com.evroro.dmsapollodh.interfaces.NoOrderInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.interfaces.ProductInterface;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.adapter.Order2RecycleviewAdapter;
import com.evroro.dmsapollodh.ux.dialog.NoOrderDialog;
import com.evroro.dmsapollodh.ux.dialog.OrderQtyDialog;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncDialog;
import com.evroro.dmsapollodh.ux.dialog.PromotionForItemDialog;
import com.evroro.dmsapollodh.ux.dialog.YesNoDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.roughike.bottombar.OnTabReselectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderEditFragment extends Fragment {
    private CheckBox cbChecked;
    private String reasonCode = "";
    private RecyclerView recycleviewProduct;
    private TextInputLayout searchInput;
    private Button btnAccept, btnCancle;

    /**
     * Replaced by a new instance on every loadProduct call. The search and checkbox listeners read
     * this field when an event fires, not when they are registered, so they always reach the
     * adapter currently attached to the RecyclerView.
     */
    private Order2RecycleviewAdapter adapter;
    private ProgressDialog progressDialog;

    private ArrayAdapter<Reason> arrayAdapter;
    private Customer customer;
    /**
     * Opened in initView and shared by every query and write in this class. Each helper wraps its
     * own work in beginTransactionNonExclusive and endTransaction, so none of them expects a
     * transaction to be open already.
     */
    private SQLiteDatabase database;
    private User user;
    private List<Product> listBottle;
    /**
     * Filled at the end of checkSale from every row of the ProductGift table. It is read in the
     * quantity callback to decide whether a line is marked as a promotion. Because the field is
     * static, there is one list for the whole class, and initView replaces it with a new empty
     * list each time a view is built.
     */
    public static List<ProductGift> listGift;
    /**
     * Holds "true" or "false" as text and mirrors cbChecked. eventSearch inserts it into the
     * search key, so typing "abc" while the box is ticked sends "S-true-abc" to the adapter's
     * filter.
     */
    private String check = "false";
    /**
     * The backing list for the adapter built in loadProduct. The same list object is handed to
     * each new adapter, and loadProduct clears and refills it on each call.
     */
    private List<Product> list;
    private List<Sales> salesList;
    private List<PromotionQty> freeItemList;
    private List<PromotionQty> promotionQtyList;
    /**
     * Scratch list shared by every branch of checkSale. Each branch clears it before its own query
     * and passes it to insertProductGift, so its contents only hold until the next branch runs.
     */
    private List<String> listProduct;
    /**
     * Discount sequences for the customer's company that are active today, in the order given by
     * Discount.ID. checkSale rebuilds it on each call and then walks it to decide which product
     * codes go into ProductGift.
     */
    public List<DiscSeq_DiscCpny> listSale;
    private double lat= 0;
    private double lng = 0;
    private double accuracy =0;
    /**
     * Read from the "code" argument and passed unchanged to onOrderSaveSelected when the order
     * moves on to the save step.
     */
    public String orderCode="";
    /**
     * Acts as a re-entry guard. It is 1 while a quantity or no-order dialog opened from here is
     * showing and 0 otherwise, so a second tap cannot open another one. Every dialog callback sets
     * it back to 0; if a dialog closes without calling one, the guard stays at 1.
     */
    private int isFirst=0;
    /**
     * customer and code go into the arguments Bundle, so a fragment the system recreates reads
     * them back in onCreate.
     */
    public static OrderEditFragment newInstance(Customer customer,String code) {
        OrderEditFragment fragment = new OrderEditFragment();

        Bundle args = new Bundle();
        args.putSerializable("customer", customer);
        args.putString("code", code);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from the arguments Bundle set in newInstance. A fragment created
        // without those arguments gets null from getArguments() and fails here.
        customer = (Customer) getArguments().getSerializable("customer");
        orderCode = getArguments().getString("code");
        // Needed for onPrepareOptionsMenu to be called, which is where the toolbar menu items are
        // hidden.
        setHasOptionsMenu(true);
        // The active user is read once. Its user code becomes the Salesman of any CartItem that
        // updateItem creates.
        user = SettingsMy.getActiveUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The calls that follow cast getActivity() to MainActivity and change its title, step
        // label, bottom bar, toolbar and back control. This fragment therefore only works when
        // MainActivity hosts it.
        View view = inflater.inflate(R.layout.fragment_order2, container, false);
        ((MainActivity) getActivity()).txtTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).txtTitle.setText("Đặt Hàng 5");
        ((MainActivity) getActivity()).bottomBar.setVisibility(View.GONE);
        ((MainActivity) getActivity()).icon_home.setVisibility(View.GONE);
        ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).viewStep.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).step.setText("5");
        ((MainActivity) getActivity()).navigationBack.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).layout_back.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {  deleteGift();
                // Going back throws away the whole cart, not just this screen's edits. deleteGift
                // has already emptied the ProductGift table by this point, and checkSale refills
                // it the next time this view is built.
                GlobaDataHolder.getGlobaDataHolder().getShoppingList().clear();
                ((MainActivity) getActivity()).onBackPressed();}
        });
        // The order matters. initView must run before checkSale and loadProduct, because it opens
        // database and creates listSale, listProduct, listGift and list, and it also gives the
        // RecyclerView the layout manager the adapter needs. checkSale runs before any quantity
        // can be entered, so listGift is ready when the quantity callback reads it.
        setTab();
        initView(view);
        checkSale();

        // loadProduct creates the adapter. The event methods after it only register listeners, and
        // those listeners look up adapter when the user acts.
        loadProduct();
        eventSearch();
        eventCheckbox();
        eventNext();
        eventCancle();
        return view;
    }

    /**
     * Removes every ProductGift row, because the where clause is null. If the delete throws,
     * setTransactionSuccessful is skipped, and endTransaction in the finally block rolls the
     * delete back; the error only appears as a toast.
     */
    private void deleteGift() {
        try {
            database.beginTransactionNonExclusive();
            database.delete("ProductGift",null,null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Opens NoOrderDialog for the current customer. Both of its callbacks clear isFirst, so the
     * cancel button works again once the dialog reports back.
     */
    private void eventCancle() {
        btnCancle.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Checking and setting the flag in one step means a fast second tap finds isFirst
                // at 1 and does nothing.
                if (isFirst==0){ isFirst=1;
                    NoOrderDialog.newInstance(new NoOrderInterface() {
                        @Override
                        public void onConfirm() {
                            isFirst=0;
                        }
                        @Override
                        public void onBack() {
                            isFirst=0;

                        }
                    },customer , getActivity()).show(getFragmentManager(), "NoOrderDialog");
                }
            }
        });
    }

    /**
     * Ticking the box filters the current adapter with the fixed key "M-1". Unticking rebuilds the
     * full list from the database instead of filtering back. The search text is not reset either
     * way.
     */
    private void eventCheckbox() {
        cbChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The filter runs on whatever adapter is attached now. A later loadProduct
                // replaces that adapter, and the new one starts unfiltered.
                if (isChecked) {
                    check = "true";
                    adapter.getFilter().filter("M-1");

                } else {
                    check = "false";
                    // The old adapter is emptied and redrawn before loadProduct builds a new
                    // adapter over a refilled list and attaches it to the RecyclerView.
                    adapter.clear();
                    adapter.notifyDataSetChanged();
                    loadProduct();


                }
            }
        });
    }

    /**
     * Each keystroke builds a new filter key from the checkbox state and the whole current text,
     * so the filter always sees the full query and not a single change.
     */
    private void eventSearch() {

        searchInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The length check is what picks the branch: any non-empty text becomes an "S-"
                // key.
                if (!s.equals("") && s.length() > 0) {

                    String search = "S-" + check + "-" + s;
                    adapter.getFilter().filter(search);

                } else {
                    // Clearing the text with the box checked returns to the "M-1" filter. With the
                    // box unchecked, the empty key shows every product again.
                    if (check.equalsIgnoreCase("true")) {
                        adapter.getFilter().filter("M-1");

                    } else {
                        adapter.getFilter().filter("");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Handles re-taps on the MainActivity bottom bar. Most tabs forward to a MainActivity
     * navigation method, and the sync tab opens ProgressSyncDialog and reports the result with a
     * toast.
     */
    private void setTab() {
        ((MainActivity) getActivity()).bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(int tabId) {

                switch (tabId) {
                    case R.id.action_account:
                        // getActivity() returns null when the fragment is not attached, and the
                        // cast then throws. The exception is caught and printed, so a late tap
                        // does nothing instead of crashing.
                        try {
                            ((MainActivity) getActivity()).onAccountSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.action_home:
                        try {
                            ((MainActivity) getActivity()).onHomeSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.action_location:
                        try {
                            ((MainActivity) getActivity()).onMapSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.action_notification:
                        try {
                            ((MainActivity) getActivity()).onNotificationSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }

                        break;
                    case R.id.action_sync:
                        // The sync dialog does the work itself. Its two callbacks only show a
                        // success or a failure toast.
                        ProgressSyncDialog.newInstance(new SyncInterface() {
                            @Override
                            public void onSyncSuccess() {
                                MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Đồng bộ thành công", MsgUtils.ToastLength.SHORT);
                            }

                            @Override
                            public void onSyncFail() {
                                MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Đồng bộ thất bại", MsgUtils.ToastLength.SHORT);
                            }
                        }).show(getFragmentManager(), "ProgressSyncDialog");
                        break;
                }
            }
        });
    }

    /**
     * Reads the customer's priced products, turns each row into a Product in list, and builds a
     * new adapter whose callbacks link the dialogs to updateItem. If the query fails, the adapter
     * is still built over whatever rows were read before the failure.
     */
    private void loadProduct() {
        try {
            // Clearing first stops rows from piling up when the checkbox listener calls this
            // method again.
            list.clear();
            database.beginTransactionNonExclusive();
            // Builds one price row per product from three tiers, in the order CC, VV, CH. Each
            // lower tier drops products that already have a price in a tier above it. A
            // tier price of '0' falls back to p.SOPrice, for the retail and the wholesale column
            // alike. Only Type 'I' products with at least one tier row and a UnitConversion row
            // come back, and several conversion rows give several list entries. The current day is
            // pasted in as text and compared as a string with strftime('%Y-%m-%d', ...), so
            // Utils.getCurrentDay() must return that same year-month-day form for the BETWEEN to
            // match.
            String query = "SELECT r.Code as Code,r.Name as Name,r.Type as Type,r.DfltStkUnit as DfltStkUnit,r.BottleCode as BottleCode,u.CnvtFact as CnvtFact,r.VAT as VAT,\n  r.Price as PriceVAT,r.WholePriceVAT as WholePriceVAT\n" +
                    "FROM (\n" +
                    "SELECT  p.Code,p.Name,p.DfltStkUnit,p.BottleCode,p.Type,\n " +
                    " t.ApplyFor,\n " +
                    " CASE WHEN (t.ApplyFor = 'CC' AND t.PriceVAT <> '0') THEN t.PriceVAT\n " +
                    "     WHEN (t.ApplyFor = 'VV' AND t.PriceVAT <> '0') THEN t.PriceVAT\n " +
                    "     WHEN (t.ApplyFor = 'CH' AND t.PriceVAT <> '0') THEN t.PriceVAT\n" +
                    "     ELSE p.SOPrice END as Price,\n " +
                    " CASE WHEN (t.ApplyFor = 'CC' AND t.WholePriceVAT <> '0') THEN t.WholePriceVAT\n" +
                    "     WHEN (t.ApplyFor = 'VV' AND t.WholePriceVAT <> '0') THEN t.WholePriceVAT\n" +
                    "     WHEN (t.ApplyFor = 'CH' AND t.WholePriceVAT <> '0') THEN t.WholePriceVAT\n" +
                    "     ELSE p.SOPrice END as WholePriceVAT,t.VAT\n" +
                    "FROM Product p\n" +
                    " INNER JOIN\n" +
                    "  (\n" +
                    "   SELECT sd.ProductCode, sd.Price, sd.PriceVAT, sd.WholePrice, sd.WholePriceVAT, sp.ApplyFor,sd.VAT\n" +
                    "   FROM SalesPriceDetail sd \n" +
                    "     INNER JOIN SalesPrice sp ON sp.Code = sd.SalePriceCode\n" +
                    "     INNER JOIN SalesPriceApplyFor sa  ON sa.SalesPriceCode = sp.Code\n" +
                    "   WHERE sp.ApplyFor = 'CC'\n" +
                    "     AND sa.ObjCode = ?" +
                    "     AND  '" + Utils.getCurrentDay() + "' BETWEEN strftime('%Y-%m-%d', sp.StartDate) AND strftime('%Y-%m-%d', sp.EndDate) \n" +
                    "   UNION ALL\n" +
                    "   SELECT sd.ProductCode, sd.Price, sd.PriceVAT, sd.WholePrice, sd.WholePriceVAT, sp.ApplyFor,sd.VAT\n" +
                    "   FROM SalesPriceDetail sd \n" +
                    "     INNER JOIN SalesPrice sp ON sp.Code = sd.SalePriceCode\n" +
                    "     INNER JOIN SalesPriceApplyFor sa  ON sa.SalesPriceCode = sp.Code\n" +
                    "   WHERE sp.ApplyFor = 'VV'\n" +
                    "     AND sa.ObjCode = ?" +
                    "     AND '" + Utils.getCurrentDay() + "' BETWEEN strftime('%Y-%m-%d', sp.StartDate) AND strftime('%Y-%m-%d', sp.EndDate) and sd.ProductCode not in (SELECT sd.ProductCode\n" +
                    "                       FROM SalesPriceDetail sd \n" +
                    "                          INNER JOIN SalesPrice sp ON sp.Code = sd.SalePriceCode\n" +
                    "                         INNER JOIN SalesPriceApplyFor sa  ON sa.SalesPriceCode = sp.Code\n" +
                    "                        WHERE sp.ApplyFor = 'CC'\n" +
                    "                          AND sa.ObjCode = ?" +
                    "                          AND  '" + Utils.getCurrentDay() + "' BETWEEN strftime('%Y-%m-%d', sp.StartDate) AND strftime('%Y-%m-%d', sp.EndDate) ) \n" +
                    "   UNION ALL\n" +
                    "   SELECT sd.ProductCode, sd.Price, sd.PriceVAT, sd.WholePrice, sd.WholePriceVAT, sp.ApplyFor,sd.VAT\n" +
                    "   FROM SalesPriceDetail sd \n" +
                    "     INNER JOIN SalesPrice sp  ON sp.Code = sd.SalePriceCode\n" +
                    "     INNER JOIN SalesPriceApplyFor sa  ON sa.SalesPriceCode = sp.Code\n" +
                    "   WHERE sp.ApplyFor = 'CH'\n" +
                    "     AND sa.ObjCode = ?" +
                    "     AND '" + Utils.getCurrentDay() + "' BETWEEN strftime('%Y-%m-%d', sp.StartDate) AND strftime('%Y-%m-%d', sp.EndDate) and sd.ProductCode not in (SELECT sd.ProductCode\n" +
                    "                        FROM SalesPriceDetail sd \n" +
                    "                          INNER JOIN SalesPrice sp ON sp.Code = sd.SalePriceCode\n" +
                    "                          INNER JOIN SalesPriceApplyFor sa  ON sa.SalesPriceCode = sp.Code\n" +
                    "                        WHERE ((sp.ApplyFor = 'VV' AND sa.ObjCode = ?) OR (sp.ApplyFor = 'CC' AND sa.ObjCode = ?))\n" +
                    "                          AND '" + Utils.getCurrentDay() + "' BETWEEN strftime('%Y-%m-%d', sp.StartDate) AND strftime('%Y-%m-%d', sp.EndDate) )   ) AS t ON t.ProductCode = p.Code\n" +
                    "   WHERE p.Type = 'I' \n" +
                    ") AS r\n" +
                    "inner join UnitConversion u ON u.ProductCode = r.Code;";
            // The six values must follow the six ? marks in the order they appear in the text:
            // the CC customer code, the VV company code, the customer code again for the CC
            // exclusion inside VV, the CH channel, and the company code and customer code again
            // for the VV and CC exclusion inside CH. Reordering the tiers in the SQL means
            // reordering this array.
            Cursor cursor = database.rawQuery(query, new String[]{
                    String.valueOf(customer.getCode()),
                    String.valueOf(customer.getCpnyCode()),
                    String.valueOf(customer.getCode()),
                    String.valueOf(customer.getChannel()),
                    String.valueOf(customer.getCpnyCode()),
                    String.valueOf(customer.getCode())});
            // Columns are looked up by their SQL alias, so renaming an alias in the query means
            // changing the matching getColumnIndex name here.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String productCode = cursor.getString(cursor.getColumnIndex("Code"));
                String name = cursor.getString(cursor.getColumnIndex("Name"));
                String type = cursor.getString(cursor.getColumnIndex("Type"));
                String bottleCode = cursor.getString(cursor.getColumnIndex("BottleCode"));
                String unit = cursor.getString(cursor.getColumnIndex("DfltStkUnit"));
                // The "PriceVAT" alias holds r.Price, which is the tier's retail price with VAT,
                // or p.SOPrice when that tier price is '0'. "WholePriceVAT" works the same way for
                // the wholesale column.
                double price = cursor.getDouble(cursor.getColumnIndex("PriceVAT"));
                double wholePrice = cursor.getDouble(cursor.getColumnIndex("WholePriceVAT"));
                // Units per box. updateItem multiplies box counts by this value, so a CnvtFact of
                // 24 with 2 boxes and 3 odd units gives 51 units.
                int cnvt = cursor.getInt(cursor.getColumnIndex("CnvtFact"));
                String vat = cursor.getString(cursor.getColumnIndex("VAT"));
                // The company code comes from the customer, not from the query, so every product
                // on this screen carries the customer's company.
                Product product = new Product(customer.getCpnyCode(), productCode, name, type, bottleCode, unit, price, wholePrice, cnvt, vat);
                list.add(product);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            // Errors are only shown as a toast. The finally block still ends the transaction, and
            // list keeps the rows added before the exception.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.endTransaction();
        }

        // The adapter gets the customer's company and class code alongside the list. All four
        // callbacks below work on the shared cart or open dialogs for the chosen product.
        adapter = new Order2RecycleviewAdapter(getActivity(),
                list,
                customer.getCpnyCode(),
                customer.getCustClassCode(),
                new ProductInterface() {
                    @Override
                    public void onProductSelected(Product product, String productQty, String productQtyL, double priceVAT) {
                        // This uses the same guard as the cancel button. It is cleared in both
                        // dialog callbacks, whether the user confirms or backs out.
                        if (isFirst == 0) {
                            isFirst = 1;
                            // The dialog gets the product's current box and odd quantities and its
                            // VAT price, and reports the edited values back through
                            // CheckQtyInterface.
                            OrderQtyDialog.newInstance(product, productQty, productQtyL, priceVAT, new CheckQtyInterface() {
                                @Override
                                public void onQtyChecked(Product product, String qtyBox, String qtyOdd, double lineDiscInput, double lineDiscManual) {
                                    isFirst = 0;
                                    // The unit price depends on the customer class. "RE" uses the
                                    // retail PriceVAT and "WS" uses WholePriceVAT; any other class
                                    // leaves the price at 0, so Total becomes 0. For example, a WS
                                    // customer with a wholesale price of 120000 and 51 units gets
                                    // a Total of 6120000.
                                    double price = 0;
                                    if (customer.getCustClassCode().equalsIgnoreCase("RE")) {
                                        price = product.getPriceVAT();
                                    } else if (customer.getCustClassCode().equalsIgnoreCase("WS")) {
                                        price = product.getWholePriceVAT();
                                    }

                                    String quantityBox = qtyBox;
                                    String quantityOdd = qtyOdd;
                                    // An empty field counts as 0 so that Integer.parseInt below
                                    // does not throw. For example, box "" and odd "5" becomes 0
                                    // boxes and 5 units.
                                    if (qtyBox.equalsIgnoreCase("")) {
                                        quantityBox = "0";
                                        quantityOdd = qtyOdd;
                                    }
                                    if (qtyOdd.equalsIgnoreCase("")) {
                                        quantityOdd = "0";
                                    }
                                    // A line is flagged as a promotion when its product code
                                    // matches any code in listGift, ignoring case. The loop stops
                                    // at the first match.
                                    String isPromotion = "false";
                                    String discID = "";
                                    String discSeq = "";
                                    if (listGift.size() > 0) {
                                        for (ProductGift pro : listGift) {
                                            if (pro.getCode().equalsIgnoreCase(product.getCode()
                                            )) {
                                                isPromotion = "true";
                                                break;
                                            }
                                        }
                                    }
                                    // Line discount and discount percent are passed as 0 and the
                                    // discount ids as empty. Only the manual and input line
                                    // discounts from the dialog reach the cart line.
                                    updateItem(product, Integer.parseInt(quantityBox), Integer.parseInt(quantityOdd),
                                            price, isPromotion, "", "", 0, lineDiscManual,lineDiscInput, 0, "", discID, discSeq);

                                    // Redraws the rows after the cart has changed, so quantities
                                    // and totals shown in the list match the cart.
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void onBack() {
                                    isFirst = 0;
                                }
                            }).show(getFragmentManager(), "OrderQtyDialog");

                        }
                    }

                    @Override
                    public void onDeleteSelected(Product product) {
                        // The line is only removed after the user picks the yes option. Picking
                        // no, or closing the dialog, leaves the cart as it was.
                        YesNoDialog.newInstance("Bạn có chắc muốn xóa sản phẩm ra khỏi giỏ không?", "", new PopupInterface() {
                            @Override
                            public void successDialog() {

                            }

                            @Override
                            public void warnDialog() {

                            }

                            @Override
                            public void yesOption() {
                                // Zero box and odd quantities make updateItem remove the product's
                                // line. If no cart exists, the call changes nothing.
                                updateItem(product, 0, 0, 0, "false", "", "", 0, 0, 0, 0, "", "", "");

                                adapter.notifyDataSetChanged();
                                MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Xóa thành công", MsgUtils.ToastLength.SHORT);
                            }

                            @Override
                            public void noOption() {

                            }


                        }, "Đồng ý", "Hủy bỏ").show(getFragmentManager(), "YesNoDialog");
                    }

                    @Override
                    public void onPromotionSelected(String productCode, String name) {
                        // Shows the promotions for one product. It passes the customer code and
                        // class so that the dialog can choose the promotions that apply.
                        PromotionForItemDialog.newInstance(productCode,
                                name,
                                customer.getCode(),
                                customer.getCustClassCode()).show(getFragmentManager(), "PromotionForItemDialog");
                    }

                    @Override
                    public void onPromotionItemAndDiscSelected(String productCode, String discID, String discSeq, String discType) {

                    }
                });
        // Attaching the new adapter drops the old one, including any filter that had been applied
        // to it.
        recycleviewProduct.setAdapter(adapter);

    }

    /**
     * Returns the TaxRate column from the query in R.string.GetTaxRate for one product. With
     * several rows, the last one wins. With no rows, or on an error, the result is 0, and
     * updateItem then treats the whole amount as taxable, with no tax.
     */
    private int getTaxRate(String productCode) {
        int taxRate = 0;
        try {
            database.beginTransactionNonExclusive();
            // sqlEscapeString returns the code already wrapped in single quotes, with any inner
            // quotes doubled, ready to be placed into the format string.
            String query = String.format(getString(R.string.GetTaxRate), DatabaseUtils.sqlEscapeString(productCode));
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                taxRate = cursor.getInt(cursor.getColumnIndex("TaxRate"));
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.endTransaction();
        }
        return taxRate;
    }

    /**
     * Adds, changes or removes this product's line in the cart found through GlobaDataHolder. If
     * a cart holds the product and qtyBox and qtyOdd are both 0, the line is removed. If a cart
     * exists but has no line for the product, a line is added to it. If there is no cart, a new
     * CartItem is created, but only for a nonzero quantity, so a zero quantity with no cart does
     * nothing.
     */
    public void updateItem(Product product,
                           int qtyBox, int qtyOdd,
                           double price, String isPromotion,
                           String linref, String descr,
                           double lineDisc, double lineDiscManual, double lineDiscInput, double lineDiscPercent,
                           String typePromotion, String discID, String discSequence) {
        // Only the first entry of the returned map is read. A non-empty map means a cart was
        // found, and a null value in it means that cart has no line yet for this product.
        HashMap<CartItem, CartItemDetail> hashMap = GlobaDataHolder.getGlobaDataHolder().indexItem0(product.getCode());
        if (hashMap.size() > 0) {
            Map.Entry<CartItem, CartItemDetail> entry = hashMap.entrySet().iterator().next();
            if (qtyBox == 0 && qtyOdd == 0) {
                // Only the line is removed. The CartItem stays in the shopping list even when its
                // list becomes empty, which is why eventNext checks the size of the first cart's
                // list as well as the size of the shopping list.
                entry.getKey().getList().remove(entry.getValue());
            } else {
                if (entry.getValue() != null) {
                    // On this update path the type is always set to "I", whereas a newly added
                    // line copies product.getType().
                    entry.getValue().setProductType("I");
                    entry.getValue().setQtyBox(String.valueOf(qtyBox));
                    entry.getValue().setQtyOdd(String.valueOf(qtyOdd));
//        qty & price
                    entry.getValue().setQty(String.valueOf(product.getCnvtFact() * qtyBox + qtyOdd));
// tax
                    double amt = 0;
                    double txbAmt = 0;
                    double taxAmt = 0;

                    // qty is rebuilt from the line's stored strings using its stored UnitRate. On
                    // this path PriceVAT is still the value saved when the line was added; the
                    // price argument only feeds Total below.
                    int qty = Integer.parseInt(entry.getValue().getQtyBox()) * Integer.parseInt(entry.getValue().getUnitRate()) + Integer.parseInt(entry.getValue().getQtyOdd());

                    int taxRate = getTaxRate(entry.getValue().getProductCode());
                    amt = qty * Double.parseDouble(entry.getValue().getPriceVAT());
                    // The taxable part is taken back out of the VAT-inclusive amount and rounded
                    // to 2 places. For example, 10 units at 11000 with a 10 rate gives amt 110000,
                    // txbAmt 110000 × 100 / 110 = 100000.00, and taxAmt 10000.
                    txbAmt = Utils.roundTo(qty * Double.parseDouble(entry.getValue().getPriceVAT()) * 100 / (100 + taxRate), 2);
                    taxAmt = amt - txbAmt;
                    entry.getValue().setTaxAmt(taxAmt);
                    entry.getValue().setTxbAmt(txbAmt);
                    // OrigAmt is taxAmt + txbAmt, which equals amt, the amount before any line
                    // discount.
                    entry.getValue().setOrigAmt(taxAmt + txbAmt);
                    entry.getValue().setIsPromotion(isPromotion);
                    // Total uses the price argument, not the stored PriceVAT, so Total and OrigAmt
                    // differ when the two prices are not the same.
                    entry.getValue().setTotal(Integer.parseInt(entry.getValue().getQty()) * price);

                    entry.getValue().setIsPromotion(isPromotion);
                    // Updated lines point LineFor at their own product code, while newly added
                    // lines get "". Since eventNext sends every line through this path, every line
                    // reaches the save step with LineFor set.
                    entry.getValue().setLineFor(product.getCode());
                    entry.getValue().setLineref(linref);
                    // Group and document discounts are reset to "0" on every update. Only the
                    // line-level discounts passed in survive.
                    entry.getValue().setGroupDisc("0");
                    entry.getValue().setGroupDiscManual("0");
                    entry.getValue().setDocDisc("0");
                    entry.getValue().setDocDiscManual("0");
                    entry.getValue().setLineDisc(String.valueOf(lineDisc));
                    entry.getValue().setLineDiscManual(String.valueOf(lineDiscManual));
                    entry.getValue().setLineDiscInput(lineDiscInput);
                    entry.getValue().setDescr(descr);
                    entry.getValue().setLineDiscPercent(String.valueOf(lineDiscPercent));
                    // The manual percent is given the same lineDiscPercent value, so the two
                    // percent fields are always equal after this call.
                    entry.getValue().setLineDiscPercentManual(String.valueOf(lineDiscPercent));
                    entry.getValue().setTypePromotion(typePromotion);
                    // Amount is Total minus LineDisc and LineDiscManual; LineDiscInput is stored
                    // but not subtracted. For example, Total 6120000 with a manual discount of
                    // 120000 gives 6000000.
                    entry.getValue().setAmount(entry.getValue().getTotal() - Double.parseDouble(entry.getValue().getLineDisc()) -
                            Double.parseDouble(entry.getValue().getLineDiscManual()));

                } else {
                    // The cart exists but has no line for this product, so a complete new line is
                    // built and added to it. The quantity, tax and amount rules are the same as
                    // above.
                    CartItemDetail cartItemDetail = new CartItemDetail();
                    cartItemDetail.setProductCode(product.getCode());
                    cartItemDetail.setCpnyCode(customer.getCpnyCode());
                    cartItemDetail.setParentProductCode("");
                    cartItemDetail.setQtyBox(String.valueOf(qtyBox));
                    cartItemDetail.setQtyOdd(String.valueOf(qtyOdd));
                    cartItemDetail.setName(product.getName());
//        qty & price
                    cartItemDetail.setQty(String.valueOf(product.getCnvtFact() * qtyBox + qtyOdd));
                    cartItemDetail.setTotal(Integer.parseInt(cartItemDetail.getQty()) * price);
                    cartItemDetail.setUnit(product.getDfltStkUnit());
                    cartItemDetail.setUnitRate(String.valueOf(product.getCnvtFact()));
                    cartItemDetail.setVAT(String.valueOf(product.getVat()));
                    // PriceVAT is stored from the price argument. Every later tax calculation for
                    // this line uses this stored value.
                    cartItemDetail.setPriceVAT(String.valueOf(price));
                    // Each new line runs its own warehouse-location query for the customer.
                    cartItemDetail.setWhseLoc(getWhseloc());
                    cartItemDetail.setProductType(product.getType());
                    cartItemDetail.setBottleCode(product.getBottleCode());
//        tax
                    double amt = 0;
                    double txbAmt = 0;
                    double taxAmt = 0;
                    cartItemDetail.setFreeItem("0");
                    cartItemDetail.setIsPromotion(isPromotion);
                    cartItemDetail.setDiscID(discID);
                    cartItemDetail.setDiscSeq(discSequence);
                    cartItemDetail.setLineref(linref);
                    cartItemDetail.setLineFor("");
                    cartItemDetail.setDescr(descr);
                    cartItemDetail.setGroupDisc("0");
                    cartItemDetail.setGroupDiscManual("0");
                    cartItemDetail.setDocDisc("0");
                    cartItemDetail.setDocDiscManual("0");
                    cartItemDetail.setLineDiscManual(String.valueOf(lineDiscManual));
                    cartItemDetail.setLineDiscInput(lineDiscInput);
                    cartItemDetail.setLineDisc(String.valueOf(lineDisc));
                    cartItemDetail.setLineDiscPercent(String.valueOf(lineDiscPercent));
                    cartItemDetail.setLineDiscPercentManual(String.valueOf(lineDiscPercent));
                    cartItemDetail.setTypePromotion(typePromotion);
                    cartItemDetail.setCnvtfact(String.valueOf(product.getCnvtFact()));

                    // Recomputes the same unit count already stored in Qty, this time from the
                    // string fields the tax step reads.
                    int qty = Integer.parseInt(cartItemDetail.getQtyBox()) * Integer.parseInt(cartItemDetail.getUnitRate()) + Integer.parseInt(cartItemDetail.getQtyOdd());

                    int taxRate = getTaxRate(cartItemDetail.getProductCode());
                    amt = qty * Double.parseDouble(cartItemDetail.getPriceVAT());
                    txbAmt = Utils.roundTo(qty * Double.parseDouble(cartItemDetail.getPriceVAT()) * 100 / (100 + taxRate), 2);
                    taxAmt = amt - txbAmt;
                    cartItemDetail.setTaxAmt(taxAmt);
                    cartItemDetail.setTxbAmt(txbAmt);
                    cartItemDetail.setOrigAmt(taxAmt + txbAmt);

                    cartItemDetail.setAmount(cartItemDetail.getTotal() - Double.parseDouble(cartItemDetail.getLineDisc()) -
                            Double.parseDouble(cartItemDetail.getLineDiscManual()));
                    // The new line joins the cart that indexItem0 returned, not a cart looked up
                    // again.
                    entry.getKey().getList().add(cartItemDetail);
                }
            }
        } else {
            // With no cart, a zero quantity is ignored; only a non-zero quantity creates a new
            // CartItem.
            if (qtyBox != 0 || qtyOdd != 0) {
                List<CartItemDetail> arrayList = new ArrayList<>();
                CartItemDetail cartItemDetail = new CartItemDetail();
                cartItemDetail.setProductCode(product.getCode());
                cartItemDetail.setCpnyCode(customer.getCpnyCode());
                cartItemDetail.setParentProductCode("");
                cartItemDetail.setQtyBox(String.valueOf(qtyBox));
                cartItemDetail.setQtyOdd(String.valueOf(qtyOdd));
//        qty & price
                cartItemDetail.setQty(String.valueOf(product.getCnvtFact() * qtyBox + qtyOdd));
                cartItemDetail.setTotal(Integer.parseInt(cartItemDetail.getQty()) * price);
                cartItemDetail.setUnit(product.getDfltStkUnit());
                cartItemDetail.setUnitRate(String.valueOf(product.getCnvtFact()));
                cartItemDetail.setProductType(product.getType());
                cartItemDetail.setWhseLoc(getWhseloc());
                cartItemDetail.setPriceVAT(String.valueOf(price));
                cartItemDetail.setName(product.getName());
//        tax
                double amt = 0;
                double txbAmt = 0;
                double taxAmt = 0;
                cartItemDetail.setFreeItem("0");
                cartItemDetail.setIsPromotion(isPromotion);
                cartItemDetail.setDiscID(discID);
                cartItemDetail.setDiscSeq(discSequence);
                cartItemDetail.setLineref(linref);
                cartItemDetail.setLineFor("");
                cartItemDetail.setDescr(descr);
                cartItemDetail.setGroupDisc("0");
                cartItemDetail.setGroupDiscManual("0");
                cartItemDetail.setDocDisc("0");
                cartItemDetail.setDocDiscManual("0");
                cartItemDetail.setLineDiscInput(lineDiscInput);
                cartItemDetail.setLineDiscManual(String.valueOf(lineDiscManual));
                cartItemDetail.setLineDisc(String.valueOf(lineDisc));
                cartItemDetail.setLineDiscPercent(String.valueOf(lineDiscPercent));
                cartItemDetail.setLineDiscPercentManual(String.valueOf(lineDiscPercent));
                cartItemDetail.setTypePromotion(typePromotion);
                cartItemDetail.setCnvtfact(String.valueOf(product.getCnvtFact()));

                cartItemDetail.setVAT(String.valueOf(product.getVat()));
                cartItemDetail.setBottleCode(product.getBottleCode());

                int qty = Integer.parseInt(cartItemDetail.getQtyBox()) * Integer.parseInt(cartItemDetail.getUnitRate()) + Integer.parseInt(cartItemDetail.getQtyOdd());

                int taxRate = getTaxRate(cartItemDetail.getProductCode());
                amt = qty * Double.parseDouble(cartItemDetail.getPriceVAT());
                txbAmt = Utils.roundTo(qty * Double.parseDouble(cartItemDetail.getPriceVAT()) * 100 / (100 + taxRate), 2);
                taxAmt = amt - txbAmt;
                cartItemDetail.setTaxAmt(taxAmt);
                cartItemDetail.setTxbAmt(txbAmt);
                cartItemDetail.setOrigAmt(taxAmt + txbAmt);

                cartItemDetail.setAmount(cartItemDetail.getTotal() - Double.parseDouble(cartItemDetail.getLineDisc()) -
                        Double.parseDouble(cartItemDetail.getLineDiscManual()));


                // The first line of the new cart. It is built with the same fields and tax rules
                // as a line added to an existing cart.
                arrayList.add(cartItemDetail);

                // TotalQty is taken from this first line alone when the cart is created.
                CartItem cartItem = new CartItem();
                cartItem.setCpnyCode(customer.getCpnyCode());
                cartItem.setCustCode(customer.getCode());
                cartItem.setTotalQty(String.valueOf(product.getCnvtFact() * qtyBox + qtyOdd));
                cartItem.setSalesman(user.getUserCode());
                cartItem.setList(arrayList);

                // The new cart is appended to the shared shopping list. eventNext only reads the
                // cart at index 0.
                GlobaDataHolder.getGlobaDataHolder().getShoppingList().add(cartItem);

            }
        }

    }

    /**
     * Returns the CodeLoc value that the query in R.string.GetWhseloc finds for the current
     * customer. With several rows, the last one wins. With no rows, or on an error, the result is
     * the empty string.
     */
    private String getWhseloc() {
        String code = "";
        try {
            database.beginTransactionNonExclusive();
            String query = String.format(getString(R.string.GetWhseloc), DatabaseUtils.sqlEscapeString(customer.getCode()));
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                code = cursor.getString(cursor.getColumnIndex("CodeLoc"));
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.endTransaction();
        }
        return code;
    }


    /**
     * Before moving on to the save screen, every line of the first cart in getShoppingList() is sent through
     * updateItem again. This recomputes tax, total and amount. It also leaves every line with
     * IsPromotion "true", LineFor set to its own code, and lineDisc, lineDiscPercent, descr and
     * typePromotion reset. Any further carts in getShoppingList() are not looked at.
     */
    private void eventNext() {
        btnAccept.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // An empty shopping list and a first cart with no lines both show the same toast
                // and stay on this screen.
                if (GlobaDataHolder.getGlobaDataHolder().getShoppingList().size() > 0) {
                    if (GlobaDataHolder.getGlobaDataHolder().getShoppingList().get(0).getList().size() > 0) {
                        for (CartItemDetail item : GlobaDataHolder.getGlobaDataHolder().getShoppingList().get(0).getList()) {
                            // updateItem needs a Product, so one is rebuilt from the stored line.
                            // The box factor comes from UnitRate, so the recomputed Qty matches
                            // how the line was first built.
                            Product pro = new Product();
                            pro.setCode(item.getProductCode());
                            pro.setBottleCode(item.getBottleCode());
                            pro.setName(item.getName());
                            pro.setType("I");
                            pro.setDfltStkUnit(item.getUnit());

                            pro.setCnvtFact(Integer.parseInt(item.getUnitRate()));
                            pro.setVat(item.getVAT());
                            // The stored PriceVAT goes back in as the price, so Total and the tax
                            // amounts use the same unit price. The manual and input discounts are
                            // passed back and so survive. The discount ids are passed too, but the
                            // update branch does not write them, so the stored values stay.
                            updateItem(pro, Integer.parseInt(item.getQtyBox()), Integer.parseInt(item.getQtyOdd())
                                    , Double.parseDouble(item.getPriceVAT()), "true",
                                    "", "", 0, Double.parseDouble(item.getLineDiscManual()), item.getLineDiscInput(), 0, "", item.getDiscID(), item.getDiscSeq());
                        }
                        ((MainActivity) getActivity()).onOrderSaveSelected(customer, orderCode);
                    } else {
                        MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Đơn hàng trống", MsgUtils.ToastLength.SHORT);

                    }
                } else {
                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Đơn hàng trống", MsgUtils.ToastLength.SHORT);
                }

            }
        });
    }

    /**
     * Creates the working lists and finds the views. Everything else in this fragment relies on
     * what this method sets up.
     */
    private void initView(View view) {
        listGift = new ArrayList<>();
        listProduct = new ArrayList<>();
        salesList = new ArrayList<>();
        freeItemList = new ArrayList<>();
        listSale = new ArrayList<>();
        promotionQtyList = new ArrayList<>();
        progressDialog = Utils.generateProgressDialog(getActivity(), false);
        searchInput = view.findViewById(R.id.search_input);
        cbChecked = view.findViewById(R.id.cb_checked);
        // This runs before eventCheckbox adds its listener, so setting the box here does not start
        // a reload.
        cbChecked.setChecked(false);
        // This handle is shared by every query and write in this class, so it must be open before
        // checkSale and loadProduct run.
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
        list = new ArrayList<>();
        listBottle = new ArrayList<>();
        btnAccept = view.findViewById(R.id.btn_accept);
        btnCancle = view.findViewById(R.id.btn_cancle);

        recycleviewProduct = view.findViewById(R.id.recycleview_product);
        // A vertical list. The adapter is attached later by loadProduct, and attached again after
        // each reload.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setAutoMeasureEnabled(true);
        recycleviewProduct.setLayoutManager(linearLayoutManager);
        recycleviewProduct.setItemAnimator(new DefaultItemAnimator());
        recycleviewProduct.setHasFixedSize(true);

    }

    /**
     * Rebuilds listSale from the discount sequences active today, writes the product codes of each
     * matching sequence into ProductGift, and reloads listGift from that table. Rows are only
     * added here; the back control's deleteGift is what empties the table, so listGift holds every
     * row the table holds.
     */
    public void checkSale() {
        try {
            listSale.clear();
            database.beginTransactionNonExclusive();
            // Matches sequences of the customer's company that are Active 'true', have Status 'A'
            // and a DiscType other than 'D', and whose start and end dates include today. The
            // dates are compared as year-month-day text.
            String query = "SELECT dc.CpnyCode as CpnyCode, d.DiscID as DiscID,dc.DiscSeqID as DiscSeqID,d.DiscClass as DiscClass,d.DiscType as DiscType,ds.BreakBy as BreakBy,ds.DiscFor as DiscFor,ds.ProAplForItem as ProAplForItem FROM Discount d " +
                    " INNER JOIN DiscSeq ds ON ds.DiscID = d.DiscID " +
                    " INNER JOIN DiscCpny dc ON dc.DiscID = ds.DiscID AND dc.DiscSeqID = ds.DiscSeqID " +
                    " WHERE dc.CpnyCode = ? AND ds.Active = 'true' " +
                    " AND ds.Status = 'A' " +
                    " AND d.DiscType <> 'D' " +
                    " AND '" + Utils.getCurrentDay() + "' " +
                    " BETWEEN STRFTIME('%Y-%m-%d',ds.StartDate) AND STRFTIME('%Y-%m-%d',ds.EndDate) ORDER BY d.ID ASC";
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(customer.getCpnyCode())});
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                DiscSeq_DiscCpny discSeq = new DiscSeq_DiscCpny();
                discSeq.setCpnyCode(cursor.getString(cursor.getColumnIndex("CpnyCode")));
                discSeq.setBreakBy(cursor.getString(cursor.getColumnIndex("BreakBy")));
                discSeq.setDiscFor(cursor.getString(cursor.getColumnIndex("DiscFor")));
                discSeq.setDiscSeqID(cursor.getString(cursor.getColumnIndex("DiscSeqID")));
                discSeq.setDiscID(cursor.getString(cursor.getColumnIndex("DiscID")));
                discSeq.setDiscClass(cursor.getString(cursor.getColumnIndex("DiscClass")));
                discSeq.setDiscType(cursor.getString(cursor.getColumnIndex("DiscType")));
                discSeq.setProAplForItem(cursor.getString(cursor.getColumnIndex("ProAplForItem")));

                listSale.add(discSeq);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();

        }
        // Only DiscType "L" and "G" are handled. "L" covers the classes II, CP, CI, TI, TP and PP;
        // "G" covers those six plus CB, BB and TB. Any other type or class adds nothing to
        // ProductGift.
        for (DiscSeq_DiscCpny discSeq : listSale) {
            if (discSeq.getDiscType().equalsIgnoreCase("L")) {
                if (discSeq.getDiscClass().equalsIgnoreCase("II")) {
                    // This local int hides the String field check inside the block. It counts
                    // rows, so it ends up equal to listProduct.size().
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // DiscID and DiscSeqID are wrapped in single quotes here, and the query's
                        // product codes are read from the "ProductCode" column.
                        String query = String.format(getString(R.string.GetDiscItem),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'");
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    // A sequence with no matching products writes nothing, so it never reaches
                    // listGift.
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("CP")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // The format arguments are DiscID, DiscSeqID and the escaped customer
                        // code, in that order. This query's codes come from the "Code" column, not
                        // "ProductCode".
                        String query = String.format(getString(R.string.GetDiscItemClass_Cust),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'",
                                DatabaseUtils.sqlEscapeString(customer.getCode())
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("Code"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("CI")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // In this query the escaped customer code comes before the two discount
                        // ids, so the argument order differs from the CP branch above.
                        String query = String.format(getString(R.string.GetDiscCust),
                                DatabaseUtils.sqlEscapeString(customer.getCode()),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("TI")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // The escaped customer class code comes first, followed by DiscID and
                        // DiscSeqID. The codes are read from "ProductCode".
                        String query = String.format(getString(R.string.GetCustClass_Product),
                                DatabaseUtils.sqlEscapeString(customer.getCustClassCode()),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("TP")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // The customer class code comes last here, after the two discount ids, and
                        // the codes are read from "Code".
                        String query = String.format(getString(R.string.GetCustClass_ItemClass),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'",
                                DatabaseUtils.sqlEscapeString(customer.getCustClassCode())
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("Code"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("PP")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // Only the two discount ids are passed. The result does not depend on the
                        // customer, and the codes are read from "Code".
                        String query = String.format(getString(R.string.GetItemClass),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("Code"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                }

            } else if (discSeq.getDiscType().equalsIgnoreCase("G")) {
                if (discSeq.getDiscClass().equalsIgnoreCase("II")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        String query = String.format(getString(R.string.GetDiscItem),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'");
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("CP")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        String query = String.format(getString(R.string.GetDiscItemClass_Cust),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'",
                                DatabaseUtils.sqlEscapeString(customer.getCode())
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("Code"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("CI")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        String query = String.format(getString(R.string.GetDiscCust),
                                DatabaseUtils.sqlEscapeString(customer.getCode()),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("TI")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        String query = String.format(getString(R.string.GetCustClass_Product),
                                DatabaseUtils.sqlEscapeString(customer.getCustClassCode()),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("TP")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        String query = String.format(getString(R.string.GetCustClass_ItemClass),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'",
                                DatabaseUtils.sqlEscapeString(customer.getCustClassCode())
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("Code"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("PP")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        String query = String.format(getString(R.string.GetItemClass),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("Code"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("CB")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // replace doubles any single quotes but adds no surrounding quotes, unlike
                        // sqlEscapeString in the other branches, so any quotes around the customer
                        // code must come from the format string itself.
                        String query = String.format(getString(R.string.GetDiscCust_Group),
                                customer.getCode().replace("'", "''"),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("BB")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // Only the two discount ids are passed, and the codes are read from
                        // "ProductCode".
                        String query = String.format(getString(R.string.GetDisc_Group),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                } else if (discSeq.getDiscClass().equalsIgnoreCase("TB")) {
                    int check = 0;
                    try {
                        listProduct.clear();
                        database.beginTransactionNonExclusive();

                        // The customer class code is escaped with replace, without surrounding
                        // quotes, and comes before the two discount ids.
                        String query = String.format(getString(R.string.GetCustClass_Group),
                                customer.getCustClassCode().replace("'", "''"),
                                "'" + discSeq.getDiscID() + "'",
                                "'" + discSeq.getDiscSeqID() + "'"
                        );
                        Cursor cursor = database.rawQuery(query, null);

                        for (int i = 0; i < cursor.getCount(); i++) {
                            cursor.moveToPosition(i);
                            check++;

                            String code = cursor.getString(cursor.getColumnIndex("ProductCode"));
                            listProduct.add(code);
                        }
                        database.setTransactionSuccessful();
                        cursor.close();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        database.endTransaction();

                    }
                    if (check > 0) {
                        insertProductGift(discSeq.getDiscID(), discSeq.getDiscSeqID(), listProduct,
                                discSeq.getDiscClass(), discSeq.getDiscType(), discSeq.getBreakBy(),
                                discSeq.getProAplForItem(), discSeq.getDiscFor());
                    }
                }

            }
        }

        // Reads the whole table, so listGift also includes rows left from earlier runs that
        // deleteGift has not cleared. Only five of the stored columns are copied into each
        // ProductGift.
        try {
            listGift.clear();
            database.beginTransactionNonExclusive();
            String query = "SELECT * FROM ProductGift";
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                ProductGift item = new ProductGift();
                item.setCode(cursor.getString(cursor.getColumnIndex("Code")));
                item.setDiscSeqID(cursor.getString(cursor.getColumnIndex("DiscSeqID")));
                item.setDiscID(cursor.getString(cursor.getColumnIndex("DiscID")));
                item.setDiscClass(cursor.getString(cursor.getColumnIndex("DiscClass")));
                item.setDiscType(cursor.getString(cursor.getColumnIndex("DiscType")));
                listGift.add(item);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();

        }
    }

    /**
     * Writes one ProductGift row per product code, all inside a single transaction. Every row gets
     * the same discount fields. An empty list writes nothing but still commits.
     */
    public void insertProductGift(String discID, String discSeqID, List<String> arrayList,
                                  String discClass, String discType, String breakBy, String proAplForItem,
                                  String discFor) {
        try {
            database.beginTransactionNonExclusive();

            for (String code : arrayList) {
                ContentValues values = new ContentValues();
                values.put("DiscID", discID);
                values.put("DiscSeqID", discSeqID);
                values.put("Code", code);
                values.put("DiscClass", discClass);
                values.put("DiscType", discType);
                values.put("Breakby", breakBy);
                values.put("ProAplForItem", proAplForItem);
                values.put("DiscFor", discFor);

                // insert returns -1 instead of throwing when a row cannot be written. That row is
                // skipped, and the loop and the transaction carry on.
                long rowId = database.insert("ProductGift", null, values);
                if (rowId != -1) {
                    Log.d("kqua", "new Insert ProductGift " + rowId);

                }
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();

        }
    }


    /**
     * Hides six toolbar actions while this screen is shown. The menu must contain every one of
     * these ids, because findItem returns null for a missing id and the setVisible call then
     * fails.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_add_customer).setVisible(false);
        menu.findItem(R.id.action_refresh).setVisible(false);
        menu.findItem(R.id.action_setting).setVisible(false);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_synced).setVisible(false);
    }
}
