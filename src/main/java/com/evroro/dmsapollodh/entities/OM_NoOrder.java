/*
 * Holds one no-order visit, filled through setters and read back by getters, so every field is
 * null until set and nothing is validated.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A visit without an order (OMNoOrder table), as the upload sync reads it.
 */
public class OM_NoOrder {
    private String cpnyCode;
    private String salesmanCode;
    private String customerCode;
    /**
     * visitDate is kept as text in whatever format the row held; no parsing happens here.
     */
    private String visitDate;
    /**
     * reasonCode is a plain string of the same kind as the code of Reason, and nothing here checks
     * that such a reason exists.
     */
    private String reasonCode;
    private String note;
    private String status;

    public String getCpnyCode() {
        return cpnyCode;
    }

    public String getSalesmanCode() {
        return salesmanCode;
    }

    public String getCustomerCode() {
        return customerCode;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getNote() {
        return note;
    }

    public String getStatus() {
        return status;
    }

    public void setCpnyCode(String cpnyCode) {
        this.cpnyCode = cpnyCode;
    }

    public void setSalesmanCode(String salesmanCode) {
        this.salesmanCode = salesmanCode;
    }

    public void setCustomerCode(String customerCode) {
        this.customerCode = customerCode;
    }

    public void setVisitDate(String visitDate) {
        this.visitDate = visitDate;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
