package com.ximalaya.subting.android.model.setting;

import java.util.Calendar;

/**
 * 闹钟重复的星期几. 第 i 位表示第 i 天: 0 = 星期一 … 6 = 星期日.
 */
public class DaysOfWeek {
	private int mDays;

	public DaysOfWeek(int days) {
		mDays = days;
	}

	public static boolean isSet(int days, int day) {
		return (days & (1 << day)) != 0;
	}

	/**
	 * 从 c 所在的那天 (算 0 天) 起, 到下一个设定日还有几天; 没有设定任何一天时返回 -1
	 */
	public int getNextAlarm(Calendar c) {
		if (mDays == 0) {
			return -1;
		}
		// Calendar 中星期日为 1, 星期一为 2
		int today = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
		for (int dayCount = 0; dayCount < 7; dayCount++) {
			if (isSet(mDays, (today + dayCount) % 7)) {
				return dayCount;
			}
		}
		return -1;
	}
}
