/*
 * Gson fills these fields by reflection from the CpnyCode, ProductCode and QtyAvail keys; there
 * are no setters, and a missing key leaves a string null and the quantity 0.
 */
package com.evroro.dmsapollodh.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The stock of one product for the salesman's company, as getItemSite answers it (Gson).
 */
public class ItemSite {
    @SerializedName("CpnyCode")
    private String cpnyCode;
    @SerializedName("ProductCode")
    private String productCode;
    @SerializedName("QtyAvail")
    private int qtyAvail;

    public String getCpnyCode() {
        return cpnyCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public int getQtyAvail() {
        return qtyAvail;
    }
}
