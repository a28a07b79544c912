/*
 * Sleep timer screen: the user picks a delay from a single-choice list, and a static main-thread
 * handler posts a task that pauses playback when the delay runs out. The click handler and the
 * timer task both call saveDelay, which stores the chosen index and an on/off flag in preferences.
 * The static sIsPending tells whether a timer really exists in this process.
 */
package com.ximalaya.subting.android.activity.setting;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

/**
 * 定时关闭：选中的分钟数到了就暂停播放。第 0 行 "关闭" 取消还没到时的暂停
 */
public class PlanTerminateActivity extends BaseActivity {
    private static final String[] ITEMS = {"关闭", "10分钟", "20分钟", "30分钟", "60分钟", "90分钟"};
    /**
     * Runs parallel to ITEMS: index i in one matches index i in the other, and index 0 means no
     * timer.
     */
    private static final int[] MINUTES = {0, 10, 20, 30, 60, 90};

    // 主线程上的计时，和播放服务活在同一个进程里：进程不在了，播放也就停了
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Mirrors whether sStopTask is queued, and only saveDelay changes it.
     */
    private static boolean sIsPending = false;
    private static final Runnable sStopTask = new Runnable() {
        @Override
        public void run() {
            LocalMediaService service = LocalMediaService.getInstance();
            if (service != null) {
                service.pause();
            }
            // Resets the saved state to the "off" row once the timer has fired, so reopening the
            // screen shows it as off.
            saveDelay(0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_plan_terminate);
        initCommon();
        setTitleText("定时关闭");
        ListView listView = (ListView) findViewById(R.id.plan_terminate_list);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, ITEMS));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        SharedPreferencesUtil preferenceUtil = SharedPreferencesUtil.getInstance(this);
        // 应用重启后计时已经没有了，保存的 "已打开" 不再算数
        boolean isOpened = sIsPending && preferenceUtil.getBoolean(PreferenceConstants.IS_DELAY_OPENED, false);
        listView.setItemChecked(isOpened ? preferenceUtil.getInt(PreferenceConstants.DELAY_MINUTES_INDEX, 0) : 0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any earlier timer is cancelled first, so choosing a new row replaces it instead
                // of adding a second pause.
                sHandler.removeCallbacks(sStopTask);
                saveDelay(position);
                if (position > 0) {
                    // The delay is computed in milliseconds as a long; for row 4 that is 60 * 60 *
                    // 1000 = 3,600,000 ms.
                    sHandler.postDelayed(sStopTask, MINUTES[position] * 60 * 1000L);
                    Toast.makeText(PlanTerminateActivity.this, ITEMS[position] + "后停止播放", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private static void saveDelay(int index) {
        sIsPending = index > 0;
        SharedPreferencesUtil preferenceUtil = SharedPreferencesUtil.getInstance(null);
        preferenceUtil.saveBoolean(PreferenceConstants.IS_DELAY_OPENED, sIsPending);
        preferenceUtil.saveInt(PreferenceConstants.DELAY_MINUTES_INDEX, index);
    }
}
