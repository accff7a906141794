/*
 * Holds the code and name of one break, fixed at construction, plus a changeable selection flag;
 * it is Serializable, which a DisplayImage holding a list of breaks needs in order to be
 * serialized.
 */
package com.evroro.dmsapollodh.entities;

import java.io.Serializable;

/**
 * One break (level) of a display programme. selected is "true" for the break chosen in
 * SelectDisplayDialog, else "false".
 */
public class DisplayBreak implements Serializable {
    private String displayBreakCode;
    private String displayBreakName;
    /**
     * Kept as the text "false" or "true", not a boolean, so tests must use equals on these exact
     * strings.
     */
    private String selected = "false";

    public DisplayBreak(String displayBreakCode, String displayBreakName) {
        this.displayBreakCode = displayBreakCode;
        this.displayBreakName = displayBreakName;
    }

    public String getDisplayBreakCode() {
        return displayBreakCode;
    }

    public String getDisplayBreakName() {
        return displayBreakName;
    }

    public String getSelected() {
        return selected;
    }

    public void setSelected(String selected) {
        this.selected = selected;
    }
}
