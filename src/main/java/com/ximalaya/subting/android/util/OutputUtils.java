/*
 * Timing log helpers: other code sets the public startTime and endTime around the start of
 * playback, and logPlayStartTime logs their difference and resets both.
 */
package com.ximalaya.subting.android.util;

public final class OutputUtils {
	
	public final static void showCurrentTime(Object o){
		StringBuffer strTimer = new StringBuffer("==").append(o).append("===").append(System.currentTimeMillis());
		Logger.log(OutputUtils.class.getSimpleName(), strTimer.toString());
	}
	
	public static long startTime = 0;
	public static long endTime = 0;
	
	public static void logPlayStartTime(){
		// Integer division gives whole seconds, so 2500 ms logs 2.
		long duration = (endTime - startTime) / 1000;
		Logger.log("playstarttime", new StringBuffer("65536::").append(duration).toString());
		startTime = 0;
		endTime = 0;
	}

}
