/*
 * Collects a new customer's name and two address lines, checks them, then writes a Customer row
 * and a matching OM_Frequency row in one transaction and hands the built Customer to the listener.
 * The three text fields are bound in onCreateView, so save can only run once the view exists. The
 * position stored is whatever GlobaDataHolder.lat and lng hold when Save is pressed. On a failed
 * write the form stays open with a toast, so the user can try again.
 */
package com.evroro.dmsapollodh.ux.dialog;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;

import timber.log.Timber;

/**
 * Form that adds a customer at the current position to the Customer table, for the salesman's
 * company and site, due for a visit on today's weekday (OM_Frequency), and hands it to the callback.
 */
public class AddNewCustomerDialogFragment extends DialogFragment {

    /** Told of the customer once it is stored. */
    public interface OnCustomerAddedListener {
        void onCustomerAdded(Customer customer);
    }

    /**
     * Set only by newInstance and called once, after both rows are committed.
     */
    private OnCustomerAddedListener listener;
    private EditText edtName, edtAddr1, edtAddr2;

    /**
     * The listener is kept in a field; the arguments Bundle stays empty.
     */
    public static AddNewCustomerDialogFragment newInstance(OnCustomerAddedListener listener) {
        Bundle args = new Bundle();
        AddNewCustomerDialogFragment fragment = new AddNewCustomerDialogFragment();
        fragment.listener = listener;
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
                // Sizing is done in onStart, once the dialog's window exists, so the form fills
                // the screen in both directions instead of keeping the size the style gives.
                window.setLayout(android.app.ActionBar.LayoutParams.MATCH_PARENT,
                        android.app.ActionBar.LayoutParams.MATCH_PARENT);
                window.setWindowAnimations(R.style.dialogFragmentAnimation);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_add_new_customer, container, false);
        getDialog().getWindow().setBackgroundDrawableResource(R.color.bg_dialog);
        edtName = view.findViewById(R.id.edt_cust_name);
        edtAddr1 = view.findViewById(R.id.edt_addr1);
        edtAddr2 = view.findViewById(R.id.edt_addr2);
        Button btnSave = view.findViewById(R.id.btn_save);
        Button btnClose = view.findViewById(R.id.btn_close);

        btnSave.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                save();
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
     * Validates, builds the Customer, writes it and reports the outcome: the listener on success,
     * a toast otherwise.
     */
    private void save() {
        String name = edtName.getText().toString().trim();
        String addr1 = edtAddr1.getText().toString().trim();
        String addr2 = edtAddr2.getText().toString().trim();
        // Values are trimmed first, so a field of only spaces counts as empty. Name is checked
        // before the first address line, so one error shows at a time; the second address line may
        // stay empty.
        if (name.isEmpty()) {
            edtName.setError("Vui lòng nhập tên khách hàng");
            return;
        }
        if (addr1.isEmpty()) {
            edtAddr1.setError("Vui lòng nhập địa chỉ");
            return;
        }
        User user = SettingsMy.getActiveUser();
        // The customer code is the user's code followed by Utils.getDayNBR(). Company and site
        // come from the active user, and class, description, province and channel start empty.
        Customer customer = new Customer(user.getUserCode() + Utils.getDayNBR(), name, addr1, addr2,
                GlobaDataHolder.lat, GlobaDataHolder.lng, user.getCpnyCode(), "", "", "", "",
                user.getSiteCode(), "", "", "", "1");

        SQLiteDatabase database = Database.initDatabase(getActivity(), "dmsapollo.db");
        boolean result = false;
        try {
            // Nothing is committed unless setTransactionSuccessful runs, so when either insert
            // fails the endTransaction in finally rolls both back and no customer is left without
            // its frequency row.
            database.beginTransactionNonExclusive();
            ContentValues values = new ContentValues();
            values.put("CustCode", customer.getCode());
            values.put("CustName", name);
            values.put("Addr1", addr1);
            values.put("Addr2", addr2);
            values.put("Lat", customer.getLat());
            values.put("Lng", customer.getLng());
            values.put("CpnyCode", user.getCpnyCode());
            values.put("SiteCode", user.getSiteCode());
            values.put("CustClassCode", "");
            values.put("Description", "");
            values.put("ProvinceCode", "");
            values.put("Channel", "");
            ContentValues frequency = new ContentValues();
            frequency.put("CpnyCode", user.getCpnyCode());
            frequency.put("SlsperID", user.getUserCode());
            frequency.put("CustCode", customer.getCode());
            // Only the column that Utils.getMon() names is set to "1"; every other column of the
            // frequency row keeps its default.
            frequency.put(Utils.getMon(), "1");
            // insert returns -1 on failure, and the && skips the OM_Frequency insert when the
            // Customer insert has already failed.
            result = database.insert("Customer", null, values) != -1
                    && database.insert("OM_Frequency", null, frequency) != -1;
            if (result)
                database.setTransactionSuccessful();
        } catch (Exception e) {
            Timber.e(e, "AddNewCustomer");
        } finally {
            database.endTransaction();
        }

        // The dialog is dismissed before the listener runs, so the form is already closing when
        // the listener gets the customer.
        if (result) {
            dismiss();
            listener.onCustomerAdded(customer);
        } else {
            MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Lỗi khi thêm dữ liệu, vui lòng thử lại", MsgUtils.ToastLength.SHORT);
        }
    }
}
