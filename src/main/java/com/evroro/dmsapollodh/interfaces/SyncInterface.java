/*
 * Two outcomes, one success and one failure, that a finished sync dialog reports to its host.
 */
package com.evroro.dmsapollodh.interfaces;

/**
 * The outcome of a sync dialog (ProgressSyncDialog, ProgressSyncOrderDialog), reported once the
 * dialog is closed.
 */
public interface SyncInterface {
    void onSyncSuccess();

    void onSyncFail();
}
