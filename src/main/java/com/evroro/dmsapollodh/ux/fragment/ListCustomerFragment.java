/*
 * Lists the signed-in user's customers for a chosen sales route from the local SQLite database,
 * and starts either customer detail or a customer check-in. onCreate reads the code argument and
 * the active user. onCreateView then sets up MainActivity's toolbar, after which initView opens
 * the database and the views, loadRoute fills the route spinner, and eventSearch wires text
 * filtering. Choosing a route runs loadCustomer, which rebuilds the list and a new CustomerAdapter
 * whose callbacks lead to the detail screen or to the check-in chain. That chain runs through
 * sync, time and GPS checks, an info dialog, then checkBeforeCI and finally insertCheck. The
 * database methods work through the shared sqLiteDatabase field, each in its own non-exclusive
 * transaction, so initView must run before any of them.
 */
package com.evroro.dmsapollodh.ux.fragment;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.CustomerDistance;
import com.evroro.dmsapollodh.entities.SalesRoute;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.CustomerInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.adapter.CustomerAdapter;
import com.evroro.dmsapollodh.ux.dialog.AddNewCustomerDialogFragment;
import com.evroro.dmsapollodh.ux.dialog.CustomerInfoCheckinDialog;
import com.evroro.dmsapollodh.ux.dialog.WarnDialog;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class ListCustomerFragment extends Fragment {
    public static String name;
    /**
     * Static, so every instance shares it: each onCreate overwrites it with its own argument, and
     * onCreateView, the adapters and onPrepareOptionsMenu read whatever value was stored last.
     */
    public static String code;
    public static String custCode;
    public static String cpnyCode;
    public static String custClassCode;
    public static String sessionNbr;
    private RecyclerView recyclerViewCustomer;
    private CustomerAdapter adapter;
    private List<Customer> list;
    private List<SalesRoute> salesRouteList;
    private User user;
    private SQLiteDatabase sqLiteDatabase;
    private AppCompatSpinner spinnerTuyen;
    private ArrayAdapter<SalesRoute> adapterTuyen;
    private TextInputLayout customerInput;
    /**
     * Copied from GlobaDataHolder in checkBeforeCI just before the distance check and insertCheck
     * use them; they stay 0 until the first check-in attempt gets that far.
     */
    private double lat = 0, lng = 0, accuracy = 0;
    /**
     * Route whose customers are shown. Set by the preselection in loadRoute and by the spinner
     * listener, and read by reloadCustomers; it stays "" when no route has been chosen or matched.
     */
    private String routeTd = "";

    /**
     * The code goes into the arguments Bundle, so a fragment the system recreates reads it back in
     * onCreate.
     */
    public static ListCustomerFragment newInstance(String code) {
        ListCustomerFragment fragment = new ListCustomerFragment();
        Bundle args = new Bundle();

        args.putString("code", code);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the arguments Bundle that newInstance sets; a fragment built without it gets null
        // from getArguments() and throws here.
        code = getArguments().getString("code");
        setHasOptionsMenu(true);
        // Cached once per creation; loadCustomer and insertCheck read the user code and site code
        // from this object.
        user = SettingsMy.getActiveUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list_customer, container, false);
        ((MainActivity) getActivity()).txtTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).txtTitle.setText(getContext().getString(R.string.list_customer));
        ((MainActivity) getActivity()).icon_home.setVisibility(View.GONE);
        ((MainActivity) getActivity()).viewStep.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);

        // Only the value "0", compared ignoring case, shows the bottom bar; every other code hides
        // it.
        if (code.equalsIgnoreCase("0"))
            ((MainActivity) getActivity()).bottomBar.setVisibility(View.VISIBLE);
        else
            ((MainActivity) getActivity()).bottomBar.setVisibility(View.GONE);
        ((MainActivity) getActivity()).navigationBack.setVisibility(View.VISIBLE);


        ((MainActivity) getActivity()).layout_back.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // getActivity() returns null once the fragment is detached, so a late click throws
                // here and is swallowed, doing nothing.
                try {
                    ((MainActivity) getActivity()).onHomeSelected();
                } catch (NullPointerException e) {
                }
            }
        });

        // Order matters: initView opens the database and creates the lists and views that
        // loadRoute and eventSearch use.
        initView(rootView);
        loadRoute();
        eventSearch();


        return rootView;
    }

    /**
     * Returns true when OM_CheckSync holds at least one row with today's StartSync date and Status
     * equal to the text 'true'; count is therefore only 0 or 1. It also replaces the shared
     * sqLiteDatabase field with the handle opened for the given context. On any exception it shows
     * a toast and returns false, which blocks check-in.
     */
    public boolean firstSync(Context context) {
        int count = 0;
        sqLiteDatabase = Database.initDatabase(context, "dmsapollo.db");
        try {
            sqLiteDatabase.beginTransactionNonExclusive();
            // strftime keeps only the year-month-day part of StartSync, so a sync at any hour
            // today matches, provided Utils.getCurrentDay yields the same form.
            String sql = "SELECT * FROM OM_CheckSync WHERE strftime('%Y-%m-%d',StartSync) = '" + Utils.getCurrentDay() + "' and Status = 'true'";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor.getCount() > 0)
                count++;
            sqLiteDatabase.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // Runs on every path; when setTransactionSuccessful was skipped because of an
            // exception, the transaction is rolled back rather than committed.
            sqLiteDatabase.endTransaction();
        }

        return count > 0;
    }

    /**
     * Each edit passes the whole current text to the adapter's filter. The adapter is null until
     * the first loadCustomer, so typing before any route loads has no effect.
     */
    private void eventSearch() {
        customerInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null)
                    adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Builds the spinner's routes from SalesRoute joined to RouteDetail. DISTINCT covers all three
     * columns, so a route whose detail rows carry two different DayofWeek values appears twice.
     * ArrayAdapter shows each SalesRoute through its toString. The customer list itself loads only
     * through the spinner listener below or through reloadCustomers.
     */
    private void loadRoute() {
        try {
            sqLiteDatabase.beginTransactionNonExclusive();
            String sql = "select distinct rd.RouteID, RouteName, DayofWeek" +
                    " from SalesRoute sr" +
                    " inner join RouteDetail rd" +
                    " on rd.RouteID = sr.RouteID";


            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                SalesRoute route = new SalesRoute();
                route.setRouteID(cursor.getString(cursor.getColumnIndexOrThrow("RouteID")));
                route.setRouteName(cursor.getString(cursor.getColumnIndexOrThrow("RouteName")));
                route.setDayofWeek(cursor.getString(cursor.getColumnIndexOrThrow("DayofWeek")));
                // Appends to salesRouteList, which initView created empty, so rows are added once
                // per view creation.
                salesRouteList.add(route);
            }
            sqLiteDatabase.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            sqLiteDatabase.endTransaction();
        }

        adapterTuyen = new ArrayAdapter<SalesRoute>(getActivity(), android.R.layout.simple_dropdown_item_1line, salesRouteList);
        spinnerTuyen.setAdapter(adapterTuyen);

        // Preselects the route visited today. Example: routes [R1, R2, R3] with today "r2" select
        // index 1 and set routeTd to "R2", since the match ignores case. If several entries match,
        // the last one wins; if none match, routeTd stays "".
        String today = getRouteID();
        for (int i = 0; i < salesRouteList.size(); i++) {
            if (salesRouteList.get(i).getRouteID().equalsIgnoreCase(today)) {
                spinnerTuyen.setSelection(i);
                routeTd = salesRouteList.get(i).getRouteID();
            }
        }


        // Set after the preselection; each selection reloads the customers for the chosen route
        // and records it in routeTd.
        spinnerTuyen.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                SalesRoute route = (SalesRoute) parent.getItemAtPosition(position);
                routeTd = route.getRouteID();
                loadCustomer(routeTd);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Returns the RouteID of RouteDetail rows whose VisitDate falls today. The loop overwrites
     * result on each row, so when several routes are visited today the last grouped row wins; with
     * no ORDER BY, that order is left to SQLite. Returns "" when nothing matches or the query
     * fails.
     */
    private String getRouteID() {
        String result = "";
        try {
            sqLiteDatabase.beginTransactionNonExclusive();
            String sql = "select RouteID from RouteDetail where strftime('%Y-%m-%d',VisitDate) = '" + Utils.getCurrentDay() + "' " +
                    "group by routeID";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                result = cursor.getString(cursor.getColumnIndexOrThrow("RouteID"));
            }
            sqLiteDatabase.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            sqLiteDatabase.endTransaction();
        }
        return result;
    }

    /**
     * Clears the list first. The list is the same object held by the previous adapter, so the old
     * adapter loses its rows too. It then fills the list from the route query and installs a new
     * adapter.
     */
    private void loadCustomer(String routeID) {
        list.clear();

        try {

            String sql = "";
            String query = "";
            String day = "";
            // The GetListCustomer2 template is used when the user has no site code or
            // Utils.IsAllowNewCustOrder is false; otherwise GetListCustomer is used. Both branches
            // use the same day pattern.
            if (user.getSiteCode().equalsIgnoreCase("") || !Utils.IsAllowNewCustOrder(getActivity())) {
                sql = getString(R.string.GetListCustomer2);
                day = "%Y-%m-%d";
            } else {
                sql = getString(R.string.GetListCustomer);
                day = "%Y-%m-%d";
            }

            // Fills the template's placeholders by position with 28 arguments. Formatter ignores
            // surplus arguments, so one list can serve both templates only while each template's
            // placeholders follow this order; changing either resource means checking this list.
            query = String.format(sql, user.getUserCode(), routeID, day, Utils.getCurrentDay(),

                    user.getUserCode(), day, Utils.getCurrentDay(),
                    user.getUserCode(), day, Utils.getCurrentDay(), day, Utils.getCurrentDay(), user.getUserCode(),

                    user.getSiteCode(), Utils.getMon(), Utils.getCurrentDay(),
                    user.getUserCode(), day, Utils.getCurrentDay(),
                    user.getUserCode(), day, Utils.getCurrentDay(),
                    user.getUserCode(), day, Utils.getCurrentDay(), day, Utils.getCurrentDay(), user.getUserCode());

            sqLiteDatabase.beginTransactionNonExclusive();

            // Every column read below must be in the result; getColumnIndexOrThrow throws on a
            // missing one. That exception is caught below, and the rows read before it stay in the
            // list.
            Cursor cursor = sqLiteDatabase.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String CustCode = cursor.getString(cursor.getColumnIndexOrThrow("CustCode"));
                String CustName = cursor.getString(cursor.getColumnIndexOrThrow("CustName"));
                String CustClassCode = cursor.getString(cursor.getColumnIndexOrThrow("CustClassCode"));
                String Description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                String SiteCode = cursor.getString(cursor.getColumnIndexOrThrow("SiteCode"));
                String Addr1 = cursor.getString(cursor.getColumnIndexOrThrow("Addr1"));
                String Addr2 = cursor.getString(cursor.getColumnIndexOrThrow("Addr2"));
                String CpnyCode = cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode"));
                double Lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Lat"));
                double Lng = cursor.getDouble(cursor.getColumnIndexOrThrow("Lng"));
                String Route = cursor.getString(cursor.getColumnIndexOrThrow("Route"));
                String ProvinceCode = cursor.getString(cursor.getColumnIndexOrThrow("ProvinceCode"));
                String Channel = cursor.getString(cursor.getColumnIndexOrThrow("Channel"));
                String Color = cursor.getString(cursor.getColumnIndexOrThrow("Color"));
                String Flag = cursor.getString(cursor.getColumnIndexOrThrow("Flag"));

                // The eighth constructor argument is always the empty string here.
                Customer cus = new Customer(CustCode, CustName, Addr1, Addr2, Lat, Lng, CpnyCode, "", Route, CustClassCode, Description, SiteCode, ProvinceCode, Channel, Color, Flag);
                list.add(cus);
            }
            sqLiteDatabase.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            sqLiteDatabase.endTransaction();
        }

        // A fresh adapter is built on every load, taking the shared list and the static code; its
        // callbacks drive detail and check-in.
        adapter = new CustomerAdapter(getActivity(), list, code, new CustomerInterface() {

            @Override
            public void onCustomerSelected(Customer customer) {
                // Does nothing when the location service reports no location.
                if (!MainActivity.googleService.getLocation())
                    return;
                // Detail opens only when Utils.isTimeAutomatic is true. Otherwise a warning
                // appears, and its warnDialog callback opens the system date settings.
                if (Utils.isTimeAutomatic(getActivity())) {
                    ((MainActivity) getActivity()).onCustomerDetailSelected(customer);
                } else {
                    WarnDialog.newInstance("Thiết lập múi giờ hệ thống sai", getString(R.string.CheckTimeAuto), new PopupInterface() {

                        @Override
                        public void yesOption() {

                        }

                        @Override
                        public void noOption() {

                        }

                        @Override
                        public void successDialog() {

                        }

                        @Override
                        public void warnDialog() {
                            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                        }
                    }).show(getFragmentManager(), "WarnDialog");
                }
            }

            @Override
            public void onCheckinCustomerSelected(Customer customer) {
                if (!MainActivity.googleService.getLocation())
                    return;
                // The check-in gate runs in this order: location, today's sync, automatic time,
                // GPS. Each failure shows its own warning and stops.
                if (!firstSync(getContext())) {
                    WarnDialog.newInstance(getString(R.string.Notify), getString(R.string.pls_sync_beforeCI), new PopupInterface() {
                        @Override
                        public void yesOption() {

                        }

                        @Override
                        public void noOption() {

                        }

                        @Override
                        public void successDialog() {

                        }

                        @Override
                        public void warnDialog() {

                        }
                    }).show(getFragmentManager(), "WarnDialog");
                    return;
                }
                if (Utils.isTimeAutomatic(getActivity())) {
                    if (Utils.onOffGps(getActivity())) {
                        // Check-in needs a second confirmation: only this dialog's check-in
                        // callback reaches checkBeforeCI.
                        CustomerInfoCheckinDialog.newInstance(customer, new CustomerInterface() {
                            @Override
                            public void onCustomerSelected(Customer customer) {

                            }

                            @Override
                            public void onCheckinCustomerSelected(Customer customer) {
                                checkBeforeCI(customer);
                            }

                            @Override
                            public void onDeleted(Customer customer) {

                            }
                        }).show(getFragmentManager(), "CustomerInfoCheckinDialog");

                    } else {
                        WarnDialog.newInstance("Không thể xác định vị trí hiện tại của bạn", getString(R.string.Enable_gps), new PopupInterface() {

                            @Override
                            public void yesOption() {

                            }

                            @Override
                            public void noOption() {

                            }

                            @Override
                            public void successDialog() {

                            }

                            @Override
                            public void warnDialog() {

                            }
                        }).show(getFragmentManager(), "WarnDialog");

                    }

                } else {
                    WarnDialog.newInstance("Thiết lập múi giờ hệ thống sai", getString(R.string.CheckTimeAuto), new PopupInterface() {

                        @Override
                        public void yesOption() {

                        }

                        @Override
                        public void noOption() {

                        }

                        @Override
                        public void successDialog() {

                        }

                        @Override
                        public void warnDialog() {
                            startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                        }
                    }).show(getFragmentManager(), "WarnDialog");
                }
            }

            @Override
            public void onDeleted(Customer customer) {

            }
        }
        );

        recyclerViewCustomer.setAdapter(adapter);
    }

    private void checkBeforeCI(Customer customer) {
        // Asks for permission only when both fine and coarse location are denied; holding either
        // one lets the check-in continue. This class does not override onRequestPermissionsResult,
        // so after the request the user must start the check-in again.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, 10);

        } else {
            if (!MainActivity.googleService.getLocation())
                return;
            // Reads the coordinates after getLocation returned true, so these are the values the
            // location service has just stored.
            lat = GlobaDataHolder.lat;
            lng = GlobaDataHolder.lng;
            accuracy = GlobaDataHolder.accuracy;
            String Checkin_time = Utils.getCheckinTime(getActivity());
            // An empty check-in time means no time window applies.
            if (!Checkin_time.isEmpty()) {
                try {
                    // If checkTimeCheckin throws, the message is shown as a toast and the check-in
                    // still goes on to the distance check.
                    boolean inTime = SettingsMy.checkTimeCheckin(Checkin_time);
                    if (!inTime) {
                        WarnDialog.newInstance("Thông báo", "Đã quá thời gian checkin, vui lòng liên hệ admin để biết chi tiết", new PopupInterface() {
                            @Override
                            public void yesOption() {

                            }

                            @Override
                            public void noOption() {

                            }

                            @Override
                            public void successDialog() {

                            }

                            @Override
                            public void warnDialog() {

                            }
                        }).show(getFragmentManager(), "WarnDialog");
                        return;
                    }
                } catch (Exception e) {
                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, e.getMessage(), MsgUtils.ToastLength.SHORT);
                }
            }

            // A customer without a CustomerDistance row gets "0" for both values, which skips both
            // checks below and goes straight to insertCheck.
            CustomerDistance distance = checkCustomerDistance(customer);
            // Blocks when there is no network and either the distance check is on (IsDistance "1")
            // or the configured Distance is the text "200". With IsDistance "0", Distance "200"
            // and a network present, nothing here blocks.
            if ((distance.getIsDistance().equalsIgnoreCase("1") || distance.getDistance().equalsIgnoreCase("200")) && !Utils.checkNetwork(getContext())) {
                WarnDialog.newInstance("Không có kết nối internet", "Vui lòng bật 5G/4G/3G/Wifi để tiếp tục", new PopupInterface() {
                    @Override
                    public void yesOption() {

                    }

                    @Override
                    public void noOption() {

                    }

                    @Override
                    public void successDialog() {

                    }

                    @Override
                    public void warnDialog() {

                    }
                }).show(getFragmentManager(), "WarnDialog");
                return;
            } else if (distance.getIsDistance().equalsIgnoreCase("1") && (Utils.distance(lat, lng, customer.getLat(), customer.getLng()) > Double.parseDouble(distance.getDistance()))) {
                WarnDialog.newInstance("Thông báo", "Vị trí hiện tại không chính xác, vui lòng tiến lại gần shop để checkin", new PopupInterface() {
                    @Override
                    public void yesOption() {

                    }

                    @Override
                    public void noOption() {

                    }

                    @Override
                    public void successDialog() {

                    }

                    @Override
                    public void warnDialog() {

                    }
                }).show(getFragmentManager(), "WarnDialog");
                return;
            } else
                insertCheck(lat, lng, accuracy, customer);

        }

    }

    /**
     * Looks up the customer's distance rule with a bound parameter. If several rows match, the
     * last row read wins; with none, the defaults built on the first line are returned. A failure
     * is logged and also returns whatever the result holds so far.
     */
    private CustomerDistance checkCustomerDistance(Customer customer) {
        CustomerDistance result = new CustomerDistance(customer.getCode(), "0", "0");
        try {
            sqLiteDatabase.beginTransactionNonExclusive();
            String sql = "select * from CustomerDistance where CustCode = ?";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{String.valueOf(customer.getCode())});
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                result.setCustCode(cursor.getString(cursor.getColumnIndexOrThrow("CustCode")));
                result.setDistance(cursor.getString(cursor.getColumnIndexOrThrow("Distance")));
                result.setIsDistance(cursor.getString(cursor.getColumnIndexOrThrow("IsDistance")));

            }
            sqLiteDatabase.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            sqLiteDatabase.endTransaction();
        }

        return result;
    }

    /**
     * Writes one LocationTracking row of Type "CI" for the customer, marked IsSync "false". Only
     * when the insert returns a row id does it go on to save the visit state, clear ProductGift
     * and hand the customer to MainActivity.checkNextStep. Any failure leaves result false, so
     * none of those steps run.
     */
    public void insertCheck(double latitude, double longitude, double accuracy, Customer customer) {

        boolean result = false;
        // Taken once and reused, so the tracking row and the saved visit state carry the same
        // session number.
        String sessionNbrLoc = Utils.getDayNBR();
        try {
            sqLiteDatabase.beginTransactionNonExclusive();

            // khởi tạo đối tượng ContentValues cho việc lưu trữ
            ContentValues initialValues = new ContentValues();
            initialValues.put("CpnyCode", customer.getCpnyCode());
            initialValues.put("UserCode", user.getUserCode());
            initialValues.put("CustCode", customer.getCode());
            initialValues.put("Type", "CI");

            initialValues.put("SessionNbr", sessionNbrLoc);
            initialValues.put("SessionTime", Utils.getDay());
            initialValues.put("BatteryPercent", String.valueOf(Utils.getBatteryPercentage(getActivity())));
            initialValues.put("NetworkStatus", Utils.checkNetworkStatus(getActivity()));
            initialValues.put("Lat", latitude);
            initialValues.put("Lng", longitude);
            initialValues.put("Accuracy", accuracy);
            initialValues.put("Note", "");
            initialValues.put("IsSync", "false");
            // Chèn hàng mới, trả lại vốn chính của hàng mới
            long id = sqLiteDatabase.insert("LocationTracking", null, initialValues);
            // SQLiteDatabase.insert reports failure by returning -1 instead of throwing.
            if (id != -1) {
                result = true;
                Log.i("kqua", "Newly inserted customer row id: " + id);
            } else {
                result = false;
            }

            Log.i("kqua", "Newly inserted LocationTracking row id: " + id);


            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            sqLiteDatabase.endTransaction();
        }

        // Runs after this transaction has ended; deleteGift opens its own transaction.
        if (result) {
            SaveData data = new SaveData();
            // Records "ImageShopFragment" as the last activity, along with the customer identity
            // and session number saved through SettingsMy.
            data.setLastActivity("ImageShopFragment");
            data.setSessionNbr(sessionNbrLoc);
            data.setCuscode(customer.getCode());
            data.setName(customer.getCustName());
            data.setCpnyCode(customer.getCpnyCode());
            data.setCustClassCode(customer.getCustClassCode());
            SettingsMy.setSaveData(data);
            deleteGift();
            ((MainActivity) getActivity()).checkNextStep(customer, "");

        }

    }

    /**
     * A null where clause deletes every row of ProductGift, not just the rows for one customer. A
     * failure shows a toast and rolls back.
     */
    private void deleteGift() {
        try {
            sqLiteDatabase.beginTransactionNonExclusive();
            sqLiteDatabase.delete("ProductGift", null, null);

            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    private void initView(View v) {
        // Opens the handle the other database methods share. The lists are recreated here, so a
        // recreated view starts with empty route and customer lists.
        sqLiteDatabase = Database.initDatabase(getActivity(), "dmsapollo.db");
        list = new ArrayList<>();
        salesRouteList = new ArrayList<>();
        spinnerTuyen = v.findViewById(R.id.spinner_tuyen);
        customerInput = v.findViewById(R.id.customer_input);
        recyclerViewCustomer = v.findViewById(R.id.recycleview_customer);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        // setAutoMeasureEnabled is deprecated in recent RecyclerView versions, where
        // LinearLayoutManager auto-measures by default.
        layoutManager.setAutoMeasureEnabled(true);
        recyclerViewCustomer.setLayoutManager(layoutManager);
        recyclerViewCustomer.setItemAnimator(new DefaultItemAnimator());
        recyclerViewCustomer.setHasFixedSize(true);
    }

    /**
     * Reloads the route currently held in routeTd. loadCustomer clears the shared list and builds a
     * new adapter anyway; with no route loaded there is no adapter yet.
     */
    private void reloadCustomers() {
        if (adapter != null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        loadCustomer(routeTd);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Refresh is visible and reloads the list in both branches. The add-customer handler set
        // here belongs to an item that is hidden.
        if (code.equalsIgnoreCase("0")) {
            // findItem returns null for an item missing from the inflated menu, and each call here
            // would then throw, so every id used must exist in that menu.
            menu.findItem(R.id.action_add_customer).setVisible(false);
            menu.findItem(R.id.action_refresh).setVisible(true);
            menu.findItem(R.id.action_add_customer).setOnMenuItemClickListener(item -> {
                AddNewCustomerDialogFragment.newInstance(customer -> {
                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Thêm KH Thành công", MsgUtils.ToastLength.SHORT);
                    reloadCustomers();
                }).show(getFragmentManager(), "AddNewCustomerDialogFragment");

                return true;
            });
        } else {
            menu.findItem(R.id.action_refresh).setVisible(true);
            menu.findItem(R.id.action_add_customer).setVisible(false);
        }
        // Set after the branch, so both codes get the same refresh handler; it is set again each
        // time the menu is prepared.
        menu.findItem(R.id.action_refresh).setOnMenuItemClickListener(item -> {
            reloadCustomers();
            return true;
        });

        // These four items get the same visibility whatever the code is.
        menu.findItem(R.id.action_setting).setVisible(true);
        menu.findItem(R.id.action_edit).setVisible(false);
        menu.findItem(R.id.action_delete).setVisible(false);
        menu.findItem(R.id.action_synced).setVisible(false);
    }

}
