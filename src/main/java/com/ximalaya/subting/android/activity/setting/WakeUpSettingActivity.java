/*
 * Shows the wake-up alarm settings as a four-row list and saves the user's choices to shared
 * preferences. Row 1 opens a repeat-day screen for a result, and row 2 opens a 24-hour time
 * picker; both paths end in setAlarm. setAlarm schedules a wake-up broadcast to AlarmReceiver only
 * while an IS_REPEAT_MODIFED or IS_TIME_MODIFED flag is set, and clears both flags once it has
 * scheduled. When the starting intent carries flag "alarm", the screen also plays a ring, posts a
 * notification, schedules the next alarm and shows a dialog whose buttons stop the ring and close
 * the screen.
 */
package com.ximalaya.subting.android.activity.setting;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.BaseActivity;
import com.ximalaya.subting.android.adapter.setting.WakeAdapter;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.model.setting.DaysOfWeek;
import com.ximalaya.subting.android.model.setting.SettingInfo;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.setting.CornerListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class WakeUpSettingActivity extends BaseActivity implements TimePickerDialog.OnTimeSetListener{
	private WakeAdapter wakeAdapter;
	private List<SettingInfo> list;
	private CornerListView wakeListView;
	
	/**
	 * Used only to seed the time picker; the stored time in preferences is what counts.
	 */
	private int alarmHour;
	private int alarmMinute;
	private boolean isAlarm=false;
	/**
	 * Created only in alarm mode, so it stays null otherwise; onDestroy checks for that.
	 */
	private MediaPlayer mp;
	
	private Context mContext;
	/**
	 * Set in initUI; setAlarm depends on it, so setAlarm must not run before onCreate has
	 * finished.
	 */
	private AlarmManager malarm;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wakeupsetting_layout);
		mContext=getApplicationContext();
		getParentInfo();
		initUI();	
	}	
	/**
	 * 得到父Activity传递过来的信息
	 */
	private void getParentInfo(){
		Intent intent = getIntent();
		// Alarm mode is on only when the extras hold the exact string "alarm" under "flag"; no
		// extras or any other value leaves it off.
		if (intent.getExtras() != null) {
            String flag = intent.getExtras().getString("flag");
            if ("alarm".equals(flag)) {
                isAlarm = true;
            }
        }
	}
	private void initUI() {
		malarm= (AlarmManager)this.getSystemService(ALARM_SERVICE);
	    alarmHour=0;
	    alarmMinute=0;
		retButton=(ImageView)findViewById(R.id.back_img);
		topTextView=(TextView)findViewById(R.id.top_tv);
		nextButton=(ImageView)findViewById(R.id.next_img);
		nextButton.setVisibility(View.INVISIBLE);
		retButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		topTextView.setText(getString(R.string.wakeup_title));
		list=new ArrayList<SettingInfo>();
		String wakeNames[]=getResources().getStringArray(R.array.wake_list);
		SharedPreferencesUtil preferenceUtil=SharedPreferencesUtil.getInstance(mContext);
		boolean isOnForWake=preferenceUtil.getBoolean("isOnForWake", false);
		// Builds exactly four rows in fixed order, and the click handler and onActivityResult rely
		// on those indexes; wake_list must hold at least four names or this loop throws.
		for(int i=0;i<4;i++){
			SettingInfo info=new SettingInfo();
			// Only row 0 carries the on/off switch state.
			if(i==0){
				info.setSetting(isOnForWake);
			}
			info.setNameWake(wakeNames[i]);			
			if(i==3){
				info.setTextWake("默认");
			}else if(i==2){
				info.setTextWake(getTime());
			}else if(i==1){
				info.setTextWake(getRepeat());
			}
			else{
				info.setTextWake("");
			}
			list.add(info);
		}		
		wakeListView=(CornerListView)findViewById(R.id.wakeup_list);		
		wakeAdapter=new WakeAdapter(this,list);		
		wakeListView.setAdapter(wakeAdapter);
		wakeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Rows 0 and 3 fall through to default and do nothing when clicked.
				switch (position) {						   					    
				    case 1:				       
                        Intent intent=new Intent();
                        intent.setClass(WakeUpSettingActivity.this,RepeatSettingActivity.class);
                        // Request code 0 is the value onActivityResult checks before it refreshes
                        // the repeat text.
                        startActivityForResult(intent, 0);                        
				        break;
				    case 2:	
				        SharedPreferencesUtil preferenceUtil=SharedPreferencesUtil.getInstance(mContext);
				        // Opens at the stored time only when both keys exist, otherwise at the
				        // current time; e.g. at 07:45 with nothing stored, the picker opens at
				        // 7:45.
				        if(preferenceUtil.contains(PreferenceConstants.ALARM_HOUR)&&preferenceUtil.contains(PreferenceConstants.ALARM_MINUTE)){
				        	alarmHour=preferenceUtil.getInt(PreferenceConstants.ALARM_HOUR, 0);
				        	alarmMinute=preferenceUtil.getInt(PreferenceConstants.ALARM_MINUTE, 0);
				        }else{
				            Calendar calendar = Calendar.getInstance();
				            alarmHour = calendar.get(Calendar.HOUR_OF_DAY);
				            alarmMinute = calendar.get(Calendar.MINUTE);
				        }
	                    new TimePickerDialog(WakeUpSettingActivity.this, WakeUpSettingActivity.this, alarmHour, alarmMinute,true).show();
				        break;
				    default:
				        break;
				}
				
			}
		});
		// Alarm mode runs in this order: start the ring, post the notification, schedule the next
		// alarm, then show the dialog.
		if(isAlarm){
			mp=MediaPlayer.create(this, R.raw.ring);			
			onActivityStart();
			String strInfo=AppConstants.IS_KUAI_YA?  "起床啦！快牙随声听已经为你准备了丰富的收听内容！":
				"起床啦！喜马拉雅随声听已经为你准备了丰富的收听内容！";
			new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_launcher)
                .setTitle("闹铃")
                .setMessage(strInfo)
                .setPositiveButton("确定",
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                    	// Both buttons stop the ring only if it is still playing, then close the
                    	// screen.
                    	if(mp.isPlaying()){
            				mp.stop();
            			}
                    	finish();
                    }
                })
                .setNegativeButton("取消",
                                   new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                            int which) {
                    	if(mp.isPlaying()){
            				mp.stop();
            			}
                    	finish();
                    }
                })
                .show();		
		}
	}
	/**
	 * Saves the switch state under "isOnForWake", the same key initUI reads for row 0, then
	 * redraws the list.
	 */
	public void saveWakeupSwitch(boolean isOnWakeup) {
		SharedPreferencesUtil preferenceUtil=SharedPreferencesUtil.getInstance(mContext);
		preferenceUtil.saveBoolean("isOnForWake", isOnWakeup);
		wakeAdapter.notifyDataSetChanged();
	}
	private void onActivityStart() {
		mp.start();
		ToolUtil.makeNotification(mContext,mContext.getString(R.string.alarm_ticker),mContext.getString(R.string.alarm_title),mContext.getString(R.string.alarm_content));
    	// Schedules the following alarm from inside the ringing screen.
    	ToolUtil.setNextAlarm(this);
	}	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The ring of alarm mode is released with the screen.
		if(mp!=null){
			mp.release();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Refreshes the repeat row text after the repeat screen returns.
		if (requestCode == 0) {
			list.get(1).setTextWake(getRepeat());
			wakeAdapter.notifyDataSetChanged();
		}
		// Runs for every result, including a cancelled one; it does nothing unless a modified flag
		// is set.
		setAlarm();

	}
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		SharedPreferencesUtil preferenceUtil=SharedPreferencesUtil.getInstance(mContext);
		int hour=preferenceUtil.getInt(PreferenceConstants.ALARM_HOUR, -1);
		int min=preferenceUtil.getInt(PreferenceConstants.ALARM_MINUTE, -1);
		// Picking the same time as the stored one skips everything, so is_time_modified stays
		// unset and no alarm is rescheduled. With no stored time, any pick is saved.
		if(!(hourOfDay==hour&&minute==min)){
			preferenceUtil.saveInt(PreferenceConstants.ALARM_HOUR, hourOfDay);
			preferenceUtil.saveInt(PreferenceConstants.ALARM_MINUTE, minute);
			// Setting this flag lets the next line's setAlarm pass its gate.
			preferenceUtil.saveBoolean(PreferenceConstants.IS_TIME_MODIFED, true);
            setAlarm();
            list.get(2).setTextWake(toTime(hourOfDay, minute));
		    wakeAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Builds the label from the REPEAT_DAYS value: for each index 0 to 6 that DaysOfWeek.isSet
	 * reports, it appends that day's name, with index 0 as 星期一 and 6 as 星期日. The values 31, 96 and
	 * 127 are replaced with 工作日, 周末 and 每天. A value of 0 gives "".
	 */
	private String getRepeat() {
		SharedPreferencesUtil preferenceUtil=SharedPreferencesUtil.getInstance(mContext);
		int val=preferenceUtil.getInt(PreferenceConstants.REPEAT_DAYS, 0);
		String repeatText = "";

		for (int i = 0; i < 7; i++) {
			if (DaysOfWeek.isSet(val, i)) {

				switch (i) {
				case 0:
					repeatText += "星期一";
					break;
				case 1:
					repeatText += "星期二";
					break;
				case 2:
					repeatText += "星期三";
					break;
				case 3:
					repeatText += "星期四";
					break;
				case 4:
					repeatText += "星期五";
					break;
				case 5:
					repeatText += "星期六";
					break;
				case 6:
					repeatText += "星期日";
					break;
				}
			}
		}
		if (val == 31) {
			repeatText = "工作日";
		} else if (val == 96) {
			repeatText = "周末";
		} else if (val == 127) {
			repeatText = "每天";
		} else {
			// Each day name is three characters, so only lists of three or more days are cut; e.g.
			// 星期一星期三星期五 becomes 星期一星期三....
			if (repeatText.length() > 6) {
				repeatText = repeatText.substring(0, 6) + "...";
			}
		}
		return repeatText;
	}

	private String getTime() {

		SharedPreferencesUtil preferenceUtil=SharedPreferencesUtil.getInstance(mContext);
		// Returns "" unless both hour and minute are stored.
		if(preferenceUtil.contains(PreferenceConstants.ALARM_HOUR)&&preferenceUtil.contains(PreferenceConstants.ALARM_MINUTE)){
        	int hour=preferenceUtil.getInt(PreferenceConstants.ALARM_HOUR, 0);
        	int min=preferenceUtil.getInt(PreferenceConstants.ALARM_MINUTE, 0);
        	return toTime(hour,min);
        }else{
        	return "";
        }
	}

	/**
	 * Zero-pads both parts; e.g. hour 7, minute 5 gives "07:05".
	 */
	private String toTime( int hour, int minute) {
		
		 String str_hour = String.format("%02d", hour);
		 String str_min = String.format("%02d", minute);
		 return str_hour+":"+str_min;
	}

	public void setAlarm() {
		SharedPreferencesUtil preferenceUtil=SharedPreferencesUtil.getInstance(mContext);
		boolean isRepeatModified = preferenceUtil.getBoolean(PreferenceConstants.IS_REPEAT_MODIFED, false);
		boolean isTimeModified = preferenceUtil.getBoolean(PreferenceConstants.IS_TIME_MODIFED, false);
       // Returns without scheduling unless the repeat days or the time has changed since the last
       // successful scheduling.
       if (isRepeatModified || isTimeModified) {
    	    Intent intent = new Intent(this, AlarmReceiver.class);
            intent.putExtra("intent_type", "wake_up");
            PendingIntent pIntent=PendingIntent.getBroadcast(this, 0, intent, 0);
            // Cancels any pending wake-up broadcast first, so only one stays queued. This cancel
            // happens even when the time check below returns early.
            malarm.cancel(pIntent);
			int hour=preferenceUtil.getInt(PreferenceConstants.ALARM_HOUR, -1);			
			int minute=preferenceUtil.getInt(PreferenceConstants.ALARM_MINUTE, -1);
			int week=preferenceUtil.getInt(PreferenceConstants.REPEAT_DAYS, 0);
            DaysOfWeek daysOfWeek = new DaysOfWeek(week);
            // With no stored time it returns before the flags are cleared, so a later call tries
            // again.
            if(hour<0||minute<0){
            	return;
            }
            // ToolUtil.calculateAlarm turns the hour, minute and day set into the absolute trigger
            // time that RTC_WAKEUP expects.
            long timeInMillis = ToolUtil.calculateAlarm(hour, minute, daysOfWeek);
            malarm.set(AlarmManager.RTC_WAKEUP, timeInMillis,pIntent);
            Toast.makeText(this, "闹钟设置成功", Toast.LENGTH_SHORT).show();
            // Both flags are cleared only after an alarm has been set, which closes the gate until
            // the next change.
            preferenceUtil.saveBoolean(PreferenceConstants.IS_REPEAT_MODIFED, false);
            preferenceUtil.saveBoolean(PreferenceConstants.IS_TIME_MODIFED, false);
        }
	}
}
