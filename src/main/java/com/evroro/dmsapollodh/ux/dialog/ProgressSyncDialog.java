/*
 * onCreateView opens the database, stamps the start time, fills the step list and calls
 * runStep(0). From then on, control passes from each response back into runStep with the next
 * index, so only one request is in flight and the tables come down in list order. writeTable
 * checks every key and column against the schema through columns before deleting or inserting, and
 * undoes a whole step on any failure. finish is the single exit, reached after the last step or at
 * the first failure. onStop cancels whatever request is still queued under TAG_REQUEST.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.android.volley.Request;
import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.MyApplication;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.api.EndPoints;
import com.evroro.dmsapollodh.api.GsonRequest;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import timber.log.Timber;

/**
 * The download sync: brings the company's data down into the app's tables, one table after the
 * other. Each step GETs its EndPoints URL with the user's token and replaces that table's rows
 * with the answer in one transaction; the next step starts from inside the response listener.
 * Any failed step, or the end, writes one OM_CheckSync row as ProgressSyncOrderDialog does
 * (Status "true", or "false" with the step's name) and shows the result dialog; closing it
 * reports onSyncSuccess or onSyncFail.
 */
public class ProgressSyncDialog extends DialogFragment {

    /**
     * Shared by every step's request so that onStop can cancel the one still queued.
     */
    private static final String TAG_REQUEST = "product_requests";

    private SyncInterface syncInterface;
    private User user;
    /**
     * Opened in onCreateView and used by writeTable, columns and finish.
     */
    private SQLiteDatabase database;
    private TextView txtProcess;
    private RoundCornerProgressBar progressBar;
    /**
     * Set from Utils.getDay() when the view is built and stored as StartSync; EndSync is taken in
     * finish.
     */
    private String startDate = "";
    /** Each step: the table it fills and the URL it reads. */
    private final List<String[]> steps = new ArrayList<>();

    public static ProgressSyncDialog newInstance(SyncInterface syncInterface) {
        ProgressSyncDialog dialog = new ProgressSyncDialog();
        dialog.setArguments(new Bundle());
        dialog.syncInterface = syncInterface;
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.mydialog1);
        // Keeps the screen on while the downloads run. The flag goes on the activity's window, not
        // the dialog's.
        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Read once; its codes and access token serve every step and finish.
        user = SettingsMy.getActiveUser();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            Window window = dialog.getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(R.style.dialogFragmentAnimation);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back is swallowed, so a sync is not left with some tables new and others old.
        return new Dialog(requireActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Không thể thoát khi đang đông bộ dữ liệu", MsgUtils.ToastLength.SHORT);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sync_progress, parent, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        txtProcess = view.findViewById(R.id.txt_process);
        progressBar = view.findViewById(R.id.progress);
        database = Database.initDatabase(requireActivity(), "dmsapollo.db");
        startDate = Utils.getDay();
        buildSteps();
        // Starts the chain with the first table.
        runStep(0);
        return view;
    }

