/*
 * Shows only today's orders by building the parent list fragment with the period "D", which
 * getFromDay leaves at today, so the range is today to today.
 */
package com.evroro.dmsapollodh.ux.fragment.report_sale;

import android.os.Bundle;

/**
 * Today's orders of the salesman: the order list of ListOrderFragment for the period "D".
 */
public class OrderInDayFragment extends ListOrderFragment {

    public OrderInDayFragment() {
    }

    public static OrderInDayFragment newInstance() {
        OrderInDayFragment fragment = new OrderInDayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PERIOD, "D");
        fragment.setArguments(args);
        return fragment;
    }
}
