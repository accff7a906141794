/*
 * Four callbacks: two report that a warning or success dialog was shown, and two report a yes or
 * no answer.
 */
package com.evroro.dmsapollodh.interfaces;

/**
 * Callbacks of the warning and success dialogs.
 */
public interface PopupInterface {

    void successDialog();

    void warnDialog();

    void yesOption();

    void noOption();
}
