/*
 * Binds one check box per promotion from three lists that run in parallel by position: promotions,
 * ticked flags and enabled flags. The dialog owns the lists. This adapter only reads them on bind
 * and reports each change of a tick through SelectPromotionInterface.
 */
package com.evroro.dmsapollodh.ux.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.entities.PromotionC;
import com.evroro.dmsapollodh.interfaces.SelectPromotionInterface;

import java.util.List;

/**
 * Rows of SelectPromotionDialog: one check box per promotion (its SchemaNbr), checked and enabled as the
 * dialog's lists say; a tick reports onPromotionSelected.
 */
public class SelectPromotionRecycleViewAdapter extends RecyclerView.Adapter<SelectPromotionRecycleViewAdapter.ViewHolder> {
    private final Context context;
    private final List<PromotionC> lstPromotion;
    /**
     * Read by position alongside lstPromotion, so each must be at least as long as it. The adapter
     * never writes them, so a rebind shows whatever the dialog has stored by then.
     */
    private final List<Boolean> lstSelected, lstEnable;
    private final SelectPromotionInterface listener;

    public SelectPromotionRecycleViewAdapter(Context context, List<PromotionC> lstPromotion, List<Boolean> lstSelected,
                                             List<Boolean> lstEnable, SelectPromotionInterface listener) {
        this.context = context;
        this.lstPromotion = lstPromotion;
        this.lstSelected = lstSelected;
        this.lstEnable = lstEnable;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_select_promotion, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PromotionC promotion = lstPromotion.get(position);
        // The listener is cleared before setChecked, so restoring the stored state on a reused
        // holder does not report a change.
        holder.chk.setOnCheckedChangeListener(null);
        holder.chk.setText(promotion.getName());
        holder.chk.setChecked(lstSelected.get(position));
        holder.chk.setEnabled(lstEnable.get(position));
        holder.txtCode.setText(context.getString(R.string.select_promotion_code, promotion.getCode(), promotion.getBox()));
        holder.chk.setOnCheckedChangeListener((buttonView, isChecked) ->
                listener.onPromotionSelected(holder.getAdapterPosition(), promotion, isChecked));
    }

    @Override
    public int getItemCount() {
        return lstPromotion.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final CheckBox chk;
        final TextView txtCode;

        ViewHolder(View itemView) {
            super(itemView);
            chk = itemView.findViewById(R.id.item_selectPromotion_chk);
            txtCode = itemView.findViewById(R.id.item_selectPromotion_txt_code);
        }
    }
}
