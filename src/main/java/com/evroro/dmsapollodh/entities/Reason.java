/*
 * Filled through setters; toString returns descr, so a plain list adapter of Reasons shows the
 * description while code stays the value to store.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A no-order or closed-shop reason (table Reason). Spinners show its description.
 */
public class Reason {

    private String code;
    private String descr;
    private String type;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return descr;
    }
}
