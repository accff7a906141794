/*
 * One no-argument callback; the dialog passes no data, only the event.
 */
package com.evroro.dmsapollodh.interfaces;

/**
 * Result of NoOrderDialog1 (today's no-order shown again): the user goes on to an order.
 */
public interface NoOrderInteface {
    void OnCreateOrder();
}
