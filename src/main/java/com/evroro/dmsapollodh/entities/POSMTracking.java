/*
 * Holds one POSM photo row as read for upload; all eleven values come through the constructor and
 * there are no setters. Quantity and position are kept as strings, so any numeric use needs
 * parsing by the caller.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A POSM photo row of the POSMTracking table, as the upload sync reads it.
 */
public class POSMTracking {
    private String cpnyCode;
    private String userCode;
    private String custCode;
    private String productCode;
    private String qty;
    private String imageName;
    private String sessionTime;
    /**
     * position here is a string, unlike the int position of Image.
     */
    private String position;
    private String description;
    private String status;
    private String visitDate;

    /**
     * Positional String arguments in the order cpnyCode, userCode, custCode, productCode, qty,
     * imageName, sessionTime, position, description, status, visitDate; swapping two still
     * compiles, so keep this order at every call.
     */
    public POSMTracking(String cpnyCode, String userCode, String custCode, String productCode, String qty, String imageName, String sessionTime, String position, String description, String status, String visitDate) {
        this.cpnyCode = cpnyCode;
        this.userCode = userCode;
        this.custCode = custCode;
        this.productCode = productCode;
        this.qty = qty;
        this.imageName = imageName;
        this.sessionTime = sessionTime;
        this.position = position;
        this.description = description;
        this.status = status;
        this.visitDate = visitDate;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public String getUserCode() {
        return userCode;
    }

    public String getCustCode() {
        return custCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public String getQty() {
        return qty;
    }

    public String getImageName() {
        return imageName;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public String getPosition() {
        return position;
    }

    public String getDescription() {
        return description;
    }

    public String getVisitDate() {
        return visitDate;
    }
}
