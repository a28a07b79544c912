/*
 * Loads the saved weekday mask into a multi-choice list. On every tap it rebuilds the whole mask
 * from the checked rows and saves it.
 */
package com.ximalaya.subting.android.activity.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

/**
 * 闹钟重复的星期：第 i 行对应 repeat_week_days 的第 i 位（0 = 周一 … 6 = 周日）。
 * 每次勾选都立即保存并标记 is_repeat_modified，WakeUpSettingActivity 收到结果后据此重设闹钟
 */
public class RepeatSettingActivity extends BaseActivity {
    private static final String[] DAYS = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_repeat_setting);
        initCommon();
        setTitleText("重复");
        final ListView listView = (ListView) findViewById(R.id.repeat_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, DAYS));
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        final SharedPreferencesUtil preferenceUtil = SharedPreferencesUtil.getInstance(this);
        int days = preferenceUtil.getInt(PreferenceConstants.REPEAT_DAYS, 0);
        for (int i = 0; i < DAYS.length; i++) {
            // Each row's tick comes from bit i of the stored mask; with nothing saved the mask is
            // 0 and no day is ticked.
            listView.setItemChecked(i, DaysOfWeek.isSet(days, i));
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The mask is rebuilt from all rows rather than by toggling the tapped bit, so it
                // always matches what the list shows.
                int days = 0;
                for (int i = 0; i < DAYS.length; i++) {
                    if (listView.isItemChecked(i)) {
                        // For example, Monday and Wednesday ticked give 1 << 0 | 1 << 2 = 5.
                        days |= 1 << i;
                    }
                }
                preferenceUtil.saveInt(PreferenceConstants.REPEAT_DAYS, days);
                preferenceUtil.saveBoolean(PreferenceConstants.IS_REPEAT_MODIFED, true);
                // The result is OK after any tap, even if the user ends up with the same days as
                // before.
                setResult(RESULT_OK);
            }
        });
    }
}
