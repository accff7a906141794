/*
 * Holds one customer as a value object. The short constructor fills the code, name and two address
 * lines, and the full one chains to it and then fills the rest. There are getters but no setters,
 * so ordinary calls cannot change a Customer after it is built. Being Serializable, it can be put
 * in a Bundle or an Intent extra.
 */
package com.evroro.dmsapollodh.entities;

import java.io.Serializable;

/**
 * A customer (outlet) of the salesman, as the customer queries read it from table Customer.
 */
public class Customer implements Serializable {

    private String code;
    private String custName;
    private String addr1;
    private String addr2;
    /**
     * lat and lng are primitives defaulting to 0.0, so a customer with no position cannot be told
     * apart from one at 0,0.
     */
    private double lat;
    private double lng;
    private String cpnyCode;
    private String type;
    private String route;
    private String custClassCode;
    private String description;
    /**
     * siteCode and provinceCode are stored but have no getter in this class.
     */
    private String siteCode;
    private String provinceCode;
    private String channel;
    private String color;
    private String flag;

    /**
     * Every field other than these four keeps its default: null for strings and 0.0 for lat and
     * lng. getColor and getFlag therefore return null, not "", for a customer built this way.
     */
    public Customer(String code, String custName, String addr1, String addr2) {
        this.code = code;
        this.custName = custName;
        this.addr1 = addr1;
        this.addr2 = addr2;
    }

    public Customer(String code, String custName, String addr1, String addr2, double lat, double lng,
                    String cpnyCode, String type, String route, String custClassCode, String description,
                    String siteCode, String provinceCode, String channel, String color, String flag) {
        // Chaining keeps the four shared assignments in one place.
        this(code, custName, addr1, addr2);
        this.lat = lat;
        this.lng = lng;
        this.cpnyCode = cpnyCode;
        this.type = type;
        this.route = route;
        this.custClassCode = custClassCode;
        this.description = description;
        this.siteCode = siteCode;
        this.provinceCode = provinceCode;
        this.channel = channel;
        this.color = color;
        this.flag = flag;
    }

    public String getCode() {
        return code;
    }

    public String getCustName() {
        return custName;
    }

    public String getAddr1() {
        return addr1;
    }

    public String getAddr2() {
        return addr2;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public String getType() {
        return type;
    }

    public String getCustClassCode() {
        return custClassCode;
    }

    public String getChannel() {
        return channel;
    }

    public String getDescription() {
        return description;
    }

    public String getRoute() {
        return route;
    }

    /** Visit state colour of the list row (#RRGGBB), "" when there is no visit today. */
    public String getColor() {
        return color;
    }

    /** "1" when the customer is due for a visit today. */
    public String getFlag() {
        return flag;
    }
}
