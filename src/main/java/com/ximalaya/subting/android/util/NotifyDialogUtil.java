/*
 * Warns that disk space is low, using a dialog on the top activity, or a notification through
 * ToolUtil when no top activity is set. The dialog is built inside runOnUiThread, so this method
 * can be called from any thread.
 */
package com.ximalaya.subting.android.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.activity.setting.UsedSpaceSizeAct;

public final class NotifyDialogUtil {
	public final static void showDialogOnSpaceShortage(){
		if(MyApplication.mTopActivity != null){
			// mTopActivity is read again when the Runnable runs; it is not captured at the check
			// above.
			MyApplication.mTopActivity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.mTopActivity);
					builder.setTitle("温馨提示");
					builder.setMessage("磁盘空间不足，为了不影响正常使用，请及时清理缓存和下载文件")
					.setNegativeButton("立即清理",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if(dialog != null){
										// The negative button opens UsedSpaceSizeAct to free
										// space, while the positive button only closes the dialog.
										MyApplication.mTopActivity.startActivity(new Intent(MyApplication.mTopActivity,UsedSpaceSizeAct.class));
										dialog.dismiss();
									}
								}
							})
					.setPositiveButton("以后再说",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									if(dialog != null){
										dialog.dismiss();
									}
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			});
		} else if (MyApplication.getMyApplicationContext() != null) {
			// When both the top activity and the application context are null, no warning is
			// shown.
			ToolUtil.makePlayNotification(MyApplication.getMyApplicationContext(),
					"示例电台", "温馨提示", "磁盘空间不足，为了不影响正常使用，请及时清理缓存文件");
		}
		
	}
}