    /**
     * The order of these calls is the order of download. URLs with placeholders are filled with
     * the user code, company code or today's date from Utils.getCurrentDay(), and the others are
     * used as they stand; 31 steps in all.
     */
    private void buildSteps() {
        String code = user.getUserCode();
        String cpny = user.getCpnyCode();
        String today = Utils.getCurrentDay();
        add("Configuration", EndPoints.GET_CONFIGURATION);
        add("SalesRoute", EndPoints.LIST_ROUTE);
        add("RouteDetail", String.format(EndPoints.LIST_ROUTE_DETAIL, code, today));
        add("Customer", String.format(EndPoints.GET_TABLE_CUSTOMER, code));
        add("CustomerDistance", String.format(EndPoints.GET_TABLE_CUSTOMER_DISTANCE, code, cpny));
        add("OM_Frequency", EndPoints.GET_FREQUENCY);
        add("Product", EndPoints.GET_LIST_PRODUCT);
        add("SalesPrice", String.format(EndPoints.GET_TABLE_SALE_PRICE, code));
        add("SalesPriceApplyFor", EndPoints.GET_TABLE_SALE_PRICE_APPLYFOR);
        add("UnitConversion", EndPoints.GET_UNIT_CONVERSION);
        add("Tax", EndPoints.GET_TAX);
        add("WhseLoc", EndPoints.GET_WHSELOC);
        add("Reason", EndPoints.GET_TABLE_REASON);
        add("TypeOfShoot", EndPoints.GET_TYPE_SHOOT);
        add("Discount", EndPoints.GET_TABLE_DISCOUNT);
        add("DiscSeq", EndPoints.GET_TABLE_SEQUENSE);
        add("DiscItem", EndPoints.GET_TABLE_DISC_ITEMS);
        add("DiscItemClass", EndPoints.GET_TABLE_DISC_ITEMS_CLASS);
        add("DiscCust", EndPoints.GET_TABLE_DISC_CUST);
        add("DiscCustClass", EndPoints.GET_TABLE_DISC_CUST_CLASS);
        add("DiscCpny", EndPoints.GET_TABLE_DISC_COMPANY);
        add("OM_DiscSeq_Opt", EndPoints.GET_OM_DiscSeq_Opt);
        add("DisplayHeader", String.format(EndPoints.GET_TABLE_DISPLAY_HEADER, cpny));
        add("DisplayBreak", String.format(EndPoints.GET_TABLE_DISPLAY_DETAIL, cpny));
        add("OM_DisplaySalesman", String.format(EndPoints.GET_OM_DisplaySalesman, code));
        add("Notice", String.format(EndPoints.NOTIFICATION, code, today));
        add("KPI_Overview", String.format(EndPoints.LOAD_KPI_OVERVIEW, code, today));
        add("KPI_Report", String.format(EndPoints.LOAD_KPI_REPORT, code, today));
        add("DayOfWork", String.format(EndPoints.LOAD_DAYOFWORK, today));
        add("ReportSellOut", String.format(EndPoints.GET_REPORTSELLOUT, code));
        add("ItemSite", String.format(EndPoints.GET_ITEM_SITE, code, today));
    }

    private void add(String table, String url) {
        steps.add(new String[]{table, url});
    }

    /**
     * index is the step to run. An index equal to steps.size() means every table was written, so
     * finish reports success. isAdded stops the chain once the fragment is detached.
     */
    private void runStep(final int index) {
        if (!isAdded()) return;
        if (index == steps.size()) {
            finish("true", "");
            return;
        }
        final String table = steps.get(index)[0];
        GsonRequest<JsonElement> request = new GsonRequest<>(Request.Method.GET, steps.get(index)[1], null,
                JsonElement.class,
                response -> {
                    if (!isAdded()) return;
                    if (writeTable(table, response)) {
                        // Integer percent of steps done, rounded down. With 31 steps, finishing
                        // index 0 gives 1 * 100 / 31 = 3, index 15 gives 16 * 100 / 31 = 51, and
                        // the last step gives 100.
                        int progress = (index + 1) * 100 / steps.size();
                        progressBar.setProgress(progress);
                        txtProcess.setText(progress + " %");
                        // The next request starts only here, after this table has been committed.
                        runStep(index + 1);
                    } else {
                        finish("false", "Download " + table);
                    }
                },
                error -> {
                    if (!isAdded()) return;
                    // A network or HTTP error ends the sync at this step; later tables are not
                    // downloaded and keep their old rows.
                    MsgUtils.logAndShowErrorMessage(getActivity(), error);
                    finish("false", "Download " + table);
                }, getFragmentManager(), user.getAccessToken());
        // Retries follow the app's default policy, and caching is off so each sync reads fresh
        // data.
        request.setRetryPolicy(MyApplication.getDefaultRetryPolicy());
        request.setShouldCache(false);
        MyApplication.getInstance().addToRequestQueue(request, TAG_REQUEST);
    }

