/*
 * Filled through setters; the spinner text comes from toString, while getRouteID gives the value
 * to use once a route is picked.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A sales route of the salesman (tables SalesRoute and RouteDetail), one entry of the route
 * spinner of the visit list.
 */
public class SalesRoute {

    private String routeID;
    private String routeName;
    private String dayofWeek;

    public String getRouteID() {
        return routeID;
    }

    public void setRouteID(String routeID) {
        this.routeID = routeID;
    }

    public void setRouteName(String routeName) {
        this.routeName = routeName;
    }

    public void setDayofWeek(String dayofWeek) {
        this.dayofWeek = dayofWeek;
    }

    /** The spinner text: code and name, with the visit days when the route has them. */
    @Override
    public String toString() {
        String text = routeID + " - " + routeName;
        // For example, route R01 named North with days Mon,Thu shows "R01 - North (Mon,Thu)"; with
        // null or empty days it shows "R01 - North".
        return dayofWeek == null || dayofWeek.isEmpty() ? text : text + " (" + dayofWeek + ")";
    }
}
