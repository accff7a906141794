/*
 * Wraps the stock list under the List key so Gson can map the answer's top-level object onto it;
 * getList hands back the list itself, not a copy.
 */
package com.evroro.dmsapollodh.entities;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of getItemSite: the salesman's stock list (Gson). Never null, also when the
 * answer has no list.
 */
public class ItemSiteResponse {
    @SerializedName("List")
    private List<ItemSite> list = new ArrayList<>();

    public List<ItemSite> getList() {
        return list;
    }
}
