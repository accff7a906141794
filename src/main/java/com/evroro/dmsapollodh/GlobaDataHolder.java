/*
 * Holds process-wide state in one lazily created instance: the latest latitude, longitude and
 * accuracy as static fields that screens read directly, and the list of carts of the order being
 * edited. indexItem0 looks a product up in the first cart only.
 */
package com.evroro.dmsapollodh;

import com.evroro.dmsapollodh.entities.CartItem;
import com.evroro.dmsapollodh.entities.CartItemDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The last position GoogleService got (lat, lng, accuracy in metres), read by the screens that
 * check distances, and the shopping list: the cart of the order being edited (one CartItem per
 * order, normally one).
 */
public class GlobaDataHolder {
    /**
     * These stay 0.0 until a position is stored.
     */
    public static double lat;
    public static double lng;
    public static double accuracy;

    private static GlobaDataHolder globaDataHolder;
    /**
     * Final, so callers may keep the reference; index 0 is the cart that indexItem0 searches and
     * that the order save writes.
     */
    private final List<CartItem> shoppingList = new ArrayList<>();

    /**
     * Synchronized so two threads calling at once cannot create two instances.
     */
    public static synchronized GlobaDataHolder getGlobaDataHolder() {
        if (globaDataHolder == null) {
            globaDataHolder = new GlobaDataHolder();
        }
        return globaDataHolder;
    }

    public List<CartItem> getShoppingList() {
        return shoppingList;
    }

    /**
     * Finds the product's line in the first cart: an empty map when there is no cart, {cart -> line} when
     * the cart holds the product, {cart -> null} when it does not.
     */
    public HashMap<CartItem, CartItemDetail> indexItem0(String productCode) {
        HashMap<CartItem, CartItemDetail> map = new HashMap<>();
        if (shoppingList.isEmpty()) {
            return map;
        }
        CartItem cart = shoppingList.get(0);
        // Put before the search so a miss still returns the cart with a null line, which tells 'no
        // cart' apart from 'not in cart'.
        map.put(cart, null);
        for (CartItemDetail detail : cart.getList()) {
            // The match ignores case, so "abc" matches "ABC"; the first matching line wins, and a
            // null argument never matches.
            if (detail.getProductCode().equalsIgnoreCase(productCode)) {
                map.put(cart, detail);
                break;
            }
        }
        return map;
    }
}
