package com.evroro.dmsapollodh;

import com.evroro.dmsapollodh.entities.CartItem;

import java.util.List;

/**
 * The last position GoogleService got (lat, lng, accuracy in metres), read by the screens that
 * check distances, and the shopping list, which is the cart GlobaDataHolder1 holds.
 */
public class GlobaDataHolder {
    public static double lat;
    public static double lng;
    public static double accuracy;

    private static GlobaDataHolder globaDataHolder;

    public static synchronized GlobaDataHolder getGlobaDataHolder() {
        if (globaDataHolder == null) {
            globaDataHolder = new GlobaDataHolder();
        }
        return globaDataHolder;
    }

    public List<CartItem> getShoppingList() {
        return GlobaDataHolder1.getGlobaDataHolder().getA();
    }
}
