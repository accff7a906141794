/*
 * Shows the customers of a list in a RecyclerView and forwards taps to a CustomerInterface. Rows
 * are bound from list, the visible, filtered rows. The Filter always rebuilds list from listAll,
 * which keeps every customer. Filtering matches the query against code, name and joined address.
 * Each bind colours the name from the customer's colour string and shows the check-in button only
 * for list code "0". Click handlers are debounced through OnSingleClickListener.
 */
package com.evroro.dmsapollodh.ux.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.Customer;
import com.evroro.dmsapollodh.interfaces.CustomerInterface;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The customers of the visit list. A tap on a row reports onCustomerSelected; the check-in
 * button, shown when the list is the visit list (code "0"), reports onCheckinCustomerSelected.
 * The search field filters the rows by code, name or address.
 */
public class CustomerAdapter extends RecyclerView.Adapter<CustomerAdapter.ViewHolder> implements Filterable {

    private final Context context;
    /**
     * Every customer given to the constructor; the filter always starts from here, so a shorter
     * query widens the result again.
     */
    private final List<Customer> listAll;
    /**
     * The rows on screen; publishResults replaces its contents. Both lists are copies, so later
     * changes to the caller's list do not reach the adapter.
     */
    private final List<Customer> list;
    private final String code;
    private final CustomerInterface customerInterface;

    public CustomerAdapter(Context context, List<Customer> list, String code, CustomerInterface customerInterface) {
        this.context = context;
        this.listAll = new ArrayList<>(list);
        this.list = new ArrayList<>(list);
        this.code = code;
        this.customerInterface = customerInterface;
    }

    /** Empties the list (before a reload). */
    public void clear() {
        // Does not notify the RecyclerView, so the rows on screen stay until the caller triggers a
        // refresh.
        listAll.clear();
        list.clear();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_customer, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Captured by the two listeners below, so each one reports the customer of this bind.
        final Customer customer = list.get(position);
        holder.txtName.setText(customer.getCustName());
        holder.txtCode.setText(customer.getCode());
        holder.txtAddress.setText(address(customer));
        // Color is the visit state today (ordered, no order, checked in); "" leaves the usual colour.
        int color = ContextCompat.getColor(context, R.color.text_dark);
        if (customer.getColor() != null && !customer.getColor().isEmpty()) {
            try {
                // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; any other text
                // throws, which is caught below.
                color = Color.parseColor(customer.getColor());
            } catch (IllegalArgumentException e) {
                // an unknown colour keeps the usual one
            }
        }
        holder.txtName.setTextColor(color);
        // The today label shows only for a flag of exactly "1"; null or any other value hides it.
        holder.txtToday.setVisibility("1".equals(customer.getFlag()) ? View.VISIBLE : View.GONE);
        // The list code is compared ignoring case, and a null code hides the button.
        holder.btnCheckin.setVisibility("0".equalsIgnoreCase(code) ? View.VISIBLE : View.GONE);

        // New listeners are made on every bind, so the one-second debounce starts fresh each time
        // a row is rebound.
        holder.itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                customerInterface.onCustomerSelected(customer);
            }
        });
        holder.btnCheckin.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                customerInterface.onCheckinCustomerSelected(customer);
            }
        });
    }

    private static String address(Customer customer) {
        String addr1 = customer.getAddr1() == null ? "" : customer.getAddr1();
        String addr2 = customer.getAddr2() == null ? "" : customer.getAddr2();
        // Joins whichever parts are present: with addr1 "A" and addr2 "B" the result is "A, B";
        // with only one part that part alone is returned, and with neither the result is "".
        return addr2.isEmpty() ? addr1 : addr1.isEmpty() ? addr2 : addr1 + ", " + addr2;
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
                // The query is trimmed and lower-cased with Locale.ROOT; an empty or null query
                // keeps every customer.
                String text = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.ROOT);
                List<Customer> result = new ArrayList<>();
                for (Customer customer : listAll) {
                    if (text.isEmpty() || contains(customer.getCode(), text) || contains(customer.getCustName(), text)
                            || contains(address(customer), text)) {
                        result.add(customer);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = result;
                results.count = result.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                list.clear();
                list.addAll((List<Customer>) results.values);
                // The whole list may change, so every row is rebound.
                notifyDataSetChanged();
            }
        };
    }

    private static boolean contains(String value, String text) {
        // Null fields never match, and both sides are lower-cased with Locale.ROOT, so the match
        // ignores case.
        return value != null && value.toLowerCase(Locale.ROOT).contains(text);
    }

    /**
     * Caches the row's views once, when the row is created, so each bind only sets values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName, txtCode, txtAddress, txtToday;
        final Button btnCheckin;

        ViewHolder(View view) {
            super(view);
            txtName = view.findViewById(R.id.txt_cust_name);
            txtCode = view.findViewById(R.id.txt_cust_code);
            txtAddress = view.findViewById(R.id.txt_cust_address);
            txtToday = view.findViewById(R.id.txt_cust_today);
            btnCheckin = view.findViewById(R.id.btn_checkin);
        }
    }
}
