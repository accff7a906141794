/*
 * Shows one row per display, with a tick box and radio buttons for its breaks, and reports choices
 * through SelectDisplayInterface. Tick state is kept in the checked array by position, because
 * holders are reused. A tick first runs checkBudget against the local SQLite database. A refused
 * tick is undone without reporting an untick, and the interface gets the negative code instead of
 * the position. Break choices are only reported; the rows rebuild them from each DisplayBreak's
 * selected flag.
 */
package com.evroro.dmsapollodh.ux.adapter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.DisplayBreak;
import com.evroro.dmsapollodh.entities.DisplayImage;
import com.evroro.dmsapollodh.interfaces.SelectDisplayInterface;

import java.util.List;

import timber.log.Timber;

/**
 * One row per display: a tick box with the display's name and a choice of its breaks. Ticking a
 * display is refused (reported as position -2) when the salesman's budget for it in
 * OM_DisplaySalesman is spent by the customers already signed up in DisplayDetail, and reported
 * as -1 when the budget cannot be read.
 */
public class SelectDisplayImageRecycleViewAdapter extends RecyclerView.Adapter<SelectDisplayImageRecycleViewAdapter.ViewHolder> {
    private final Context context;
    private final List<DisplayImage> lstDisplay;
    private final SelectDisplayInterface selectDisplayInterface;
    /**
     * One flag per display, sized from the list when the adapter is built; it is the only record
     * of which displays are ticked.
     */
    private final boolean[] checked;

    public SelectDisplayImageRecycleViewAdapter(Context context, List<DisplayImage> lstDisplay, SelectDisplayInterface selectDisplayInterface) {
        this.context = context;
        this.lstDisplay = lstDisplay;
        this.selectDisplayInterface = selectDisplayInterface;
        this.checked = new boolean[lstDisplay.size()];
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_select_display, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        DisplayImage display = lstDisplay.get(position);
        // The old listener is removed before setChecked, so restoring the saved state on a reused
        // holder does not fire the callback of the row it showed before.
        holder.chkDisplay.setOnCheckedChangeListener(null);
        holder.chkDisplay.setText(display.getDisplayName());
        holder.chkDisplay.setChecked(checked[position]);
        holder.chkDisplay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The holder's current position is read at click time instead of the bound one;
                // NO_POSITION means the row is being removed, so the tick is ignored.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION) {
                    return;
                }
                String displayCode = lstDisplay.get(pos).getDisplayCode();
                // Only ticking is checked against the budget; unticking always goes through.
                if (isChecked) {
                    int result = checkBudget(lstDisplay.get(pos));
                    if (result < 0) {
                        // The tick is taken back without reporting it as an untick.
                        buttonView.setOnCheckedChangeListener(null);
                        buttonView.setChecked(false);
                        buttonView.setOnCheckedChangeListener(this);
                        // The slot in checked stays false, so the refused display is not restored
                        // as ticked on a rebind.
                        selectDisplayInterface.onDisplaySelected(result, displayCode, false);
                        return;
                    }
                }
                checked[pos] = isChecked;
                selectDisplayInterface.onDisplaySelected(pos, displayCode, isChecked);
            }
        });

        // Old radio buttons are cleared first because a reused holder still carries the previous
        // display's breaks.
        holder.groupBreak.removeAllViews();
        List<DisplayBreak> lstBreak = display.getLstDisplayBreak();
        for (int i = 0; i < lstBreak.size(); i++) {
            RadioButton radioButton = new RadioButton(context);
            // Each button gets a fresh id, because RadioGroup tracks its checked child by id, and
            // runtime-created views have none.
            radioButton.setId(View.generateViewId());
            radioButton.setText(lstBreak.get(i).getDisplayBreakName());
            holder.groupBreak.addView(radioButton);
            // The checked state is set after addView, so the group sees which child is checked.
            radioButton.setChecked("true".equals(lstBreak.get(i).getSelected()));
            final int breakPosition = i;
            radioButton.setOnClickListener(v -> {
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    selectDisplayInterface.onChangeDisplayBreak(pos, breakPosition, lstDisplay.get(pos).getDisplayCode());
                }
            });
        }
    }

    /**
     * 0 while the salesman may still sign customers up for the display, -2 when the signed-up
     * customers reach the budget (no budget row counts as none), -1 when it cannot be read.
     */
    private int checkBudget(DisplayImage display) {
        try {
            SQLiteDatabase database = Database.initDatabase(context, "dmsapollo.db");
            double budget = 0;
            // The budget is read as text and parsed; a missing user, null column or non-numeric
            // value throws and ends in the -1 branch.
            Cursor cursor = database.rawQuery("SELECT Budget FROM OM_DisplaySalesman WHERE DisplayCode = ? AND CpnyCode = ? AND Salesman = ?",
                    new String[]{display.getDisplayCode(), display.getCpnyCode(), SettingsMy.getActiveUser().getUserCode()});
            if (cursor.moveToFirst()) {
                budget = Double.parseDouble(cursor.getString(0));
            }
            cursor.close();
            // The count covers every DisplayDetail row for the display and company, whoever the
            // salesman. Example: budget 3 with 2 rows returns 0; 3 rows returns -2.
            Cursor cursorUsed = database.rawQuery("SELECT COUNT(*) FROM DisplayDetail WHERE DisplayCode = ? AND CpnyCode = ?",
                    new String[]{display.getDisplayCode(), display.getCpnyCode()});
            cursorUsed.moveToFirst();
            int used = cursorUsed.getInt(0);
            cursorUsed.close();
            // With no budget row, the budget stays 0, so even 0 rows returns -2.
            return used < budget ? 0 : -2;
        } catch (Exception e) {
            Timber.e(e, "Budget of display %s", display.getDisplayCode());
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        return lstDisplay.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox chkDisplay;
        final RadioGroup groupBreak;

        ViewHolder(View itemView) {
            super(itemView);
            chkDisplay = itemView.findViewById(R.id.item_selectDisplay_chk);
            groupBreak = itemView.findViewById(R.id.item_selectDisplay_breaks);
        }
    }
}
