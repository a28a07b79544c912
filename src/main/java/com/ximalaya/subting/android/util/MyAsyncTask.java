/*
 * AsyncTask base whose myexec runs tasks on the shared thread pool from Honeycomb on, where plain
 * execute runs them one at a time; older versions fall back to execute, which already runs tasks
 * in parallel there.
 */
package com.ximalaya.subting.android.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

@SuppressLint("NewApi")
public abstract class MyAsyncTask<Params, Progress, Result> extends
		AsyncTask<Params, Progress, Result> {

	@SuppressWarnings("unchecked")
	public MyAsyncTask<Params, Progress, Result> myexec(Params... params) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return (MyAsyncTask<Params, Progress, Result>) executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, params);
		} else {
			return (MyAsyncTask<Params, Progress, Result>) execute(params);
		}
	}
}
