/*
 * Events from one price-list row: a tap with the row's cart quantities and VAT price, a delete,
 * and two kinds of promotion selection identified by product and discount keys.
 */
package com.evroro.dmsapollodh.interfaces;

import com.evroro.dmsapollodh.entities.Product;

/**
 * What a row of the order screen's price list reports.
 */
public interface ProductInterface {
    /** The row was tapped: productQty/productQtyL are the box/odd quantities already in the cart. */
    void onProductSelected(Product product, String productQty, String productQtyL, double priceVAT);

    void onDeleteSelected(Product product);

    void onPromotionSelected(String productCode, String name);

    void onPromotionItemAndDiscSelected(String productCode, String discID, String discSeq, String discType);
}
