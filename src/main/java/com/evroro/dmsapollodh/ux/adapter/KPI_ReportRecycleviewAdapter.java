/*
 * Binds report rows in one of two modes, chosen by the type string given to the constructor. In
 * cumulative mode the target and progress strings are parsed with toNumber and printed with
 * format. When both parse and the target is positive, the percentage done is also shown. Any other
 * type shows the strings as they are and hides the percentage views.
 */
package com.evroro.dmsapollodh.ux.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.KPI_Report;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a report list: the description, the target (or previous figure) and what is done (or the
 * current figure).
 * Mode "LK" (cumulative): both figures are numbers; they are shown with thousands separators and
 * with the share done of the target, in percent and as a bar.
 * Mode "SO" (sell-out amounts): the figures arrive already formatted and are shown as they are,
 * without a share.
 */
public class KPI_ReportRecycleviewAdapter extends RecyclerView.Adapter<KPI_ReportRecycleviewAdapter.ViewHolder> {

    private final Context context;
    private final List<KPI_Report> list;
    /**
     * Compared with "LK" exactly (case-sensitive); any other value, including null, takes the
     * plain-text branch.
     */
    private final String type;

    public KPI_ReportRecycleviewAdapter(Context context, List<KPI_Report> list, String type) {
        this.context = context;
        this.list = list;
        this.type = type;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_kpi_report, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        KPI_Report report = list.get(position);
        holder.txtDescr.setText(report.getDescr());
        if ("LK".equals(type)) {
            Double target = toNumber(report.getTarget());
            Double process = toNumber(report.getProcess());
            holder.txtTarget.setText(format(target, report.getTarget()));
            holder.txtProcess.setText(format(process, report.getProcess()));
            // A target of zero or below, or a figure that is not a number, shows "-" and an empty
            // bar, which also keeps the division from running on zero.
            if (target != null && process != null && target > 0) {
                // Example: target 200 and process 150 give 75.0, shown as "75%". Process 250 gives
                // "125%", but the bar stops at 100.
                double percent = process * 100 / target;
                // Locale.US fixes the decimal point as '.', and "0.#" keeps at most one decimal,
                // so 33.333 becomes "33.3".
                holder.txtPercent.setText(new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US)).format(percent) + "%");
                holder.progress.setProgress((int) Math.min(100, Math.round(percent)));
            } else {
                holder.txtPercent.setText("-");
                holder.progress.setProgress(0);
            }
            // Visibility is set in both branches because a recycled holder may have been hidden by
            // the other mode.
            holder.txtPercent.setVisibility(View.VISIBLE);
            holder.progress.setVisibility(View.VISIBLE);
        } else {
            holder.txtTarget.setText(report.getTarget());
            holder.txtProcess.setText(report.getProcess());
            holder.txtPercent.setVisibility(View.GONE);
            holder.progress.setVisibility(View.GONE);
        }
    }

    /**
     * A null value throws on trim and lands in the catch like unparsable text, so both return
     * null.
     */
    private static Double toNumber(String value) {
        try {
            return Double.parseDouble(value.trim());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unparsable figures fall back to their raw text (or "" for null). Numbers get US grouping and
     * up to two decimals, so 1234567.5 prints as "1,234,567.5".
     */
    private static String format(Double number, String text) {
        if (number == null) {
            return text == null ? "" : text;
        }
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(number);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtDescr;
        final TextView txtTarget;
        final TextView txtProcess;
        final TextView txtPercent;
        final ProgressBar progress;

        ViewHolder(View view) {
            super(view);
            txtDescr = view.findViewById(R.id.txt_descr);
            txtTarget = view.findViewById(R.id.txt_target);
            txtProcess = view.findViewById(R.id.txt_process);
            txtPercent = view.findViewById(R.id.txt_percent);
            progress = view.findViewById(R.id.progress_percent);
        }
    }
}
