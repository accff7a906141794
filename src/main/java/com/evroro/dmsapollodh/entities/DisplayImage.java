/*
 * Holds a programme's code, name and company, fixed at construction, with a list of its breaks
 * that starts empty. It is Serializable and its elements are too, so the programme can be
 * serialized with its breaks.
 */
package com.evroro.dmsapollodh.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A display programme of a company (DisplayHeader table) that a customer can sign up for, with
 * its breaks.
 */
public class DisplayImage implements Serializable {
    private String displayCode;
    private String displayName;
    private String cpnyCode;
    /**
     * getLstDisplayBreak returns this list itself, so callers add breaks to it directly; there is
     * no setter.
     */
    private List<DisplayBreak> lstDisplayBreak = new ArrayList<>();

    public DisplayImage(String displayCode, String displayName, String cpnyCode) {
        this.displayCode = displayCode;
        this.displayName = displayName;
        this.cpnyCode = cpnyCode;
    }

    public String getDisplayCode() {
        return displayCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getCpnyCode() {
        return cpnyCode;
    }

    public List<DisplayBreak> getLstDisplayBreak() {
        return lstDisplayBreak;
    }
}
