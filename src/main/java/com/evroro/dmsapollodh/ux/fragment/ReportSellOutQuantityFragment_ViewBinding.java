/*
 * Binds ReportSellOutQuantityFragment's RecyclerView field. The constructor finds the view by id
 * in the inflated layout and assigns it, and unbind clears the field again.
 */
package com.evroro.dmsapollodh.ux.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evroro.dmsapollodh.R;

public class ReportSellOutQuantityFragment_ViewBinding implements Unbinder {
  private ReportSellOutQuantityFragment target;

  @UiThread
  public ReportSellOutQuantityFragment_ViewBinding(ReportSellOutQuantityFragment target,
      View source) {
    this.target = target;

    target.recyclerViewQuantity_Report = Utils.findRequiredViewAsType(source, R.id.recycleview_selloutQty_overview, "field 'recyclerViewQuantity_Report'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportSellOutQuantityFragment target = this.target;
    // A second unbind finds target already null and throws, so each binding can be cleared only
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewQuantity_Report = null;
  }
}
