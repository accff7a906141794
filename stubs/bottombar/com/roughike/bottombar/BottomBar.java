/*
 * Stand-in for the bar of the BottomBar library (com.roughike:bottom-bar), which no Maven
 * repository serves. A horizontal row whose child views, declared in the layout, are the tabs:
 * the first tab starts selected, and a tap marks that tab selected and reports its view id to
 * the reselect listener.
 */
package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class BottomBar extends LinearLayout {
    private OnTabReselectListener onTabReselectListener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(this::onTabClick);
            getChildAt(i).setSelected(i == 0);
        }
    }

    private void onTabClick(View tab) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == tab);
        }
        // Every tap reaches the listener here; the BottomBar library calls its reselect listener
        // only for a tap on the tab already selected.
        if (onTabReselectListener != null) {
            onTabReselectListener.onTabReSelected(tab.getId());
        }
    }

    /** Replaces the listener told of each tap. */
    public void setOnTabReselectListener(OnTabReselectListener listener) {
        this.onTabReselectListener = listener;
    }
}
