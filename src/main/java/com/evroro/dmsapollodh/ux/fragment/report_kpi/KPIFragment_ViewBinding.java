/*
 * ButterKnife view binding for KPIFragment: the constructor finds the checkbox and recycler view
 * in source, throwing if either is missing or of the wrong type, and sets them on the fragment,
 * while unbind clears them.
 */
package com.evroro.dmsapollodh.ux.fragment.report_kpi;

import android.view.View;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.evroro.dmsapollodh.R;

public class KPIFragment_ViewBinding implements Unbinder {
  private KPIFragment target;

  public KPIFragment_ViewBinding(KPIFragment target, View source) {
    this.target = target;

    target.cbStartToCurrent = Utils.findRequiredViewAsType(source, R.id.cb_start_to_current, "field 'cbStartToCurrent'", CheckBox.class);
    target.recyclerViewKPI_Report = Utils.findRequiredViewAsType(source, R.id.recycleview_kpi_report, "field 'recyclerViewKPI_Report'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    KPIFragment target = this.target;
    // Clearing target makes unbind one-shot; a second call throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cbStartToCurrent = null;
    target.recyclerViewKPI_Report = null;
  }
}
