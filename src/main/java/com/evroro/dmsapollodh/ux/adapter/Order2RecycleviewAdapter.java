/*
 * Lists the products on the order screen, with price, quantity already in the cart and row
 * buttons, and sends clicks to ProductInterface. Cart state is read on each bind and each filter
 * pass from GlobaDataHolder, through getCartLine. Promotions come from OrderEditFragment.listGift,
 * through hasPromotion. The constructor keeps the caller's list as the full set and a copy as the
 * shown rows. getFilter rebuilds the shown rows from a coded key: a cart-only flag plus search
 * text.
 */
package com.evroro.dmsapollodh.ux.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.GlobaDataHolder;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.CartItemDetail;
import com.evroro.dmsapollodh.entities.Product;
import com.evroro.dmsapollodh.entities.ProductGift;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.ProductInterface;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.fragment.OrderEditFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The order screen's price list. Each row shows the customer's price (retail for class RE, wholesale
 * for WS), the box/odd quantities already in the cart, a promotion button when the product has one
 * today (OrderEditFragment.listGift) and a delete button for cart lines.
 * Filter keys: "M-1" keeps the cart's lines; "S-&lt;checked&gt;-&lt;text&gt;" keeps the products whose code or
 * name holds the text, within the cart's lines when checked is "true".
 */
public class Order2RecycleviewAdapter extends RecyclerView.Adapter<Order2RecycleviewAdapter.ViewHolder> implements Filterable {
    private final Context context;
    /**
     * The caller's list itself; filtering always starts from it, so products the caller adds here
     * can appear on the next filter pass.
     */
    private final List<Product> listAll;
    private final List<Product> list;
    private final String custClassCode;
    private final ProductInterface productInterface;

    public Order2RecycleviewAdapter(Context context, List<Product> list, String cpnyCode, String custClassCode,
                                    ProductInterface productInterface) {
        this.context = context;
        this.listAll = list;
        this.list = new ArrayList<>(list);
        this.custClassCode = custClassCode;
        this.productInterface = productInterface;
    }

    /**
     * Empties only the shown rows and does not notify the RecyclerView; listAll is untouched, so a
     * later filter brings the rows back.
     */
    public void clear() {
        list.clear();
    }

    /**
     * The class code is compared ignoring case, so "re" and "RE" both pick the retail price. Any
     * other code, including null, prices the product at 0.
     */
    private double getPrice(Product product) {
        if ("RE".equalsIgnoreCase(custClassCode)) {
            return product.getPriceVAT();
        } else if ("WS".equalsIgnoreCase(custClassCode)) {
            return product.getWholePriceVAT();
        }
        return 0;
    }

    /**
     * Takes the first non-null value of the map that GlobaDataHolder.indexItem0 returns for the
     * code; null means the product has no cart line.
     */
    private static CartItemDetail getCartLine(String productCode) {
        return GlobaDataHolder.getGlobaDataHolder().indexItem0(productCode).values().stream()
                .filter(d -> d != null).findFirst().orElse(null);
    }

    /**
     * A linear, case-insensitive scan of the static gift list; a null list counts as no promotion.
     */
    private static boolean hasPromotion(String productCode) {
        if (OrderEditFragment.listGift != null) {
            for (ProductGift gift : OrderEditFragment.listGift) {
                if (gift.getCode().equalsIgnoreCase(productCode)) {
                    return true;
                }
            }
        }
        return false;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_order2, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Product product = list.get(position);
        double price = getPrice(product);
        CartItemDetail line = getCartLine(product.getCode());
        // Rows without a cart line use empty quantities, and those empty strings are what a click
        // passes on.
        String qtyBox = line == null ? "" : line.getQtyBox();
        String qtyOdd = line == null ? "" : line.getQtyOdd();

        holder.txtName.setText(product.getName());
        holder.txtCode.setText(context.getString(R.string.order_item_code, product.getCode(),
                product.getCnvtFact(), product.getDfltStkUnit()));
        holder.txtPrice.setText(context.getString(R.string.order_item_price, Utils.currencyToString(price)));
        holder.txtQty.setVisibility(line == null ? View.GONE : View.VISIBLE);
        // The quantity text is set even when hidden, so a reused holder never keeps the previous
        // product's figures.
        holder.txtQty.setText(context.getString(R.string.order_item_qty, qtyBox, qtyOdd));
        holder.btnDelete.setVisibility(line == null ? View.GONE : View.VISIBLE);
        holder.btnPromotion.setVisibility(hasPromotion(product.getCode()) ? View.VISIBLE : View.GONE);

        holder.itemView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Price and quantities are the values captured at bind time, so a cart change made
                // after the bind but before the click is not reflected.
                productInterface.onProductSelected(product, qtyBox, qtyOdd, price);
            }
        });
        holder.btnDelete.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                productInterface.onDeleteSelected(product);
            }
        });
        holder.btnPromotion.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                productInterface.onPromotionSelected(product.getCode(), product.getName());
            }
        });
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
                // Key examples: "S-true-abc" gives cart-only with text "abc". "S-false-" gives
                // every product. "M-1" gives cart-only with empty text, which is every cart line.
                // Any other key gives every product.
                String key = constraint.toString();
                boolean onlyCart = key.equals("M-1");
                String text = "";
                if (key.startsWith("S-")) {
                    String rest = key.substring(2);
                    int dash = rest.indexOf('-');
                    onlyCart = rest.substring(0, dash).equalsIgnoreCase("true");
                    // Only the first dash after "S-" splits the key, so "S-true-a-b" searches for
                    // "a-b".
                    text = rest.substring(dash + 1).trim().toLowerCase(Locale.ROOT);
                }
                List<Product> filtered = new ArrayList<>();
                for (Product product : listAll) {
                    // The cart is checked at filter time, so a line added after filtering shows up
                    // only after the next filter pass.
                    if (onlyCart && getCartLine(product.getCode()) == null) {
                        continue;
                    }
                    if (product.getCode().toLowerCase(Locale.ROOT).contains(text)
                            || String.valueOf(product.getName()).toLowerCase(Locale.ROOT).contains(text)) {
                        filtered.add(product);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                results.count = filtered.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                list.clear();
                list.addAll((List<Product>) results.values);
                notifyDataSetChanged();
            }
        };
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName, txtCode, txtPrice, txtQty;
        final Button btnPromotion, btnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txt_name);
            txtCode = itemView.findViewById(R.id.txt_code);
            txtPrice = itemView.findViewById(R.id.txt_price);
            txtQty = itemView.findViewById(R.id.txt_qty);
            btnPromotion = itemView.findViewById(R.id.btn_promotion);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
