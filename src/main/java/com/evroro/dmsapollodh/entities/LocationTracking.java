/*
 * Holds one check-in or check-out point with its device state as read for upload; all values come
 * through the constructor and there are no setters. Coordinates and accuracy are doubles, while
 * battery and network state are kept as the strings read.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A check-in/check-out point read from the LocationTracking table for the upload sync. Only
 * unsent rows are read, so sync stays false.
 */
public class LocationTracking {
    private String cpnyCode;
    private String userCode;
    private String custCode;
    /**
     * type is a free string; this class does not limit it to check-in or check-out values.
     */
    private String type;
    private String sessionNbr;
    private String sessionTime;
    private String batteryPercent;
    private String networkStatus;
    private double lat;
    private double lng;
    /**
     * The field is spelled acccuracy, but getAccuracy returns it, so callers use the getter name.
     */
    private double acccuracy;
    private String note;
    private long idItem;
    private boolean sync;

    /**
     * Thirteen positional arguments; lat, lng and acccuracy are three doubles in a row and must
     * come in that order, since swapping them still compiles.
     */
    public LocationTracking(String cpnyCode, String userCode, String custCode, String type, String sessionNbr, String sessionTime, String batteryPercent, String networkStatus, double lat, double lng, double acccuracy, String note, long idItem) {
        this.cpnyCode = cpnyCode;
        this.userCode = userCode;
        this.custCode = custCode;
        this.type = type;
        this.sessionNbr = sessionNbr;
        this.sessionTime = sessionTime;
        this.batteryPercent = batteryPercent;
        this.networkStatus = networkStatus;
        this.lat = lat;
        this.lng = lng;
        this.acccuracy = acccuracy;
        this.note = note;
        this.idItem = idItem;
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

    public String getType() {
        return type;
    }

    public String getSessionTime() {
        return sessionTime;
    }

    public String getBatteryPercent() {
        return batteryPercent;
    }

    public String getNetworkStatus() {
        return networkStatus;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public double getAccuracy() {
        return acccuracy;
    }

    public String getNote() {
        return note;
    }

    public boolean isSync() {
        return sync;
    }
}
