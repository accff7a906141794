/*
 * Loads promotions from the database and lets the user tick them. A promotion that excludes others
 * by name disables them while it is ticked. On Save, the ProductGift rows of every unticked
 * promotion's discount sequences are deleted; Cancel deletes every ProductGift row. Three lists
 * indexed alike (lstPromotion, lstSelected and lstEnable) are filled together in
 * getListOrderPromotion, and the adapter and its selection callback share and change them. Each
 * database step runs in its own transaction. Both buttons, once any promotion is ticked for Save,
 * end in a finally block that dismisses the dialog and calls the caller's callback whether or not
 * the database work succeeded. Back press shows a toast instead of closing.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.evroro.dmsapollodh.entities.PromotionC;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.SelectPromotionInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.ux.adapter.SelectPromotionRecycleViewAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectPromotionDialog extends DialogFragment {

    private RecyclerView recycleviewSelectPromotion;
    private Button btnSave, btnCancel;
    private SelectPromotionInterface selectPromotionInterface;
    private SelectPromotionRecycleViewAdapter adapter;
    private List<PromotionC> lstPromotion;
    /**
     * Parallel to lstPromotion: index i holds whether promotion i is ticked and whether it may be
     * ticked.
     */
    private List<Boolean> lstSelected, lstEnable;
    SQLiteDatabase database;
    private String custCode, cpnyCode;

    /**
     * The codes go into the arguments Bundle, so a dialog the system recreates has them. The
     * callback lives only in a field: a recreated dialog has none, and Save or Cancel then only
     * closes it. The promotion list is loaded from the database, not passed in.
     */
    public static SelectPromotionDialog newInstance(String custCode, String cpnyCode,
                                                    SelectPromotionInterface selectPromotionInterface) {
        SelectPromotionDialog fragment = new SelectPromotionDialog();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        fragment.selectPromotionInterface = selectPromotionInterface;
        args.putString("custCode", custCode);
        args.putString("cpnyCode", cpnyCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
        // getArguments() must be non-null, which holds for a dialog built through newInstance.
        custCode = getArguments().getString("custCode");
        cpnyCode = getArguments().getString("cpnyCode");
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                // Back press does not close the dialog, because super is not called.
                MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, getContext().getString(R.string.pls_select_promotion), MsgUtils.ToastLength.SHORT);
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_promotion, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);

        initData(view);
        // Order matters: initData creates the lists and the database handle, this call fills the
        // lists and sets the adapter, and only then are the buttons wired.
        getListOrderPromotion();
        setEventButton();

        return view;
    }

    private void initData(View view) {
        btnSave = view.findViewById(R.id.dialog_selectPromotion_btn_save);
        btnCancel = view.findViewById(R.id.dialog_selectPromotion_btn_pass);

        recycleviewSelectPromotion = view.findViewById(R.id.dialog_selectPromotion_recycleview);
        recycleviewSelectPromotion.setHasFixedSize(false);

        lstPromotion = new ArrayList<>();
        lstSelected = new ArrayList<>();
        lstEnable = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);

        recycleviewSelectPromotion.setLayoutManager(layoutManager);
        recycleviewSelectPromotion.setItemAnimator(new DefaultItemAnimator());
        recycleviewSelectPromotion.setHasFixedSize(true);
        recycleviewSelectPromotion.setNestedScrollingEnabled(false);

        database = Database.initDatabase(getContext(), "dmsapollo.db");
    }

    private void getListOrderPromotion() {
        try {
            database.beginTransactionNonExclusive();
            Cursor cursor = database.rawQuery(getContext().getString(R.string.GetSelectedPromotion), null);
            // Every row appends to all three lists together, which keeps their indexes aligned;
            // each promotion starts unticked and enabled.
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                PromotionC promotionC = new PromotionC();
                // Box holds DiscSeqID, Code holds DiscID, Name holds SchemaNbr, and Odd holds the
                // NotRunWith list that notRunWith splits later.
                promotionC.setBox(cursor.getString(cursor.getColumnIndex("DiscSeqID")));
                promotionC.setCode(cursor.getString(cursor.getColumnIndex("DiscID")));
                promotionC.setName(cursor.getString(cursor.getColumnIndex("SchemaNbr")));
                promotionC.setOdd(cursor.getString(cursor.getColumnIndex("NotRunWith")));
                lstPromotion.add(promotionC);

                lstSelected.add(false);
                lstEnable.add(true);
            }
            database.setTransactionSuccessful();
            cursor.close();

            // Set only when the query succeeds; if it throws, the toast shows the error and no
            // adapter is attached.
            setAdapter();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
        }
    }

    private void setEventButton() {
        btnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // applyPromotionGift runs once if at least one promotion is ticked; with none
                // ticked the click does nothing and the dialog stays open.
                for (int i = 0; i < lstSelected.size(); i++) {
                    if (lstSelected.get(i)) { // 1 mark was selected
                        applyPromotionGift();
                        break;
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onClickCancel();
            }
        });

    }

    private void deleteAllPromotionGift() {
        try {
            database.beginTransactionNonExclusive();
            // A null where clause deletes every ProductGift row, not just rows tied to the listed
            // promotions.
            database.delete("ProductGift", null, null);
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            // The dialog closes and onCancel fires even when the delete failed and was rolled
            // back.
            database.endTransaction();
            dismiss();
            if (selectPromotionInterface != null) selectPromotionInterface.onCancel();
        }
    }

    private void applyPromotionGift() {
        try {
            database.beginTransactionNonExclusive();

            // Only unticked promotions are processed, so gifts of ticked ones are kept. With A
            // ticked and B unticked, only B's rows are removed.
            for (int i = 0; i < lstSelected.size(); i++) {
                if (!lstSelected.get(i)) {
                    // The promotion's SchemaNbr is formatted into the query text to find its
                    // DiscID and DiscSeqID pairs.
                    Cursor cursor = database.rawQuery(getContext().getString(R.string.GetOM_DiscSeq_OptWithSchemaNbr,
                            lstPromotion.get(i).getName()), null);

                    for(int j = 0; j < cursor.getCount(); j++) {
                        cursor.moveToPosition(j);
                        String discId = cursor.getString(cursor.getColumnIndex("DiscID"));
                        String discSeqId = cursor.getString(cursor.getColumnIndex("DiscSeqID"));
                        // Each pair removes the ProductGift rows matching both ids, passed as
                        // bound arguments.
                        database.delete("ProductGift", "DiscID = ? AND DiscSeqID = ?",
                                new String[]{String.valueOf(discId), String.valueOf(discSeqId)});
                    }

                    cursor.close();
                }

            }
            // All deletes commit together; an exception in any of them skips this line, and
            // endTransaction undoes every delete in the batch.
            database.setTransactionSuccessful();
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            database.endTransaction();
            // Dismiss and onSave run even after a rollback, so the caller is told of a save either
            // way.
            dismiss();
            if (selectPromotionInterface != null) selectPromotionInterface.onSave();
        }
    }

    /** Whether other's whole name is in promotion's NotRunWith list (names separated by commas, semicolons or spaces). */
    private static boolean notRunWith(PromotionC promotion, PromotionC other) {
        // For Odd "A1, B2;C3" the split gives [A1, B2, C3], so a promotion named B2 matches and
        // one named B does not. getOdd() must be non-null.
        return Arrays.asList(promotion.getOdd().split("[,;\\s]+")).contains(other.getName());
    }

    private void setAdapter() {
        // The adapter receives the same three list objects, so the changes the callback makes
        // below are what it shows after each notify.
        adapter = new SelectPromotionRecycleViewAdapter(getContext(), lstPromotion, lstSelected, lstEnable,
                new SelectPromotionInterface() {
                    @Override
                    public void onPromotionSelected(int position, PromotionC promotionC, boolean isSelected) {
                        // A promotion with a NotRunWith list (names separated by commas,
                        // semicolons or spaces) disables every promotion whose whole name is in it
                        // when checked. When unchecked it re-enables them, except one that another
                        // still-checked promotion also excludes.
                        if (!promotionC.getOdd().equalsIgnoreCase("")) {
                            for (int i = 0; i < lstPromotion.size(); i++) {
                                PromotionC promotion = lstPromotion.get(i);
                                if (notRunWith(promotionC, promotion)) {
                                    // Ticking starts with enable false, so every excluded
                                    // promotion is disabled. Unticking starts with true, and the
                                    // loop below may turn it back to false.
                                    boolean enable = !isSelected;
                                    for (int j = 0; j < lstPromotion.size(); j++) {
                                        // lstSelected at position still holds the old state here,
                                        // hence j != position. Trace: C and D both exclude X and
                                        // both are ticked, so unticking C keeps X disabled because
                                        // D is still ticked.
                                        if (enable && j != position && lstSelected.get(j)
                                                && notRunWith(lstPromotion.get(j), promotion)) {
                                            enable = false;
                                        }
                                    }
                                    // Remove then add at index i replaces the flag without
                                    // changing the list's length.
                                    lstEnable.remove(i);
                                    lstEnable.add(i, enable);

                                    final int tmpIndex = i;
                                    // Posting defers the refresh until after this callback
                                    // returns, so the adapter is notified only after the lists
                                    // have been changed.
                                    recycleviewSelectPromotion.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.notifyItemChanged(tmpIndex);
                                        }
                                    });
                                }
                            }
                        }

                        // Replaces the tick state in place; this runs after the exclusion pass, so
                        // that pass saw the previous state.
                        lstSelected.remove(position);
                        lstSelected.add(position, isSelected);

                        recycleviewSelectPromotion.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyItemChanged(position);
                            }
                        });
                    }

                    @Override
                    public void onSave() {

                    }

                    @Override
                    public void onCancel() {

                    }
                });
        recycleviewSelectPromotion.setAdapter(adapter);
    }

    private void onClickCancel() {
        // Cancel wipes every ProductGift row, then closes the dialog and calls onCancel.
        deleteAllPromotionGift();
    }
}
