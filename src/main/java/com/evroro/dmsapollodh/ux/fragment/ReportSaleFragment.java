/*
 * Shows the sales report screen as a tab strip above a ViewPager with three order-list pages. When
 * its view is created it reconfigures widgets owned by MainActivity: the title, home icon, step
 * view, toolbar and back arrow. The back area goes to the activity's report screen rather than the
 * back stack. It also replaces the bottom bar's tab-reselect listener so reselecting a tab
 * navigates or starts a sync. initView must run before setViewPager, and onPrepareOptionsMenu
 * hides six activity menu items while this screen is shown.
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
import com.evroro.dmsapollodh.ux.fragment.report_sale.ListOrderFragment;
import com.evroro.dmsapollodh.ux.fragment.report_sale.OrderInDayFragment;
import com.google.android.material.tabs.TabLayout;
import com.roughike.bottombar.OnTabReselectListener;

@SuppressWarnings("ALL")
public class ReportSaleFragment extends Fragment {
    /**
     * Recreated by setViewPager on every onCreateView call, so each new view gets its own adapter
     * and pages.
     */
    private ViewPagerAdapter adapter;
    private TabLayout tab;
    private ViewPager viewPager;

    public ReportSaleFragment() {
    }

    /**
     * The arguments are an empty Bundle, so getArguments() is non-null but holds no values.
     */
    public static ReportSaleFragment newInstance() {
        ReportSaleFragment fragment = new ReportSaleFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Needed for onPrepareOptionsMenu to be called; without it the hidden menu items would
        // remain visible here.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_report_sale, container, false);

        ((MainActivity) getActivity()).txtTitle.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).txtTitle.setText("Báo cáo bán hàng");
        ((MainActivity) getActivity()).icon_home.setVisibility(View.GONE);
        ((MainActivity) getActivity()).viewStep.setVisibility(View.INVISIBLE);
        ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).navigationBack.setVisibility(View.VISIBLE);
        ((MainActivity) getActivity()).layout_back.setOnClickListener(new OnSingleClickListener() {
            // Unlike a plain back press, this calls onReportSelected on the activity, so back
            // always leads to the report screen regardless of the back stack.
            @Override
            public void onSingleClick(View v) {
                ((MainActivity) getActivity()).onReportSelected();
            }
        });

        // initView must run before setViewPager, which uses the viewPager and tab fields initView
        // assigns; swapping them throws NullPointerException. setTab uses only the activity and
        // can go first.
        setTab();
        initView(view);
        setViewPager();
        return view;
    }

    /**
     * Overwrites the bottom bar's reselect listener on the shared activity. It remains in effect
     * after this fragment is gone, until another screen installs its own.
     */
    private void setTab() {
        ((MainActivity) getActivity()).bottomBar.setOnTabReselectListener(new OnTabReselectListener() {
            @Override
            public void onTabReSelected(@IdRes int tabId) {
                // Ids without a case are ignored.
                switch (tabId) {
                    case R.id.action_notification:
                        // After detach getActivity() returns null, so the cast call throws
                        // NullPointerException; the catch keeps a late reselect from crashing and
                        // only prints the trace.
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
                        // Online, a ProgressSyncDialog is shown whose callbacks only toast success
                        // or failure. Offline, a warning dialog appears and no sync dialog is
                        // opened.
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
                            // Uses getFragmentManager(), the manager owning this fragment, not the
                            // child manager of the pager.
                            progressSyncDialog.show(getFragmentManager(), "ProgressSyncDialog");
                        } else {
                            // All four PopupInterface callbacks are empty, so any choice in this
                            // dialog causes no further action here.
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
        // Pages go into the child fragment manager because they are nested in this fragment's view
        // and should follow its lifecycle.
        adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFrag(OrderInDayFragment.newInstance(), "ĐH trong ngày");
        // The same ListOrderFragment class backs two tabs, distinguished only by the one-letter
        // argument "W" or "M"; each call creates a separate page instance.
        adapter.addFrag(ListOrderFragment.newInstance("W"), "ĐH trong tuần");
        adapter.addFrag(ListOrderFragment.newInstance("M"), "ĐH trong tháng");
        viewPager.setAdapter(adapter);
        // setupWithViewPager adds one tab per adapter page, in the order the pages were added, and
        // keeps tab selection and swiping in step.
        tab.setupWithViewPager(viewPager);
    }

    private void initView(View view) {
        // fragment_report_sale must contain both ids; a missing one leaves the field null and
        // setViewPager throws.
        viewPager = view.findViewById(R.id.viewpager);
        tab = view.findViewById(R.id.tabs);
    }
    /**
     * findItem returns null for an absent id, so each of these six ids must exist in the
     * activity's menu or the matching setVisible throws NullPointerException.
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
