package com.ximalaya.subting.android.service.play;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MyAsyncTask;

/**
 * Loads the details of a sound that has no play url, caches them in PlayListControl.details and
 * then plays the sound rebuilt from them (the cache-miss branch of PlayTools.gotoPlayWithoutUrl).
 */
public class LoadSoundDetailAndPlay extends MyAsyncTask<SoundInfo, Void, SoundDetails> {

	private int listType;
	private Context context;
	private long trackId;

	public LoadSoundDetailAndPlay(int listType, Context context) {
		this.listType = listType;
		this.context = context;
	}

	@Override
	protected SoundDetails doInBackground(SoundInfo... params) {
		trackId = params[0].trackId;
		String url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId() + "/tracks/" + trackId;
		String result = new HttpUtil(context).executeGet(url);
		Logger.log("result:" + result);
		try {
			// Only a response whose ret is "0" is parsed; anything else gives null.
			com.alibaba.fastjson.JSONObject object = JSON.parseObject(result);
			if ("0".equals(object.get("ret").toString())) {
				return JSON.parseObject(result, SoundDetails.class);
			}
		} catch (Exception e) {
			Logger.log("\u89e3\u6790json\u5f02\u5e38\uff1a" + e.getMessage() + Logger.getLineInfo());
		}
		return null;
	}

	@Override
	protected void onPostExecute(SoundDetails result) {
		if (result == null) {
			CustomToast.showToast(context, "\u7f51\u7edc\u8fde\u63a5\u5f02\u5e38\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u662f\u5426\u8fde\u63a5", 1000);
			return;
		}
		PlayListControl.getPlayListManager().details.put(trackId, result);
		PlayTools.gotoPlay(listType, new SoundInfo(result), context);
	}
}
