/*
 * Shows the KPI report screen as a tab strip above a ViewPager holding three nested report pages.
 * When its view is created it reconfigures widgets owned by MainActivity: the title, home icon,
 * step view, toolbar and back arrow. It sends the back area to the activity's back handling and
 * replaces the bottom bar's tab-reselect listener, so reselecting a tab navigates or starts a
 * sync. initView must run before setViewPager because it fills the pager and tab fields used
 * there. onPrepareOptionsMenu then hides six activity menu items while this screen is shown.
 */
package com.evroro.dmsapollodh.ux.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.evroro.dmsapollodh.MainActivity;
import com.evroro.dmsapollodh.R;
import com.evroro.dmsapollodh.interfaces.OnSingleClickListener;
import com.evroro.dmsapollodh.interfaces.PopupInterface;
import com.evroro.dmsapollodh.interfaces.SyncInterface;
import com.evroro.dmsapollodh.utils.MsgUtils;
import com.evroro.dmsapollodh.utils.Utils;
import com.evroro.dmsapollodh.ux.adapter.ViewPagerAdapter;
import com.evroro.dmsapollodh.ux.dialog.ProgressSyncDialog;
import com.evroro.dmsapollodh.ux.dialog.WarnDialog;
import com.evroro.dmsapollodh.ux.fragment.report_kpi.KPIFragment;
import com.evroro.dmsapollodh.ux.fragment.report_kpi.NOPSDSFragment;
import com.evroro.dmsapollodh.ux.fragment.report_kpi.StatisticReportFragment;
import com.google.android.material.tabs.TabLayout;
import com.roughike.bottombar.OnTabReselectListener;

@SuppressWarnings("ALL")
public class ReportKPIFragment extends Fragment {
    /**
     * Built afresh by setViewPager on every onCreateView call, so each new view gets its own
     * adapter and page set.
     */
    private ViewPagerAdapter adapter;
    private TabLayout tab;
    private ViewPager viewPager;

    public ReportKPIFragment() {
    }

    /**
     * The arguments are an empty Bundle, so getArguments() is non-null but carries no values.
     */
    public static ReportKPIFragment newInstance() {
        ReportKPIFragment fragment = new ReportKPIFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Without this call the fragment never receives onPrepareOptionsMenu, and the activity's
        // extra menu items would stay visible on this screen.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_report_kpi, container, false);

        ((MainActivity) getActivity()).txtTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).txtTitle.setText("Báo cáo KPI");
        ((MainActivity) getActivity()).icon_home.setVisibility(View.GONE);
        ((MainActivity) getActivity()).viewStep.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).navigationBack.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).layout_back.setOnClickListener(new OnSingleClickListener() {
            // Back in the toolbar goes through the activity's onBackPressed, so the normal back
            // stack decides where the user lands.
            @Override
            public void onSingleClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });

        // setTab touches only the activity and can run first. initView must come before
        // setViewPager, which dereferences the viewPager and tab fields that initView assigns; in
        // the other order setViewPager throws NullPointerException.
        setTab();
        initView(view);
        setViewPager();
        return view;
    }

    /**
     * Replaces the reselect listener on the activity's bottom bar. The listener stays installed
     * after this fragment leaves, until another screen sets its own.
     */
    private void setTab() {
        ((MainActivity) getActivity()).bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                // Tab ids not listed here match no case and do nothing.
                switch (tabId) {
                    case R.id.action_notification:
                        // getActivity() is null once the fragment is detached, so the cast and
                        // call throw NullPointerException; catching it means a late reselect only
                        // prints a stack trace.
                        try {
                            ((MainActivity) getActivity()).onNotificationSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.action_location:
                        try {
                            ((MainActivity) getActivity()).onMapSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.action_sync:
                        // With a connection, a ProgressSyncDialog is shown, and its two callbacks
                        // only show a success or failure toast. Without one, a warning dialog is
                        // shown instead and no sync dialog is opened.
                        if (Utils.checkNetwork(getContext())) {
                            ProgressSyncDialog progressSyncDialog = ProgressSyncDialog.newInstance(new SyncInterface() {
                                @Override
                                public void onSyncSuccess() {
                                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Đồng bộ thành công", MsgUtils.ToastLength.SHORT);
                                }

                                @Override
                                public void onSyncFail() {
                                    MsgUtils.showToast(getActivity(), MsgUtils.TOAST_TYPE_MESSAGE, "Đồng bộ thất bại", MsgUtils.ToastLength.SHORT);
                                }
                            });
                            // Shown on getFragmentManager(), the manager this fragment itself
                            // belongs to, not the child manager that holds the pager pages.
                            progressSyncDialog.show(getFragmentManager(), "ProgressSyncDialog");
                        } else {
                            // Every PopupInterface callback is empty, so answering this dialog
                            // triggers nothing in this fragment.
                            WarnDialog warnDialog = WarnDialog.newInstance(getString(R.string.No_network_connection), "Vui lòng bật 5G/4G/3G/Wifi để tiếp tục", new PopupInterface() {
                                @Override
                                public void warnDialog() {
                                }

                                @Override
                                public void successDialog() {
                                }

                                @Override
                                public void yesOption() {
                                }

                                @Override
                                public void noOption() {
                                }
                            });
                            warnDialog.show(getFragmentManager(), "WarnDialog");
                        }
                        break;
                    case R.id.action_account:
                        try {
                            ((MainActivity) getActivity()).onAccountSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.action_home:
                        try {
                            ((MainActivity) getActivity()).onHomeSelected();
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        });
    }

    private void setViewPager() {
        // The child fragment manager is used because the pages live inside this fragment's view,
        // so their lifecycle follows this fragment.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        // Pages are added in tab order: the three calls here become the first, second and third
        // tab.
        adapter.addFrag(StatisticReportFragment.newInstance(), "Thống kê chung");
        adapter.addFrag(KPIFragment.newInstance(), "Báo cáo KPIs");
        adapter.addFrag(NOPSDSFragment.newInstance(), "KH không PSDS");
        viewPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page and keeps the selected tab and the
        // visible page in step.
        tab.setupWithViewPager(viewPager);
    }

    private void initView(View view) {
        // Both ids must exist in fragment_report_kpi; otherwise findViewById returns null and
        // setViewPager fails.
        viewPager = view.findViewById(R.id.viewpager);
        tab = view.findViewById(R.id.tabs);
    }
    /**
     * findItem returns null for an id that is not in the menu, so all six ids must be present in
     * the activity's menu or setVisible throws NullPointerException.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem menuAddCustomer = menu.findItem(R.id.action_add_customer);
        menuAddCustomer.setVisible(false);
        MenuItem refresh = menu.findItem(R.id.action_refresh);
        refresh.setVisible(false);
        MenuItem setting = menu.findItem(R.id.action_setting);
        setting.setVisible(false);
        MenuItem actionEdit = menu.findItem(R.id.action_edit);
        actionEdit.setVisible(false);
        MenuItem actionDelete = menu.findItem(R.id.action_delete);
        actionDelete.setVisible(false);
        MenuItem actionSynced = menu.findItem(R.id.action_synced);
        actionSynced.setVisible(false);
    }
}
