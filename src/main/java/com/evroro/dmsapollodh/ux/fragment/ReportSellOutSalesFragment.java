/*
 * Lists the sell-out sales report. On each view creation it binds the RecyclerView through
 * ButterKnife and opens the app's SQLite database. It then reads the ReportSellOut table, keeping
 * only products with nonzero previous or current sales. Both sales values are formatted as
 * currency strings before the list goes to a KPI_ReportRecycleviewAdapter. The query runs
 * synchronously inside onCreateView.
 */
package com.evroro.dmsapollodh.ux.fragment;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.KPI_Report;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.adapter.KPI_ReportRecycleviewAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportSellOutSalesFragment extends Fragment {
    private KPI_ReportRecycleviewAdapter adapter;
    private SQLiteDatabase database;
    /**
     * Recreated empty by initView on every onCreateView, so rows are not duplicated when the view
     * is rebuilt.
     */
    private List<KPI_Report> lstSales;

    @BindView(R.id.recycleview_selloutSales_overview)
    public RecyclerView recyclerViewSellOutSales_Report;
    public ReportSellOutSalesFragment() {
    }

    public static ReportSellOutSalesFragment newInstance() {
        ReportSellOutSalesFragment fragment = new ReportSellOutSalesFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report_sellout_sales, container, false);
        // Has to come before initView, which uses recyclerViewSellOutSales_Report; that field is
        // null until the binding sets it.
        ButterKnife.bind(this, view);

        initView(view);
        getSellOutSales_Report();
        return view;
    }

    private void initView(View view){
        lstSales = new ArrayList<>();
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerViewSellOutSales_Report.setLayoutManager(layoutManager);
        recyclerViewSellOutSales_Report.setItemAnimator(new DefaultItemAnimator());
        recyclerViewSellOutSales_Report.setHasFixedSize(true);
        recyclerViewSellOutSales_Report.setNestedScrollingEnabled(false);
    }
    private void getSellOutSales_Report() {
        // Declared outside the try so the finally block can close it whether the loop finished or
        // threw.
        Cursor cursor = null;
        try {
            database.beginTransactionNonExclusive();
            cursor = database.rawQuery("SELECT * FROM ReportSellOut", null);
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                KPI_Report report = new KPI_Report();
                // Rows where both PrevSales and CurSales read as 0 are skipped. Example: Prev 0
                // with Cur 250000 is kept, while Prev 0 with Cur 0 is dropped. getColumnIndex
                // returns -1 for a missing column, and reading index -1 throws, which ends the
                // loop through the catch.
                if (cursor.getInt(cursor.getColumnIndex("PrevSales")) != 0 || cursor.getInt(cursor.getColumnIndex("CurSales")) != 0) {
                    report.setDescr(cursor.getString(cursor.getColumnIndex("ProductName")));
                    // The stored text is parsed to a double, formatted by Utils.currencyToString
                    // and given a currency suffix. A non-numeric value makes parseDouble throw
                    // NumberFormatException, and rows added before it stay in the list.
                    report.setTarget(Utils.currencyToString(Double.parseDouble(cursor.getString(cursor.getColumnIndex("PrevSales")))) + " đ");
                    report.setProcess(Utils.currencyToString(Double.parseDouble(cursor.getString(cursor.getColumnIndex("CurSales")))) + " đ");
                    lstSales.add(report);
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            // Always closes the cursor and ends the transaction. Only reads happen here, so
            // nothing is rolled back.
            if (cursor != null) {
                cursor.close();
            }
            database.endTransaction();
        }

        // display to screen
        adapter = new KPI_ReportRecycleviewAdapter(getActivity(), lstSales,"SO");
        // Built even when the read failed, so the screen shows the rows gathered so far; "SO" is
        // the third argument, where the quantity screen passes "LK".
        adapter.notifyDataSetChanged();
        recyclerViewSellOutSales_Report.setAdapter(adapter);
    }
}
