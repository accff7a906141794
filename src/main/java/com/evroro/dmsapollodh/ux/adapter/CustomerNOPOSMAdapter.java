/*
 * Shows the customers who have no sales this month as a searchable list. The constructor keeps the
 * caller's list as the full set and a copy as the shown rows. getFilter scans the full set off the
 * main thread, and publishResults swaps the shown rows and redraws them. Each row's address is
 * built by address, and the search uses the same text.
 */
package com.evroro.dmsapollodh.ux.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.Customer;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The customers without sales this month (KPI report). The filter keeps the customers whose code,
 * name or address holds the typed text, ignoring case; an empty text shows them all.
 */
public class CustomerNOPOSMAdapter extends RecyclerView.Adapter<CustomerNOPOSMAdapter.ViewHolder> implements Filterable {

    private final Context context;
    /**
     * The caller's own list, not a copy, so each filter pass sees whatever the caller holds at
     * that moment.
     */
    private final List<Customer> listAll;
    /**
     * The rows on screen; only publishResults changes it after construction, and getItemCount and
     * onBindViewHolder both read it.
     */
    private final List<Customer> list;

    public CustomerNOPOSMAdapter(Context context, List<Customer> list) {
        this.context = context;
        this.listAll = list;
        this.list = new ArrayList<>(list);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_customer_nopsd, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Customer customer = list.get(position);
        holder.txtName.setText(customer.getCode() + " - " + customer.getCustName());
        holder.txtAddress.setText(address(customer));
    }

    /**
     * Null parts count as empty, and the comma goes in only when both parts are present, so addr1
     * "12 Main St" with addr2 null gives "12 Main St", not "12 Main St, ".
     */
    private static String address(Customer customer) {
        String addr1 = customer.getAddr1() == null ? "" : customer.getAddr1();
        String addr2 = customer.getAddr2() == null ? "" : customer.getAddr2();
        if (addr1.isEmpty() || addr2.isEmpty()) {
            return addr1 + addr2;
        }
        return addr1 + ", " + addr2;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Trimming and lower-casing with Locale.ROOT makes "  ANN " match "Ann", whatever
                // the device language.
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<Customer> found = new ArrayList<>();
                for (Customer customer : listAll) {
                    // Code, name and address are joined with spaces, so typed text can run across
                    // fields: "c01 ann" matches code C01 followed by name Ann.
                    String all = (customer.getCode() + " " + customer.getCustName() + " " + address(customer)).toLowerCase(Locale.ROOT);
                    if (all.contains(text)) {
                        found.add(customer);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter runs this on the main thread, so the shown list is only replaced there,
                // never during a bind.
                list.clear();
                list.addAll((List<Customer>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final TextView txtAddress;

        ViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txt_cust_name);
            txtAddress = view.findViewById(R.id.txt_cust_address);
        }
    }
}
