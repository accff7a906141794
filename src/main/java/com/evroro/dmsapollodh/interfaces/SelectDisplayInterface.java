/*
 * Events of the display sign-up flow: ticks, break changes from list rows, and the dialog's
 * closing buttons, with negative positions reserved for error cases.
 */
package com.evroro.dmsapollodh.interfaces;

/**
 * Callbacks of the display sign-up list (SelectDisplayImageRecycleViewAdapter) and of
 * SelectDisplayDialog's Save and Cancel.
 */
public interface SelectDisplayInterface {

    /**
     * A display was ticked or unticked. position is -1 on an internal error and -2 when the
     * salesman's budget for that display is spent.
     */
    void onDisplaySelected(int position, String id, boolean isSelected);

    void onChangeDisplayBreak(int displayPosition, int breakPosition, String displayId);

    void onCancel();

    void onSaveDisplay();
}
