/*
 * Shows today's KPI report from two tables the sync filled. The first is a working-day line with a
 * progress bar from DayOfWork. The second is a list of KPI rows from KPI_Overview. onCreateView
 * opens the database into a field, then fills the day line and the list in turn. Both queries keep
 * only rows whose CurrentDay falls on Utils.getCurrentDay(). A query that fails is logged, and the
 * screen shows defaults or an empty list instead.
 */
package com.evroro.dmsapollodh.ux.fragment.report_kpi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * "Thống kê chung" of the KPI report: today's working-day progress (table DayOfWork) and the KPI
 * overview (table KPI_Overview: target, done today, done this month, remaining, percent), both as
 * the download sync brought them for today.
 */
public class StatisticReportFragment extends Fragment {

    private SQLiteDatabase database;

    public StatisticReportFragment() {
    }

    public static StatisticReportFragment newInstance() {
        StatisticReportFragment fragment = new StatisticReportFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_statistic_report, container, false);
        // The database is opened on every onCreateView, and both show methods use this field, so
        // it must be set before they run.
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
        showDayOfWork(view);
        showOverview(view);
        return view;
    }

    private void showDayOfWork(View view) {
        TextView txtDayOfWork = view.findViewById(R.id.txt_day_of_work);
        TextView txtProcess = view.findViewById(R.id.txt_day_process);
        ProgressBar progress = view.findViewById(R.id.progress_day_of_work);
        // These "0" defaults stay when there is no row for today or the query throws, so the
        // screen reads 0 of 0 with 0 progress.
        String dayOfWork = "0";
        String dayOfCurrent = "0";
        String process = "0";
        // strftime reduces CurrentDay to its date part, so a value with a time still matches,
        // provided Utils.getCurrentDay() gives the same yyyy-MM-dd form.
        try (Cursor csr = database.rawQuery("SELECT * FROM DayOfWork WHERE strftime('%Y-%m-%d', CurrentDay) = ?",
                new String[]{Utils.getCurrentDay()})) {
            // Only the first row for today is read, and any further rows are ignored.
            if (csr.moveToFirst()) {
                dayOfWork = csr.getString(csr.getColumnIndexOrThrow("DayOfWork"));
                dayOfCurrent = csr.getString(csr.getColumnIndexOrThrow("DayOfCurrent"));
                process = csr.getString(csr.getColumnIndexOrThrow("Process"));
            }
        } catch (Exception e) {
            Timber.e(e, "DayOfWork");
        }
        // The format receives the current day first and the total working days second.
        txtDayOfWork.setText(getString(R.string.report_day_of_work, dayOfCurrent, dayOfWork));
        txtProcess.setText(getString(R.string.report_day_process, process));
        try {
            // Process is parsed and rounded, so "66.7" gives 67. A null or non-numeric value
            // throws and the bar falls back to 0.
            progress.setProgress((int) Math.round(Double.parseDouble(process)));
        } catch (Exception e) {
            progress.setProgress(0);
        }
    }

    private void showOverview(View view) {
        List<String[]> rows = new ArrayList<>();
        // SortNbr is cast to an integer so that "10" sorts after "2"; as text it would sort
        // before.
        try (Cursor csr = database.rawQuery("SELECT * FROM KPI_Overview WHERE strftime('%Y-%m-%d', CurrentDay) = ? "
                + "ORDER BY CAST(SortNbr AS INT) ASC", new String[]{Utils.getCurrentDay()})) {
            while (csr.moveToNext()) {
                // The slot order (Descr, Target, Process_Today, Process_Month, Remain, Percent) is
                // what onBindViewHolder reads by index, so the two must change together.
                rows.add(new String[]{
                        csr.getString(csr.getColumnIndexOrThrow("Descr")),
                        csr.getString(csr.getColumnIndexOrThrow("Target")),
                        csr.getString(csr.getColumnIndexOrThrow("Process_Today")),
                        csr.getString(csr.getColumnIndexOrThrow("Process_Month")),
                        csr.getString(csr.getColumnIndexOrThrow("Remain")),
                        csr.getString(csr.getColumnIndexOrThrow("Percent"))});
            }
        } catch (Exception e) {
            // Rows read before a failure are kept and still shown.
            Timber.e(e, "KPI_Overview");
        }
        // The empty text shows only when no row was read, whether today had none or the query
        // failed at once.
        view.findViewById(R.id.txt_empty).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.recycleview_kpi_overview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(new OverviewAdapter(rows));
    }

    /**
     * OverviewAdapter is an inner class rather than static so it can call the fragment's getString
     * for the figures line.
     */
    private class OverviewAdapter extends RecyclerView.Adapter<OverviewAdapter.Holder> {
        private final List<String[]> rows;

        OverviewAdapter(List<String[]> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kpi_overview, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            String[] row = rows.get(position);
            holder.txtDescr.setText(row[0]);
            // Target, done today, done this month and remaining go into the format in that order,
            // each passed through number().
            holder.txtFigures.setText(getString(R.string.report_overview_figures, number(row[1]), number(row[2]),
                    number(row[3]), number(row[4])));
            holder.txtPercent.setText(number(row[5]) + "%");
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView txtDescr;
            final TextView txtFigures;
            final TextView txtPercent;

            Holder(View view) {
                super(view);
                txtDescr = view.findViewById(R.id.txt_descr);
                txtFigures = view.findViewById(R.id.txt_figures);
                txtPercent = view.findViewById(R.id.txt_percent);
            }
        }
    }

    /** A figure with thousands separators; a text that is not a number stays as it is. */
    private static String number(String value) {
        try {
            // A null value throws NullPointerException on trim(), and the catch then returns an
            // empty string.
            double d = Double.parseDouble(value.trim());
            // Whole values such as "1500000.0" go to Utils.currencyToString. Values with a
            // fraction, such as "12.345", go to Utils.roundTo with 2 places.
            return d == Math.rint(d) ? Utils.currencyToString(d) : String.valueOf(Utils.roundTo(d, 2));
        } catch (Exception e) {
            return value == null ? "" : value;
        }
    }
}