    /**
     * Replaces the table's rows with the answer, in one transaction. The answer is the list of
     * rows, or an object whose lists are the rows of the table each key names (a key that is no
     * table, such as "List", means this step's table). Keys that are not columns are skipped.
     */
    private boolean writeTable(String table, JsonElement answer) {
        // Parallel lists: entry t of lists holds the rows for entry t of tables.
        List<String> tables = new ArrayList<>();
        List<JsonArray> lists = new ArrayList<>();
        if (answer != null && answer.isJsonArray()) {
            tables.add(table);
            lists.add(answer.getAsJsonArray());
        } else if (answer != null && answer.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : answer.getAsJsonObject().entrySet()) {
                // Non-array values such as counts are ignored, so {"List":[...],"Total":5} gives a
                // single entry for this step's table.
                if (!e.getValue().isJsonArray()) continue;
                tables.add(columns(e.getKey()).isEmpty() ? table : e.getKey());
                lists.add(e.getValue().getAsJsonArray());
            }
        }
        // An answer with no list at all fails the step; that covers null, a primitive, or an
        // object without arrays. An empty list does not fail: the table is cleared and left empty.
        if (tables.isEmpty()) return false;
        try {
            database.beginTransactionNonExclusive();
            for (int t = 0; t < tables.size(); t++) {
                Set<String> columns = columns(tables.get(t));
                // Returning inside the transaction skips setTransactionSuccessful, so the finally
                // rolls back every delete and insert of this step, including tables already
                // rewritten in it.
                if (columns.isEmpty()) return false;
                // Brackets quote the name as an SQLite identifier; the rows are deleted only after
                // the table is known to exist.
                database.delete("[" + tables.get(t) + "]", null, null);
                for (JsonElement element : lists.get(t)) {
                    ContentValues values = new ContentValues();
                    // A row that is not a JSON object throws here, and the catch turns that into a
                    // failed step.
                    for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                        // Keys are matched to columns without regard to case but written as the
                        // server sent them, which SQLite accepts because column names are
                        // case-insensitive.
                        if (!columns.contains(e.getKey().toLowerCase())) continue;
                        JsonElement v = e.getValue();
                        if (v.isJsonNull()) {
                            values.putNull(e.getKey());
                        } else if (v.isJsonPrimitive()) {
                            values.put(e.getKey(), v.getAsString());
                        }
                    }
                    // insert returns -1 when a row is rejected, and one rejected row fails the
                    // whole step.
                    if (database.insert("[" + tables.get(t) + "]", null, values) == -1) return false;
                }
                Timber.d("Download %s: %d rows", tables.get(t), lists.get(t).size());
            }
            database.setTransactionSuccessful();
            return true;
        } catch (RuntimeException e) {
            Timber.e(e, "Download %s", table);
            return false;
        } finally {
            // inTransaction guards the end call in case beginTransactionNonExclusive itself threw.
            if (database.inTransaction()) database.endTransaction();
        }
    }

    /** The table's column names in lower case; empty when there is no such table. */
    private Set<String> columns(String table) {
        Set<String> columns = new HashSet<>();
        try (Cursor cursor = database.rawQuery("PRAGMA table_info([" + table + "])", null)) {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase());
            }
        }
        return columns;
    }

    /**
     * Writes the OM_CheckSync row of this run, then shows the result. A successful row today is
     * what lets ListCustomerFragment check in.
     */
    private void finish(String status, String step) {
        // Reached from response callbacks, so it checks attachment before it touches the activity
        // or the fragment manager.
        if (!isAdded()) return;
        ContentValues values = new ContentValues();
        values.put("CpnyCode", user.getCpnyCode());
        values.put("SalesmanCode", user.getUserCode());
        values.put("StartSync", startDate);
        values.put("EndSync", Utils.getDay());
        values.put("Status", status);
        values.put("Message", step);
        values.put("NetworkStatus", Utils.checkNetworkStatus(getActivity()));
        values.put("Lat", GlobaDataHolder.lat);
        values.put("Lng", GlobaDataHolder.lng);
        values.put("Version", Utils.getVersion(getActivity()));
        values.put("IsSync", "false");
        // The row is written before either dialog appears, on success and failure alike, always
        // with IsSync "false".
        database.insert("OM_CheckSync", null, values);
        // status is one of the two literals passed by runStep, so equals is enough to choose the
        // dialog.
        if (status.equals("true")) {
            SuccessDialog.newInstance("Đồng bộ dữ liệu thành công", new PopupInterface() {
                @Override
                public void successDialog() {
                    // This dialog stays open behind the result dialog; it is dismissed, and the
                    // caller told, only when the user closes that dialog.
                    dismiss();
                    syncInterface.onSyncSuccess();
                }

                @Override
                public void noOption() {
                }

                @Override
                public void yesOption() {
                }

                @Override
                public void warnDialog() {
                }
            }).show(getFragmentManager(), "SuccessDialog");
        } else {
            WarnDialog.newInstance("Đồng bộ thất bại", "Quá trình đồng bộ \"" + step + "\" bị lỗi", new PopupInterface() {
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
                    dismiss();
                    syncInterface.onSyncFail();
                }
            }).show(getFragmentManager(), "WarnDialog");
        }
    }

    @Override
    public void onStop() {
        // Runs on dismiss as well as when the screen goes to the background. Volley does not
        // deliver a cancelled request, so the chain stops without reaching finish and no
        // OM_CheckSync row is written.
        MyApplication.getInstance().cancelPendingRequests(TAG_REQUEST);
        super.onStop();
    }
}
