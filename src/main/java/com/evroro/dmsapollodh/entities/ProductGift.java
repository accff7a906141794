/*
 * Holds a product code with the discount sequence, discount, class and type it falls under, set
 * field by field, so each is null until set.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A ProductGift row: a product (Code) covered by one of today's discount sequences.
 */
public class ProductGift {
    /**
     * code holds a product code of the same kind as the code field of Product.
     */
    private String code;
    private String discSeqID;
    private String discID;
    private String discClass;
    private String discType;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDiscSeqID(String discSeqID) {
        this.discSeqID = discSeqID;
    }

    public void setDiscID(String discID) {
        this.discID = discID;
    }

    public void setDiscClass(String discClass) {
        this.discClass = discClass;
    }

    public void setDiscType(String discType) {
        this.discType = discType;
    }
}
