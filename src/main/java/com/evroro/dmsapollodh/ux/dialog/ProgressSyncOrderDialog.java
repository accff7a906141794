/*
 * Uploads locally stored field data to the server as a chain of asynchronous steps, shown in a
 * full-screen dialog that the back key cannot close. After permission and version checks, each
 * step reads pending rows from the SQLite database, posts them as JSON through the Volley queue,
 * flags them as synced and starts the next step, from orders through stock levels. Reaching 100
 * percent, or any failure passed to showDialogErrorSync, stores and uploads an OM_CheckSync record
 * with the position and the result. A dialog then follows whose button dismisses this one and
 * calls onSyncSuccess or onSyncFail. The steps share the progress counter, the database handle and
 * the list fields, so each must start only after the previous one has finished.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.LoginPageActivity;
import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.MyApplication;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.api.EndPoints;
import com.evroro.dmsapollodh.api.GsonRequest;
import com.evroro.dmsapollodh.api.JsonRequest;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.CartItem;
import com.evroro.dmsapollodh.entities.CartItemDetail;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.CustomerImage;
import com.evroro.dmsapollodh.entities.DisplayDetail;
import com.evroro.dmsapollodh.entities.DisplayTracking;
import com.evroro.dmsapollodh.entities.ItemSite;
import com.evroro.dmsapollodh.entities.ItemSiteResponse;
import com.evroro.dmsapollodh.entities.LocationTracking;
import com.evroro.dmsapollodh.entities.OM_CheckSync;
import com.evroro.dmsapollodh.entities.OM_NoOrder;
import com.evroro.dmsapollodh.entities.OutletCountStock;
import com.evroro.dmsapollodh.entities.OutletPicsTracking;
import com.evroro.dmsapollodh.entities.POSMTracking;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.ImageUtils;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No sync state travels in the arguments bundle: the callback, activity and customer are set by
 * newInstance directly on the instance, and the counters and lists live in fields, several of them
 * static and so shared by every instance of this dialog.
 */
public class ProgressSyncOrderDialog extends DialogFragment {

    /**
     * Receives the final outcome of a run: onSyncSuccess from the success dialog's button and
     * onSyncFail from the button of every warning dialog shown here.
     */
    private SyncInterface syncInterface;
    /**
     * Host activity given to newInstance; it supplies the window flag, the database, toasts and
     * permission checks, and navigateBackToOrder2 casts it to MainActivity, so on the out-of-stock
     * path it must be a MainActivity.
     */
    private Activity activity;
    /**
     * Read once in onCreate; insertCheckSync, uploadImageBase64, loadItemSite and
     * loadItemSiteAfterError use this copy, while most upload steps read
     * SettingsMy.getActiveUser() again when they run.
     */
    private User user;
    /**
     * Opened in initData and shared by every step, including the background thread started by
     * startInsertUser; each access in this class sits in its own begin/endTransaction pair.
     */
    private SQLiteDatabase database;
    /**
     * Set by SyncData when the chain starts and stored as StartSync in the OM_CheckSync row; it
     * stays empty if the permission check never let the chain start.
     */
    private String startDate = "";
    /**
     * Position copied from GlobaDataHolder just before the OM_CheckSync row is written;
     * updateCheckSync sets it back to 0 afterwards, as it does lng.
     */
    private double lat = 0;
    private double lng = 0;
    /**
     * OM_CheckSync rows read back for upload; getTableOM_CheckSync clears it before each read, so
     * it holds only the latest query result.
     */
    private List<OM_CheckSync> checkSyncList;
    /**
     * Pending order headers read by getOrder; cleared at each read, so a second call does not add
     * duplicates.
     */
    private List<CartItem> listOrder;
    /**
     * Pending order lines read by getOrderDetail; cleared at each read like listOrder.
     */
    private List<CartItemDetail> listOrderDetail;
    /**
     * Pending no-order visits read by getOMNoOrder and cleared before each read.
     */
    public List<OM_NoOrder> listOmNoOrders;
    /**
     * Static, so every instance sees the same list; initData replaces it with a new empty list
     * each time a dialog builds its view.
     */
    public static List<CustomerImage> listCustomersImage;
    private TextView txtProcess;
    private RoundCornerProgressBar progressBar;
    /**
     * Static list of count-stock rows filled by getCountStock; like the other static lists it is
     * replaced in initData and cleared before its own read.
     */
    public static List<OutletCountStock> outletCountStockList;
    /**
     * Static list of outlet photo records filled by getOutlet and passed to UploadOutlet and
     * updateIsSyncOutlet.
     */
    public static List<OutletPicsTracking> outletPicsTrackingList;
    /**
     * Static list of display photo records filled by getDisplayImage.
     */
    public static List<DisplayTracking> displayTrackingList;
    /**
     * Static list of location points filled by getDataLocationTracking.
     */
    public static List<LocationTracking> locationTrackingList;
    /**
     * Static list replaced in initData along with the others.
     */
    public static List<Customer> listCustomers;
    /**
     * Static percentage shared by all instances: reset to 0 in onCreateView and in
     * updateCheckSync, and set to fixed step values 10, 20, 30 up to 90, then 95 and 100 as the
     * chain advances; showDialog reacts only to 100.
     */
    public static int progress;
    /**
     * Static list of POSM records filled by getPOSMTracking.
     */
    public static List<POSMTracking> posmTrackingList;
    /**
     * Customer whose order screen navigateBackToOrder2 reopens after an out-of-stock rejection.
     */
    private Customer customer;



    /**
     * Builds the dialog with an empty arguments bundle and sets the callback, activity and
     * customer on the instance; onCreate and initData read activity, so the dialog must come from
     * this method before it is shown.
     */
    public static ProgressSyncOrderDialog newInstance(SyncInterface syncInterface, Activity activity, Customer customer) {
        Bundle args = new Bundle();
        ProgressSyncOrderDialog dialog = new ProgressSyncOrderDialog();
        dialog.setArguments(args);
        dialog.syncInterface = syncInterface;
        dialog.activity = activity;
        dialog.customer = customer;
        return dialog;
    }

    /**
     * Applies the untitled custom style, keeps the host screen awake during the sync and caches
     * the active user; activity must already be set, which newInstance ensures.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.mydialog1);
        // The flag goes on the host activity's window, not on the dialog's.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Cached for insertCheckSync and the later steps that read the field instead of calling
        // SettingsMy again.
        user = SettingsMy.getActiveUser();
    }

    /**
     * Stretches the dialog window to fill the screen and applies the custom animation; both
     * getDialog() and its window are null-checked before use.
     */
    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    /**
     * Returns a Dialog built with the theme set through setStyle whose back key only shows a toast
     * instead of closing, so back cannot leave the chain mid-way.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new Dialog(activity, getTheme()) {
            @Override
            public void onBackPressed() {
                MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, "Không thể thoát khi đang đông bộ dữ liệu", MsgUtils.ToastLength.SHORT);
            }
        };
    }

    /**
     * Builds the view, prepares the lists, views and database, resets the counter and then checks
     * permissions, which may start the sync at once.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the parent; the DialogFragment places the view in its own
        // dialog.
        View view = inflater.inflate(R.layout.dialog_sync_progress, parent, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        // initData must run before requestPermissionWR, since the chain it may start uses the
        // lists, views and database set up there.
        initData(view);
        // The counter is static, so a value left by an earlier dialog is cleared here.
        progress = 0;
        // Called last so that a sync starting immediately finds every field ready.
        requestPermissionWR();
        return view;
    }

    /**
     * Creates fresh lists, including the static ones, finds the progress views and opens the
     * database; the static lists are replaced with new objects rather than cleared.
     */
    private void initData(View view) {
        checkSyncList = new ArrayList<>();
        listOrder = new ArrayList<>();
        listOrderDetail = new ArrayList<>();
        listOmNoOrders = new ArrayList<>();
        listCustomersImage = new ArrayList<>();
        outletCountStockList = new ArrayList<>();
        outletPicsTrackingList = new ArrayList<>();
        displayTrackingList = new ArrayList<>();
        posmTrackingList = new ArrayList<>();
        listCustomers = new ArrayList<>();
        locationTrackingList = new ArrayList<>();
        txtProcess = view.findViewById(R.id.txt_process);
        // Every later step uses this one handle to the database file opened by name through the
        // Database helper.
        database = Database.initDatabase(activity, "dmsapollo.db");
        progressBar = view.findViewById(R.id.progress);
    }

