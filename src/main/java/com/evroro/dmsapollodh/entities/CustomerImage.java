package com.evroro.dmsapollodh.entities;

/**
 * A photo of a customer (CustomerImage table). The upload sync reads its rows directly and
 * only keeps a list of this type.
 */
public class CustomerImage {
}
