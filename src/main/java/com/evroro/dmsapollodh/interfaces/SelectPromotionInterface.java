/*
 * Check-box changes from each promotion row, plus the dialog's closing result as save or cancel.
 */
package com.evroro.dmsapollodh.interfaces;

import com.evroro.dmsapollodh.entities.PromotionC;

/**
 * SelectPromotionDialog's result (onSave, onCancel) and its rows' check-box changes.
 */
public interface SelectPromotionInterface {
    void onPromotionSelected(int position, PromotionC promotionC, boolean isSelected);

    void onSave();

    void onCancel();
}
