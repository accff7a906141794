/*
 * Records a no-order outcome for one customer's visit and then checks the salesman out. The user
 * picks a reason from a spinner filled from the Reason query. Save then runs a chain of checks:
 * the note rule, GPS, automatic time, the checkout wait, location permission, a location fix,
 * network and the customer's distance rule. Once all of them pass, it writes or rewrites an
 * OMNoOrder row and then inserts a LocationTracking row of type CO. The cart is cleared, the
 * dialog dismissed and onConfirm called only after that second row is written; close and back call
 * onBack instead. The visit codes come from SettingsMy's saved data and are copied into static
 * fields that every query reads.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.CustomerDistance;
import com.evroro.dmsapollodh.entities.Reason;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.NoOrderInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

public class NoOrderDialog extends DialogFragment{
    private Activity activity;
    private SQLiteDatabase database;
    private Button btnSave,btnClose;
    private AppCompatSpinner spinnerReason;
    private ArrayAdapter<Reason> arrayAdapter;
    private NoOrderInterface noOrderInterface;
    private TextInputLayout noteInput;
    /**
     * Empty until the spinner reports a selection, and save ignores taps while it is empty. If the
     * reason query returns no rows, no selection ever arrives, so nothing can be saved.
     */
    private String reasonCode = "";
    private Customer customer;
    private User user;
    private SaveData saveData;
    /**
     * Holds the last fix copied from GlobaDataHolder, 0 until the first successful getLocation.
     * checkOut overwrites these fields again before the LocationTracking insert.
     */
    public double lat = 0.0;
    public double lng = 0;
    public double accuracy = 0.0;
    /**
     * getData fills these static fields from saveData on every onCreateView. Because they are
     * static, their values outlive the dialog instance that set them.
     */
    public static String sessionNbr,custCode,name,cpnyCode,code,custClassCode;
    /**
     * The customer goes into the arguments Bundle and the activity is taken from the attached
     * fragment in onCreate, so a dialog the system recreates has both. The callback lives only in
     * a field: a recreated dialog has none, and then only closes itself.
     */
    public static NoOrderDialog newInstance(NoOrderInterface noOrderInterface , Customer customer, Activity context) {
        Bundle args = new Bundle();
        NoOrderDialog fragment = new NoOrderDialog();
        fragment.noOrderInterface = noOrderInterface;
        args.putSerializable("customer", customer);
        fragment.activity = context;
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to run here, before the dialog is built; getTheme() then hands this theme
        // to the Dialog made in onCreateDialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.mydialog1);
        activity = getActivity();
        // This relies on newInstance having set the arguments. Without them getArguments() returns
        // null and the cast line throws.
        customer = (Customer) getArguments().getSerializable("customer");
        user = SettingsMy.getActiveUser();
        saveData = SettingsMy.getSaveData();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // The window only exists after onCreateDialog, so size and animation are set in
                // onStart. MATCH_PARENT on both axes makes the dialog fill the screen.
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Back press and the close button both dismiss and call onBack.
        Dialog dialog = new Dialog(activity, getTheme()){
            @Override
            public void onBackPressed() {
                dismiss();
                if (noOrderInterface != null) noOrderInterface.onBack();
            }
        };
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.dialog_no_order, viewGroup, false);
        // DialogFragment builds its dialog before onCreateView, so getDialog() is already set at
        // this point.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        // getData fills the static visit codes. initData must run before getReason, because it
        // opens the database and finds the spinner that getReason fills.
        getData();
        initData(view);
        getReason();
        btnClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (noOrderInterface != null) noOrderInterface.onBack();
            }
        });
        btnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A tap with no reason selected does nothing and shows no message.
                if(!reasonCode.equalsIgnoreCase("")){
                    // Reason code NO00, matched ignoring case, requires a note. This check looks
                    // at the untrimmed text, while the note that is saved is trimmed.
                    if(reasonCode.equalsIgnoreCase("NO00")){
                        if(noteInput.getEditText().getText().toString().equalsIgnoreCase("")){
                            noteInput.setErrorEnabled(true);
                            noteInput.setError(getString(R.string.Required_field));
                        }else{
                            noteInput.setErrorEnabled(false);
                            // Utils.onOffGps gates the whole location flow. When it reports off,
                            // an error dialog is shown and nothing is written.
                            if(Utils.onOffGps(activity)){
                                getLocationCheckDistance(reasonCode,noteInput.getEditText().getText().toString().trim());
                            }else{
                                Utils.showDialogErrorGPS(activity);
                            }
                        }
                    }else{
                        // Any other reason accepts an empty note; an error left on the field from
                        // an earlier NO00 attempt is cleared.
                        noteInput.setErrorEnabled(false);
                        if(Utils.onOffGps(activity)){
                            getLocationCheckDistance(reasonCode,noteInput.getEditText().getText().toString().trim());
                        }else{
                            Utils.showDialogErrorGPS(activity);
                        }

                    }
                }
            }
        });
        return view;
    }


    /**
     * Copies the visit identity from saveData into the static fields. Because this runs on each
     * view creation, a reopened dialog reads the current visit.
     */
    private void getData() {
        custCode = saveData.getCuscode();
        sessionNbr = saveData.getSessionNbr();
        cpnyCode = saveData.getCpnyCode();
        name = saveData.getName();
        custClassCode = saveData.getCustClassCode();
    }

    /**
     * Checkout runs only when the row is written (insert returns a row id other than -1). An
     * exception shows a toast and skips checkout. The transaction is still marked successful when
     * insert returns -1.
     */
    private void saveNoOrder(String reasonCode, String note) {
        boolean isSuccess = false;
        try {
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("CpnyCode", cpnyCode);
            values.put("SalesmanCode", user.getUserCode());
            values.put("CustomerCode", custCode);
            values.put("VisitDate",  Utils.getDay());
            values.put("ReasonCode", reasonCode);
            values.put("Note", note);
            values.put("Status", "N");
            values.put("IsSync", "false");


            // A save retried in the same visit (after its checkout failed) rewrites the row it
            // committed instead of adding a second one. The visit is its check-in's session,
            // sessionNbr (yyyyMMddHHmmss): this customer's rows saved since then belong to it.
            long newRowId = database.update("OMNoOrder", values, "CpnyCode = ? AND SalesmanCode = ? AND CustomerCode = ?"
                            + " AND strftime('%Y%m%d%H%M%S', VisitDate) >= ?",
                    new String[]{String.valueOf(cpnyCode), String.valueOf(user.getUserCode()), String.valueOf(custCode), String.valueOf(sessionNbr)});
            // update returns the number of rows it changed. 0 means this visit has no row yet, so
            // one is inserted. A positive count skips the insert and counts as success.
            if (newRowId == 0) {
                newRowId = database.insert("OMNoOrder", null, values);
            }
            if (newRowId != -1) {
                Log.i("kqua","Saved OMNoOrder row: " + newRowId);
                isSuccess = true;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // checkOut runs after endTransaction, so the OMNoOrder row is committed before the
        // checkout flow opens its own transaction.
        if(isSuccess){
            checkOut();
        }
    }
   /**
    * Runs the pre-save checks in a fixed order, and each one can stop the flow with a dialog or a
    * permission request: automatic time, checkout wait, location permission, a location fix,
    * network for distance-ruled customers, then distance from the customer. saveNoOrder is reached
    * only when every check passes.
    */
   private void getLocationCheckDistance(String reasonCode, String note) {
        // When the device time is not automatic, a warning dialog's action opens the system date
        // settings, and this save attempt ends.
        if(!Utils.isTimeAutomatic(activity)){
            WarnDialog.newInstance("Thiết lập múi giờ hệ thống sai", getString(R.string.CheckTimeAuto), new PopupInterface() {
                @Override
                public void successDialog() {

                }

                @Override
                public void warnDialog() {
                    startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
                }

                @Override
                public void yesOption() {

                }

                @Override
                public void noOption() {

                }
            }).show(getFragmentManager(), "WarnDialog");
            return;
        }
        // A checkoutTime of 0 or less skips the wait check. A negative result is the remaining wait,
        // shown as its absolute value: -45 shows 45. An exception here only toasts, and the save
        // continues.
        int checkoutTime = Utils.getCheckoutTime(activity);
        if(checkoutTime > 0){
            try {
                long seconds = SettingsMy.checkTimeCheckout(checkoutTime);
                if(seconds < 0){
                    long sec = Math.abs(seconds);
                    WarnDialog.newInstance("Thông báo", "Vui lòng đợi "+sec+ " giây để checkout", new PopupInterface() {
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
                    }).show(getFragmentManager(), "WarnDialog");
                    return;
                }
            }catch (Exception e){
                MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE,e.getMessage(), MsgUtils.ToastLength.SHORT);
            }
        }
        // The request is made only when neither fine nor coarse permission is granted, so holding
        // either one passes. The request uses code 10, and this method then returns without
        // saving.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] Permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET};
            requestPermissions(Permissions, 10);
            return;
        }
        // On false the flow stops with no message from this method. On true, the fix is read from
        // GlobaDataHolder on the next lines.
        if (!MainActivity.googleService.getLocation()) {
            return;
        }
        lat = GlobaDataHolder.lat;
        lng = GlobaDataHolder.lng;
        accuracy = GlobaDataHolder.accuracy;

        // When the customer has no CustomerDistance row, both values are "0", so neither the
        // network check nor the distance check below applies.
        CustomerDistance customerDistance = checkCustomerDistance(customer);
        // Customers with a distance rule require a network connection
        if ((customerDistance.getIsDistance().equalsIgnoreCase("1") || customerDistance.getDistance().equalsIgnoreCase("200")) && !Utils.checkNetwork(getContext())) {
            WarnDialog.newInstance("Không có kết nối internet", "Vui lòng bật 5G/4G/3G/Wifi để tiếp tục", new PopupInterface() {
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
            }).show(getFragmentManager(), "WarnDialog");
            return;
        }
        // Only IsDistance "1" enforces the radius. For example, with Distance "100" and
        // Utils.distance returning 150 from the customer's stored coordinates, 150 > 100, so the
        // warning is shown and nothing is saved.
        if (customerDistance.getIsDistance().equalsIgnoreCase("1")) {
            double dist = Utils.distance(lat, lng, customer.getLat(), customer.getLng());
            if (dist > Double.parseDouble(customerDistance.getDistance())) {
                WarnDialog.newInstance("Thông báo", "Vị trí hiện tại không chính xác, vui lòng tiến lại gần shop để checkin", new PopupInterface() {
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
                }).show(getFragmentManager(), "WarnDialog");
                return;
            }
        }


        // Every check passed, and the note is already trimmed by the caller.
        saveNoOrder(reasonCode,note);
    }
    /**
     * Location is fetched a second time after the OMNoOrder row is committed. If permission or
     * location fails here, that row stays without a checkout row and the dialog stays open; saving
     * again rewrites that row and retries the checkout.
     */
    private void checkOut() {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            String[] Permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET};
            requestPermissions(Permissions, 10);
            return;
        }
        if (!MainActivity.googleService.getLocation()) {
            return;
        }
        lat = GlobaDataHolder.lat;
        lng = GlobaDataHolder.lng;
        accuracy = GlobaDataHolder.accuracy;

        // This is the fix fetched just above, taken after the OMNoOrder row was committed.
        insertCheckOut(lat,lng,accuracy);

    }
    /**
     * Returns the CustomerDistance row for the customer's code. The default, with "0" in both
     * string fields, is returned when no row exists or the query throws. If several rows match,
     * the last one read overwrites the earlier ones.
     */
    private CustomerDistance checkCustomerDistance(Customer customer) {
        CustomerDistance customerDistance = new CustomerDistance(customer.getCode(), "0", "0");
        try {
            database.beginTransactionNonExclusive();
            Cursor cursor = database.rawQuery("select * from CustomerDistance where CustCode = ?", new String[]{String.valueOf(customer.getCode())});
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                customerDistance.setCustCode(cursor.getString(cursor.getColumnIndexOrThrow("CustCode")));
                customerDistance.setDistance(cursor.getString(cursor.getColumnIndexOrThrow("Distance")));
                customerDistance.setIsDistance(cursor.getString(cursor.getColumnIndexOrThrow("IsDistance")));
            }
            database.setTransactionSuccessful();
            cursor.close();

        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            database.endTransaction();
        }
        return customerDistance;
    }

    /**
     * Writes the CO LocationTracking row, tagged with the visit's sessionNbr, together with
     * battery level and network status. On an insert failure or an exception the dialog stays open
     * and no callback runs.
     */
    private void insertCheckOut(double lat, double lng, double accuracy) {
        boolean isSuccess = false;
        try {
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("CpnyCode", cpnyCode);
            values.put("UserCode", user.getUserCode());
            values.put("CustCode",customer.getCode());
            values.put("Type", "CO");
            values.put("SessionNbr", sessionNbr);
            values.put("SessionTime", Utils.getDay());
            values.put("BatteryPercent", String.valueOf(Utils.getBatteryPercentage(activity)));
            values.put("NetworkStatus", Utils.checkNetworkStatus(activity));
            values.put("Lat", lat);
            values.put("Lng", lng);
            values.put("Accuracy", accuracy);
            values.put("Note", "");
            values.put("IsSync", "false");


            long newRowId = database.insert("LocationTracking"	, null, values);
            if (newRowId != -1) {
                Log.i("kqua","Newly inserted LocationTracking row id: " + newRowId);
                isSuccess = true;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity,e.getMessage(),Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        if(isSuccess){
            // The cart is cleared only when its first entry has a non-empty list.
            if(!GlobaDataHolder.getGlobaDataHolder().getShoppingList().isEmpty()){
                if(!GlobaDataHolder.getGlobaDataHolder().getShoppingList().get(0).getList().isEmpty()){
                    GlobaDataHolder.getGlobaDataHolder().getShoppingList().clear();
                }
            }
            // dismiss comes before the callback, as on the close and back paths.
            dismiss();
            if (noOrderInterface != null) noOrderInterface.onConfirm();
        }
    }
    /**
     * Fills the spinner from the query held in the GetReasonNoOrder2 string resource. ArrayAdapter
     * shows each Reason through its toString. A failed query only logs, which leaves the spinner
     * empty.
     */
    private void getReason() {
        arrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());
        try {
            database.beginTransactionNonExclusive();
            Cursor cursor = database.rawQuery(getString(R.string.GetReasonNoOrder2), null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                Reason reason = new Reason();
                reason.setCode(cursor.getString(cursor.getColumnIndexOrThrow("Code")));
                reason.setDescr(cursor.getString(cursor.getColumnIndexOrThrow("Descr")));
                reason.setType(cursor.getString(cursor.getColumnIndexOrThrow("Type")));
                arrayAdapter.add(reason);
            }
            database.setTransactionSuccessful();
            cursor.close();

        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            database.endTransaction();
        }

        spinnerReason.setAdapter(arrayAdapter);
        spinnerReason.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Reason listItem = (Reason) parent.getItemAtPosition(position);
                // The selected reason's code is the only value save reads from the spinner; its
                // description and type are not used here.
                reasonCode = listItem.getCode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void initData(View view) {
        // Every query in this class goes through this handle, so it must be open before getReason
        // and before save.
        database = Database.initDatabase(activity, "dmsapollo.db");
        noteInput = view.findViewById(R.id.note_input);
        spinnerReason = view.findViewById(R.id.spinner_reason);
        btnSave = view.findViewById(R.id.btn_save);
        btnClose = view.findViewById(R.id.btn_close);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

}
