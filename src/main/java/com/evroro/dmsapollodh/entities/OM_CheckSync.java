/*
 * Holds the summary of one sync run, filled through setters and read back by getters, so every
 * field is null until the reader sets it. Everything is text, start and end times, coordinates and
 * version included, so any parsing or formatting is left to the caller.
 */
package com.evroro.dmsapollodh.entities;

/**
 * The summary row of one sync run (OM_CheckSync table), as the upload sync reads it.
 */
public class OM_CheckSync {
    private String salesmanCode;
    private String cpnyCode;
    /**
     * startSync and endSync are plain strings; the class does not check that either is set or that
     * the end follows the start.
     */
    private String startSync;
    private String endSync;
    private String networkStatus;
    /**
     * lat and lng are strings here, unlike the doubles of LocationTracking, so values carried
     * between the two must be converted.
     */
    private String lat;
    private String lng;
    private String status;
    private String message;
    private String version;

    public String getSalesmanCode() {
        return salesmanCode;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public String getStartSync() {
        return startSync;
    }

    public String getEndSync() {
        return endSync;
    }

    public String getNetworkStatus() {
        return networkStatus;
    }

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getVersion() {
        return version;
    }

    public void setSalesmanCode(String salesmanCode) {
        this.salesmanCode = salesmanCode;
    }

    public void setCpnyCode(String cpnyCode) {
        this.cpnyCode = cpnyCode;
    }

    public void setStartSync(String startSync) {
        this.startSync = startSync;
    }

    public void setEndSync(String endSync) {
        this.endSync = endSync;
    }

    public void setNetworkStatus(String networkStatus) {
        this.networkStatus = networkStatus;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
