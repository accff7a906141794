/*
 * Stand-in for the listener of the BottomBar library (com.roughike:bottom-bar), which no Maven
 * repository serves. Only the member the app calls.
 */
package com.roughike.bottombar;

import androidx.annotation.IdRes;

public interface OnTabReselectListener {
    /** A tab was tapped; tabId is the id of its view. */
    void onTabReSelected(@IdRes int tabId);
}
