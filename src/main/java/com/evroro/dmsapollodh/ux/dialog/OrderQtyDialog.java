/*
 * Recomputes the line amount as the user types: every edit in any of the three fields calls
 * showAmount, which reads all three again through parse and lineTotal. The starting quantities and
 * priceVAT come from newInstance, and the discount field starts empty, which parse reads as 0. The
 * displayed amount and the value sent on OK both come from discountAmount, so they always agree.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.Product;
import com.evroro.dmsapollodh.interfaces.CheckQtyInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.utils.Utils;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Enter a product's box and odd quantities and a discount in percent. On OK it reports the quantities
 * as typed, the percent (lineDiscInput) and the discount amount it gives on the line (lineDiscManual);
 * on Cancel or Back it reports onBack.
 */
public class OrderQtyDialog extends DialogFragment {
    private Product product;
    private String productQty, productQtyL;
    /**
     * Unit price applied to the total count of base units.
     */
    private double priceVAT;
    private CheckQtyInterface checkQtyInterface;
    private TextInputLayout qtyBoxInput, qtyOddInput, discInput;
    private TextView txtAmount;

    public static OrderQtyDialog newInstance(Product product, String productQty, String productQtyL, double priceVAT,
                                             CheckQtyInterface checkQtyInterface) {
        OrderQtyDialog fragment = new OrderQtyDialog();
        fragment.setArguments(new Bundle());
        fragment.product = product;
        fragment.productQty = productQty;
        fragment.productQtyL = productQtyL;
        fragment.priceVAT = priceVAT;
        fragment.checkQtyInterface = checkQtyInterface;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // A Dialog subclass is returned so the Back key closes the dialog and reports onBack, just
        // like Cancel.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                dismiss();
                checkQtyInterface.onBack();
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_order_qty, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        ((TextView) view.findViewById(R.id.txt_name)).setText(product.getName());
        ((TextView) view.findViewById(R.id.txt_unit)).setText(getString(R.string.order_item_code,
                product.getCode(), product.getCnvtFact(), product.getDfltStkUnit()));
        qtyBoxInput = view.findViewById(R.id.qty_box_input);
        qtyOddInput = view.findViewById(R.id.qty_odd_input);
        discInput = view.findViewById(R.id.disc_input);
        txtAmount = view.findViewById(R.id.txt_amount);
        // The starting text is set before the watcher is attached, so it does not trigger
        // showAmount; the explicit call below fills the amount once.
        qtyBoxInput.getEditText().setText(productQty);
        qtyOddInput.getEditText().setText(productQtyL);

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showAmount();
            }
        };
        qtyBoxInput.getEditText().addTextChangedListener(watcher);
        qtyOddInput.getEditText().addTextChangedListener(watcher);
        discInput.getEditText().addTextChangedListener(watcher);
        showAmount();

        Button btnSave = view.findViewById(R.id.btn_save);
        Button btnClose = view.findViewById(R.id.btn_close);
        btnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                double percent = parse(discInput);
                dismiss();
                // The quantities go out as the trimmed text typed, not parsed, so an empty field
                // arrives as ""; only the discount is parsed.
                checkQtyInterface.onQtyChecked(product, text(qtyBoxInput), text(qtyOddInput), percent, discountAmount(percent));
            }
        });
        btnClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                checkQtyInterface.onBack();
            }
        });
        return view;
    }

    private static String text(TextInputLayout input) {
        return input.getEditText().getText().toString().trim();
    }

    /**
     * Empty or non-numeric text, such as "" or "1,5", gives 0 instead of an exception.
     */
    private static double parse(TextInputLayout input) {
        try {
            return Double.parseDouble(text(input));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Boxes are turned into base units with CnvtFact, and the odd units are added before pricing.
     * For example, 2 boxes at CnvtFact 12 plus 3 odd units at priceVAT 10000 gives (24 + 3) *
     * 10000 = 270000.
     */
    private double lineTotal() {
        return (parse(qtyBoxInput) * product.getCnvtFact() + parse(qtyOddInput)) * priceVAT;
    }

    /**
     * Percent of the line total, passed through Utils.roundTo with 2: 5 percent of 270000 is
     * 13500. No range is enforced, so a percent above 100 makes the discount larger than the line.
     */
    private double discountAmount(double percent) {
        return Utils.roundTo(lineTotal() * percent / 100, 2);
    }

    /**
     * The shown amount is the line total less the discount, which is 270000 - 13500 = 256500 in
     * the example above.
     */
    private void showAmount() {
        double total = lineTotal();
        txtAmount.setText(getString(R.string.order_qty_amount,
                Utils.currencyToString(total - discountAmount(parse(discInput)))));
    }
}