    /**
     * Starts the sync only when every listed permission is already granted; otherwise it asks for
     * them and at once shows a warning whose button dismisses this dialog and reports failure, so
     * this path never starts the sync by itself.
     */
    private void requestPermissionWR() {
        // Up to API 32 the two storage permissions are checked; later versions check
        // READ_MEDIA_IMAGES instead, and the camera, location and network permissions are the same
        // in both branches.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                // requestPermissions only posts the system prompt, so the warning below appears
                // while the prompt is still pending.
                requestPermissions(new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,

                }, 122);
                // Only the warnDialog callback acts; the other three callbacks of the popup are
                // left empty.
                WarnDialog warnDialog = WarnDialog.newInstance("Đồng bộ thất bại", "Vui lòng cấp quyền truy cập máy ảnh, vị trí, ảnh và video cho ứng dụng", new PopupInterface() {
                    @Override
                    public void successDialog() {
                    }

                    @Override
                    public void noOption() {
                    }

                    @Override
                    public void yesOption() {
                    }

                    @Override
                    public void warnDialog() {
                        // Inside this anonymous PopupInterface, dismiss() resolves to the
                        // enclosing sync dialog, so the sync dialog closes and then the caller is
                        // told the sync failed.
                        dismiss(); //huy
                        syncInterface.onSyncFail();
                    }
                });
                warnDialog.show(getChildFragmentManager(), "WarnDialog");
            } else {
                // All permissions are held: SyncData records the start time and begins with the
                // version check.
                SyncData();
            }
        } else {
            // API 33 and above: media images replace the storage pair, the other checks are as
            // above.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{
                        Manifest.permission.READ_MEDIA_IMAGES,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,

                }, 122);
                // Same warning as the branch above, with the same effect when its button is
                // pressed.
                WarnDialog warnDialog = WarnDialog.newInstance("Đồng bộ thất bại", "Vui lòng cấp quyền truy cập máy ảnh, vị trí, ảnh và video cho ứng dụng", new PopupInterface() {
                    @Override
                    public void successDialog() {
                    }

                    @Override
                    public void noOption() {
                    }

                    @Override
                    public void yesOption() {
                    }

                    @Override
                    public void warnDialog() {
                        dismiss(); //huy
                        syncInterface.onSyncFail();
                    }
                });
                warnDialog.show(getFragmentManager(), "WarnDialog");
            }else {
                // All permissions are held on newer versions: the sync starts here as well.
                SyncData();
            }



        }
    }

    /**
     * Progress hook called after every step; the parameter shadows the static field, and callers
     * pass that field. Example: the image step passes 95 and nothing happens; the ItemSite step
     * passes 100 and getLatLng("true", "") starts the success record.
     */
    public void showDialog(float progress){
        if (progress == 100) {
            // An empty error text marks a successful run in the OM_CheckSync row.
            getLatLng("true", "");
        }
    }

    /**
     * Final recording step for both outcomes: succ is "true" or "false" and error names the failed
     * step, empty on success. It needs either location permission; when both are missing it asks
     * for them and returns, writing no OM_CheckSync row and showing no result dialog on this call.
     */
    public void getLatLng(String succ,String error) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED  ) {
            // Request code 10 also lists INTERNET with the two location permissions.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET}, 10);
            return;
        }
        // Returns without a record when the location service call reports false.
        if (!MainActivity.googleService.getLocation()) return;
        // The position is taken from the static holder, not from the call above, so it is whatever
        // GlobaDataHolder holds at this moment.
        lat = GlobaDataHolder.lat;
        lng = GlobaDataHolder.lng;
        // The fields are passed as parameters; insertCheckSync writes them into the row.
        insertCheckSync(lat,lng,succ,error);
    }

    /**
     * Writes one OM_CheckSync row for this run with IsSync "false", then, only if the insert
     * returned a row id, reads the pending rows back and uploads them; a failed insert or an
     * exception ends the run with at most a toast.
     */
    private void insertCheckSync(double lat, double lng, String succ ,String error) {
        boolean success = false;
        try {
            database.beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            // CpnyCode and SalesmanCode come from the user cached in onCreate, so that user must
            // not be null here.
            contentValues.put("CpnyCode", user.getCpnyCode());
            contentValues.put("SalesmanCode", user.getUserCode());
            // StartSync is the time SyncData recorded; EndSync is the time of this insert.
            contentValues.put("StartSync", startDate);
            contentValues.put("EndSync", Utils.getDay());
            contentValues.put("Status", succ);
            contentValues.put("Message", error);
            // Network state as reported by Utils at the moment the run ends.
            contentValues.put("NetworkStatus", Utils.checkNetworkStatus(activity));
            contentValues.put("Lat", lat);
            contentValues.put("Lng", lng);
            contentValues.put("Version", Utils.getVersion(activity));
            // New rows start unsent; updateCheckSync marks them "true" after the server accepts
            // them.
            contentValues.put("IsSync","false");
            // insert returns -1 on failure and the new row id otherwise, which decides whether the
            // upload below runs.
            long rowId = database.insert("OM_CheckSync", null, contentValues);
            if (rowId != -1) {
                success = true;
            }
            // endTransaction in finally commits when setTransactionSuccessful was reached and
            // rolls back otherwise; every database access in this class follows this pattern.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Checked after the transaction has ended, so the read below starts a fresh transaction.
        if (success){
            getTableOM_CheckSync(succ,error);
        }
    }
    /**
     * Reloads the rows chosen by the GetOM_CheckSync query resource into checkSyncList and passes
     * them on; which rows the query selects is set in that resource.
     */
    private void getTableOM_CheckSync(String succ,String error) {
        checkSyncList.clear();
        try {
            database.beginTransactionNonExclusive();
            // The SQL text lives in a string resource rather than in this class.
            String query = getString(R.string.GetOM_CheckSync);
            Cursor cursor = database.rawQuery(query, null);
            // Walks the cursor by position; a failure mid-read is only logged and the rows read so
            // far are still uploaded.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                OM_CheckSync obj = new OM_CheckSync();
                obj.setSalesmanCode(cursor.getString(cursor.getColumnIndexOrThrow("SalesmanCode")));
                obj.setCpnyCode(cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode")));
                obj.setStartSync(cursor.getString(cursor.getColumnIndexOrThrow("StartSync")));
                obj.setEndSync(cursor.getString(cursor.getColumnIndexOrThrow("EndSync")));
                obj.setNetworkStatus(cursor.getString(cursor.getColumnIndexOrThrow("NetworkStatus")));
                obj.setLat(cursor.getString(cursor.getColumnIndexOrThrow("Lat")));
                obj.setLng(cursor.getString(cursor.getColumnIndexOrThrow("Lng")));
                obj.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("Status")));
                obj.setMessage(cursor.getString(cursor.getColumnIndexOrThrow("Message")));
                obj.setVersion(cursor.getString(cursor.getColumnIndexOrThrow("Version")));
                checkSyncList.add(obj);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction whether or not the read succeeded.
        uploaOM_CheckSync(checkSyncList, succ ,error);
    }
    /**
     * Posts every read row under LstCheckSync; nothing is sent and no dialog appears when the list
     * is empty or no user is active. A reply with Success "false" or a network error ends the run
     * with a warning; any other reply goes to updateCheckSync.
     */
    private void uploaOM_CheckSync(List<OM_CheckSync> OM_CheckSync,String succ,String error) {
        if (OM_CheckSync.size() > 0) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    // CreatedScreen is "android_" followed by the app version, so version 3.4
                    // gives "android_3.4"; every request in this class uses the same value.
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < OM_CheckSync.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("SalesmanCode", OM_CheckSync.get(i).getSalesmanCode());
                        object.put("CpnyCode", OM_CheckSync.get(i).getCpnyCode());
                        object.put("StartSync", OM_CheckSync.get(i).getStartSync());
                        object.put("EndSync", OM_CheckSync.get(i).getEndSync());
                        object.put("NetworkStatus", OM_CheckSync.get(i).getNetworkStatus());
                        object.put("Lat", OM_CheckSync.get(i).getLat());
                        object.put("Lng", OM_CheckSync.get(i).getLng());
                        object.put("Status", OM_CheckSync.get(i).getStatus());
                        object.put("Message", OM_CheckSync.get(i).getMessage());
                        object.put("Version", OM_CheckSync.get(i).getVersion());
                        jsonArray.put(object);
                        datarequest.put("LstCheckSync", jsonArray);
                    }
                    Log.d("kquaaa",datarequest.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }

                // EndPoints.UPLOAD_OM_CHECKSYNC is formatted with an empty argument.
                String url = String.format(EndPoints.UPLOAD_OM_CHECKSYNC, "");
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                // Success is read as a string and compared ignoring case; a reply
                                // without it throws JSONException, which is only printed, so no
                                // further step runs.
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // Logged with type FULC, the same type the version-check
                                    // failure uses.
                                    insertLoc("FULC", "Upload Customer sai du lieu", "false");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                    // A rejected check-sync upload is reported with showErrorData,
                                    // not showDialogErrorSync, so it does not write a further
                                    // OM_CheckSync row.
                                    showErrorData("Upload CheckSync");
                                } else {
                                    // Accepted: the local rows are flagged and the result dialog
                                    // follows.
                                    updateCheckSync(OM_CheckSync,succ,error);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error1 -> {
                            // A network or server error shows the no-connection warning, whose
                            // button reports failure.
                            insertLoc("FULC", "Upload CheckSync that bai", "false");
                            MsgUtils.logAndShowErrorMessage(activity, error1);
                            showErrorInternet("Không có kết nối internet. Vui lòng bật 5G/4G/3G/Wifi để tiếp tục");
                        }, getFragmentManager(), user.getAccessToken());
                // Retry policy from MyApplication, and caching is off so each sync posts afresh;
                // the request is queued under the product_requests tag, which onStop cancels.
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        }
    }
    /**
     * Shows a failure warning with the given text; its button closes this dialog and calls
     * onSyncFail. It writes no OM_CheckSync row and is called only from the check-sync upload.
     */
    private void showErrorInternet(String error) {
        WarnDialog warnDialog = WarnDialog.newInstance("Đồng bộ thất bại", error, new PopupInterface() {
            @Override
            public void successDialog() {
            }

            @Override
            public void noOption() {
            }

            @Override
            public void yesOption() {
            }

            @Override
            public void warnDialog() {
                // dismiss() here is the enclosing sync dialog's, as in the other popups of this
                // class.
                dismiss(); //huy
                syncInterface.onSyncFail();
            }
        });
        warnDialog.show(getFragmentManager(), "WarnDialog");

    }
    /**
     * Like showErrorInternet, but puts the step name in quotes inside a fixed failure sentence;
     * called only when the check-sync upload is rejected.
     */
    private void showErrorData(String error) {
        WarnDialog warnDialog = WarnDialog.newInstance("Đồng bộ thất bại", "Quá trình đồng bộ \"" + error + "\" bị lỗi", new PopupInterface() {
            @Override
            public void successDialog() {
            }

            @Override
            public void noOption() {
            }

            @Override
            public void yesOption() {
            }

            @Override
            public void warnDialog() {
                dismiss(); //huy
                syncInterface.onSyncFail();
            }
        });
        warnDialog.show(getFragmentManager(), "WarnDialog");

    }
    /**
     * Marks every OM_CheckSync row synced, then ends the run: on succ "true" it shows the final
     * percentage, resets the counter, rewrites the stored User row in the background and shows the
     * success dialog; otherwise it shows a warning naming the failed step.
     */
    private void updateCheckSync(List<OM_CheckSync> OM_CheckSync, final String succ,final String error) {
        boolean success = false;
        try {
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("IsSync", "true");
            // A null where clause updates every row of the table, including rows left from earlier
            // runs.
            long rowId = database.update("OM_CheckSync", values, null, null);
            if (rowId != -1) {
                Log.i("kqua", "Newly update OM_CheckSync row id: " + rowId);
                success = true;
            }else {
                // A failed flag update goes through showDialogErrorSync, which writes and uploads
                // a further failed check-sync record named "Update IsSync OM_CheckSync".
                insertLoc("FUDO","Update IsSync OM_CheckSync that bai","false");
                showDialogErrorSync("Update IsSync OM_CheckSync");
                success = false;
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        if(success) {
            // Both are set again by getLatLng before any later record is written.
            lat = 0;
            lng = 0;
            // succ is compared ignoring case; only "true" leads to the success dialog.
            if (succ.equalsIgnoreCase("true")) {
                // Shows the value reached before the reset, normally 100 on this path.
                txtProcess.setText(String.valueOf(progress) + " %");
                progress = 0;
                User user = SettingsMy.getActiveUser();
                // startInsertUser starts a new thread and returns at once, so the success dialog
                // below is shown without waiting for the User row.
                startInsertUser(user);
                SuccessDialog successDialog = SuccessDialog.newInstance("Đồng bộ dữ liệu thành công", new PopupInterface() {

                    @Override
                    public void successDialog() {
                        // Closes the sync dialog before the caller is told the sync succeeded.
                        dismiss(); //huy
                        try {
                            syncInterface.onSyncSuccess();
                        } catch (Exception e) {
                            // An exception from onSyncSuccess is rethrown unchecked, carrying only
                            // its message.
                            throw new RuntimeException(e.getMessage());
                        }
                    }

                    @Override
                    public void noOption() {
                    }

                    @Override
                    public void warnDialog() {
                    }

                    @Override
                    public void yesOption() {
                    }
                });
                successDialog.show(getFragmentManager(), "SuccessDialog");
            } else {
                // error holds the name of the failed step, e.g. "Upload Order", which appears in
                // quotes in the message.
                WarnDialog warnDialog = WarnDialog.newInstance("Đồng bộ thất bại", "Quá trình đồng bộ \"" + error + "\" bị lỗi", new PopupInterface() {
                    @Override
                    public void successDialog() {
                    }

                    @Override
                    public void noOption() {
                    }

                    @Override
                    public void yesOption() {
                    }

                    @Override
                    public void warnDialog() {
                        // Closes the sync dialog, then reports failure; an exception from the
                        // callback is rethrown unchecked.
                        dismiss(); //huy
                        try {
                            syncInterface.onSyncFail();
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                warnDialog.show(getFragmentManager(), "WarnDialog");

            }
        }
    }
    /**
     * Single entry for step failures. Example: showDialogErrorSync("Upload Outlet") calls
     * getLatLng("false", "Upload Outlet"), which stores Status "false" and Message "Upload
     * Outlet", uploads it and, once flagged, shows the warning naming that step.
     */
    public void showDialogErrorSync(String table){
        getLatLng("false",table);
    }
    /**
     * Replaces the stored User row off the main thread: delete runs before insertUser on the same
     * thread, so for a moment the table holds no row. The thread is not joined and the caller goes
     * on at once.
     */
    public void startInsertUser(final User user){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The order matters: deleting after the insert would leave the table empty.
                delete();
                insertUser(user);
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
    /**
     * Removes every User row; the null where clause matches all of them.
     */
    private void delete() {
        try {
            database.beginTransactionNonExclusive();
            // The return value is not checked; an exception is the only failure reported.
            database.delete("User", null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // Runs on startInsertUser's thread; the toast is shown on the main thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Writes the given user's fields as a new User row; ProjectName and ProjectType both receive
     * getProjectType(). It runs on the thread of startInsertUser and uses the same database handle
     * as the main thread.
     */
    private void insertUser(User user) {
        try {
            database.beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            contentValues.put("Code", user.getUserCode());
            contentValues.put("Name", user.getName());
            contentValues.put("Email", user.getEmail());
            contentValues.put("Password", user.getPassword());
            contentValues.put("Phone", user.getPhone());
            contentValues.put("Token", user.getAccessToken());
            contentValues.put("CpnyName", user.getCpnyName());
            contentValues.put("ProjectName", user.getProjectType());
            contentValues.put("ProjectType", user.getProjectType());
            // -1 means the insert failed; the success and failure log rows below are written from
            // this background thread.
            long rowId = database.insert("User", null, contentValues);
            if (rowId != -1) {
                Log.d("kqua", "new Insert User " + rowId);
                // insertLoc runs on this thread too and opens its own transaction on the shared
                // handle.
                insertLoc("SIU", "Them user thanh cong", "true");
            }else {
                insertLoc("FIU", "Them user that bai", "false");
                // Runs on startInsertUser's thread; the report goes to the main thread.
                activity.runOnUiThread(() -> showDialogErrorSync("Insert User"));
            }
            // Reached after either branch, so the transaction commits whatever the insert did.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            activity.runOnUiThread(() -> Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show());
        } finally {
            database.endTransaction();
        }
    }
    /**
     * First network step: posts the app version without an access token. A reply with Success
     * "false" logs the user out and shows an update warning; any other reply starts the upload
     * chain with getOrder; a network error records a failure named "CheckVersion".
     */
    private void Checkversion() {
        final JSONObject datarequest = new JSONObject();
        try {
            // Only the version is sent; the request body has no user data.
            datarequest.put("Version", Utils.getVersion(activity));
        } catch (JSONException ex) {
            MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
            return;
        }

        String url = String.format(EndPoints.CHECK_VERSION);
        // The last argument of this request is null, so no access token is attached.
        final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                response -> {
                    try {
                        if (response.getString("Success").equalsIgnoreCase("false")) {
                            // The logout happens before the update warning appears, whatever the
                            // user does with the dialog.
                            LoginPageActivity.logoutUser();
                            WarnDialog warnDialog = WarnDialog.newInstance("Cập nhật phiên bản mới", getString(R.string.Update_version), new PopupInterface() {
                                @Override
                                public void successDialog(){
                                }
                                @Override
                                public void noOption() {
                                }

                                @Override
                                public void yesOption() {}

                                @Override
                                public void warnDialog() {
                                    // Opens the app's store listing through an ACTION_VIEW intent
                                    // with a market: URI; this sync dialog stays open and no
                                    // callback is called.
                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=com.evroro.dmsapollodh")));
                                }
                            });
                            warnDialog.show(getFragmentManager(), "WarnDialog");
                        } else {
                            // Any reply other than Success "false" counts as an accepted version.
                            getOrder();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error1 -> {
                    // Logged with type FULC, then the failed check-sync record is written and the
                    // error shown.
                    insertLoc("FULC", "CheckVersion that bai", "false");
                    showDialogErrorSync("CheckVersion");
                    MsgUtils.logAndShowErrorMessage(activity, error1);
                }, getFragmentManager(), null);
        jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        jsonRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
    }

    //======================================================================================================================================
    //=============================================   ORDER PRODUCT =======================================================================
    private void getOrder() {
        // getOrder reads the orders chosen by the GetOrderToUpload query resource into listOrder
        // and hands them to uploadOrder; the upload runs even after a failed read, with the rows
        // read so far.
        try {
            // Cleared inside the try, so each call starts from an empty list.
            listOrder.clear();
            database.beginTransactionNonExclusive();
            String query = getString(R.string.GetOrderToUpload);
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                CartItem obj = new CartItem();
                // Each column is looked up by name; a column missing from the query throws and the
                // catch shows its message as a toast.
                obj.setCpnyCode(cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode")));
                obj.setCode(cursor.getString(cursor.getColumnIndexOrThrow("Code")));
                obj.setBackOrderCode(cursor.getString(cursor.getColumnIndexOrThrow("BackOrderCode")));
                obj.setNote(cursor.getString(cursor.getColumnIndexOrThrow("Note")));
                obj.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("Status")));
                obj.setReasonCode(cursor.getString(cursor.getColumnIndexOrThrow("ReasonCode")));
                obj.setContractCode(cursor.getString(cursor.getColumnIndexOrThrow("ContractCode")));
                obj.setGroupDisc(cursor.getString(cursor.getColumnIndexOrThrow("GroupDisc")));
                obj.setCycleNbr(cursor.getString(cursor.getColumnIndexOrThrow("CycleNbr")));
                obj.setCashier(cursor.getString(cursor.getColumnIndexOrThrow("Cashier")));
                obj.setLineDisc(cursor.getString(cursor.getColumnIndexOrThrow("LineDisc")));
                obj.setSalesman(cursor.getString(cursor.getColumnIndexOrThrow("Salesman")));
                obj.setReturnDate(cursor.getString(cursor.getColumnIndexOrThrow("ReturnDate")));
                obj.setBillDate(cursor.getString(cursor.getColumnIndexOrThrow("BillDate")));
                obj.setShipDate(cursor.getString(cursor.getColumnIndexOrThrow("ShipDate")));
                obj.setOrderDate(cursor.getString(cursor.getColumnIndexOrThrow("OrderDate")));
                obj.setDocDiscSeq(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscSeq")));
                obj.setDocDiscID(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscID")));
                obj.setDocDisc(cursor.getString(cursor.getColumnIndexOrThrow("DocDisc")));
                obj.setDocdiscManual(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscManual")));
                obj.setDocdiscPercentManual(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscPercentManual")));
                obj.setDocDiscPercent(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscPercent")));
                obj.setShippingFee(cursor.getString(cursor.getColumnIndexOrThrow("ShippingFee")));
                obj.setOrigAmt(cursor.getString(cursor.getColumnIndexOrThrow("OrigAmt")));
                obj.setTxbAmt(cursor.getString(cursor.getColumnIndexOrThrow("TxbAmt")));
                obj.setTaxAmt(cursor.getString(cursor.getColumnIndexOrThrow("TaxAmt")));
                obj.setAmount(cursor.getString(cursor.getColumnIndexOrThrow("Amount")));
                obj.setTotalQty(cursor.getString(cursor.getColumnIndexOrThrow("TotalQty")));
                obj.setTotalQtyBottle(cursor.getString(cursor.getColumnIndexOrThrow("TotalQtyBottle")));
                obj.setCustCode(cursor.getString(cursor.getColumnIndexOrThrow("CustCode")));
                obj.setType(cursor.getString(cursor.getColumnIndexOrThrow("Type")));
                obj.setTranType(cursor.getString(cursor.getColumnIndexOrThrow("TranType")));
                obj.setSiteCode(cursor.getString(cursor.getColumnIndexOrThrow("SiteCode")));
                obj.setTotalDisc(cursor.getString(cursor.getColumnIndexOrThrow("TotalDisc")));
                listOrder.add(obj);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.endTransaction();
        }
        // Called after the transaction has ended, whatever happened in the read.
        uploadOrder(listOrder);
    }

    /**
     * Posts all pending orders in one request under listOrder. An empty list skips the request:
     * progress jumps to 10 and getOrderDetail follows. With orders but no active user nothing is
     * sent and no further step runs.
     */
    private void uploadOrder(List<CartItem> orders) {
        if (!orders.isEmpty()) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < orders.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("Code", orders.get(i).getCode());
                        object.put("CpnyCode", orders.get(i).getCpnyCode());
                        // CodeRef, BackOrderCode, INBatNbr and CountPrint are always sent as empty
                        // strings, whatever is stored.
                        object.put("CodeRef", "");
                        object.put("BackOrderCode", "");
                        object.put("INBatNbr", "");
                        object.put("CountPrint", "");
                        object.put("TranType", orders.get(i).getTranType());
                        object.put("Type", orders.get(i).getType());
                        object.put("CustCode", orders.get(i).getCustCode());
                        object.put("TotalQty", orders.get(i).getTotalQty());
                        object.put("TotalQtyBottle", orders.get(i).getTotalQtyBottle());
                        // TotalValue and, further down, ShippingFee are sent as 0 rather than the
                        // stored values.
                        object.put("TotalValue", 0);
                        object.put("TotalDisc", orders.get(i).getTotalDisc());
                        object.put("Amount", orders.get(i).getAmount());
                        object.put("TaxAmt", orders.get(i).getTaxAmt());
                        object.put("TxbAmt", orders.get(i).getTxbAmt());
                        object.put("OrigAmt", orders.get(i).getOrigAmt());
                        object.put("Amount", orders.get(i).getAmount());
                        object.put("ShippingFee", 0);
                        object.put("DocDiscPercent", orders.get(i).getDocDiscPercent());
                        object.put("DocDiscPercentManual", orders.get(i).getDocdiscPercentManual());
                        object.put("DocDiscManual", orders.get(i).getDocdiscManual());
                        object.put("DocDisc", orders.get(i).getDocDisc());
                        object.put("GroupDisc", orders.get(i).getGroupDisc());
                        object.put("LineDisc", orders.get(i).getLineDisc());
                        object.put("OrderDate", orders.get(i).getOrderDate());
                        object.put("ShipDate", orders.get(i).getShipDate());
                        // BillDate and ReturnDate are stamped with the current time at upload, not
                        // taken from the stored order.
                        object.put("BillDate", Utils.getDay());
                        object.put("ReturnDate", Utils.getDay());
                        object.put("Salesman", orders.get(i).getSalesman());
                        object.put("Shipman", "");
                        object.put("Cashier", orders.get(i).getCashier());
                        object.put("Status", orders.get(i).getStatus());
                        object.put("UserAddressID", "");
                        object.put("Note", orders.get(i).getNote());
                        // A null SiteCode is sent as an empty string.
                        if (orders.get(i).getSiteCode() == null) {
                            object.put("SiteCode", "");
                        } else {
                            object.put("SiteCode", orders.get(i).getSiteCode());
                        }
                        // PaymentMethodCode and ShippingCpnyCode are sent empty, like Shipman and
                        // UserAddressID above.
                        object.put("PaymentMethodCode", "");
                        object.put("ShippingCpnyCode", "");
                        object.put("CycleNbr", orders.get(i).getCycleNbr());
                        object.put("ContractCode", orders.get(i).getContractCode());
                        object.put("ReasonCode", orders.get(i).getReasonCode());
                        jsonArray.put(object);
                        datarequest.put("listOrder", jsonArray);
                    }
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }

                String url = String.format(EndPoints.UPLOAD_ORDER);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                // A Success of "false" records the failure through
                                // showDialogErrorSync and shows MessageCode as a toast; no rows
                                // are flagged.
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    showDialogErrorSync("Upload Order");
                                    insertLoc("FULO1", "Sai du lieu", "false");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);

                                } else {
                                    insertLoc("SULO", "Upload Order thành công", "true");
                                    // The counter moves to 10 before flagging; showDialog(10) does
                                    // nothing, and the next step starts only from
                                    // updateIsSyncOrder.
                                    progress = 10;
                                    txtProcess.setText(String.valueOf(progress) + " %");
                                    progressBar.setProgress(progress);
                                    showDialog(progress);
                                    updateIsSyncOrder(orders);

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            // A network or server error is recorded as a failure of "Upload Order"
                            // and ends the run through the check-sync path.
                            showDialogErrorSync("Upload Order");
                            insertLoc("FULO", "Upload Order that bai", "false");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No pending orders: the counter still moves to 10 and the chain goes straight to the
            // order lines.
            progress = 10;
            txtProcess.setText(String.valueOf(progress) + " %");
            progressBar.setProgress(progress);
            showDialog(progress);
            getOrderDetail();

        }
    }
    /**
     * Sets IsSync "true" on each uploaded line by its Code inside one transaction. flag counts the
     * updates that did not return -1, and getDataLocationTracking runs only when it equals the
     * list size. The counter is not changed here and keeps the value the caller set, 20.
     */
    private void updateIsSyncOrderDetail(List<CartItemDetail> cartItemDetails) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < cartItemDetails.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("IsSync", "true");
                // Lines are matched on their own Code, one update per line.
                long rowId = database.update("OrderDetail", values, "Code = ?", new String[]{cartItemDetails.get(i).getCode()});
                if (rowId == -1) {
                    insertLoc("FUDO","Update IsSync OrderDetail that bai","false");
                    showDialogErrorSync("Update IsSync OrderDetail");
                    // The first -1 reports the failure and stops the loop, so flag stays below the
                    // list size and the next step does not run.
                    break;
                }else {
                    Log.i("kqua", "Newly update OrderDetail row id: " + rowId);
                    flag++;
                }
            }
            // Reached after a break too, so the updates made before the failure are kept.
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Example: three lines all updated give flag 3, which equals the size, and the chain moves
        // on.
        if (flag == cartItemDetails.size()){
            insertLoc("FUDO", "Update IsSync OrderDetail thanh cong", "true");
            progressBar.setProgress(progress);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getDataLocationTracking();
        }
    }

    /**
     * Sets IsSync "true" on each uploaded order by its Code; when flag equals the list size the
     * chain continues with getOrderDetail at the counter value the caller set, 10.
     */
    private void updateIsSyncOrder(List<CartItem> cartItems) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < cartItems.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("IsSync", "true");
                // Order is an SQL keyword, so the table name is bracket-quoted.
                long rowId = database.update("[Order]", values, "Code = ?", new String[]{cartItems.get(i).getCode()});
                if (rowId == -1) {
                    insertLoc("FUDO","Update IsSync Order that bai","false");
                    showDialogErrorSync("Update IsSync Order");
                    // Ends the loop after the failure is reported; the orders flagged before it
                    // stay flagged.
                    break;
                }else {
                    Log.i("kqua", "Newly update Order row id: " + rowId);
                    flag++;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        if (flag == cartItems.size()){
            insertLoc("FUDO", "Update IsSync Order thanh cong", "true");
            progressBar.setProgress(progress);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            // The order lines are read only after the order headers are flagged.
            getOrderDetail();
        }
    }

    private void getOrderDetail() {
        try {
            // Cleared inside the try, so each call starts from an empty list.
            listOrderDetail.clear();
            database.beginTransactionNonExclusive();
            // The GetOrderDetail query resource decides which lines count as pending.
            String query = getString(R.string.GetOrderDetail);
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                CartItemDetail o = new CartItemDetail();
                // Some columns map onto differently named setters: QtyCS to setQtyBox, QtyEA to
                // setQtyOdd, DocDiscSeq to setDocDiscSeqID, UnitMullDiv to setUnitMuldiv;
                // uploadOrderDetail maps them back to the column names.
                o.setNote(cursor.getString(cursor.getColumnIndexOrThrow("Note")));
                o.setGroupDiscPercent(cursor.getString(cursor.getColumnIndexOrThrow("GroupDiscPercent")));
                o.setDocDiscPercent(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscPercent")));
                o.setGroupDiscManual(cursor.getString(cursor.getColumnIndexOrThrow("GroupDiscManual")));
                o.setGroupDisc(cursor.getString(cursor.getColumnIndexOrThrow("GroupDisc")));
                o.setDocDisc(cursor.getString(cursor.getColumnIndexOrThrow("DocDisc")));
                o.setDocDiscSeqID(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscSeq")));
                o.setGroupDiscSeq(cursor.getString(cursor.getColumnIndexOrThrow("GroupDiscSeq")));
                o.setDocDiscID(cursor.getString(cursor.getColumnIndexOrThrow("DocDiscID")));
                o.setGroupDiscID(cursor.getString(cursor.getColumnIndexOrThrow("GroupDiscID")));
                o.setLineDiscPercentManual(cursor.getString(cursor.getColumnIndexOrThrow("LineDiscPercentManual")));
                o.setLineDiscManual(cursor.getString(cursor.getColumnIndexOrThrow("LineDiscManual")));
                o.setLineDiscPercent(cursor.getString(cursor.getColumnIndexOrThrow("LineDiscPercent")));
                o.setLineDisc(cursor.getString(cursor.getColumnIndexOrThrow("LineDisc")));
                o.setDiscSeq(cursor.getString(cursor.getColumnIndexOrThrow("DiscSeq")));
                o.setDiscID(cursor.getString(cursor.getColumnIndexOrThrow("DiscID")));
                o.setWhseLoc(cursor.getString(cursor.getColumnIndexOrThrow("WhseLoc")));
                o.setSiteCode(cursor.getString(cursor.getColumnIndexOrThrow("SiteCode")));
                o.setFreeItem(cursor.getString(cursor.getColumnIndexOrThrow("FreeItem")));
                // Amount, OrigAmt, TaxAmt and TxbAmt are read as doubles, the other columns as
                // strings.
                o.setAmount(cursor.getDouble(cursor.getColumnIndexOrThrow("Amount")));
                o.setTaxID(cursor.getString(cursor.getColumnIndexOrThrow("TaxID")));
                o.setOrigAmt(cursor.getDouble(cursor.getColumnIndexOrThrow("OrigAmt")));
                o.setTaxAmt(cursor.getDouble(cursor.getColumnIndexOrThrow("TaxAmt")));
                o.setTxbAmt(cursor.getDouble(cursor.getColumnIndexOrThrow("TxbAmt")));
                o.setPriceManual(cursor.getString(cursor.getColumnIndexOrThrow("PriceManual")));
                o.setPrice(cursor.getString(cursor.getColumnIndexOrThrow("Price")));
                o.setUnitMuldiv(cursor.getString(cursor.getColumnIndexOrThrow("UnitMullDiv")));
                o.setUnitRate(cursor.getString(cursor.getColumnIndexOrThrow("UnitRate")));
                o.setUnit(cursor.getString(cursor.getColumnIndexOrThrow("Unit")));
                o.setQtyBox(cursor.getString(cursor.getColumnIndexOrThrow("QtyCS")));
                o.setQtyOdd(cursor.getString(cursor.getColumnIndexOrThrow("QtyEA")));
                o.setQty(cursor.getString(cursor.getColumnIndexOrThrow("Qty")));
                o.setParentProductCode(cursor.getString(cursor.getColumnIndexOrThrow("ParentProductCode")));
                o.setProductType(cursor.getString(cursor.getColumnIndexOrThrow("ProductType")));
                o.setProductCode(cursor.getString(cursor.getColumnIndexOrThrow("ProductCode")));
                o.setCpnyCode(cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode")));
                o.setOrderCode(cursor.getString(cursor.getColumnIndexOrThrow("OrderCode")));
                o.setCode(cursor.getString(cursor.getColumnIndexOrThrow("Code")));
                o.setBottleCode(cursor.getString(cursor.getColumnIndexOrThrow("BottleCode")));
                o.setPalletCode(cursor.getString(cursor.getColumnIndexOrThrow("PalletCode")));
                o.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("Status")));
                listOrderDetail.add(o);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction, with whatever was read.
        uploadOrderDetail(listOrderDetail);
    }

    /**
     * Posts all pending lines under listOrderDetail. A rejection whose MessageCode contains the
     * fixed phrase checked below goes to handleOutOfStockError instead of the failure record; an
     * empty list skips straight to 20 percent and location tracking.
     */
    private void uploadOrderDetail(List<CartItemDetail> cartItemDetailList) {
        if (!cartItemDetailList.isEmpty()) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < cartItemDetailList.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("Code", cartItemDetailList.get(i).getCode());
                        object.put("OrderCode", cartItemDetailList.get(i).getOrderCode());
                        object.put("CpnyCode", cartItemDetailList.get(i).getCpnyCode());
                        object.put("ProductCode", cartItemDetailList.get(i).getProductCode());
                        object.put("ProductType", cartItemDetailList.get(i).getProductType());
                        object.put("ParentProductCode", cartItemDetailList.get(i).getParentProductCode());
                        object.put("Qty", cartItemDetailList.get(i).getQty());
                        // QtyCS and QtyEA come from the box and odd-unit getters that
                        // getOrderDetail filled from those columns.
                        object.put("QtyCS", cartItemDetailList.get(i).getQtyBox());
                        object.put("QtyEA", cartItemDetailList.get(i).getQtyOdd());
                        object.put("Unit", cartItemDetailList.get(i).getUnit());
                        object.put("UnitRate", cartItemDetailList.get(i).getUnitRate());
                        object.put("UnitMullDiv", cartItemDetailList.get(i).getUnitMuldiv());
                        object.put("Price", cartItemDetailList.get(i).getPrice());
                        object.put("PriceManual", cartItemDetailList.get(i).getPriceManual());
                        object.put("TaxAmt", cartItemDetailList.get(i).getTaxAmt());
                        object.put("TxbAmt", cartItemDetailList.get(i).getTxbAmt());
                        object.put("OrigAmt", cartItemDetailList.get(i).getOrigAmt());
                        object.put("Amount", cartItemDetailList.get(i).getAmount());
                        object.put("FreeItem", cartItemDetailList.get(i).getFreeItem());
                        object.put("TaxID", cartItemDetailList.get(i).getTaxID());
                        // A null SiteCode is sent as an empty string, as for the order headers.
                        if (cartItemDetailList.get(i).getSiteCode() == null) {
                            object.put("SiteCode", "");
                        } else {
                            object.put("SiteCode", cartItemDetailList.get(i).getSiteCode());
                        }
                        object.put("WhseLoc", cartItemDetailList.get(i).getWhseLoc());
                        object.put("DiscID", cartItemDetailList.get(i).getDiscID());
                        object.put("DiscSeq", cartItemDetailList.get(i).getDiscSeq());
                        object.put("LineDisc", cartItemDetailList.get(i).getLineDisc());
                        object.put("LineDiscPercent", cartItemDetailList.get(i).getLineDiscPercent());
                        object.put("LineDiscManual", cartItemDetailList.get(i).getLineDiscManual());
                        // Some keys reuse another field's value: LineDiscManualAuto takes
                        // LineDisc, and below GroupDiscPercentManual takes GroupDiscPercent and
                        // DocDiscManual takes DocDisc.
                        object.put("LineDiscManualAuto", cartItemDetailList.get(i).getLineDisc());
                        object.put("LineDiscPercentManual", cartItemDetailList.get(i).getLineDiscPercentManual());
                        object.put("GroupDiscID", cartItemDetailList.get(i).getGroupDiscID());
                        object.put("GroupDisc", cartItemDetailList.get(i).getGroupDisc());
                        object.put("GroupDiscSeq", cartItemDetailList.get(i).getGroupDiscSeq());
                        object.put("GroupDiscManual", cartItemDetailList.get(i).getGroupDiscManual());
                        object.put("GroupDiscPercent", cartItemDetailList.get(i).getGroupDiscPercent());
                        object.put("GroupDiscPercentManual", cartItemDetailList.get(i).getGroupDiscPercent());
                        object.put("Note", cartItemDetailList.get(i).getNote());
                        object.put("DocDisc", cartItemDetailList.get(i).getDocDisc());
                        object.put("DocDiscManual", cartItemDetailList.get(i).getDocDisc());
                        object.put("DocDiscPercent", cartItemDetailList.get(i).getDocDiscPercent());
                        object.put("DocDiscID", cartItemDetailList.get(i).getDocDiscID());
                        object.put("DocDiscSeq", cartItemDetailList.get(i).getDocDiscSeqID());
                        object.put("BottleCode", cartItemDetailList.get(i).getBottleCode());
                        object.put("PalletCode", cartItemDetailList.get(i).getPalletCode());
                        object.put("Status", cartItemDetailList.get(i).getStatus());
                        jsonArray.put(object);
                        datarequest.put("listOrderDetail", jsonArray);
                    }
                    Log.d("kquaaa",datarequest.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }

                String url = String.format(EndPoints.UPLOAD_ORDER_DETAIL);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // Only a message containing this exact phrase takes the
                                    // out-of-stock path, which writes no check-sync record; the
                                    // product codes after its colon later decide which cart lines
                                    // are removed.
                                    if (message_code.contains("Các sản phẩm sau đây không đủ tồn, vui lòng cập nhật lại đơn hàng:")){
                                        handleOutOfStockError(message_code);
                                    }else{
                                        // Any other rejection is recorded as a failure of "Upload
                                        // OrderDetail" with log type FULOD.
                                        showDialogErrorSync("Upload OrderDetail");
                                        insertLoc("FULOD", "Sai du lieu", "false");
                                        MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                    }
                                } else {
                                    insertLoc("SULOD", "Upload OrderDetail thành công", "true");
                                    // The counter moves to 20 before the lines are flagged;
                                    // updateIsSyncOrderDetail starts the next step.
                                    progress = 20;
                                    txtProcess.setText(String.valueOf(progress) + " %");
                                    progressBar.setProgress(progress);
                                    showDialog(progress);
                                    updateIsSyncOrderDetail(cartItemDetailList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            // A network or server error ends the run through the check-sync path.
                            showDialogErrorSync("Upload OrderDetail");
                            insertLoc("FULOD", "Upload OrderDetail that bai", "false");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No pending lines: the counter still moves to 20 and the chain goes straight to
            // location tracking.
            progress = 20;
            txtProcess.setText(String.valueOf(progress) + " %");
            progressBar.setProgress(progress);
            showDialog(progress);
            getDataLocationTracking();
        }
    }


    /**
     * Sends orders and their lines in a single request: the lines go under listOrderDetail and the
     * order request object is nested under PostOrder. Both lists must be non-empty, otherwise it
     * jumps to 20 percent and goes on with location tracking.
     */
    private void uploadTotalOrder() {
        // getOrder and getOrderDetail fill the lists, and each of them also passes its list to its
        // own upload step before returning here.
        getOrder();
        getOrderDetail();
        // Either list empty takes the else branch below, even when the other list has rows.
        if (!listOrderDetail.isEmpty() && !listOrder.isEmpty()) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < listOrder.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("Code", listOrder.get(i).getCode());
                        object.put("CpnyCode", listOrder.get(i).getCpnyCode());
                        object.put("CodeRef", "");
                        object.put("BackOrderCode", "");
                        object.put("INBatNbr", "");
                        object.put("CountPrint", "");
                        object.put("TranType", listOrder.get(i).getTranType());
                        object.put("Type", listOrder.get(i).getType());
                        object.put("CustCode", listOrder.get(i).getCustCode());
                        object.put("TotalQty", listOrder.get(i).getTotalQty());
                        object.put("TotalQtyBottle", listOrder.get(i).getTotalQtyBottle());
                        object.put("TotalValue", 0);
                        object.put("TotalDisc", listOrder.get(i).getTotalDisc());
                        object.put("Amount", listOrder.get(i).getAmount());
                        object.put("TaxAmt", listOrder.get(i).getTaxAmt());
                        object.put("TxbAmt", listOrder.get(i).getTxbAmt());
                        object.put("OrigAmt", listOrder.get(i).getOrigAmt());
                        object.put("Amount", listOrder.get(i).getAmount());
                        object.put("ShippingFee", 0);
                        object.put("DocDiscPercent", listOrder.get(i).getDocDiscPercent());
                        object.put("DocDiscPercentManual", listOrder.get(i).getDocdiscPercentManual());
                        object.put("DocDiscManual", listOrder.get(i).getDocdiscManual());
                        object.put("DocDisc", listOrder.get(i).getDocDisc());
                        object.put("GroupDisc", listOrder.get(i).getGroupDisc());
                        object.put("LineDisc", listOrder.get(i).getLineDisc());
                        object.put("OrderDate", listOrder.get(i).getOrderDate());
                        object.put("ShipDate", listOrder.get(i).getShipDate());
                        object.put("BillDate", Utils.getDay());
                        object.put("ReturnDate", Utils.getDay());
                        object.put("Salesman", listOrder.get(i).getSalesman());
                        object.put("Shipman", "");
                        object.put("Cashier", listOrder.get(i).getCashier());
                        object.put("Status", listOrder.get(i).getStatus());
                        object.put("UserAddressID", "");
                        object.put("Note", listOrder.get(i).getNote());
                        if (listOrder.get(i).getSiteCode() == null) {
                            object.put("SiteCode", "");
                        } else {
                            object.put("SiteCode", listOrder.get(i).getSiteCode());
                        }
                        object.put("PaymentMethodCode", "");
                        object.put("ShippingCpnyCode", "");
                        object.put("CycleNbr", listOrder.get(i).getCycleNbr());
                        object.put("ContractCode", listOrder.get(i).getContractCode());
                        object.put("ReasonCode", listOrder.get(i).getReasonCode());
                        jsonArray.put(object);
                        datarequest.put("listOrder", jsonArray);
                    }
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }
                // A second request object that carries the lines and wraps the first object under
                // PostOrder.
                final JSONObject total = new JSONObject();
                try {
                    total.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    total.put("UserCode", user.getUserCode());
                    JSONArray jsonArray1 = new JSONArray();
                    for (int i = 0; i < listOrderDetail.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("Code", listOrderDetail.get(i).getCode());
                        object.put("OrderCode", listOrderDetail.get(i).getOrderCode());
                        object.put("CpnyCode", listOrderDetail.get(i).getCpnyCode());
                        object.put("ProductCode", listOrderDetail.get(i).getProductCode());
                        object.put("ProductType", listOrderDetail.get(i).getProductType());
                        object.put("ParentProductCode", listOrderDetail.get(i).getParentProductCode());
                        object.put("Qty", listOrderDetail.get(i).getQty());
                        object.put("QtyCS", listOrderDetail.get(i).getQtyBox());
                        object.put("QtyEA", listOrderDetail.get(i).getQtyOdd());
                        object.put("Unit", listOrderDetail.get(i).getUnit());
                        object.put("UnitRate", listOrderDetail.get(i).getUnitRate());
                        object.put("UnitMullDiv", listOrderDetail.get(i).getUnitMuldiv());
                        object.put("Price", listOrderDetail.get(i).getPrice());
                        object.put("PriceManual", listOrderDetail.get(i).getPriceManual());
                        object.put("TaxAmt", listOrderDetail.get(i).getTaxAmt());
                        object.put("TxbAmt", listOrderDetail.get(i).getTxbAmt());
                        object.put("OrigAmt", listOrderDetail.get(i).getOrigAmt());
                        object.put("Amount", listOrderDetail.get(i).getAmount());
                        object.put("FreeItem", listOrderDetail.get(i).getFreeItem());
                        object.put("TaxID", listOrderDetail.get(i).getTaxID());
                        if (listOrderDetail.get(i).getSiteCode() == null) {
                            object.put("SiteCode", "");
                        } else {
                            object.put("SiteCode", listOrderDetail.get(i).getSiteCode());
                        }
                        object.put("WhseLoc", listOrderDetail.get(i).getWhseLoc());
                        object.put("DiscID", listOrderDetail.get(i).getDiscID());
                        object.put("DiscSeq", listOrderDetail.get(i).getDiscSeq());
                        object.put("LineDisc", listOrderDetail.get(i).getLineDisc());
                        object.put("LineDiscPercent", listOrderDetail.get(i).getLineDiscPercent());
                        object.put("LineDiscManual", listOrderDetail.get(i).getLineDiscManual());
                        object.put("LineDiscManualAuto", listOrderDetail.get(i).getLineDisc());
                        object.put("LineDiscPercentManual", listOrderDetail.get(i).getLineDiscPercentManual());
                        object.put("GroupDiscID", listOrderDetail.get(i).getGroupDiscID());
                        object.put("GroupDisc", listOrderDetail.get(i).getGroupDisc());
                        object.put("GroupDiscSeq", listOrderDetail.get(i).getGroupDiscSeq());
                        object.put("GroupDiscManual", listOrderDetail.get(i).getGroupDiscManual());
                        object.put("GroupDiscPercent", listOrderDetail.get(i).getGroupDiscPercent());
                        object.put("GroupDiscPercentManual", listOrderDetail.get(i).getGroupDiscPercent());
                        object.put("Note", listOrderDetail.get(i).getNote());
                        object.put("DocDisc", listOrderDetail.get(i).getDocDisc());
                        object.put("DocDiscManual", listOrderDetail.get(i).getDocDisc());
                        object.put("DocDiscPercent", listOrderDetail.get(i).getDocDiscPercent());
                        object.put("DocDiscID", listOrderDetail.get(i).getDocDiscID());
                        object.put("DocDiscSeq", listOrderDetail.get(i).getDocDiscSeqID());
                        object.put("BottleCode", listOrderDetail.get(i).getBottleCode());
                        object.put("PalletCode", listOrderDetail.get(i).getPalletCode());
                        object.put("Status", listOrderDetail.get(i).getStatus());
                        jsonArray1.put(object);
                        total.put("listOrderDetail", jsonArray1);
                    }
                    // The whole order request, with its own CreatedScreen and UserCode, is nested
                    // inside this one.
                    total.put("PostOrder", datarequest);
                    Log.d("kquaaa", total.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }

                String url = String.format(EndPoints.UPLOAD_ORDER_TOTAL);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, total,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // Same out-of-stock phrase as in uploadOrderDetail, with the
                                    // same handling.
                                    if (message_code.contains("Các sản phẩm sau đây không đủ tồn, vui lòng cập nhật lại đơn hàng:")){
                                        handleOutOfStockError(message_code);
                                    }else{
                                        showDialogErrorSync("Upload Order");
                                        insertLoc("FULOD", "Sai du lieu", "false");
                                        MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                    }
                                } else {
                                    insertLoc("SULOD", "Upload Order", "true");
                                    // On success the counter moves to 20 before both flag steps
                                    // run.
                                    progress = 20;
                                    txtProcess.setText(String.valueOf(progress) + " %");
                                    progressBar.setProgress(progress);
                                    showDialog(progress);
                                    // updateIsSyncOrder and updateIsSyncOrderDetail each start
                                    // their own next step when all of their rows were flagged.
                                    updateIsSyncOrder(listOrder);
                                    updateIsSyncOrderDetail(listOrderDetail);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            // A network or server error is recorded under the name "Upload
                            // OrderDetail".
                            showDialogErrorSync("Upload OrderDetail");
                            insertLoc("FULOD", "Upload OrderDetail that bai", "false");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            progress = 20;
            txtProcess.setText(String.valueOf(progress) + " %");
            progressBar.setProgress(progress);
            showDialog(progress);
            getDataLocationTracking();
        }
    }
    //======================================================================================================================================
    //=============================================   LOCATION TRACKING   ===================================================================
    private void getDataLocationTracking() {
        // getDataLocationTracking reads pending location points from the GetLocationTracking query
        // resource into the static list and passes them to syncLocation; this read uses an
        // exclusive transaction, unlike most other reads here.
        try {
            locationTrackingList.clear();
            database.beginTransaction();
            String query = getString(R.string.GetLocationTracking);
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String cpnyCode = cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode"));
                String userCode = cursor.getString(cursor.getColumnIndexOrThrow("UserCode"));
                String custCode = cursor.getString(cursor.getColumnIndexOrThrow("CustCode"));
                String type = cursor.getString(cursor.getColumnIndexOrThrow("Type"));
                String sessionNbr = cursor.getString(cursor.getColumnIndexOrThrow("SessionNbr"));
                String sessionTime = cursor.getString(cursor.getColumnIndexOrThrow("SessionTime"));
                String batteryPercent = cursor.getString(cursor.getColumnIndexOrThrow("BatteryPercent"));
                String networkStatus = cursor.getString(cursor.getColumnIndexOrThrow("NetworkStatus"));
                // Coordinates and accuracy are read as doubles, the other fields as strings.
                double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("Lat"));
                double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("Lng"));
                double acccuracy = cursor.getDouble(cursor.getColumnIndexOrThrow("Accuracy"));
                String note = cursor.getString(cursor.getColumnIndexOrThrow("Note"));
                long idItem = cursor.getLong(cursor.getColumnIndexOrThrow("ID"));
                LocationTracking mLocationTracking;
                // The constructor takes the values in this order: company, user, customer, type,
                // session number and time, battery, network, position, accuracy, note, row id.
                mLocationTracking = new LocationTracking(cpnyCode, userCode, custCode, type, sessionNbr, sessionTime, batteryPercent, networkStatus, lat, lng, acccuracy,note,idItem);
                locationTrackingList.add(mLocationTracking);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction, whatever happened in the read.
        syncLocation(locationTrackingList);
    }

    /**
     * Posts location points under ListPLTracking; an empty list skips to 30 percent and outlet
     * photos, and with no active user nothing is sent.
     */
    private void syncLocation(List<LocationTracking> locationTrackingList) {
        if (!locationTrackingList.isEmpty()) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < locationTrackingList.size(); i++) {
                        // Only entries whose isSync is false go into the request. Example: of
                        // three entries with one already synced, two are sent.
                        if (!locationTrackingList.get(i).isSync()) {
                            JSONObject object = new JSONObject();
                            object.put("CpnyCode", locationTrackingList.get(i).getCpnyCode());
                            // UserCode is sent as SalesmanCode and CustCode as CustomerCode.
                            object.put("SalesmanCode", locationTrackingList.get(i).getUserCode());
                            object.put("CustomerCode", locationTrackingList.get(i).getCustCode());
                            // VisitDate and CheckTime both carry the SessionTime value.
                            object.put("VisitDate", locationTrackingList.get(i).getSessionTime());
                            object.put("Type", locationTrackingList.get(i).getType());
                            object.put("CheckTime", locationTrackingList.get(i).getSessionTime());
                            object.put("BatteryPercent", locationTrackingList.get(i).getBatteryPercent());
                            object.put("NetworkStatus", locationTrackingList.get(i).getNetworkStatus());
                            object.put("Lat", locationTrackingList.get(i).getLat());
                            object.put("Lng", locationTrackingList.get(i).getLng());
                            object.put("Accuracy", locationTrackingList.get(i).getAccuracy());
                            object.put("Note", locationTrackingList.get(i).getNote());
                            jsonArray.put(object);
                        }
                        datarequest.put("ListPLTracking", jsonArray);
                    }
                    Log.d("kquaaa", datarequest.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }
                String url = String.format(EndPoints.INSERT_TABLE_LOCATION_TRACKING);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // A rejection is logged as FULLT and ends the run through the
                                    // check-sync path.
                                    insertLoc("FULLT", "Upload locationtracking sai du lieu", "false");
                                    showDialogErrorSync("Upload Location");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                } else {
                                    insertLoc("SULLT", "Upload locationtracking thanh cong", "true");
                                    // Accepted: the sent points are flagged and updateLocation
                                    // continues the chain.
                                    updateLocation(locationTrackingList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        },
                        error -> {
                            // A network or server error is recorded as a failure of "Upload
                            // Location".
                            insertLoc("FULLT", "Upload locationtracking that bai", "false");
                            showDialogErrorSync("Upload Location");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No points: the counter moves to 30 and the chain goes to outlet photos.
            progress = 30;
            progressBar.setProgress(30);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getOutlet();
        }

    }

    /**
     * Flags each unsynced entry, matched on user, customer, company and session time; flag counts
     * those updates and is compared with the list size before the chain moves to 30 percent and
     * getOutlet.
     */
    private void updateLocation(List<LocationTracking> locationTrackingList) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < locationTrackingList.size(); i++) {
                // Entries already synced are skipped, as they were left out of the request.
                if (!locationTrackingList.get(i).isSync()) {
                    ContentValues values = new ContentValues();
                    values.put("IsSync", "true");
                    // All four values must match; a point with the same values as another shares
                    // its update.
                    long rowId = database.update("LocationTracking", values, "UserCode = ? AND CustCode = ? AND CpnyCode = ? AND SessionTime = ?",
                            new String[]{locationTrackingList.get(i).getUserCode(), locationTrackingList.get(i).getCustCode(),
                                    locationTrackingList.get(i).getCpnyCode(), locationTrackingList.get(i).getSessionTime()});
                    if (rowId == -1) {
                        insertLoc("FUDLT", "Update Status Sync LocationTracking that bai", "false");
                        showDialogErrorSync("Update Location");
                        // The first -1 reports the failure and stops the loop; the updates before
                        // it are still committed.
                        break;
                    } else {
                        Log.i("kqua", "Newly update LocationTracking row id: " + rowId);
                        flag++;
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // The next step runs only when flag equals the full list size.
        if (flag == locationTrackingList.size()) {
            insertLoc("SUDLT", "Update Status Sync LocationTracking thanh cong", "true");
            progress = 30;
            progressBar.setProgress(30);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getOutlet();
        }
    }

    //======================================================================================================================================
    //=============================================   OUTLET   =============================================================================
    private void getOutlet() {
        // getOutlet reads pending outlet photo records from the GetOutlet query resource into the
        // static list, inside an exclusive transaction, and passes them to UploadOutlet.
        try {
            outletPicsTrackingList.clear();
            database.beginTransaction();
            String query = String.format(getString(R.string.GetOutlet));
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String cpnyCode = cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode"));
                String userCode = cursor.getString(cursor.getColumnIndexOrThrow("UserCode"));
                String custCode = cursor.getString(cursor.getColumnIndexOrThrow("CustCode"));
                String visitDate = cursor.getString(cursor.getColumnIndexOrThrow("VisitDate"));
                String typeOfShoot = cursor.getString(cursor.getColumnIndexOrThrow("TypeOfShootID"));
                // The ImageName column is held as the record's image name; later steps match rows
                // and files by this value.
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("ImageName"));
                String sessionTime = cursor.getString(cursor.getColumnIndexOrThrow("SessionTime"));
                String note = cursor.getString(cursor.getColumnIndexOrThrow("Note"));
                String isClose = cursor.getString(cursor.getColumnIndexOrThrow("IsClose"));
                String reasonCode = cursor.getString(cursor.getColumnIndexOrThrow("ReasonCode"));
                OutletPicsTracking mOutletPicsTracking;
                // The constructor order is company, user, customer, visit date, shot type, image
                // name, session time, note, closed flag, reason code.
                mOutletPicsTracking = new OutletPicsTracking(cpnyCode, userCode, custCode, visitDate, typeOfShoot, imagePath, sessionTime,note,isClose,reasonCode);
                outletPicsTrackingList.add(mOutletPicsTracking);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction, with whatever was read.
        UploadOutlet(outletPicsTrackingList);

    }

    /**
     * Posts the photo records, not the image files, under ListPOPTracking; the files are sent
     * later by uploadImageBase64. An empty list skips to 40 percent and the display steps.
     */
    private void UploadOutlet(List<OutletPicsTracking> outletPicsTrackings) {
        if (outletPicsTrackings.size() > 0) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < outletPicsTrackings.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("CpnyCode", outletPicsTrackings.get(i).getCpnyCode());
                        object.put("SalesmanCode", outletPicsTrackings.get(i).getUserCode());
                        object.put("CustomerCode", outletPicsTrackings.get(i).getCustCode());
                        object.put("VisitDate", outletPicsTrackings.get(i).getVisitDate());
                        object.put("TypeOfShoot", outletPicsTrackings.get(i).getTypeOfShootID());
                        // Image carries the stored name only; the image content follows in the
                        // Base64 step.
                        object.put("Image", outletPicsTrackings.get(i).getImageName());
                        object.put("CaptureTime", outletPicsTrackings.get(i).getSessionTime());
                        object.put("Note", outletPicsTrackings.get(i).getNote());
                        // Status is always "N" in this request, whatever is stored.
                        object.put("Status", "N");
                        object.put("IsClose", outletPicsTrackings.get(i).getIsClose());
                        object.put("ReasonCode", outletPicsTrackings.get(i).getReasonCode());
                        jsonArray.put(object);
                        datarequest.put("ListPOPTracking", jsonArray);
                    }
                    Log.d("kquaaa", datarequest.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }
                String url = EndPoints.INSERT_TABLE_OUTLETTRACKING;
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // A rejection is logged as FULOL and ends the run through the
                                    // check-sync path.
                                    insertLoc("FULOL", "Upload Outlet sai du lieu", "false");
                                    showDialogErrorSync("Upload Outlet");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                } else {
                                    insertLoc("SULOL", "Upload Outlet thanh cong", "true");
                                    // Accepted: the records are flagged and updateIsSyncOutlet
                                    // continues the chain.
                                    updateIsSyncOutlet(outletPicsTrackings);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            insertLoc("FULOL", "Upload Outlet that bai", "false");
                            showDialogErrorSync("Upload Outlet");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No photo records: the counter moves to 40 and the chain goes to the display details.
            progress = 40;
            progressBar.setProgress(40);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getDisplayDetail();

        }
    }

    /**
     * Sets IsSync "true" on each sent record by ImageName; when every update returned something
     * other than -1 the chain moves to 40 percent and getDisplayDetail. IsSyncImage is not touched
     * here, so the file is still picked up by uploadImageBase64.
     */
    private void updateIsSyncOutlet(List<OutletPicsTracking> mOutletPicsTrackings) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < mOutletPicsTrackings.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("IsSync", "true");
                // Matched on ImageName, so several rows with the same name are all flagged by one
                // update.
                long rowId = database.update("OutletPicsTracking", values, "ImageName = ?", new String[]{mOutletPicsTrackings.get(i).getImageName()});
                if (rowId == -1) {
                    insertLoc("SUDOL", "Update IsSync Outlet that bai", "false");
                    showDialogErrorSync("Update IsSync Outlet");
                    // Stops at the first -1 after reporting it; the earlier updates are still
                    // committed.
                    break;
                } else {
                    Log.i("kqua", "Newly update OuletPicsTracking row id: " + rowId);
                    flag++;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Example: two records both updated give flag 2, equal to the size, so the chain
        // continues.
        if (flag == mOutletPicsTrackings.size()) {
            insertLoc("FUDOL", "Update IsSync Outlet thanh cong", "true");
            progress = 40;
            progressBar.setProgress(40);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getDisplayDetail();
        }
    }

    /**
     * Sends every image still marked unsent in four tables as Base64 in one request. Names resolve
     * to a content Uri above API 29 or to a file in one of two folders below it; unresolved names
     * are dropped. Afterwards it either skips to 95 percent, records a failure when offline, or
     * uploads and continues with loadItemSite.
     */
    private void uploadImageBase64() {
        List<JSONObject> listImage = getImageUploadInfo();
        if (listImage == null) {
            insertLoc("FULIM", "Upload Image that bai", "false");
            showDialogErrorSync("Upload Image Fail");
            return;
        }
        // Folder from ImageUtils.getFolderImages(false) with a trailing slash; the path below adds
        // one more before the name.
        String pathImages = ImageUtils.getFolderImages(false) + "/";
        List<File> files = new ArrayList<>();
        List<Uri> imageUriList = new ArrayList<>();
        List<String> imageNameList = new ArrayList<>();
        for (int i = 0; i < listImage.size(); i++) {
            String imageName = null;
            try {
                // A row without ImageName aborts with an unchecked exception.
                imageName = listImage.get(i).getString("ImageName");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            // Above API 29 each name is resolved through ImageUtils to a content Uri; a null Uri
            // marks the name as unresolved.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                Uri uri = ImageUtils.getUriFromFile(imageName, activity);
                if (uri != null) {
                    imageUriList.add(uri);
                } else {
                    imageNameList.add(imageName);
                }
            }else {
                // Each name is looked for in the first folder, then in the external one; a name
                // found in neither is dropped from listImage below, like a name without a Uri.
                File tempFile = new File(pathImages + "/" + imageName);
                if (tempFile.exists()) {
                    files.add(tempFile);
                }else{
                    File tempFile2 = new File(Environment.getExternalStorageDirectory() + "/ApolloDMSDH/Images" + "/" + imageName);
                    if (tempFile2.exists()) {
                        files.add(tempFile2);
                    } else {
                        imageNameList.add(imageName);
                    }
                }
            }
        }
        // After this, listImage and imageUriList (or files) must line up index by index, because
        // the decode loop pairs listImage.get(i) with imageUriList.get(i) (or files.get(i)). Only
        // the first entry whose name matches, ignoring case, is removed for each name without a
        // Uri or file.
        if (!imageNameList.isEmpty()) {
            // For each unresolved name, the inner loop stops after the first matching entry.
            for (String imageName : imageNameList) {
                for (int i = 0; i < listImage.size(); i++) {
                    try {
                        if (imageName.equalsIgnoreCase(listImage.get(i).getString("ImageName"))) {
                            listImage.remove(i);
                            break;
                        }
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        if (files.isEmpty() && imageUriList.isEmpty()) {
            // Reached also when every name failed to resolve, so missing files alone do not fail
            // the sync; their rows stay unsent.
            progress = 95;
            progressBar.setProgress(95);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            loadItemSite();
            return;
        }
        // The network is checked only once there is something to send.
        if (!isOnline()) {
            insertLoc("FULIM", "Upload Image that bai", "false");
            showDialogErrorSync("Upload Image Fail");
            return;
        }
        final JSONObject datarequest = new JSONObject();
        // The names of the images in this request: only their rows are flagged once it succeeds.
        final List<String> sentImageNames = new ArrayList<>();
        try {
            datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
            // Uses the user cached in onCreate, not a fresh SettingsMy read.
            datarequest.put("UserCode", user.getUserCode());
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < listImage.size(); i++) {
                JSONObject object = new JSONObject();
                String imageName = listImage.get(i).getString("ImageName");
                // Collected in the order sent, which is the order of listImage after the removals
                // above.
                sentImageNames.add(imageName);
                String base64 = "";
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Each bitmap is decoded in full and encoded before the request is built, so every
                // image of the batch is held as a Base64 string inside one JSON object.
                Bitmap bitmap = null;
                // This branch must match the one above: above API 29 decode by the Uri at index i,
                // otherwise the file at index i.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    // The content resolver comes from getContext(); decoding runs on the calling
                    // thread.
                    ImageDecoder.Source source = ImageDecoder.createSource(getContext().getContentResolver(), imageUriList.get(i));
                    bitmap = ImageDecoder.decodeBitmap(source);
                    base64 = ImageUtils.convertImageToBase64(bitmap);

                } else {
                    bitmap = BitmapFactory.decodeFile(files.get(i).getPath(), options);
                    base64 = ImageUtils.convertImageToBase64(bitmap);
                }
                object.put("Base64", base64);
                object.put("ImageName", imageName);
                // CustCode is the customer code collected with the name, from CustCode or
                // CustomerCode depending on the table.
                object.put("CustCode", listImage.get(i).getString("CustCode"));
                jsonArray.put(object);
            }
            datarequest.put("ListImageInfo", jsonArray);
            Log.d("kquaaa", datarequest.toString());
        } catch (JSONException | IOException e) {
            // A decode or JSON failure shows a toast with its message and returns; no failure
            // record is written and the dialog stays at its current step.
            MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, e.getMessage(), MsgUtils.ToastLength.SHORT);
            return;
        }
        String url = EndPoints.UPLOAD_IMAGE_BASE64;
        // This request is built without a fragment manager or access token, unlike the other
        // uploads here.
        final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                response -> {
                    try {
                        if (response.getString("Success").equalsIgnoreCase("false")) {
                            insertLoc("FULIM", "Upload Image that bai", "false");
                            showDialogErrorSync("Upload Image Fail");
                        } else {
                            // The image flags are set only after the server accepts the whole
                            // batch, and only on the rows of the images it carried. On any
                            // failure, and for an image left out for want of its file, they stay
                            // "false" and the image is collected again on the next run.
                            updateIsSyncImageTable("OutletPicsTracking", "true", sentImageNames);
                            updateIsSyncImageTable("POSMTracking", "true", sentImageNames);
                            updateIsSyncImageTable("DisplayTracking", "true", sentImageNames);
                            updateIsSyncTable("CustomerImage", "true", sentImageNames);
                            // Logged as SULIM once all four tables have been flagged.
                            insertLoc("SULIM", "Upload Image thanh cong", "true");
                            progress = 95;
                            progressBar.setProgress(95);
                            txtProcess.setText(String.valueOf(progress) + " %");
                            showDialog(progress);
                            // The last network step downloads the stock levels.
                            loadItemSite();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // A network or server error is logged as FULIM and ends the run through the
                    // check-sync path.
                    insertLoc("FULIM", "Upload Image that bai", "false");
                    showDialogErrorSync("Upload Image Fail");
                });
        jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        jsonRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
    }

    /**
     * Collects the name and customer code of every image still unsent: IsSyncImage 'false' in
     * OutletPicsTracking, POSMTracking and DisplayTracking, and IsSync 'false' in CustomerImage.
     * Entries keep that table order, and a failure returns the entries gathered so far.
     */
    private List<JSONObject> getImageUploadInfo() {
        List<JSONObject> imageNames = new ArrayList<>();
        try {
            database.beginTransactionNonExclusive();
            // The three tracking tables use IsSyncImage, which only the Base64 upload sets, not
            // the IsSync column of their record uploads.
            String query = "SELECT * FROM OutletPicsTracking WHERE IsSyncImage = 'false'";
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String imageName = cursor.getString(cursor.getColumnIndexOrThrow("ImageName"));
                String custCode = cursor.getString(cursor.getColumnIndexOrThrow("CustCode"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ImageName", imageName);
                jsonObject.put("CustCode", custCode);
                imageNames.add(jsonObject);
            }
            cursor.close();
            String query1 = "SELECT * FROM POSMTracking WHERE IsSyncImage = 'false'";
            Cursor cursor1 = database.rawQuery(query1, null);
            for (int i = 0; i < cursor1.getCount(); i++) {
                cursor1.moveToPosition(i);
                String imageName = cursor1.getString(cursor1.getColumnIndexOrThrow("ImageName"));
                String custCode = cursor1.getString(cursor1.getColumnIndexOrThrow("CustCode"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ImageName", imageName);
                jsonObject.put("CustCode", custCode);
                imageNames.add(jsonObject);
            }
            cursor1.close();
            String query2 = "SELECT * FROM DisplayTracking WHERE IsSyncImage = 'false'";
            Cursor cursor2 = database.rawQuery(query2, null);
            for (int i = 0; i < cursor2.getCount(); i++) {
                cursor2.moveToPosition(i);
                String imageName = cursor2.getString(cursor2.getColumnIndexOrThrow("ImageName"));
                String custCode = cursor2.getString(cursor2.getColumnIndexOrThrow("CustCode"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ImageName", imageName);
                jsonObject.put("CustCode", custCode);
                imageNames.add(jsonObject);
            }
            cursor2.close();
            // CustomerImage names its columns differently: Image and CustomerCode, both mapped
            // onto the same two keys.
            String query3 = "SELECT * FROM CustomerImage WHERE IsSync = 'false'";
            Cursor cursor3 = database.rawQuery(query3, null);
            for (int i = 0; i < cursor3.getCount(); i++) {
                cursor3.moveToPosition(i);
                String imageName = cursor3.getString(cursor3.getColumnIndexOrThrow("Image"));
                String custCode = cursor3.getString(cursor3.getColumnIndexOrThrow("CustomerCode"));
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("ImageName", imageName);
                jsonObject.put("CustCode", custCode);
                imageNames.add(jsonObject);
            }
            cursor3.close();
            // The reads change nothing, so committing only ends the transaction.
            database.setTransactionSuccessful();
        } catch (Throwable e) {
            // whatever was collected before the failure is still returned
        } finally {
            database.endTransaction();
        }
        return imageNames;
    }

    /**
     * Downloads current stock for the cached user and today's date. A non-empty list replaces the
     * whole ItemSite table; an empty list leaves the table as it is and finishes at 100 percent. A
     * failure writes two log rows and a failed check-sync named "Load ItemSite".
     */
    private void loadItemSite() {
        // The endpoint is formatted with the user code and the current day.
        String url = String.format(EndPoints.GET_ITEM_SITE, user.getUserCode(), Utils.getCurrentDay());
        final GsonRequest<ItemSiteResponse> mRequest = new GsonRequest<ItemSiteResponse>(Request.Method.GET, url, null, ItemSiteResponse.class,
                new Response.Listener<ItemSiteResponse>() {
                    @Override
                    public void onResponse(ItemSiteResponse response) {
                        // getList() must not be null; an empty list is the only no-data case
                        // handled.
                        if (!response.getList().isEmpty()) {
                            insertLoc("SLIS", "Load ItemSite thanh cong", "true");
                            // The delete commits on its own before the inserts start, so a later
                            // insert failure cannot bring the old rows back.
                            deleteItemSite();
                            insertItemSite(response.getList());
                        } else {
                            // Nothing to store: the counter reaches 100 and showDialog starts the
                            // success record.
                            progress = 100;
                            txtProcess.setText(String.valueOf(progress) + " %");
                            progressBar.setProgress(progress);
                            showDialog(progress);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Two log rows are written: the load failure and a no-connection entry.
                insertLoc("FLIS", "Load ItemSite that bai", "false");
                insertLoc("OFF", "Khong the ket noi internet", "false");
                showDialogErrorSync("Load ItemSite");
                // Uses getActivity() rather than the activity field for the error message.
                MsgUtils.logAndShowErrorMessage(getActivity(), error);
            }
        }, getFragmentManager(), null);
        mRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        mRequest.setShouldCache(false);
        // Queued under main_activity_requests, the other tag onStop cancels.
        MyApplication.getInstance().addToRequestQueue(mRequest, "main_activity_requests");
    }

    /**
     * Inserts the downloaded rows in one transaction and, on success, finishes the sync by setting
     * 100 percent, which starts the success record through showDialog.
     */
    private void insertItemSite(List<ItemSite> list) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (ItemSite itemSite : list) {
                ContentValues values = new ContentValues();
                values.put("CpnyCode", itemSite.getCpnyCode());
                values.put("ProductCode", itemSite.getProductCode());
                values.put("QtyAvail", itemSite.getQtyAvail());
                // Each row carries company, product and available quantity.
                long rowId = database.insert("ItemSite", null, values);
                if (rowId == -1) {
                    // Reported once, as a failure, below.
                    flag = 0;
                    break;
                } else {
                    flag++;
                    Log.i("kqua", "Newly inserted ItemSite row id: " + rowId);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            // The inserts are rolled back, so none of them counts.
            flag = 0;
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Reaching 100 % needs every row inserted; a failed insert or an exception reports the
        // step as failed, and only once.
        if (flag > 0) {
            // Logged as SIIS before the counter reaches 100.
            insertLoc("SIIS", "Insert ItemSite thành công", "true");
            progress = 100;
            txtProcess.setText(String.valueOf(progress) + " %");
            progressBar.setProgress(progress);
            showDialog(progress);
        }else {
            // Recorded as a failure of "Insert ItemSite" through the check-sync path.
            showDialogErrorSync("Insert ItemSite");
            insertLoc("FITS", "Insert ItemSite thất bại", "false");
        }
    }

    /**
     * Shows the server's message as it is; only its button continues, by refreshing the stock
     * table and returning to the order screen. No check-sync record is written on this path.
     */
    private void handleOutOfStockError(String message_code) {
        WarnDialog warnDialog = WarnDialog.newInstance("Thông báo", message_code, new PopupInterface() {
            @Override
            public void successDialog() {
            }

            @Override
            public void noOption() {
            }

            @Override
            public void yesOption() {
            }

            @Override
            public void warnDialog() {
                // The same message is passed on so navigateBackToOrder2 can read the product codes
                // from it.
                loadItemSiteAfterError(message_code);
            }
        });
        warnDialog.show(getFragmentManager(), "WarnDialog");
    }

    /**
     * Same download as loadItemSite, but every outcome ends in navigateBackToOrder2: with rows it
     * replaces the table first, with no rows or on error it goes straight back.
     */
    private void loadItemSiteAfterError(String message_code) {
        String url = String.format(EndPoints.GET_ITEM_SITE, user.getUserCode(), Utils.getCurrentDay());
        final GsonRequest<ItemSiteResponse> mRequest = new GsonRequest<ItemSiteResponse>(Request.Method.GET, url, null, ItemSiteResponse.class,
                response -> {
                    if (!response.getList().isEmpty()) {
                        // Old rows are removed before the new ones are written, as in
                        // loadItemSite.
                        deleteItemSite();
                        insertItemSiteAfterError(response.getList(), message_code);
                    } else {
                        // No rows: the stock table is left as it is.
                        navigateBackToOrder2(message_code);
                    }
                },
                error -> {
                    MsgUtils.logAndShowErrorMessage(activity, error);
                    // The error is shown, and the user still returns to the order screen.
                    navigateBackToOrder2(message_code);
                }, getFragmentManager(), null);
        mRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        mRequest.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(mRequest, "main_activity_requests");
    }

    /**
     * Insert results are not checked, and the return to the order screen sits in finally, so it
     * happens even after an exception.
     */
    private void insertItemSiteAfterError(List<ItemSite> list, String message_code) {
        try {
            database.beginTransactionNonExclusive();
            for (ItemSite itemSite : list) {
                ContentValues values = new ContentValues();
                values.put("CpnyCode", itemSite.getCpnyCode());
                values.put("ProductCode", itemSite.getProductCode());
                values.put("QtyAvail", itemSite.getQtyAvail());
                database.insert("ItemSite", null, values);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
            // Runs after endTransaction, once the rows are committed or rolled back.
            navigateBackToOrder2(message_code);
        }
    }

    /**
     * Removes the rejected products from the first cart held in GlobaDataHolder before reopening
     * the order screen. Example: a message ending in ": P01, P02" gives the codes "P01" and "P02"
     * after trimming, and every cart line with either product code, ignoring case, is removed. A
     * message without a colon leaves the cart unchanged.
     */
    private void navigateBackToOrder2(String message_code) {
        if (message_code.contains(":")) {
            // Everything after the first colon is taken as the product list.
            String productsString = message_code.substring(message_code.indexOf(":") + 1).trim();
            String[] products = productsString.split(",");
            // Only the first cart in the holder is changed, and only when there is one.
            if (GlobaDataHolder.getGlobaDataHolder().getShoppingList().size() > 0) {
                List<CartItemDetail> cartItemDetailList = GlobaDataHolder.getGlobaDataHolder().getShoppingList().get(0).getList();
                for (String product : products) {
                    product = product.trim();
                    for (int i = 0; i < cartItemDetailList.size(); i++) {
                        // Each cart line must have a product code, since it is compared ignoring
                        // case.
                        if (cartItemDetailList.get(i).getProductCode().equalsIgnoreCase(product)) {
                            cartItemDetailList.remove(i);
                            // Steps back so the line shifted into this index is also checked.
                            // Example: lines P01, P01, P03 with code P01 remove index 0, the
                            // second P01 moves to index 0 and is removed on the next pass.
                            i--;
                        }
                    }
                }
            }
        }
        // The sync dialog closes before the order screen opens; neither onSyncSuccess nor
        // onSyncFail is called on this path.
        dismiss();
        ((MainActivity) activity).onOrder2Selected(customer);
    }

    /**
     * Removes every ItemSite row in one transaction; a failure shows only a toast and the caller
     * carries on.
     */
    private void deleteItemSite() {
        try {
            database.beginTransactionNonExclusive();
            database.delete("ItemSite", null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Sets IsSyncImage on every row whose ImageName matches one of the names; names absent from
     * the table change nothing, so one name list can be applied to all three tracking tables.
     */
    private void updateIsSyncImageTable(String tableName, String value, List<String> imageNames) {
        try {
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("IsSyncImage", value);
            for (String imageName : imageNames) {
                // Update counts are not checked; a name with no row here is skipped without error.
                database.update(tableName, values, "ImageName = ?", new String[]{imageName});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    /** Flags the rows of the given images; the table names its image column Image (CustomerImage). */
    private void updateIsSyncTable(String tableName, String value, List<String> imageNames) {
        try {
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("IsSync", value);
            for (String imageName : imageNames) {
                // Matched on the Image column, the name this table uses for its image.
                database.update(tableName, values, "Image = ?", new String[]{imageName});
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    //======================================================================================================================================
    //=============================================   DISPLAY TRACKING   ===================================================================
    private void getDisplayDetail() {
        // Reads display details with the GetDisplayDetail query resource into a local list, not a
        // field, and passes it to uploadDisplayDetail.
        List<DisplayDetail> listDisplayDetail = new ArrayList<>();
        try {
            database.beginTransactionNonExclusive();
            String query6 = getString(R.string.GetDisplayDetail);
            Cursor cursor6 = database.rawQuery(query6, null);
            for (int i = 0; i < cursor6.getCount(); i++) {
                cursor6.moveToPosition(i);
                DisplayDetail displayDetail = new DisplayDetail();
                // Five fields per row, the same five that are sent.
                displayDetail.setCustCode(cursor6.getString(cursor6.getColumnIndexOrThrow("CustCode")));
                displayDetail.setDisplayBreakCode(cursor6.getString(cursor6.getColumnIndexOrThrow("DisplayBreakCode")));
                displayDetail.setDisplayCode(cursor6.getString(cursor6.getColumnIndexOrThrow("DisplayCode")));
                displayDetail.setStatus(cursor6.getString(cursor6.getColumnIndexOrThrow("Status")));
                displayDetail.setCpnyCode(cursor6.getString(cursor6.getColumnIndexOrThrow("CpnyCode")));
                listDisplayDetail.add(displayDetail);
            }
            database.setTransactionSuccessful();
            cursor6.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction, whatever happened in the read.
        uploadDisplayDetail(listDisplayDetail);
    }

    /**
     * Posts display details under ListDisplayCust. On success it sets 50 percent, flags the whole
     * DisplayDetail table through updateIsSync and goes on to display photos without a per-row
     * count; an empty list skips straight to 50 percent.
     */
    private void uploadDisplayDetail(List<DisplayDetail> listDisplayDetail) {
        if (listDisplayDetail.size() > 0) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < listDisplayDetail.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("DisplayCode", listDisplayDetail.get(i).getDisplayCode());
                        object.put("DisplayBreakCode", listDisplayDetail.get(i).getDisplayBreakCode());
                        object.put("CustCode", listDisplayDetail.get(i).getCustCode());
                        object.put("Status", listDisplayDetail.get(i).getStatus());
                        object.put("CpnyCode", listDisplayDetail.get(i).getCpnyCode());
                        jsonArray.put(object);
                        datarequest.put("ListDisplayCust", jsonArray);
                    }
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }
                String url = String.format(EndPoints.UPLOAD_DISPLAYDETAIL);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    showDialogErrorSync("Upload Display detail");
                                    // A rejection is logged as FUDD and ends the run through the
                                    // check-sync path.
                                    insertLoc("FUDD", "Sai du lieu", "false");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                } else {
                                    insertLoc("SUDD", "Upload Display detail thành công", "true");
                                    progress = 50;
                                    txtProcess.setText(String.valueOf(progress) + " %");
                                    progressBar.setProgress(progress);
                                    showDialog(progress);
                                    // updateIsSync has no where clause, so every DisplayDetail row
                                    // is flagged, not only those read.
                                    updateIsSync("DisplayDetail");
                                    // Runs whether or not the flag update above worked, since
                                    // updateIsSync reports failures only by toast.
                                    getDisplayImage();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        },
                        error -> {
                            // A network or server error is recorded as a failure of "Upload
                            // DisplayDetail".
                            showDialogErrorSync("Upload DisplayDetail");
                            insertLoc("FUDD", "Upload display that bai", "false");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No details: the counter moves to 50 and the chain goes to display photos.
            progress = 50;
            txtProcess.setText(String.valueOf(progress) + " %");
            progressBar.setProgress(progress);
            showDialog(progress);
            getDisplayImage();
        }
    }

    /**
     * Sets IsSync "true" on every row of the named table; a failure shows only a toast and the
     * caller goes on.
     */
    private void updateIsSync(String tableName) {
        try {
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("IsSync", "true");
            database.update(tableName, values, null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Reads pending display photo records from the GetDisplayTracking query resource, in an
     * exclusive transaction, and passes them to UploadDisplayTracking.
     */
    private void getDisplayImage() {
        try {
            displayTrackingList.clear();
            database.beginTransaction();
            String query = getString(R.string.GetDisplayTracking);
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String cpnyCode = cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode"));
                String userCode = cursor.getString(cursor.getColumnIndexOrThrow("UserCode"));
                String custCode = cursor.getString(cursor.getColumnIndexOrThrow("CustCode"));
                String visitDate = cursor.getString(cursor.getColumnIndexOrThrow("VisitDate"));
                String displayCode = cursor.getString(cursor.getColumnIndexOrThrow("DisplayCode"));
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("ImageName"));
                String sessionTime = cursor.getString(cursor.getColumnIndexOrThrow("SessionTime"));
                String qty = cursor.getString(cursor.getColumnIndexOrThrow("Qty"));
                String note = cursor.getString(cursor.getColumnIndexOrThrow("Note"));
                String displayBreakCode = cursor.getString(cursor.getColumnIndexOrThrow("DisplayBreakCode"));
                String status = cursor.getString(cursor.getColumnIndexOrThrow("Status"));
                DisplayTracking mDisplayTracking;
                // The constructor order is company, user, customer, display code, quantity, note,
                // image name, session time, status, visit date, break code.
                mDisplayTracking = new DisplayTracking(cpnyCode, userCode, custCode, displayCode,qty,note, imagePath, sessionTime,status,visitDate,displayBreakCode);
                displayTrackingList.add(mDisplayTracking);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction, with whatever was read.
        UploadDisplayTracking(displayTrackingList);
    }

    /**
     * Posts display photo records under ListDisplayTracking; an empty list skips to 60 percent and
     * POSM tracking.
     */
    private void UploadDisplayTracking(List<DisplayTracking> displayTrackingList) {
        if (displayTrackingList.size() > 0) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < displayTrackingList.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("CpnyCode", displayTrackingList.get(i).getCpnyCode());
                        object.put("SalesmanCode", displayTrackingList.get(i).getUserCode());
                        object.put("CustomerCode", displayTrackingList.get(i).getCustCode());
                        object.put("VisitDate", displayTrackingList.get(i).getVisitDate());
                        object.put("DisplayCode", displayTrackingList.get(i).getDisplayCode());
                        object.put("Image", displayTrackingList.get(i).getImageName());
                        // Mark is always 0 and Status always "N", whatever is stored.
                        object.put("Mark",0);
                        object.put("CaptureTime", displayTrackingList.get(i).getSessionTime());
                        object.put("Note", displayTrackingList.get(i).getNote());
                        object.put("DisplayBreakCode",displayTrackingList.get(i).getDisplayBreakCode());
                        object.put("Status","N");
                        object.put("Qty",displayTrackingList.get(i).getQty());
                        jsonArray.put(object);
                        datarequest.put("ListDisplayTracking", jsonArray);
                    }
                    Log.d("kquaaa", datarequest.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }
                String url = String.format(EndPoints.INSERT_TABLE_DISPLAYTRACKING);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // A rejection is logged as FULDT and ends the run through the
                                    // check-sync path.
                                    insertLoc("FULDT", "Upload DisplayTracking sai du lieu","false");
                                    showDialogErrorSync("Upload DisplayTracking");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                } else {
                                    insertLoc("SULDT", "Upload DisplayTracking thanh cong", "true");
                                    // Accepted: the records are flagged by image name and the
                                    // chain continues from there.
                                    updateIsSyncOutletDisplayTracking(displayTrackingList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        },
                        error -> {
                            insertLoc("FULDT", "Upload DisplayTracking that bai", "false");
                            showDialogErrorSync("Upload DisplayTracking");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No records: the counter moves to 60 and the chain goes to POSM tracking.
            progress = 60;
            progressBar.setProgress(60);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getPOSMTracking();
        }
    }

    /**
     * Sets IsSync "true" on each display record by ImageName; when every update returned something
     * other than -1 the chain moves to 60 percent and getPOSMTracking.
     */
    private void updateIsSyncOutletDisplayTracking(List<DisplayTracking> displayTrackings) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < displayTrackings.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("IsSync", "true");
                // Matched on ImageName, so rows sharing a name are flagged together.
                long rowId = database.update("DisplayTracking", values, "ImageName = ?", new String[]{displayTrackings.get(i).getImageName()});
                if (rowId == -1) {
                    insertLoc("SUDT", "Update IsSync DisplayTracking that bai", "false");
                    showDialogErrorSync("Update IsSync DisplayTracking");
                    // Stops after reporting the first -1; earlier updates are still committed.
                    break;
                }else {
                    Log.i("kqua", "Newly update DisplayTracking row id: " + rowId);
                    flag++;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // The next step runs only when flag equals the list size.
        if (flag == displayTrackings.size()){
            insertLoc("FUDDT", "Update IsSync DisplayTracking thanh cong", "true");
            progress = 60;
            progressBar.setProgress(60);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getPOSMTracking();
        }
    }

    /**
     * Reads pending POSM records from the GetPOSMTracking query resource, in an exclusive
     * transaction, and passes them to UploadMTracking.
     */
    private void getPOSMTracking() {
        try {
            posmTrackingList.clear();
            database.beginTransaction();
            String query = String.format(getString(R.string.GetPOSMTracking));
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String cpnyCode = cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode"));
                String userCode = cursor.getString(cursor.getColumnIndexOrThrow("UserCode"));
                String custCode = cursor.getString(cursor.getColumnIndexOrThrow("CustCode"));
                String visitDate = cursor.getString(cursor.getColumnIndexOrThrow("VisitDate"));
                String productCode = cursor.getString(cursor.getColumnIndexOrThrow("ProductCode"));
                String imagePath = cursor.getString(cursor.getColumnIndexOrThrow("ImageName"));
                String sessionTime = cursor.getString(cursor.getColumnIndexOrThrow("SessionTime"));
                String qty = cursor.getString(cursor.getColumnIndexOrThrow("Qty"));
                String position = cursor.getString(cursor.getColumnIndexOrThrow("Position"));
                String description = cursor.getString(cursor.getColumnIndexOrThrow("Description"));
                String status = cursor.getString(cursor.getColumnIndexOrThrow("Status"));
                POSMTracking mPosmTracking;
                // The constructor order is company, user, customer, product, quantity, image name,
                // session time, position, description, status, visit date.
                mPosmTracking = new POSMTracking(cpnyCode, userCode, custCode, productCode,qty, imagePath, sessionTime,position,description,status,visitDate);
                posmTrackingList.add(mPosmTracking);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction, with whatever was read.
        UploadMTracking(posmTrackingList);
    }

    /**
     * Posts POSM records under ListPOSMTracking; an empty list skips to 70 percent and the stock
     * counts.
     */
    private void UploadMTracking(List<POSMTracking> mPosmTracking) {
        if (!mPosmTracking.isEmpty()) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < mPosmTracking.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("CpnyCode", mPosmTracking.get(i).getCpnyCode());
                        object.put("SalesmanCode", mPosmTracking.get(i).getUserCode());
                        object.put("CustomerCode", mPosmTracking.get(i).getCustCode());
                        object.put("VisitDate", mPosmTracking.get(i).getVisitDate());
                        object.put("ProductCode", mPosmTracking.get(i).getProductCode());
                        object.put("Image", mPosmTracking.get(i).getImageName());
                        object.put("CaptureTime", mPosmTracking.get(i).getSessionTime());
                        object.put("Position", mPosmTracking.get(i).getPosition());
                        object.put("Description", mPosmTracking.get(i).getDescription());
                        // Status is always "N" in this request.
                        object.put("Status", "N");
                        object.put("Qty", mPosmTracking.get(i).getQty());
                        jsonArray.put(object);
                        datarequest.put("ListPOSMTracking", jsonArray);
                    }
                    Log.d("kquaaa", datarequest.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }
                String url = String.format(EndPoints.INSERT_TABLE_POSMTRACKING);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                try {
                                    if (response.getString("Success").equalsIgnoreCase("false")) {
                                        String message_code = response.getString("MessageCode");
                                        // A rejection is logged as FULPT and ends the run through
                                        // the check-sync path.
                                        insertLoc("FULPT", "Upload POSMTracking sai du lieu","false");
                                        showDialogErrorSync("Upload POSMTracking");
                                        MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                    } else {
                                        insertLoc("SULPT", "Upload POSMTracking thanh cong", "true");
                                        // Accepted: the records are flagged and
                                        // updateIsSyncOutletPOSMTracking continues the chain.
                                        updateIsSyncOutletPOSMTracking(mPosmTracking);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },
                        error -> {
                            insertLoc("FULPT", "Upload POSMTracking that bai", "false");
                            showDialogErrorSync("Upload POSMTracking");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No records: the counter moves to 70 and the chain goes to the stock counts.
            progress = 70;
            progressBar.setProgress(70);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getCountStock();
        }
    }

    /**
     * Sets IsSync "true" on each POSM record by ImageName; when every update returned something
     * other than -1 the chain moves to 70 percent and getCountStock.
     */
    private void updateIsSyncOutletPOSMTracking(List<POSMTracking> mPosmTracking) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < mPosmTracking.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("IsSync", "true");
                // Matched on ImageName, like the other photo tables.
                long rowId = database.update("POSMTracking", values, "ImageName = ?", new String[]{mPosmTracking.get(i).getImageName()});
                if (rowId == -1) {
                    insertLoc("SUDPT", "Update IsSync POSMTracking that bai", "false");
                    showDialogErrorSync("Update IsSync POSMTracking");
                    break;
                }else {
                    Log.i("kqua", "Newly update POSMTracking row id: " + rowId);
                    flag++;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // The next step runs only when flag equals the list size.
        if (flag == mPosmTracking.size()){
            insertLoc("FUDPT", "Update IsSync POSMTracking thanh cong", "true");
            progress = 70;
            progressBar.setProgress(70);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getCountStock();
        }
    }

    /**
     * Reads pending stock counts from the GetCountStockToUpload query resource, in an exclusive
     * transaction, and passes them to UploadOuletCountStock.
     */
    private void getCountStock() {
        try {
            outletCountStockList.clear();
            database.beginTransaction();
            String query = getString(R.string.GetCountStockToUpload);
            Cursor cursor = database.rawQuery(query, null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String cpnyCode = cursor.getString(cursor.getColumnIndexOrThrow("CpnyCode"));
                String userCode = cursor.getString(cursor.getColumnIndexOrThrow("UserCode"));
                String custCode = cursor.getString(cursor.getColumnIndexOrThrow("CustCode"));
                String productCode = cursor.getString(cursor.getColumnIndexOrThrow("ProductCode"));
                String visitDate = cursor.getString(cursor.getColumnIndexOrThrow("VisitDate"));
                String qty = cursor.getString(cursor.getColumnIndexOrThrow("Qty"));
                String note = cursor.getString(cursor.getColumnIndexOrThrow("Note"));
                String status = cursor.getString(cursor.getColumnIndexOrThrow("Status"));
                // OutletCountStock takes custCode before userCode, the reverse of the read order
                // above.
                OutletCountStock mOutletCountStock = new OutletCountStock(cpnyCode, custCode, userCode, productCode, qty,note, status, visitDate);
                outletCountStockList.add(mOutletCountStock);
            }
            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // Runs after the transaction, with whatever was read.
        UploadOuletCountStock(outletCountStockList);
    }


    /**
     * Posts stock counts under ListOCS; an empty list skips to 80 percent and the no-order visits.
     */
    private void UploadOuletCountStock(List<OutletCountStock> countStockList) {
        if (countStockList.size() > 0) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < countStockList.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("CpnyCode", countStockList.get(i).getCpnyCode());
                        object.put("SalesmanCode", countStockList.get(i).getUserCode());
                        object.put("CustomerCode", countStockList.get(i).getCustCode());
                        object.put("ProductCode", countStockList.get(i).getProductCode());
                        object.put("VisitDate", countStockList.get(i).getVisitDate());
                        object.put("Qty", countStockList.get(i).getQty());
                        // Note is always sent empty, although the column is read.
                        object.put("Note","");
                        object.put("Status", countStockList.get(i).getStatus());
                        jsonArray.put(object);
                        datarequest.put("ListOCS", jsonArray);
                    }
                    Log.d("kquaaa", datarequest.toString());

                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }

                String url = String.format(EndPoints.INSERT_OUTLET_COUNT_STOCK);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // A rejection is logged as FULOLCT and ends the run through
                                    // the check-sync path.
                                    insertLoc("FULOLCT", "Upload OuletCountStock sai du lieu","false");
                                    showDialogErrorSync("Upload OuletCountStock");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);

                                } else {
                                    insertLoc("SULOLCT", "Upload OuletCountStock thanh cong", "true");
                                    // Accepted: the counts are flagged on the calling thread and
                                    // the chain continues from there.
                                    startUpdateIssyncOuletCountStock(countStockList);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            insertLoc("FULOLCT", "Upload OuletCountStock that bai", "false");
                            showDialogErrorSync("Upload OuletCountStock");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No counts: the counter moves to 80 and the chain goes to the no-order visits.
            progress = 80;
            progressBar.setProgress(80);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getOMNoOrder();
        }

    }

    /**
     * Sets IsSync "true" for each sent count; when every update returned something other than -1
     * the chain moves to 80 percent and getOMNoOrder.
     */
    private void startUpdateIssyncOuletCountStock(List<OutletCountStock> countStockList) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < countStockList.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("IsSync", "true");
                // Rows are matched on CustCode alone, so each entry flags every OutletCountStock
                // row of that customer; two products of one customer update the same rows twice.
                long rowId = database.update("OutletCountStock", values, "CustCode = ?", new String[]{countStockList.get(i).getCustCode()});
                if (rowId == -1) {
                    insertLoc("SUDOLCT", "Update IsSync OutletCountStock that bai", "false");
                    showDialogErrorSync("Update IsSync OutletCountStock");
                    break;
                } else {
                    Log.i("kqua", "Newly update OutletCountStock row id: " + rowId);
                    flag++;
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // The next step runs only when flag equals the list size.
        if (flag == countStockList.size()) {
            insertLoc("FUDOLCT", "Update IsSync OuletCountStock thanh cong", "true");
            progress = 80;
            progressBar.setProgress(80);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            getOMNoOrder();
        }
    }

    /**
     * Reads pending no-order visits with the GetOM_NoOrder query resource and sets 90 percent
     * before the upload result is known; uploadOMNoOrder1 and updateIsSyncNoOrder set the same
     * value again.
     */
    private void getOMNoOrder() {
        listOmNoOrders.clear();
        try {
            database.beginTransactionNonExclusive();
            String query2 = getString(R.string.GetOM_NoOrder);
            Cursor cursor2 = database.rawQuery(query2, null);
            for (int i = 0; i < cursor2.getCount(); i++) {
                cursor2.moveToPosition(i);
                OM_NoOrder mOm_NoOrder = new OM_NoOrder();
                mOm_NoOrder.setNote(cursor2.getString(cursor2.getColumnIndexOrThrow("Note")));
                mOm_NoOrder.setCpnyCode(cursor2.getString(cursor2.getColumnIndexOrThrow("CpnyCode")));
                mOm_NoOrder.setSalesmanCode(cursor2.getString(cursor2.getColumnIndexOrThrow("SalesmanCode")));
                mOm_NoOrder.setCustomerCode(cursor2.getString(cursor2.getColumnIndexOrThrow("CustomerCode")));
                mOm_NoOrder.setVisitDate(cursor2.getString(cursor2.getColumnIndexOrThrow("VisitDate")));
                mOm_NoOrder.setReasonCode(cursor2.getString(cursor2.getColumnIndexOrThrow("ReasonCode")));
                mOm_NoOrder.setStatus(cursor2.getString(cursor2.getColumnIndexOrThrow("Status")));
                listOmNoOrders.add(mOm_NoOrder);
            }
            database.setTransactionSuccessful();
            cursor2.close();

        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
        } finally {
            database.endTransaction();
        }
        // Set after the read, whatever it returned, so the bar shows 90 during the upload.
        progress = 90;
        txtProcess.setText(String.valueOf(progress) + " %");
        progressBar.setProgress(progress);
        showDialog(progress);
        uploadOMNoOrder1(listOmNoOrders);

    }

    //======================================================================================================================================
    //=============================================   NO ORDER   =================================================================
    private void uploadOMNoOrder1(List<OM_NoOrder> listOmNoOrders) {
        // uploadOMNoOrder1 posts no-order visits under listOM_NoOrder; an empty list goes straight
        // on to the image upload, and with no active user nothing is sent.
        if (listOmNoOrders.size() > 0) {
            User user = SettingsMy.getActiveUser();
            if (user != null) {
                final JSONObject datarequest = new JSONObject();
                try {
                    datarequest.put("CreatedScreen", "android_" + Utils.getVersion(activity));
                    datarequest.put("UserCode", user.getUserCode());
                    JSONArray jsonArray = new JSONArray();
                    for (int i = 0; i < listOmNoOrders.size(); i++) {
                        JSONObject object = new JSONObject();
                        object.put("CpnyCode", listOmNoOrders.get(i).getCpnyCode());
                        object.put("SalesmanCode", listOmNoOrders.get(i).getSalesmanCode());
                        object.put("CustomerCode", listOmNoOrders.get(i).getCustomerCode());
                        object.put("VisitDate", listOmNoOrders.get(i).getVisitDate());
                        object.put("Note", listOmNoOrders.get(i).getNote());
                        object.put("ReasonCode", listOmNoOrders.get(i).getReasonCode());
                        object.put("Status", listOmNoOrders.get(i).getStatus());
                        jsonArray.put(object);
                        datarequest.put("listOM_NoOrder", jsonArray);
                    }
                    Log.d("kquaaa", datarequest.toString());
                } catch (JSONException e) {
                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_INTERNAL_ERROR, null, MsgUtils.ToastLength.SHORT);
                    return;
                }
                String url = String.format(EndPoints.UPLOAD_OM_NOORDER);
                final JsonRequest jsonRequest = new JsonRequest(Request.Method.POST, url, datarequest,
                        response -> {
                            try {
                                if (response.getString("Success").equalsIgnoreCase("false")) {
                                    String message_code = response.getString("MessageCode");
                                    // A rejection ends the run through the check-sync path as
                                    // "Upload OM_NoOrder".
                                    showDialogErrorSync("Upload OM_NoOrder");
                                    insertLoc("FULOMN", "Sai du lieu", "false");
                                    MsgUtils.showToast(activity, MsgUtils.TOAST_TYPE_MESSAGE, message_code, MsgUtils.ToastLength.LONG);
                                } else {
                                    insertLoc("SULOMN", "Upload OM_NoOrder thành công", "true");
                                    // Accepted: the visits are flagged and updateIsSyncNoOrder
                                    // continues the chain.
                                    updateIsSyncNoOrder(listOmNoOrders);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> {
                            showDialogErrorSync("Upload OM_NoOrder");
                            insertLoc("FULOMN", "Upload OM_NoOrder that bai", "false");
                            MsgUtils.logAndShowErrorMessage(activity, error);
                        }, getFragmentManager(), user.getAccessToken());
                jsonRequest.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
                jsonRequest.setShouldCache(false);
                MyApplication.getInstance().addToRequestQueue(jsonRequest, "product_requests");
            }
        } else {
            // No visits: the image upload follows at once, with the counter still at 90.
            progress = 90;
            txtProcess.setText(String.valueOf(progress) + " %");
            progressBar.setProgress(progress);
            showDialog(progress);
            uploadImageBase64();
        }

    }

    /**
     * Sets IsSync "true" on each sent visit; when every update returned something other than -1
     * the chain goes on to uploadImageBase64 at 90 percent.
     */
    private void updateIsSyncNoOrder(List<OM_NoOrder> listNoReaon) {
        int flag = 0;
        try {
            database.beginTransactionNonExclusive();
            for (int i = 0; i < listNoReaon.size(); i++) {
                ContentValues values = new ContentValues();
                values.put("IsSync", "true");
                // Rows are matched on each sent row's own VisitDate, so a no-order of an earlier
                // day is marked too.
                long rowId = database.update("OMNoOrder", values, "CpnyCode = ? AND SalesmanCode = ? AND CustomerCode = ? AND VisitDate = ?",
                        new String[]{listNoReaon.get(i).getCpnyCode(), listNoReaon.get(i).getSalesmanCode(),
                                listNoReaon.get(i).getCustomerCode(), listNoReaon.get(i).getVisitDate()});
                if (rowId == -1) {
                    insertLoc("FUDOMN", "Update IsSync OMNoOrder that bai", "false");
                    showDialogErrorSync("Update IsSync OMNoOrder");
                    // Stops after reporting the first -1; earlier updates are still committed.
                    break;
                } else {
                    flag++;
                    Log.i("kqua", "Newly update OMNoOrder row id: " + rowId);
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
        // The next step runs only when flag equals the list size.
        if (flag == listNoReaon.size()) {
            insertLoc("FUDOMN", "Update IsSync OMNoOrder thanh cong", "true");
            progress = 90;
            progressBar.setProgress(90);
            txtProcess.setText(String.valueOf(progress) + " %");
            showDialog(progress);
            uploadImageBase64();
        }
    }

    /**
     * Entry point of the upload chain; startDate is set first so the OM_CheckSync row carries the
     * time the run began.
     */
    private void SyncData() {
        startDate = Utils.getDay();
        Checkversion();
    }

    /**
     * Appends one row to the Log table for a step outcome: type code, text, current time and the
     * given IsSync value. CustCode holds the active user's code and IMEINbr is always "1". A
     * failed insert is treated as a step failure named "Insert Log".
     */
    private void insertLoc(String Logtype, String descr, String isSync) {
        String logTime = Utils.getDay();
        // Needs an active user; the user code fills the CustCode column.
        String custCode = SettingsMy.getActiveUser().getUserCode();
        try {
            database.beginTransactionNonExclusive();
            ContentValues contentValues = new ContentValues();
            contentValues.put("CustCode", custCode);
            contentValues.put("LogType", Logtype);
            contentValues.put("Descr", descr);
            contentValues.put("LogTime", logTime);
            contentValues.put("IMEINbr", "1");
            contentValues.put("IsSync", isSync);
            long rowId = database.insert("Log", null, contentValues);
            if (rowId != -1) {
                Log.i("kqua", "Newly inserted Log row id: " + rowId);

            } else {
                // A failed log insert goes through showDialogErrorSync like any step failure.
                showDialogErrorSync("Insert Log");
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Toast.makeText(activity, e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * True when an active network exists and is connected or connecting; called only before the
     * image upload.
     */
    public boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }


    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Both queue tags used in this class, product_requests and main_activity_requests, are handed
     * to cancelPendingRequests when the fragment stops.
     */
    @Override
    public void onStop() {
        MyApplication.getInstance().cancelPendingRequests("main_activity_requests");
        MyApplication.getInstance().cancelPendingRequests("product_requests");
        super.onStop();
    }


}
