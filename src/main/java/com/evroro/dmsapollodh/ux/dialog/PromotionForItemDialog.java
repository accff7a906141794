/*
 * Lists the promotions for one product, reading them once when the view is built. loadPromotions
 * runs the query in R.string.GetPromotionForItem with the product code as its only argument and
 * turns each row into one line of text. When no row comes back, the empty label is shown.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The promotions that apply today to one product for this customer: the discount sequences that
 * OrderEditFragment.checkSale wrote into ProductGift for the product (they are already limited to the
 * customer, its class and its company).
 */
public class PromotionForItemDialog extends DialogFragment {
    /**
     * Set by newInstance; productCode is the query argument and name is the heading.
     */
    private String productCode, name;

    public static PromotionForItemDialog newInstance(String productCode, String name, String custCode, String custClassCode) {
        PromotionForItemDialog fragment = new PromotionForItemDialog();
        fragment.setArguments(new Bundle());
        fragment.productCode = productCode;
        fragment.name = name;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_promotion_for_item, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        ((TextView) view.findViewById(R.id.txt_name)).setText(name);
        List<String> promotions = loadPromotions();
        // The empty label and the list are both set; with no rows the list is simply empty under
        // the label.
        view.findViewById(R.id.txt_empty).setVisibility(promotions.isEmpty() ? View.VISIBLE : View.GONE);
        ((ListView) view.findViewById(R.id.list_promotion)).setAdapter(
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, promotions));
        view.findViewById(R.id.btn_close).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private List<String> loadPromotions() {
        List<String> promotions = new ArrayList<>();
        SQLiteDatabase database = Database.initDatabase(getActivity(), "dmsapollo.db");
        // The cursor is closed by try-with-resources even when reading fails.
        try (Cursor cursor = database.rawQuery(getString(R.string.GetPromotionForItem), new String[]{productCode})) {
            while (cursor.moveToNext()) {
                // Each line is R.string.order_promotion_row filled with DiscID, DiscSeqID and
                // Descr, in that order. A missing column throws from getColumnIndexOrThrow and
                // ends the loop.
                promotions.add(getString(R.string.order_promotion_row,
                        cursor.getString(cursor.getColumnIndexOrThrow("DiscID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("DiscSeqID")),
                        cursor.getString(cursor.getColumnIndexOrThrow("Descr"))));
            }
        } catch (Exception e) {
            // Any failure is logged and the rows read so far are still returned, so the dialog
            // opens with a partial or empty list instead of failing.
            Timber.e(e, "PromotionForItem %s", productCode);
        }
        return promotions;
    }
}
