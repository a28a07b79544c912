/*
 * Reacts to connectivity-change broadcasts by pausing or resuming downloads. With no usable active
 * network, a background thread pauses every download on the current DownloadHandler, if one
 * exists. On a type-1 network downloads resume at once on a background thread. On a type-0 network
 * the user is first asked, through a notification and a dialog on the top activity, before
 * resuming. Any other action or network type leaves downloads as they are.
 */
package com.ximalaya.subting.android.broadcast;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.ToolUtil;

public class GlobalBroadcastReceiver extends BroadcastReceiver{
	@Override
	public void onReceive(final  Context context, Intent intent) {
		// Only the connectivity action is handled; any other action string falls through and does
		// nothing.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			 ConnectivityManager connectivityManager = (ConnectivityManager) context
		                .getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
	        // A missing active network (null) and one reported unavailable are both treated as
	        // disconnected.
	        if (!(netInfo != null && netInfo.isAvailable())) {
	        	// onReceive runs on the main thread, so the download work is moved onto a new
	        	// thread.
	        	new Thread(){
	        		 public void run() {
	        			 // The null check covers the case where no handler instance exists yet, in
	        			 // which case there is nothing to pause.
	        			 DownloadHandler downloadHandler = DownloadHandler.getCurrentInstance();
	        			 if (downloadHandler != null) {
	        				 downloadHandler.pauseAllDownload();	 
	        			 }
	        		 };
	        	}.start();
	        }else{
	        	// 1: wifi, 0: mobile network
	        	if(NetworkUtils.getNetType(context) == 1){
	            	new Thread(){
		        		 public void run() {
		        			// On type 1 downloads resume with no prompt.
		        			DownloadHandler.getInstance(context, DownloadHandler.RESUME_DOWNLOAD); 
		        		 };
		        	}.start();
	            }else if(NetworkUtils.getNetType(context) == 0){
	            	// The application context is passed because the dialog callbacks and the
	            	// resume thread capture it after this broadcast has finished.
	            	verifyForContinueDownload(context.getApplicationContext());
	            }
	        }
		}
	}

	private void verifyForContinueDownload(final Context appContext){
		if(appContext == null){
			return;
		}
		 final DownloadHandler downloadHandler = DownloadHandler.getInstance(appContext);
		// The prompt appears only when there is a top activity to host the dialog and at least one
		// incomplete task; otherwise the method returns with nothing done.
		if (MyApplication.mTopActivity != null
				&& downloadHandler != null
				&& downloadHandler.getIncompleteTaskCount() > 0) {
			// The dialog has to be built and shown on the UI thread, so the work is posted to the
			// top activity.
			MyApplication.mTopActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					MyApplication myApplication = (MyApplication) MyApplication.getMyApplicationContext();
					// Without the application object there is no notification and no dialog.
					if(myApplication == null){
						return;
					}
					ToolUtil.makeDownloadNotification(myApplication, "提示", "温馨提示",
							"检测到3G/2G网络，需要继续未完成的下载吗?", 5);
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MyApplication.mTopActivity);
					builder.setTitle("温馨提示")
							.setMessage("检测到3G/2G网络，需要继续未完成的下载吗?")
							.setPositiveButton("好的",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											// Resuming is started off the UI thread because the
											// click callback runs on it.
											new Thread() {
												public void run() {
													DownloadHandler
															.getInstance(
																	appContext,
																	DownloadHandler.RESUME_DOWNLOAD);
												};
											}.start();
										}
									})
							.setNegativeButton("不，谢谢",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Declining only closes the dialog and makes no
											// download call.
											dialog.dismiss();
										}
									});
					builder.create().show();
				}
			});
		}

	}
}
