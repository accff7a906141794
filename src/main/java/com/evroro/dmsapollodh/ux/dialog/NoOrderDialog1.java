/*
 * Shows the no-order reason and note recorded today for the current customer, and lets the user
 * either start an order or leave. onCreateView finds the views, copies the visit codes from saved
 * data, then queries OMNoOrder joined with Reason to fill them. The add button dismisses the
 * dialog and calls OnCreateOrder. The close button dismisses it and calls onSaleSelected("0") on
 * the hosting MainActivity.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.SaveData;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.NoOrderInteface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

public class NoOrderDialog1 extends DialogFragment{

    private SQLiteDatabase database;
    private User user;
    /**
     * getData fills these static fields; they are separate from NoOrderDialog's fields with the
     * same names.
     */
    public static String sessionNbr,custCode,name,cpnyCode,code,custClassCode;
    private Button btnAdd,btnClose;
    private NoOrderInteface noOrderInteface;
    private TextInputLayout noteInput;
    private TextView txtReason;
    private SaveData saveData;
    /**
     * The callback lives only in a field: a dialog the system recreates has none, and its add
     * button then only closes it.
     */
    public static NoOrderDialog1 newInstance(NoOrderInteface noOrderInteface) {
        Bundle args = new Bundle();
        NoOrderDialog1 fragment = new NoOrderDialog1();
        fragment.noOrderInteface = noOrderInteface;
        fragment.setArguments(args);
        return fragment;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.mydialog1);
        saveData = SettingsMy.getSaveData();
        user = SettingsMy.getActiveUser();
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.dialog_no_order1, viewGroup, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        // initData must run first because it opens the database, and getData must run before
        // loadReason because the query binds custCode and cpnyCode.
        initData(view);
        getData();
        loadReason();
        btnAdd.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (noOrderInteface != null) noOrderInteface.OnCreateOrder();
            }
        });
        btnClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                ((MainActivity)getActivity()).onSaleSelected("0");
            }
        });
        return view;
    }

    private void loadReason() {
        try {
            database.beginTransactionNonExclusive();
            // This query matches on the calendar day of VisitDate rather than the visit session,
            // so it finds any row recorded today for this customer, salesman and company. Only
            // reasons with Status 'AC' and Type 'NO' join.
            String query = "select rs.Code,rs.Descr, no.Note from Reason rs\n" +
                    "        inner join OMNoOrder no on no.ReasonCode = rs.Code\n" +
                    "        where rs.Status = 'AC' and rs.Type = 'NO' and no.CustomerCode = ? AND no.SalesmanCode = ?" +
                    " AND no.CpnyCode = ? AND strftime('%Y-%m-%d', VisitDate) = ?";
            Cursor cursor = database.rawQuery(query, new String[]{String.valueOf(custCode), String.valueOf(user.getUserCode()),
                    String.valueOf(cpnyCode), String.valueOf(Utils.getCurrentDay())});

            // If several rows match, the last one read fills the views. With no match, the views
            // keep their layout defaults.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String note = cursor.getString(cursor.getColumnIndex("Note"));
                String reason = cursor.getString(cursor.getColumnIndex("Descr"));

                noteInput.getEditText().setText(note);
                txtReason.setText(reason);
            }
            database.setTransactionSuccessful();
            cursor.close();

        } catch (Exception e) {
            Log.d("project", e.getMessage());
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Copies the visit identity from saveData on each view creation, so the query reads the
     * current customer.
     */
    private void getData() {
        custCode = saveData.getCuscode();
        sessionNbr = saveData.getSessionNbr();
        cpnyCode = saveData.getCpnyCode();
        name = saveData.getName();
        custClassCode = saveData.getCustClassCode();
    }


    private void initData(View view) {
        // No activity field is kept here, so getActivity() supplies the context at view creation.
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
        noteInput = view.findViewById(R.id.note_input);
        btnAdd = view.findViewById(R.id.btn_add);
        txtReason = view.findViewById(R.id.txt_reason);
        btnClose = view.findViewById(R.id.btn_close);
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
