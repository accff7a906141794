/*
 * Holds one display photo row as read for upload: every column is passed in through the
 * constructor, and there are no setters, so it cannot change afterwards. All values, qty and the
 * dates included, are kept as strings, so any number or date parsing happens in the code that
 * reads or sends them.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A display photo row of the DisplayTracking table, as the upload sync reads it.
 */
public class DisplayTracking {
    private String cpnyCode;
    private String userCode;
    private String custCode;
    private String displayCode;
    private String qty;
    private String note;
    private String imageName;
    private String sessionTime;
    private String status;
    private String visitDate;
    private String displayBreakCode;

    /**
     * Arguments are positional and all Strings, so swapping two still compiles; keep the order
     * cpnyCode, userCode, custCode, displayCode, qty, note, imageName, sessionTime, status,
     * visitDate, displayBreakCode.
     */
    public DisplayTracking(String cpnyCode, String userCode, String custCode, String displayCode, String qty, String note, String imageName, String sessionTime, String status, String visitDate, String displayBreakCode) {
        this.cpnyCode = cpnyCode;
        this.userCode = userCode;
        this.custCode = custCode;
        this.displayCode = displayCode;
        this.qty = qty;
        this.note = note;
        this.imageName = imageName;
        this.sessionTime = sessionTime;
        this.status = status;
        this.visitDate = visitDate;
        this.displayBreakCode = displayBreakCode;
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

    public String getDisplayCode() {
        return displayCode;
    }

    public String getQty() {
        return qty;
    }

    public String getNote() {
        return note;
    }

    public String getImageName() {
        return imageName;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public String getVisitDate() {
        return visitDate;
    }

    public String getDisplayBreakCode() {
        return displayBreakCode;
    }
}
