/*
 * Implemented by the host screen, which gets the Customer acted on with each of the three
 * callbacks, deletion included.
 */
package com.evroro.dmsapollodh.interfaces;

import com.evroro.dmsapollodh.entities.Customer;

/**
 * Actions on a customer of the visit list: a tap on the row opens its details, its check-in
 * button (in the list or in CustomerInfoCheckinDialog) starts a visit.
 */
public interface CustomerInterface {
    void onCustomerSelected(Customer customer);

    void onCheckinCustomerSelected(Customer customer);

    void onDeleted(Customer customer);
}
