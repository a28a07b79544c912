/*
 * Adapter for the wake-up settings list, built from the SettingInfo rows held by the activity. Row
 * 0 shows a checkbox in place of its text. Toggling that checkbox updates the row's SettingInfo
 * and asks the activity to save the switch.
 */
package com.ximalaya.subting.android.adapter.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.model.setting.SettingInfo;

import java.util.List;

/**
 * 定时唤醒列表：每行名称和右侧文字，第 0 行右侧是定时唤醒的开关
 */
public class WakeAdapter extends BaseAdapter {
    private WakeUpSettingActivity activity;
    private List<SettingInfo> list;

    public WakeAdapter(WakeUpSettingActivity activity, List<SettingInfo> list) {
        this.activity = activity;
        this.list = list;
    }

    @Override
    public int getCount() {
        // The list must not be null, since there is no empty fallback here.
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // There is no ViewHolder, so each bind looks its views up again with findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_wake_setting, parent, false);
        }
        final SettingInfo info = list.get(position);
        ((TextView) convertView.findViewById(R.id.wake_name_tv)).setText(info.getNameWake());
        TextView text = (TextView) convertView.findViewById(R.id.wake_text_tv);
        text.setText(info.getTextWake());
        CheckBox switchCb = (CheckBox) convertView.findViewById(R.id.wake_switch_cb);
        // Row 0 hides its text and shows the switch, and every other row does the opposite, so a
        // recycled row never keeps the wrong control.
        text.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        switchCb.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        // 先去掉监听再设状态，复用行时不会误存开关
        switchCb.setOnCheckedChangeListener(null);
        switchCb.setChecked(info.isSetting());
        // Only row 0 gets a listener; on other rows it stays null from the line above, so their
        // hidden checkboxes save nothing.
        if (position == 0) {
            switchCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    info.setSetting(isChecked);
                    activity.saveWakeupSwitch(isChecked);
                }
            });
        }
        return convertView;
    }
}
