/*
 * Receives the product, its box and odd quantities as text and two line discounts, or a back
 * action.
 */
package com.evroro.dmsapollodh.interfaces;

import com.evroro.dmsapollodh.entities.Product;

/**
 * Result of OrderQtyDialog.
 */
public interface CheckQtyInterface {
    void onQtyChecked(Product product, String qtyBox, String qtyOdd, double lineDiscInput, double lineDiscManual);

    void onBack();
}
