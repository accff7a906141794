/*
 * Shows a full-screen list of display items for one customer, lets the user tick items and pick
 * one break per item, and on Save writes one DisplayDetail row per ticked item inside a single
 * transaction. newInstance packs the list and codes into the arguments, and onCreate reads them
 * back. onCreateView then builds lstSelected, one flag per display at the same index. The
 * adapter's callback updates that list by position, and the Save handler reads it. A break choice
 * is kept on the DisplayBreak objects as the strings "true" and "false", and Save copies the first
 * "true" break's code into the row. Back press does not close the dialog; it shows a please-select
 * toast instead.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.DisplayBreak;
import com.evroro.dmsapollodh.entities.DisplayImage;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.interfaces.SelectDisplayInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.ux.adapter.SelectDisplayImageRecycleViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class SelectDisplayDialog extends DialogFragment {
    private Button btnSave, btnCancel;
    private RecyclerView recycleviewSelectDisplay;
    private SelectDisplayInterface selectDisplayInterface;
    private List<DisplayImage> lstDisplay;
    /**
     * One flag per entry of lstDisplay at the same index, so Save can map a true flag at i
     * straight to lstDisplay.get(i).
     */
    private List<Boolean> lstSelected;
    /**
     * Opened in initData; every insert made by Save goes through this handle.
     */
    SQLiteDatabase database;
    private SelectDisplayImageRecycleViewAdapter adapter;
    /**
     * Read from the arguments in onCreate and written into every DisplayDetail row that Save
     * inserts.
     */
    private String custCode, cpnyCode;

    /**
     * The list and codes go into the arguments Bundle, so a dialog the system recreates has them.
     * The callback lives only in a field: a recreated dialog has none, and Save or Cancel then
     * only closes it.
     */
    public static SelectDisplayDialog newInstance(List<DisplayImage> lstDisplay, String custCode, String cpnyCode,
                                                  SelectDisplayInterface selectDisplayInterface) {
        SelectDisplayDialog fragment = new SelectDisplayDialog();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        // A new ArrayList is stored, so the caller's own list object is not the one placed in the
        // Bundle.
        args.putSerializable("lstDisplay", new ArrayList<>(lstDisplay));
        fragment.selectDisplayInterface = selectDisplayInterface;
        args.putString("custCode", custCode);
        args.putString("cpnyCode", cpnyCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
        // getArguments() must be non-null here, which holds for a dialog built through
        // newInstance.
        lstDisplay = (List<DisplayImage>) getArguments().getSerializable("lstDisplay");
        custCode = getArguments().getString("custCode");
        cpnyCode = getArguments().getString("cpnyCode");
    }

    @Override
    public void onStart() {
        super.onStart();

        // Window size and animation are set in onStart because the dialog's window exists by then;
        // both null checks cover a fragment shown without a dialog.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                        android.app.ActionBar.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        // Back press is swallowed: super is not called, so the dialog stays open and only the
        // toast appears.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, getContext().getString(R.string.pls_select_display), MsgUtils.ToastLength.SHORT);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_display, container, false);
        // Assumes getDialog() is non-null, which holds while this fragment is shown as a dialog.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);

        // Runs first because it finds the RecyclerView and opens the database, and both are used
        // below.
        initData(view);

        // Starts every display unticked, so lstSelected has exactly lstDisplay.size() entries when
        // Save loops over it.
        lstSelected = new ArrayList<>();
        for (int i = 0; i < lstDisplay.size(); i++) {
            lstSelected.add(false);
        }

        adapter = new SelectDisplayImageRecycleViewAdapter(getContext(), lstDisplay, new SelectDisplayInterface() {
            @Override
            public void onDisplaySelected(int position, String id, boolean isSelected) {
                // Negative positions are signals rather than indexes: -1 shows an internal-error
                // toast and -2 shows the out-of-budget warning; neither changes lstSelected, so
                // that item stays unticked for Save.
                if (position == -1) {
                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, getContext().getString(R.string.Internal_error), MsgUtils.ToastLength.SHORT);
                } else if (position == -2) {
                    WarnDialog warnDialog = WarnDialog.newInstance(getContext().getString(R.string.Notify), getContext().getString(R.string.outOfBudget),
                            new PopupInterface() {
                                @Override
                                public void warnDialog() {

                                }

                                @Override
                                public void successDialog() {

                                }

                                @Override
                                public void yesOption() {

                                }

                                @Override
                                public void noOption() {

                                }
                            });
                    warnDialog.show(getFragmentManager(), "WarnDialog");

                } else {
                    // Remove then add at the same index replaces the flag and keeps the size; with
                    // 5 displays, ticking position 2 leaves 5 flags with index 2 set to true.
                    lstSelected.remove(position);
                    lstSelected.add(position, isSelected);
                }
            }

            @Override
            public void onChangeDisplayBreak(int displayPosition, int breakPosition, String displayId) {
                // Clears every break of the display and then marks breakPosition, so after a
                // change exactly one break of that display reads "true".
                List<DisplayBreak> lstBreak = lstDisplay.get(displayPosition).getLstDisplayBreak();
                for (int i = 0; i < lstBreak.size(); i++) {
                    lstBreak.get(i).setSelected("false");
                }
                lstBreak.get(breakPosition).setSelected("true");
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onSaveDisplay() {

            }
        });
        recycleviewSelectDisplay.setAdapter(adapter);

        btnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                List<DisplayImage> lstAddedDisplay = new ArrayList<>();
                // Collects the ticked displays in list order; with flags [false, true, true],
                // displays 1 and 2 are saved.
                for (int i = 0; i < lstSelected.size(); i++) {
                    if (lstSelected.get(i)) {
                        lstAddedDisplay.add(lstDisplay.get(i));
                    }
                }

                // With nothing ticked, nothing is written and the dialog stays open.
                if (lstAddedDisplay.size() == 0) {
                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, getContext().getString(R.string.pls_select_display), MsgUtils.ToastLength.SHORT);
                } else {
                    // All inserts share one transaction. An exception, or an insert that fails,
                    // leaves it unmarked, so endTransaction rolls back every row of the batch.
                    boolean saved = false;
                    database.beginTransactionNonExclusive();
                    try {
                        for (int i = 0; i < lstAddedDisplay.size(); i++) {
                            // Status and IsSync are stored as the strings "1" and "false".
                            ContentValues cv = new ContentValues();
                            cv.put("DisplayCode", lstAddedDisplay.get(i).getDisplayCode());
                            cv.put("CustCode", custCode);
                            cv.put("Status", "1");
                            cv.put("CpnyCode", cpnyCode);
                            cv.put("IsSync", "false");
                            List<DisplayBreak> lstDisplayBreak = lstAddedDisplay.get(i).getLstDisplayBreak();
                            // The first break marked "true" wins; if none is marked, no
                            // DisplayBreakCode is put and the row is inserted without that column.
                            // A null getSelected() throws here, and the batch rolls back.
                            for (int j = 0; j < lstDisplayBreak.size(); j++) {
                                if (lstDisplayBreak.get(j).getSelected().equals("true")) {
                                    cv.put("DisplayBreakCode", lstDisplayBreak.get(j).getDisplayBreakCode());
                                    break;
                                }
                            }
                            // insert reports a failed row by returning -1 rather than throwing.
                            if (database.insert("DisplayDetail", null, cv) == -1) {
                                // The thrown exception reaches the catch below, whose toast shows
                                // this message.
                                throw new SQLException("Insert DisplayDetail thất bại");
                            }
                        }
                        database.setTransactionSuccessful();
                        saved = true;
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
                    } finally {
                        // Commits only if setTransactionSuccessful ran; otherwise every insert in
                        // the loop is undone.
                        database.endTransaction();
                    }

                    // Only a committed batch is reported to the caller and closes the dialog;
                    // after a rollback the toast shows the error and the dialog stays open.
                    if (saved) {
                        if (selectDisplayInterface != null) selectDisplayInterface.onSaveDisplay();
                        dismiss();
                    }
                }
            }
        });

        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Nothing is written on Cancel; the dialog closes first and the caller is told
                // afterwards.
                dismiss();
                if (selectDisplayInterface != null) selectDisplayInterface.onCancel();
            }
        });

        return view;
    }

    private void initData(View view) {
        btnSave = view.findViewById(R.id.dialog_selectDisplay_btn_save);
        btnCancel = view.findViewById(R.id.dialog_selectDisplay_btn_pass);

        recycleviewSelectDisplay = view.findViewById(R.id.dialog_selectDisplay_recycleview);
        recycleviewSelectDisplay.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);

        recycleviewSelectDisplay.setLayoutManager(layoutManager);
        recycleviewSelectDisplay.setItemAnimator(new DefaultItemAnimator());
        // The later call wins, so the RecyclerView ends up with fixed size true.
        recycleviewSelectDisplay.setHasFixedSize(true);
        recycleviewSelectDisplay.setNestedScrollingEnabled(false);

        // Must run before Save can be clicked; onCreateView guarantees this by calling initData
        // before it attaches the listener.
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
    }
}
