/*
 * Holds one customer's check-in radius setting as three strings, filled by the constructor or the
 * setters. Nothing is parsed or checked here, so the caller must compare isDistance with "1" and
 * turn distance into a number.
 */
package com.evroro.dmsapollodh.entities;

/**
 * Check-in radius of a customer (table CustomerDistance): IsDistance "1" turns the check on, and
 * Distance is the allowed radius in metres.
 */
public class CustomerDistance {

    /**
     * custCode has a setter but no getter.
     */
    private String custCode;
    private String isDistance;
    /**
     * Text, such as "150" for 150 metres; the caller must handle a null or non-numeric value when
     * parsing it.
     */
    private String distance;

    public CustomerDistance(String custCode, String isDistance, String distance) {
        this.custCode = custCode;
        this.isDistance = isDistance;
        this.distance = distance;
    }

    public void setCustCode(String custCode) {
        this.custCode = custCode;
    }

    public String getIsDistance() {
        return isDistance;
    }

    public void setIsDistance(String isDistance) {
        this.isDistance = isDistance;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }
}
