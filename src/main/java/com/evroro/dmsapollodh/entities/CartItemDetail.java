/*
 * A mutable bean for one order line, with plain get and set pairs and no logic of its own.
 * Quantities, prices, rates and most discount values are held as text. The money values total,
 * taxAmt, txbAmt, origAmt and amount, and lineDiscInput, are doubles. An unset text field
 * therefore reads null, while an unset double reads 0.0. Nothing is derived here: changing a
 * price, quantity or discount leaves the amounts as they were, so the caller must recompute and
 * set them.
 */
package com.evroro.dmsapollodh.entities;

/**
 * An order line: a product of the cart, or an OrderDetail row read for upload.
 * QtyBox/QtyOdd are the box and odd quantities (columns QtyCS/QtyEA), Qty = UnitRate x box + odd.
 */
public class CartItemDetail {
    private String code;
    private String orderCode;
    private String cpnyCode;
    private String productCode;
    private String productType;
    private String parentProductCode;
    private String name;
    /**
     * Stored as text and never recomputed from qtyBox, qtyOdd and unitRate. With unitRate "24",
     * qtyBox "2" and qtyOdd "5", the caller itself must set "53".
     */
    private String qty;
    private String qtyBox;
    private String qtyOdd;
    private String unit;
    /**
     * Text, so it must be parsed before any multiplication, and it is null until set.
     */
    private String unitRate;
    private String cnvtfact;
    private String unitMuldiv;
    /**
     * The field is spelled vAT so that the accessors read getVAT and setVAT; a mapper working by
     * field name sees "vAT".
     */
    private String vAT;
    private String priceVAT;
    /**
     * price, priceVAT and priceManual are independent strings; setting one changes neither of the
     * others.
     */
    private String price;
    private String priceManual;
    /**
     * A double, so sums pick up binary rounding: 0.1 + 0.2 gives 0.30000000000000004. Round before
     * showing or comparing totals.
     */
    private double total;
    /**
     * taxAmt and txbAmt are doubles here but Strings on CartItem, so copying them to the header
     * needs a conversion.
     */
    private double taxAmt;
    private double txbAmt;
    private double origAmt;
    private double amount;
    private String freeItem;
    private String taxID;
    private String siteCode;
    private String whseLoc;
    private String bottleCode;
    private String palletCode;
    private String status;
    private String note;
    /**
     * isPromotion, lineref, lineFor, descr, typePromotion, cnvtfact and docDiscManual have setters
     * but no getters in this class.
     */
    private String isPromotion;
    private String discID;
    private String discSeq;
    private String lineref;
    private String lineFor;
    private String descr;
    private String typePromotion;
    private String lineDisc;
    private String lineDiscManual;
    /**
     * The only discount value held as a double; it reads 0.0 when unset, whereas the other line,
     * group and doc discount fields read null.
     */
    private double lineDiscInput;
    private String lineDiscPercent;
    private String lineDiscPercentManual;
    private String groupDiscID;
    private String groupDisc;
    private String groupDiscSeq;
    private String groupDiscManual;
    private String groupDiscPercent;
    private String docDiscID;
    /**
     * Named docDiscSeqID here but docDiscSeq on CartItem, so copying between the two must match
     * the names by hand.
     */
    private String docDiscSeqID;
    private String docDisc;
    private String docDiscManual;
    private String docDiscPercent;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getOrderCode() {
        return orderCode;
    }

