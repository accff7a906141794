/*
 * Lists the sell-out quantity report. On each view creation it binds the RecyclerView through
 * ButterKnife and opens the app's SQLite database. It then reads every row of the ReportSellOut
 * table into KPI_Report items and hands the list to a KPI_ReportRecycleviewAdapter. Each item
 * holds the product name plus the previous and current quantity as raw strings. The query runs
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
import com.evroro.dmsapollodh.ux.adapter.KPI_ReportRecycleviewAdapter;

import java.util.ArrayList;
import java.util.List;

public class ReportSellOutQuantityFragment extends Fragment {
    private KPI_ReportRecycleviewAdapter adapter;
    private SQLiteDatabase database;
    /**
     * Recreated empty by initView on every onCreateView, so returning to this screen does not
     * append the rows a second time.
     */
    private List<KPI_Report> lstQuantity;

    @BindView(R.id.recycleview_selloutQty_overview)
    public RecyclerView recyclerViewQuantity_Report;
    public ReportSellOutQuantityFragment() {
    }

    public static ReportSellOutQuantityFragment newInstance() {
        ReportSellOutQuantityFragment fragment = new ReportSellOutQuantityFragment();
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
        View view = inflater.inflate(R.layout.fragment_report_sellout_quantity, container, false);
        // Must run before initView, which configures recyclerViewQuantity_Report; that field stays
        // null until the binding assigns it.
        ButterKnife.bind(this, view);

        initView(view);
        getSellOutQuantity_Report();
        return view;
    }

    private void initView(View view){
        lstQuantity = new ArrayList<>();
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerViewQuantity_Report.setLayoutManager(layoutManager);
        recyclerViewQuantity_Report.setItemAnimator(new DefaultItemAnimator());
        // setHasFixedSize declares that item changes do not change the RecyclerView's own size,
        // and nested scrolling is turned off so the list does not dispatch nested scroll events to
        // a parent.
        recyclerViewQuantity_Report.setHasFixedSize(true);
        recyclerViewQuantity_Report.setNestedScrollingEnabled(false);
    }
    private void getSellOutQuantity_Report() {
        try {
            // endTransaction in the finally block ends this transaction even when reading throws.
            database.beginTransactionNonExclusive();
            Cursor cursor = database.rawQuery("SELECT * FROM ReportSellOut", null);
            // Rows are visited by absolute position from 0 to count-1. An empty table gives count
            // 0, so the list stays empty and the adapter shows no rows.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                KPI_Report report = new KPI_Report();
                // getColumnIndexOrThrow throws IllegalArgumentException for a missing column; the
                // catch logs it, and rows added before the failure stay in the list. Example: a
                // row with ProductName A, PrevQuantity 12 and CurQuantity 15 becomes descr A,
                // target "12", process "15".
                report.setDescr(cursor.getString(cursor.getColumnIndexOrThrow("ProductName")));
                report.setTarget(cursor.getString(cursor.getColumnIndexOrThrow("PrevQuantity")));
                report.setProcess(cursor.getString(cursor.getColumnIndexOrThrow("CurQuantity")));
                lstQuantity.add(report);
            }

            database.setTransactionSuccessful();
            cursor.close();
        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            database.endTransaction();
        }

        // display to screen
        adapter = new KPI_ReportRecycleviewAdapter(getActivity(), lstQuantity, "LK");
        // The adapter is built even after a failed read, so the screen shows whatever rows were
        // collected; "LK" is passed as its third argument.
        adapter.notifyDataSetChanged();
        recyclerViewQuantity_Report.setAdapter(adapter);
    }
}
