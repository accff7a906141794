package com.evroro.dmsapollodh;

import com.evroro.dmsapollodh.entities.CartItem;
import com.evroro.dmsapollodh.entities.CartItemDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds the cart of the order being edited (one CartItem per order, normally one). GlobaDataHolder's
 * shopping list is this same list.
 */
public class GlobaDataHolder1 {
    private static GlobaDataHolder1 globaDataHolder;
    private final List<CartItem> a = new ArrayList<>();

    public static synchronized GlobaDataHolder1 getGlobaDataHolder() {
        if (globaDataHolder == null) {
            globaDataHolder = new GlobaDataHolder1();
        }
        return globaDataHolder;
    }

    public List<CartItem> getA() {
        return a;
    }

    /**
     * Finds the product's line in the first cart: an empty map when there is no cart, {cart -> line} when
     * the cart holds the product, {cart -> null} when it does not.
     */
    public HashMap<CartItem, CartItemDetail> indexItem0(String productCode) {
        HashMap<CartItem, CartItemDetail> map = new HashMap<>();
        if (a.isEmpty()) {
            return map;
        }
        CartItem cart = a.get(0);
        map.put(cart, null);
        for (CartItemDetail detail : cart.getList()) {
            if (detail.getProductCode().equalsIgnoreCase(productCode)) {
                map.put(cart, detail);
                break;
            }
        }
        return map;
    }
}
