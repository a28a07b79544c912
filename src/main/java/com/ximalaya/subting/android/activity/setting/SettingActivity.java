/*
 * Settings screen that only hosts SettingFragment in the activity's content view. The fragment is
 * added only on a fresh start, so no second copy lands on top of a restored one.
 */
package com.ximalaya.subting.android.activity.setting;

import android.os.Bundle;

import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;

/**
 * 设置页（type >= 4 时从主界面右上角进入），内容就是 SettingFragment
 */
public class SettingActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 重建时系统会恢复已加入的 fragment
        if (savedInstanceState == null) {
            addFragmentToLayout(android.R.id.content, new SettingFragment());
        }
    }
}
