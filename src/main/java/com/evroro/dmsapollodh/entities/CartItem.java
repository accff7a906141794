/*
 * A mutable bean holding one order's header values, all as strings, plus the list of its lines.
 * Setters and getters only copy references: nothing is validated, converted or computed here.
 * Totals such as amount or totalQty therefore stay at whatever a caller last stored and are not
 * recomputed when lines change. Equality and hashCode come from Object, so two headers with the
 * same code are still different keys.
 */
package com.evroro.dmsapollodh.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * An order header: the cart being edited (GlobaDataHolder) or an [Order] row read for upload.
 * Its list holds the order lines. Identity equality: the cart is used as a HashMap key.
 */
public class CartItem {
    private String cpnyCode;
    private String code;
    private String backOrderCode;
    private String note;
    private String status;
    private String reasonCode;
    private String contractCode;
    private String groupDisc;
    private String cycleNbr;
    private String cashier;
    private String lineDisc;
    private String salesman;
    private String returnDate;
    private String billDate;
    private String shipDate;
    private String orderDate;
    private String docDiscSeq;
    private String docDiscID;
    private String docDisc;
    /**
     * docdiscManual and docdiscPercentManual spell "disc" in lower case, unlike docDisc and
     * docDiscPercent. Any mapping by field name, as Gson does, sees these exact spellings.
     */
    private String docdiscManual;
    private String docdiscPercentManual;
    private String docDiscPercent;
    private String shippingFee;
    private String origAmt;
    private String txbAmt;
    private String taxAmt;
    /**
     * amount, origAmt, txbAmt and taxAmt are Strings here but doubles on CartItemDetail, so moving
     * line values onto the header needs a conversion to text.
     */
    private String amount;
    /**
     * String fields start as null, so an unset total reads null rather than "0", and any sum over
     * it must check for null before parsing.
     */
    private String totalQty;
    private String totalQtyBottle;
    private String custCode;
    private String type;
    private String tranType;
    private String siteCode;
    private String totalDisc;
    /**
     * Starts as an empty ArrayList, so a fresh header never returns null from getList; setList can
     * still replace it with null.
     */
    private List<CartItemDetail> list = new ArrayList<>();

    public String getCpnyCode() {
        return cpnyCode;
    }

    public void setCpnyCode(String cpnyCode) {
        this.cpnyCode = cpnyCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * backOrderCode, returnDate, billDate, docDiscSeq, docDiscID and shippingFee have setters but
     * no getters. Their values can be read back only from the field itself, as a field-based
     * serializer does.
     */
    public void setBackOrderCode(String backOrderCode) {
        this.backOrderCode = backOrderCode;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public void setReasonCode(String reasonCode) {
        this.reasonCode = reasonCode;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public String getGroupDisc() {
        return groupDisc;
    }

    public void setGroupDisc(String groupDisc) {
        this.groupDisc = groupDisc;
    }

    public String getCycleNbr() {
        return cycleNbr;
    }

    public void setCycleNbr(String cycleNbr) {
        this.cycleNbr = cycleNbr;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getLineDisc() {
        return lineDisc;
    }

    public void setLineDisc(String lineDisc) {
        this.lineDisc = lineDisc;
    }

    public String getSalesman() {
        return salesman;
    }

    public void setSalesman(String salesman) {
        this.salesman = salesman;
    }

    public void setReturnDate(String returnDate) {
        this.returnDate = returnDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getShipDate() {
        return shipDate;
    }

    public void setShipDate(String shipDate) {
        this.shipDate = shipDate;
    }

    public String getOrderDate() {
        return orderDate;
    }

    public void setOrderDate(String orderDate) {
        this.orderDate = orderDate;
    }

    public void setDocDiscSeq(String docDiscSeq) {
        this.docDiscSeq = docDiscSeq;
    }

    public void setDocDiscID(String docDiscID) {
        this.docDiscID = docDiscID;
    }

    public String getDocDisc() {
        return docDisc;
    }

    public void setDocDisc(String docDisc) {
        this.docDisc = docDisc;
    }

    public String getDocdiscManual() {
        return docdiscManual;
    }

    public void setDocdiscManual(String docdiscManual) {
        this.docdiscManual = docdiscManual;
    }

    public String getDocdiscPercentManual() {
        return docdiscPercentManual;
    }

    public void setDocdiscPercentManual(String docdiscPercentManual) {
        this.docdiscPercentManual = docdiscPercentManual;
    }

    public String getDocDiscPercent() {
        return docDiscPercent;
    }

    public void setDocDiscPercent(String docDiscPercent) {
        this.docDiscPercent = docDiscPercent;
    }

    public void setShippingFee(String shippingFee) {
        this.shippingFee = shippingFee;
    }

    public String getOrigAmt() {
        return origAmt;
    }

    public void setOrigAmt(String origAmt) {
        this.origAmt = origAmt;
    }

    public String getTxbAmt() {
        return txbAmt;
    }

    public void setTxbAmt(String txbAmt) {
        this.txbAmt = txbAmt;
    }

    public String getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(String taxAmt) {
        this.taxAmt = taxAmt;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(String totalQty) {
        this.totalQty = totalQty;
    }

    public String getTotalQtyBottle() {
        return totalQtyBottle;
    }

    public void setTotalQtyBottle(String totalQtyBottle) {
        this.totalQtyBottle = totalQtyBottle;
    }

    public String getCustCode() {
        return custCode;
    }

    public void setCustCode(String custCode) {
        this.custCode = custCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTranType() {
        return tranType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public String getTotalDisc() {
        return totalDisc;
    }

    public void setTotalDisc(String totalDisc) {
        this.totalDisc = totalDisc;
    }

    /**
     * Returns the live list, not a copy, so lines added or removed through it change this header
     * directly.
     */
    public List<CartItemDetail> getList() {
        return list;
    }

    /**
     * Keeps the caller's list by reference, so later edits the caller makes to that list show up
     * here too.
     */
    public void setList(List<CartItemDetail> list) {
        this.list = list;
    }
}
