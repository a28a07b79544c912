/*
 * Settings screen, used both as a tab inside MainTabActivity and standalone. The four action rows
 * route through onClick to their activities; upgrade behaves differently depending on the host.
 * Two checkboxes mirror boolean preferences in SharedPreferencesUtil: history recording and
 * downloading over 3G. They are loaded when the activity is created, and each change is written
 * back at once in onCheckedChanged.
 */
package com.ximalaya.subting.android.fragment.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.UpgradeActivity;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

/**
 * 设置：type < 4 时是 "设置" tab，type >= 4 时由 SettingActivity 单独显示
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragmentBaseContainerView = inflater.inflate(R.layout.fra_setting, container, false);
        return fragmentBaseContainerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitleText("设置");
        // 作为 tab 时没有上一页，返回键会关掉主界面
        if (getActivity() instanceof MainTabActivity) {
            // INVISIBLE rather than GONE keeps the title bar layout unchanged.
            retButton.setVisibility(View.INVISIBLE);
        }
        // All four rows share this fragment's onClick, which tells them apart by view id.
        findViewById(R.id.setting_wakeup).setOnClickListener(this);
        findViewById(R.id.setting_plan_terminate).setOnClickListener(this);
        findViewById(R.id.setting_used_space).setOnClickListener(this);
        findViewById(R.id.setting_upgrade).setOnClickListener(this);
        SharedPreferencesUtil preferenceUtil = SharedPreferencesUtil.getInstance(mCon);
        CheckBox historyCb = (CheckBox) findViewById(R.id.setting_history_cb);
        // History recording defaults to on when never set; 3G downloading defaults to off.
        historyCb.setChecked(preferenceUtil.getBoolean(PreferenceConstants.historySwitch, true));
        // The listener is attached after setChecked, so loading the stored value does not trigger
        // a redundant save.
        historyCb.setOnCheckedChangeListener(this);
        CheckBox downloadCb = (CheckBox) findViewById(R.id.setting_3g_cb);
        downloadCb.setChecked(preferenceUtil.getBoolean(PreferenceConstants.IS_DOWNLOAD_ENABLED_IN_3G, false));
        downloadCb.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_wakeup:
                startActivity(new Intent(getActivity(), WakeUpSettingActivity.class));
                break;
            case R.id.setting_plan_terminate:
                startActivity(new Intent(getActivity(), PlanTerminateActivity.class));
                break;
            case R.id.setting_used_space:
                startActivity(new Intent(getActivity(), UsedSpaceSizeAct.class));
                break;
            case R.id.setting_upgrade:
                // Inside the tab activity, upgrading is delegated to MainTabActivity. Elsewhere, a
                // separate UpgradeActivity is opened.
                if (getActivity() instanceof MainTabActivity) {
                    ((MainTabActivity) getActivity()).upgradeToMainApp();
                } else {
                    startActivity(new Intent(getActivity(), UpgradeActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the two checkboxes register this listener, so any id other than the history box is
        // treated as the 3G box.
        String key = buttonView.getId() == R.id.setting_history_cb ? PreferenceConstants.historySwitch
                : PreferenceConstants.IS_DOWNLOAD_ENABLED_IN_3G;
        SharedPreferencesUtil.getInstance(mCon).saveBoolean(key, isChecked);
    }
}