    public void setOrderCode(String orderCode) {
        this.orderCode = orderCode;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public void setCpnyCode(String cpnyCode) {
        this.cpnyCode = cpnyCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getParentProductCode() {
        return parentProductCode;
    }

    public void setParentProductCode(String parentProductCode) {
        this.parentProductCode = parentProductCode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQty() {
        return qty;
    }

    public void setQty(String qty) {
        this.qty = qty;
    }

    public String getQtyBox() {
        return qtyBox;
    }

    public void setQtyBox(String qtyBox) {
        this.qtyBox = qtyBox;
    }

    public String getQtyOdd() {
        return qtyOdd;
    }

    public void setQtyOdd(String qtyOdd) {
        this.qtyOdd = qtyOdd;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getUnitRate() {
        return unitRate;
    }

    public void setUnitRate(String unitRate) {
        this.unitRate = unitRate;
    }

    public void setCnvtfact(String cnvtfact) {
        this.cnvtfact = cnvtfact;
    }

    public String getUnitMuldiv() {
        return unitMuldiv;
    }

    public void setUnitMuldiv(String unitMuldiv) {
        this.unitMuldiv = unitMuldiv;
    }

    public String getVAT() {
        return vAT;
    }

    public void setVAT(String vAT) {
        this.vAT = vAT;
    }

    public String getPriceVAT() {
        return priceVAT;
    }

    public void setPriceVAT(String priceVAT) {
        this.priceVAT = priceVAT;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getPriceManual() {
        return priceManual;
    }

    public void setPriceManual(String priceManual) {
        this.priceManual = priceManual;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Stores the value as given; nothing ties it to qty, price or the discount fields.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    public double getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(double taxAmt) {
        this.taxAmt = taxAmt;
    }

    public double getTxbAmt() {
        return txbAmt;
    }

    public void setTxbAmt(double txbAmt) {
        this.txbAmt = txbAmt;
    }

    public double getOrigAmt() {
        return origAmt;
    }

    public void setOrigAmt(double origAmt) {
        this.origAmt = origAmt;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getFreeItem() {
        return freeItem;
    }

    public void setFreeItem(String freeItem) {
        this.freeItem = freeItem;
    }

    public String getTaxID() {
        return taxID;
    }

    public void setTaxID(String taxID) {
        this.taxID = taxID;
    }

    public String getSiteCode() {
        return siteCode;
    }

    public void setSiteCode(String siteCode) {
        this.siteCode = siteCode;
    }

    public String getWhseLoc() {
        return whseLoc;
    }

    public void setWhseLoc(String whseLoc) {
        this.whseLoc = whseLoc;
    }

    public String getBottleCode() {
        return bottleCode;
    }

    public void setBottleCode(String bottleCode) {
        this.bottleCode = bottleCode;
    }

    public String getPalletCode() {
        return palletCode;
    }

    public void setPalletCode(String palletCode) {
        this.palletCode = palletCode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setIsPromotion(String isPromotion) {
        this.isPromotion = isPromotion;
    }

    public String getDiscID() {
        return discID;
    }

    public void setDiscID(String discID) {
        this.discID = discID;
    }

    public String getDiscSeq() {
        return discSeq;
    }

    public void setDiscSeq(String discSeq) {
        this.discSeq = discSeq;
    }

    public void setLineref(String lineref) {
        this.lineref = lineref;
    }

    public void setLineFor(String lineFor) {
        this.lineFor = lineFor;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setTypePromotion(String typePromotion) {
        this.typePromotion = typePromotion;
    }

    public String getLineDisc() {
        return lineDisc;
    }

    public void setLineDisc(String lineDisc) {
        this.lineDisc = lineDisc;
    }

    public String getLineDiscManual() {
        return lineDiscManual;
    }

    public void setLineDiscManual(String lineDiscManual) {
        this.lineDiscManual = lineDiscManual;
    }

    public double getLineDiscInput() {
        return lineDiscInput;
    }

    public void setLineDiscInput(double lineDiscInput) {
        this.lineDiscInput = lineDiscInput;
    }

    public String getLineDiscPercent() {
        return lineDiscPercent;
    }

    public void setLineDiscPercent(String lineDiscPercent) {
        this.lineDiscPercent = lineDiscPercent;
    }

    public String getLineDiscPercentManual() {
        return lineDiscPercentManual;
    }

    public void setLineDiscPercentManual(String lineDiscPercentManual) {
        this.lineDiscPercentManual = lineDiscPercentManual;
    }

    public String getGroupDiscID() {
        return groupDiscID;
    }

    public void setGroupDiscID(String groupDiscID) {
        this.groupDiscID = groupDiscID;
    }

    public String getGroupDisc() {
        return groupDisc;
    }

    public void setGroupDisc(String groupDisc) {
        this.groupDisc = groupDisc;
    }

    public String getGroupDiscSeq() {
        return groupDiscSeq;
    }

    public void setGroupDiscSeq(String groupDiscSeq) {
        this.groupDiscSeq = groupDiscSeq;
    }

    public String getGroupDiscManual() {
        return groupDiscManual;
    }

    public void setGroupDiscManual(String groupDiscManual) {
        this.groupDiscManual = groupDiscManual;
    }

    public String getGroupDiscPercent() {
        return groupDiscPercent;
    }

    public void setGroupDiscPercent(String groupDiscPercent) {
        this.groupDiscPercent = groupDiscPercent;
    }

    public String getDocDiscID() {
        return docDiscID;
    }

    public void setDocDiscID(String docDiscID) {
        this.docDiscID = docDiscID;
    }

    public String getDocDiscSeqID() {
        return docDiscSeqID;
    }

    public void setDocDiscSeqID(String docDiscSeqID) {
        this.docDiscSeqID = docDiscSeqID;
    }

    public String getDocDisc() {
        return docDisc;
    }

    public void setDocDisc(String docDisc) {
        this.docDisc = docDisc;
    }

    public void setDocDiscManual(String docDiscManual) {
        this.docDiscManual = docDiscManual;
    }

    public String getDocDiscPercent() {
        return docDiscPercent;
    }

    public void setDocDiscPercent(String docDiscPercent) {
        this.docDiscPercent = docDiscPercent;
    }
}
