/*
 * Holds four strings set through setters and read back by getters; each is null until set.
 */
package com.evroro.dmsapollodh.entities;

/**
 * A promotion offered in SelectPromotionDialog: name = SchemaNbr, code = DiscID, box = DiscSeqID,
 * odd = NotRunWith (the SchemaNbr list of promotions it cannot run with).
 */
public class PromotionC {
    private String box;
    private String code;
    private String name;
    /**
     * odd holds NotRunWith as one string, not a list, so finding out whether another SchemaNbr
     * conflicts needs a search in that text.
     */
    private String odd;

    public String getBox() {
        return box;
    }

    public void setBox(String box) {
        this.box = box;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOdd() {
        return odd;
    }

    public void setOdd(String odd) {
        this.odd = odd;
    }
}
