/*
 * Holds one sign-up of a customer to a display programme and break, filled through setters, so
 * every field is null until set and nothing is checked.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A customer signed up for a display programme (DisplayDetail table), as the upload sync reads it.
 */
public class DisplayDetail {
    /**
     * Shares the displayCode and displayBreakCode keys with DisplayImage, DisplayBreak and
     * DisplayTracking, which carry fields of the same names, so one row can be matched to one
     * break of one programme.
     */
    private String displayCode;
    private String displayBreakCode;
    private String custCode;
    private String status;
    private String cpnyCode;

    public String getDisplayCode() {
        return displayCode;
    }

    public String getDisplayBreakCode() {
        return displayBreakCode;
    }

    public String getCustCode() {
        return custCode;
    }

    public String getStatus() {
        return status;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public void setDisplayCode(String displayCode) {
        this.displayCode = displayCode;
    }

    public void setDisplayBreakCode(String displayBreakCode) {
        this.displayBreakCode = displayBreakCode;
    }

    public void setCustCode(String custCode) {
        this.custCode = custCode;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setCpnyCode(String cpnyCode) {
        this.cpnyCode = cpnyCode;
    }
}
