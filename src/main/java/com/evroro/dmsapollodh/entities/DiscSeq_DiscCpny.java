/*
 * Holds one row of a join over discount, sequence and company tables, filled field by field
 * through setters, so a fresh instance has every field null until the reader sets it. All values
 * are kept as the strings read; nothing here parses or checks them.
 */
package com.evroro.dmsapollodh.entities;

/**
 * One discount sequence in force today for the customer's company (Discount, DiscSeq, DiscCpny).
 */
public class DiscSeq_DiscCpny {
    private String cpnyCode;
    private String breakBy;
    private String discFor;
    /**
     * discSeqID and discID together name one sequence within one discount; ProductGift carries the
     * same pair, with class and type, for the products a sequence covers.
     */
    private String discSeqID;
    private String discID;
    private String discClass;
    private String discType;
    private String proAplForItem;

    public void setCpnyCode(String cpnyCode) {
        this.cpnyCode = cpnyCode;
    }

    public String getBreakBy() {
        return breakBy;
    }

    public void setBreakBy(String breakBy) {
        this.breakBy = breakBy;
    }

    public String getDiscFor() {
        return discFor;
    }

    public void setDiscFor(String discFor) {
        this.discFor = discFor;
    }

    public String getDiscSeqID() {
        return discSeqID;
    }

    public void setDiscSeqID(String discSeqID) {
        this.discSeqID = discSeqID;
    }

    public String getDiscID() {
        return discID;
    }

    public void setDiscID(String discID) {
        this.discID = discID;
    }

    public String getDiscClass() {
        return discClass;
    }

    public void setDiscClass(String discClass) {
        this.discClass = discClass;
    }

    public String getDiscType() {
        return discType;
    }

    public void setDiscType(String discType) {
        this.discType = discType;
    }

    public String getProAplForItem() {
        return proAplForItem;
    }

    public void setProAplForItem(String proAplForItem) {
        this.proAplForItem = proAplForItem;
    }
}
