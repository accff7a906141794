/*
 * Lists the active user's customers from the local database dmsapollo.db and filters the list as
 * the user types. onCreate reads the active user once. onCreateView runs initView to open the
 * database and find the views, then getCustomerNoPOSM to fill the list and set the adapter, then
 * eventSearch to connect the search box to that adapter. The fragment also hides the add-customer
 * item in the host menu.
 */
package com.evroro.dmsapollodh.ux.fragment.report_kpi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.ux.adapter.CustomerNOPOSMAdapter;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.List;

public class NOPSDSFragment extends Fragment {

    private SQLiteDatabase database;
    private RecyclerView recyclerViewNoOrder;
    private CustomerNOPOSMAdapter adapter;
    private User user;
    private List<Customer> list;
    private TextInputLayout customerInput;

    public NOPSDSFragment() {
    }

    public static NOPSDSFragment newInstance() {
        NOPSDSFragment fragment = new NOPSDSFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Read once per creation; its user code selects the customers in getCustomerNoPOSM.
        user = SettingsMy.getActiveUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_nopsd, container, false);

        initView(view);
        // Uses database, list and recyclerViewNoOrder from initView, and sets the adapter that
        // eventSearch filters.
        getCustomerNoPOSM();
        eventSearch();
        return view;
    }

    private void eventSearch() {
        // Assumes the customer input layout has an edit text; getEditText is not null-checked
        // here.
        customerInput.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change sends the whole current text to the adapter's filter, not just the
                // changed characters.
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void getCustomerNoPOSM() {
        try {
            database.beginTransactionNonExclusive();
            // The GetCustomer2 string resource is used as a format pattern with the quoted user
            // code as its argument, so user code U01 is inserted as 'U01'.
            Cursor csr = database.rawQuery(String.format(getString(R.string.GetCustomer2), "'" + user.getUserCode() + "'"), null);
            for (int i = 0; i < csr.getCount(); i++) {
                csr.moveToPosition(i);
                String custCode = csr.getString(csr.getColumnIndex("CustCode"));
                String custName = csr.getString(csr.getColumnIndex("CustName"));
                String addr1 = csr.getString(csr.getColumnIndex("Addr1"));
                String addr2 = csr.getString(csr.getColumnIndex("Addr2"));
                list.add(new Customer(custCode, custName, addr1, addr2));
            }
            database.setTransactionSuccessful();
            csr.close();
        } catch (Exception ex) {
            Log.d("project", ex.getMessage());
        } finally {
            database.endTransaction();
        }
        adapter = new CustomerNOPOSMAdapter(getActivity(), list);
        recyclerViewNoOrder.setAdapter(adapter);
    }

    private void initView(View view) {
        list = new ArrayList<>();
        database = Database.initDatabase(getActivity(), "dmsapollo.db");
        customerInput = view.findViewById(R.id.customer_input);
        recyclerViewNoOrder = view.findViewById(R.id.recycleview_noorder);
        recyclerViewNoOrder.setHasFixedSize(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerViewNoOrder.setLayoutManager(layoutManager);
        recyclerViewNoOrder.setItemAnimator(new DefaultItemAnimator());
        recyclerViewNoOrder.setHasFixedSize(true);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs because onCreate called setHasOptionsMenu(true); hides the add-customer action
        // while this fragment is shown.
        menu.findItem(R.id.action_add_customer).setVisible(false);
    }
}
