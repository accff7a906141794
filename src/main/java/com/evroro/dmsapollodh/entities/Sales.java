package com.evroro.dmsapollodh.entities;

/**
 * A discount applied to an order. OrderEditFragment only keeps an (unused) list of these.
 */
public class Sales {
}
