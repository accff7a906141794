/*
 * Shows a read-only summary of one customer with two exits: check in, which closes the card and
 * passes the same Customer on through CustomerInterface, or close. The Customer and the interface
 * live in fields set by newInstance and are read when the view is built, so onCreateView expects
 * both to be present.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.interfaces.CustomerInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;

/**
 * Full-screen card with the customer about to be visited and a check-in button that reports
 * onCheckinCustomerSelected (after closing itself); the close button only closes it.
 */
public class CustomerInfoCheckinDialog extends DialogFragment {

    /**
     * Read in onCreateView and passed back unchanged on check-in.
     */
    private Customer customer;
    private CustomerInterface customerInterface;

    /**
     * The arguments Bundle stays empty; both values are held only in the fields.
     */
    public static CustomerInfoCheckinDialog newInstance(Customer customer, CustomerInterface customerInterface) {
        Bundle args = new Bundle();
        CustomerInfoCheckinDialog fragment = new CustomerInfoCheckinDialog();

        fragment.customer = customer;
        fragment.customerInterface = customerInterface;
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.mydialog1);
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                // Full-screen sizing is applied in onStart, after the dialog's window exists.
                window.setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                        android.app.ActionBar.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_customer_info_checkin, container, false);
        // Below, null fields show as empty text. The address joins both lines with a comma only
        // when the second is non-empty: Addr1 "A" with Addr2 null gives "A", while Addr1 "A" with
        // Addr2 "B" gives "A, B". The class field shows the customer's Description.
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);

        ((TextView) view.findViewById(R.id.txt_cust_name)).setText(customer.getCustName());
        ((TextView) view.findViewById(R.id.txt_cust_code)).setText(customer.getCode());
        ((TextView) view.findViewById(R.id.txt_cust_address)).setText(text(customer.getAddr2()).isEmpty() ? text(customer.getAddr1())
                : text(customer.getAddr1()) + ", " + text(customer.getAddr2()));
        ((TextView) view.findViewById(R.id.txt_cust_class)).setText(text(customer.getDescription()));
        ((TextView) view.findViewById(R.id.txt_cust_channel)).setText(text(customer.getChannel()));

        Button btnCheckin = view.findViewById(R.id.btn_checkin);
        Button btnClose = view.findViewById(R.id.btn_close);
        btnCheckin.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Dismiss comes first, so the card is already closing when the callback runs.
                dismiss();
                customerInterface.onCheckinCustomerSelected(customer);
            }
        });
        btnClose.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    /**
     * Maps null to "", so setText never receives null and the address check can rely on isEmpty.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
