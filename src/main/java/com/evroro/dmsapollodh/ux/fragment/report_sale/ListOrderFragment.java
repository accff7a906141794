/*
 * Lists the active salesman's orders from a period start up to today, with a count-and-total line
 * above the list. onCreateView reads the period from the arguments, and getFromDay turns it into
 * the first day. getOrders runs one SQL query that returns each order's customer name and line
 * count. The rows come back as String arrays, which feed both the total and OrderAdapter. With no
 * user, or a failing query, the list is empty or partial and the summary says so.
 */
package com.evroro.dmsapollodh.ux.fragment.report_sale;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.SettingsMy;
import com.evroro.dmsapollodh.database.Database;
import com.evroro.dmsapollodh.entities.User;
import com.evroro.dmsapollodh.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * The salesman's orders (tables Order and OrderDetail) of a period: "W" this week (from Monday),
 * "M" this month, "D" today (OrderInDayFragment). A line at the top gives the number of orders and
 * their total; each row shows the order, its customer, date, lines and amount.
 */
public class ListOrderFragment extends Fragment {

    /**
     * The key is protected so OrderInDayFragment can store its period under the same key.
     */
    protected static final String ARG_PERIOD = "period";

    public ListOrderFragment() {
    }

    public static ListOrderFragment newInstance(String period) {
        ListOrderFragment fragment = new ListOrderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PERIOD, period);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_order, container, false);
        // getArguments() must be non-null, which both newInstance methods ensure. A missing period
        // falls back to "D", meaning today.
        List<String[]> orders = getOrders(getArguments().getString(ARG_PERIOD, "D"));
        double total = 0;
        for (String[] order : orders) {
            // order[4] always comes from String.valueOf of a cursor double, so parsing it back
            // cannot fail.
            total += Double.parseDouble(order[4]);
        }
        TextView txtSummary = view.findViewById(R.id.txt_summary);
        txtSummary.setText(getString(R.string.report_order_summary, orders.size(), Utils.currencyToString(total)));
        RecyclerView recyclerView = view.findViewById(R.id.recycleview_order);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new OrderAdapter(orders));
        return view;
    }

    /** The first day of the period, yyyy-MM-dd; the period ends today. */
    static String getFromDay(String period) {
        Calendar calendar = Calendar.getInstance();
        if ("W".equals(period)) {
            // With Sunday as 1 through Saturday as 7, (d + 5) % 7 counts days back to Monday:
            // Monday 2 gives 0, Saturday 7 gives 5, and Sunday 1 gives 6.
            int daysFromMonday = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7;
            calendar.add(Calendar.DAY_OF_MONTH, -daysFromMonday);
        } else if ("M".equals(period)) {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
        }
        // Any period other than "W" or "M" leaves the calendar on today. Locale.US keeps the
        // digits ASCII so the string compares correctly in SQL.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendar.getTime());
    }

    /** Rows of {code, customer, date, number of lines, amount}, newest first. */
    private List<String[]> getOrders(String period) {
        List<String[]> orders = new ArrayList<>();
        User user = SettingsMy.getActiveUser();
        // Without an active user the list is empty, and the summary then shows 0 orders with a 0
        // total.
        if (user == null) {
            return orders;
        }
        SQLiteDatabase database = Database.initDatabase(getActivity(), "dmsapollo.db");
        // The Customer subquery keeps one row per CustCode, so a customer stored twice does not
        // duplicate its orders. The LEFT JOIN keeps orders whose customer is missing, and their
        // CustName is then null. Order is bracketed because it is an SQL keyword.
        String sql = "SELECT o.Code, o.CustCode, c.CustName, o.OrderDate, IFNULL(o.Amount, 0) AS Amount, "
                + "(SELECT COUNT(*) FROM OrderDetail d WHERE d.OrderCode = o.Code) AS Lines "
                + "FROM [Order] o LEFT JOIN (SELECT CustCode, MAX(CustName) AS CustName FROM Customer GROUP BY CustCode) c "
                + "ON c.CustCode = o.CustCode "
                + "WHERE o.Salesman = ? AND strftime('%Y-%m-%d', o.OrderDate) BETWEEN ? AND ? "
                + "ORDER BY o.OrderDate DESC";
        // BETWEEN includes both ends, and yyyy-MM-dd strings compare in date order, so a week
        // starting on Monday includes both Monday and today.
        try (Cursor csr = database.rawQuery(sql, new String[]{user.getUserCode(), getFromDay(period), Utils.getCurrentDay()})) {
            while (csr.moveToNext()) {
                String custName = csr.getString(csr.getColumnIndexOrThrow("CustName"));
                String custCode = csr.getString(csr.getColumnIndexOrThrow("CustCode"));
                orders.add(new String[]{
                        csr.getString(csr.getColumnIndexOrThrow("Code")),
                        custName == null ? custCode : custCode + " - " + custName,
                        csr.getString(csr.getColumnIndexOrThrow("OrderDate")),
                        csr.getString(csr.getColumnIndexOrThrow("Lines")),
                        String.valueOf(csr.getDouble(csr.getColumnIndexOrThrow("Amount")))});
            }
        } catch (Exception e) {
            // Orders read before a failure stay in the list and are counted in the summary.
            Timber.e(e, "Orders of %s", period);
        }
        return orders;
    }

    private class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.Holder> {
        private final List<String[]> orders;

        OrderAdapter(List<String[]> orders) {
            this.orders = orders;
        }

        @NonNull
        @Override
        public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_report_order, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Holder holder, int position) {
            String[] order = orders.get(position);
            holder.txtCode.setText(order[0]);
            holder.txtCustomer.setText(order[1]);
            holder.txtDate.setText(getString(R.string.report_order_date_lines, order[2], order[3]));
            holder.txtAmount.setText(Utils.currencyToString(Double.parseDouble(order[4])) + " đ");
        }

        @Override
        public int getItemCount() {
            return orders.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final TextView txtCode;
            final TextView txtCustomer;
            final TextView txtDate;
            final TextView txtAmount;

            Holder(View view) {
                super(view);
                txtCode = view.findViewById(R.id.txt_order_code);
                txtCustomer = view.findViewById(R.id.txt_customer);
                txtDate = view.findViewById(R.id.txt_order_date);
                txtAmount = view.findViewById(R.id.txt_amount);
            }
        }
    }
}
