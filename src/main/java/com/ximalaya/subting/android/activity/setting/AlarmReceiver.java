/*
 * Handles the app's alarm broadcasts by branching on the "intent_type" extra. A wake-up alarm
 * either opens the wake-up screen or just schedules the next alarm. A local reminder posts a
 * notification titled with the app title, and any other type is ignored.
 */
package com.ximalaya.subting.android.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

/**
 * 定时唤醒（"wake_up"）和本地提醒（"local_notify"）的闹钟都发到这里
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String type = intent.getStringExtra("intent_type");
        if ("wake_up".equals(type)) {
            // 定时唤醒的开关关着时闹钟不响；打开的页面负责响铃、通知和设定下一次
            if (SharedPreferencesUtil.getInstance(context).getBoolean("isOnForWake", false)) {
                Intent wakeIntent = new Intent(context, WakeUpSettingActivity.class);
                // Marks this launch with the flag "alarm" so the opened screen can tell that it
                // came from this receiver.
                wakeIntent.putExtra("flag", "alarm");
                // Needed because a receiver's context is not an activity, so the launch has to
                // start a new task.
                wakeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(wakeIntent);
            } else {
                // 开关关着时不响，但仍排好下一次，之后再打开开关时闹钟仍然有效
                ToolUtil.setNextAlarm(context);
            }
        } else if ("local_notify".equals(type)) {
            String title = AppDataModelManage.getInstance().getTitle();
            ToolUtil.makeNotification(context, title, title, "好久没来听节目了，新的内容已经更新，快来听听吧！");
        }
    }
}
