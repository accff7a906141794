/*
 * Shows today's KPI report rows from the local database dmsapollo.db in a RecyclerView.
 * onCreateView binds the views with ButterKnife and then runs three steps in order: initView opens
 * the database and sets up the list, setData puts the current date on the checkbox, and
 * getKPI_Report reads the rows and sets the adapter. The fragment also hides the add-customer item
 * in the host menu.
 */
package com.evroro.dmsapollodh.ux.fragment.report_kpi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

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

public class KPIFragment extends Fragment {

    /**
     * Both public fields are filled by KPIFragment_ViewBinding when ButterKnife.bind runs.
     */
    @BindView(R.id.recycleview_kpi_report)
    public RecyclerView recyclerViewKPI_Report;
    @BindView(R.id.cb_start_to_current)
    public CheckBox cbStartToCurrent;
    private KPI_ReportRecycleviewAdapter adapter;
    private List<KPI_Report> lstKPI_Report;
    private SQLiteDatabase database;

    public KPIFragment() {
    }

    public static KPIFragment newInstance() {
        KPIFragment fragment = new KPIFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_kpi, container, false);
        // Binding must come first, since initView and setData use the recycler view and checkbox.
        ButterKnife.bind(this, view);

        initView(view);
        setData();
        // Needs database and lstKPI_Report, which are created in initView.
        getKPI_Report();
        return view;
    }

    private void initView(View view) {
        lstKPI_Report = new ArrayList<>();
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerViewKPI_Report.setLayoutManager(layoutManager);
        recyclerViewKPI_Report.setItemAnimator(new DefaultItemAnimator());
        recyclerViewKPI_Report.setHasFixedSize(true);
        recyclerViewKPI_Report.setNestedScrollingEnabled(false);
        cbStartToCurrent.setChecked(true);
    }

    /**
     * strftime turns CurrentDay into year-month-day, so rows match only when Utils.getCurrentDay
     * returns the same form. Casting SortNbr to INT sorts "9" before "10", where text order would
     * put "10" first.
     */
    private void getKPI_Report() {
        try {
            database.beginTransactionNonExclusive();
            Cursor csr = database.rawQuery("SELECT * FROM KPI_Report " +
                    "WHERE strftime('%Y-%m-%d', CurrentDay) ='" + Utils.getCurrentDay() + "' " +
                    "ORDER BY CAST(SortNbr AS INT) ASC", null);
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                KPI_Report kpi_report = new KPI_Report();
                kpi_report.setKpiCode(csr.getString(csr.getColumnIndex("KPICode")));
                kpi_report.setDescr(csr.getString(csr.getColumnIndex("Descr")));
                kpi_report.setSortNbr(csr.getString(csr.getColumnIndex("SortNbr")));
                kpi_report.setTarget(csr.getString(csr.getColumnIndex("Target")));
                kpi_report.setProcess(csr.getString(csr.getColumnIndex("Process")));
                lstKPI_Report.add(kpi_report);
            }
            // After an exception this is skipped, so endTransaction in finally rolls back. The
            // adapter is still built from whatever rows were added before the failure.
            database.setTransactionSuccessful();
            csr.close();
        } catch (Exception ex) {
            Log.d("project", ex.getMessage());
        } finally {
            database.endTransaction();
        }
        adapter = new KPI_ReportRecycleviewAdapter(getActivity(), lstKPI_Report, "LK");
        adapter.notifyDataSetChanged();
        recyclerViewKPI_Report.setAdapter(adapter);
    }

    private void setData() {
        cbStartToCurrent.setText("Lũy kế đến " + Utils.getCurrentDayVN());
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs because onCreate called setHasOptionsMenu(true); the add-customer action stays
        // hidden while this fragment is shown.
        menu.findItem(R.id.action_add_customer).setVisible(false);
    }
}
