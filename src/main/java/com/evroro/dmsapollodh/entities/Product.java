/*
 * Describes one price-list product: the identity and unit fields have setters, while the two
 * VAT-included prices are set only through the full constructor. The no-argument constructor
 * leaves both prices at 0.0 and cnvtFact at 0, so code that shows a price or divides by cnvtFact
 * needs the full constructor, or setCnvtFact, first.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A product of the customer's price list: PriceVAT is the retail price, WholePriceVAT the wholesale one
 * (both VAT included), CnvtFact the number of odd units in a box.
 */
public class Product {
    private String cpnyCode;
    private String code;
    private String name;
    private String type;
    private String bottleCode;
    private String dfltStkUnit;
    private double priceVAT;
    private double wholePriceVAT;
    /**
     * With cnvtFact 24, for example, 2 boxes and 5 odd units come to 2 * 24 + 5 = 53 units.
     */
    private int cnvtFact;
    private String vat;

    public Product() {
    }

    /**
     * The parameters price and wholePrice land in priceVAT and wholePriceVAT, so callers must pass
     * VAT-included values, retail first and wholesale second.
     */
    public Product(String cpnyCode, String code, String name, String type, String bottleCode, String dfltStkUnit,
                   double price, double wholePrice, int cnvtFact, String vat) {
        this.cpnyCode = cpnyCode;
        this.code = code;
        this.name = name;
        this.type = type;
        this.bottleCode = bottleCode;
        this.dfltStkUnit = dfltStkUnit;
        this.priceVAT = price;
        this.wholePriceVAT = wholePrice;
        this.cnvtFact = cnvtFact;
        this.vat = vat;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBottleCode() {
        return bottleCode;
    }

    public void setBottleCode(String bottleCode) {
        this.bottleCode = bottleCode;
    }

    public String getDfltStkUnit() {
        return dfltStkUnit;
    }

    public void setDfltStkUnit(String dfltStkUnit) {
        this.dfltStkUnit = dfltStkUnit;
    }

    public double getPriceVAT() {
        return priceVAT;
    }

    public double getWholePriceVAT() {
        return wholePriceVAT;
    }

    public int getCnvtFact() {
        return cnvtFact;
    }

    public void setCnvtFact(int cnvtFact) {
        this.cnvtFact = cnvtFact;
    }

    public String getVat() {
        return vat;
    }

    public void setVat(String vat) {
        this.vat = vat;
    }
}
