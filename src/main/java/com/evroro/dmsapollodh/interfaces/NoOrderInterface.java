/*
 * Two callbacks that tell the caller of NoOrderDialog how it closed.
 */
package com.evroro.dmsapollodh.interfaces;

/**
 * Result of NoOrderDialog: onConfirm after the no-order visit is saved, onBack on the back key.
 */
public interface NoOrderInterface {
    void onConfirm();

    void onBack();
}
