/*
 * Binds ReportSellOutSalesFragment's RecyclerView field. The constructor looks the view up by id
 * and assigns it, and unbind clears the field again.
 */
package com.evroro.dmsapollodh.ux.fragment;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evroro.dmsapollodh.R;

public class ReportSellOutSalesFragment_ViewBinding implements Unbinder {
  private ReportSellOutSalesFragment target;

  @UiThread
  public ReportSellOutSalesFragment_ViewBinding(ReportSellOutSalesFragment target, View source) {
    this.target = target;

    target.recyclerViewSellOutSales_Report = Utils.findRequiredViewAsType(source, R.id.recycleview_selloutSales_overview, "field 'recyclerViewSellOutSales_Report'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReportSellOutSalesFragment target = this.target;
    // Calling unbind twice throws here, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerViewSellOutSales_Report = null;
  }
}
