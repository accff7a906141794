/*
 * Set once at construction with no setters; toString returns descr as the spinner text, while
 * getId and getType give the values that Image keeps as its id and type.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A kind of shop photo the salesman must take (table TypeOfShoot). Spinners show its description.
 */
public class TypeOfShoots {

    private String descr;
    private String type;
    private String id;

    public TypeOfShoots(String descr, String type, String id) {
        this.descr = descr;
        this.type = type;
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return descr;
    }
}
