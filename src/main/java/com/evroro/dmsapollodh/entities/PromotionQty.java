package com.evroro.dmsapollodh.entities;

/**
 * A free-item or quantity promotion. OrderEditFragment only keeps (unused) lists of these.
 */
public class PromotionQty {
}
