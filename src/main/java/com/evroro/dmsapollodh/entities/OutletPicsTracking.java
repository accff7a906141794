/*
 * Holds one outlet photo row as read for upload; all ten values come through the constructor and
 * are read back by getters, with no setters. isClose and reasonCode travel with the photo, so one
 * row can carry a closed-shop flag and its reason next to the picture.
 */
package com.evroro.dmsapollodh.entities;

/**
 * An outlet photo row of the OutletPicsTracking table, as the upload sync reads it.
 */
public class OutletPicsTracking {
    private String cpnyCode;
    private String userCode;
    private String custCode;
    private String visitDate;
    private String typeOfShootID;
    private String imageName;
    private String sessionTime;
    private String note;
    private String isClose;
    private String reasonCode;

    /**
     * All arguments are Strings in a fixed order, so two can be swapped without a compile error;
     * visitDate comes before typeOfShootID here, and isClose is text, not a boolean.
     */
    public OutletPicsTracking(String cpnyCode, String userCode, String custCode, String visitDate, String typeOfShootID, String imageName, String sessionTime, String note, String isClose, String reasonCode) {
        this.cpnyCode = cpnyCode;
        this.userCode = userCode;
        this.custCode = custCode;
        this.visitDate = visitDate;
        this.typeOfShootID = typeOfShootID;
        this.imageName = imageName;
        this.sessionTime = sessionTime;
        this.note = note;
        this.isClose = isClose;
        this.reasonCode = reasonCode;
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

    public String getVisitDate() {
        return visitDate;
    }

    public String getTypeOfShootID() {
        return typeOfShootID;
    }

    public String getImageName() {
        return imageName;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public String getNote() {
        return note;
    }

    public String getIsClose() {
        return isClose;
    }

    public String getReasonCode() {
        return reasonCode;
    }
}
