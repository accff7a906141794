/*
 * Holds one counted product at one outlet as read for upload; all values come through the
 * constructor and there are no setters, so it cannot change afterwards.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A stock count taken at an outlet (OutletCountStock table), as the upload sync reads it.
 */
public class OutletCountStock {
    private String cpnyCode;
    private String custCode;
    private String userCode;
    private String productCode;
    private String qty;
    private String note;
    private String status;
    private String visitDate;

    /**
     * Eight positional String arguments: cpnyCode, custCode, userCode, productCode, qty, note,
     * status, visitDate; here the customer comes before the user, unlike DisplayTracking, where
     * userCode comes first.
     */
    public OutletCountStock(String cpnyCode, String custCode, String userCode, String productCode, String qty, String note, String status, String visitDate) {
        this.cpnyCode = cpnyCode;
        this.custCode = custCode;
        this.userCode = userCode;
        this.productCode = productCode;
        this.qty = qty;
        this.note = note;
        this.status = status;
        this.visitDate = visitDate;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public String getCustCode() {
        return custCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getQty() {
        return qty;
    }

    public String getStatus() {
        return status;
    }

    public String getVisitDate() {
        return visitDate;
    }
}
