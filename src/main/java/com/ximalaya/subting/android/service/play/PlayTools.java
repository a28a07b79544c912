/*
 * Static entry points that hand a list or a single sound to LocalMediaService and open the player
 * UI, plus helpers that map a url to its local download file. Each play entry point checks its
 * input, shows a toast when the network is down but does not abort, starts the service if there is
 * no instance, and gives up with a toast if that fails, then calls doPlayAndUpdatePlaylist.
 * Downloads live in AppConstants.INTERNAL_DOWNLOAD_DIR under the md5 of the url, optionally
 * followed by the url's extension, and PlayListControl uses these paths to prefer local files.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.OutputUtils;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PlayTools {
	
	public static final void gotoPlay(Context context) {
		startPlayerActivity(context);
	}

	/**
	 * In MainTabActivity the play fragment is shown; any other Activity is finished; a
	 * non-Activity context does nothing.
	 */
	public static final void startPlayerActivity(Context context) {
		if (context instanceof MainTabActivity){
			((MainTabActivity) context).showPlayFragment();
		}else if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}
	
	/**
	 * The index must lie inside the list; the player UI opens only when doPlayAndUpdatePlaylist
	 * returns true.
	 */
	public static final void gotoPlay(int listType, List<SoundInfo> list, int index, Context context) {
		if (list != null && list.size() > 0 && index >= 0 && index < list.size()) {
			if (context != null) {
				OutputUtils.showCurrentTime(1);
				if (!NetworkUtils.isNetworkAvaliable(context.getApplicationContext())) {
					CustomToast.showToast(context, "\u7f51\u7edc\u4e0d\u7ed9\u529b", 1000);
				}
				LocalMediaService localMediaService = LocalMediaService.getInstance();
				if (localMediaService == null) {
					if (!LocalMediaService.startLocalMediaService(context.getApplicationContext())) {
						Toast.makeText(context, "\u591a\u5a92\u4f53\u670d\u52a1\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u542f\u5e94\u7528\u6216\u8005\u8bbe\u5907", Toast.LENGTH_SHORT).show();
						return;
					}
					// The instance is read again after a successful start, because the earlier
					// lookup returned null.
					localMediaService = LocalMediaService.getInstance();
				}
				OutputUtils.showCurrentTime(2);
				if (localMediaService.doPlayAndUpdatePlaylist(listType, list, index)) {
					startPlayerActivity(context);
				}
			}
		}
	}
	
	/**
	 * Same setup as gotoPlay, but passes false as the fourth argument, ignores the result and does
	 * not open the player UI.
	 */
	public static final void setPlayList(int listType, List<SoundInfo> list, int index, Context context) {
		if (list != null && list.size() > 0 && index >= 0 && index < list.size()) {
			if (context != null) {
				OutputUtils.showCurrentTime(1);
				if (!NetworkUtils.isNetworkAvaliable(context.getApplicationContext())) {
					CustomToast.showToast(context, "\u7f51\u7edc\u4e0d\u7ed9\u529b", 1000);
				}
				LocalMediaService localMediaService = LocalMediaService.getInstance();
				if (localMediaService == null) {
					if (!LocalMediaService.startLocalMediaService(context.getApplicationContext())) {
						Toast.makeText(context, "\u591a\u5a92\u4f53\u670d\u52a1\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u542f\u5e94\u7528\u6216\u8005\u8bbe\u5907", Toast.LENGTH_SHORT).show();
						return;
					}
					localMediaService = LocalMediaService.getInstance();
				}
				OutputUtils.showCurrentTime(2);
				localMediaService.doPlayAndUpdatePlaylist(listType, list, index, false);
			}
		}
	}
	
	/**
	 * Same as the list gotoPlay but without the network warning.
	 */
	public static final void gotoPlayLocals(int listType, List<SoundInfo> list, int index, Context context) {
		if (list != null && list.size() > 0 && index >= 0 && index < list.size()) {
			if (context != null) {
				LocalMediaService localMediaService = LocalMediaService.getInstance();
				if (localMediaService == null) {
					if (!LocalMediaService.startLocalMediaService(context.getApplicationContext())) {
						Toast.makeText(context, "\u591a\u5a92\u4f53\u670d\u52a1\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u542f\u5e94\u7528\u6216\u8005\u8bbe\u5907",	Toast.LENGTH_SHORT).show();
						return;
					}
					localMediaService = LocalMediaService.getInstance();
				}

				Logger.log("doPlay", "gotoPlayLocals==Index: " + index);
				if (localMediaService.doPlayAndUpdatePlaylist(listType, list, index)) {
					startPlayerActivity(context);
				}
			}
			
		}
	}
	
	/**
	 * Needs at least one non-blank url. The sound is wrapped in a one-element list at index 0, so
	 * it replaces the queue.
	 */
	public static final void gotoPlay(int listType, SoundInfo sound, Context context) {
		if (sound != null) {
			if (!Utilities.isBlank(sound.playUrl32) || !Utilities.isBlank(sound.playUrl64)) {
				if (context != null) {
					if (!NetworkUtils.isNetworkAvaliable(context.getApplicationContext())) {
						CustomToast.showToast(context, "\u7f51\u7edc\u4e0d\u7ed9\u529b", 1000);
					}
					LocalMediaService service = LocalMediaService.getInstance();
					if (service == null) {
						if (!LocalMediaService.startLocalMediaService(context.getApplicationContext())) {
							Toast.makeText(context, "\u591a\u5a92\u4f53\u670d\u52a1\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u91cd\u542f\u5e94\u7528\u6216\u8005\u8bbe\u5907", Toast.LENGTH_SHORT).show();
							return;
						}
						service = LocalMediaService.getInstance();
					}
					
					Logger.log("doPlay", "gotoPlay==Index0: " + 0);
					List<SoundInfo> list = new ArrayList<SoundInfo>();
					list.add(sound);
					if (service.doPlayAndUpdatePlaylist(listType, list, 0)) {
						startPlayerActivity(context);
					}
				}
			}
		}
	}
	
	/**
	 * Plays a sound that has no play url yet, using cached details or loading them first.
	 */
	public static final void gotoPlayWithoutUrl(int listType, SoundInfo sound, Context context) {
		// Needs a positive trackId, since it is the key for the details cache.
		if (sound != null && sound.trackId > 0) {
			if (context != null) {
				if (!NetworkUtils.isNetworkAvaliable(context.getApplicationContext())) {
					CustomToast.showToast(context, "\u7f51\u7edc\u4e0d\u7ed9\u529b", 1000);
				}
				
				if (PlayListControl.getPlayListManager().details.containsKey(sound.trackId)) {
					SoundDetails detail = PlayListControl.getPlayListManager().details.get(sound.trackId);
					// gotoPlay checks again that the built SoundInfo has a url, so a cached detail
					// without urls plays nothing.
					gotoPlay(listType, new SoundInfo(detail), context);
				} else {
					new LoadSoundDetailAndPlay(listType, context).execute(sound);
				}
			}
		}
	}

	/**
	 * Any non-blank string without "http" counts as local: "/sdcard/a.mp3" gives true, while null
	 * or blank gives false.
	 */
	public static final boolean isLocalAudioSource(String audioSource) {
		if (Utilities.isNotBlank(audioSource)) {
			if (!audioSource.contains("http")) {
				return true;
			}
		}
		return false;
	}
	
	public static final String getAudioSourceExpandedName(String audioSource) {
		String expandedName = null;
		if (!Utilities.isBlank(audioSource)) {
			if (audioSource.contains("http")) {
				expandedName = audioSource.substring(audioSource.lastIndexOf("."));
			}
		}
		return expandedName;
	}
	
	/**
	 * Builds dir + "/" + md5(url) + extension, so a url ending in ".mp3" maps to <dir>/<md5>.mp3.
	 * Returns null for blank or non-http input, which callers check for.
	 */
	public static final File getDownloadFileWithExpandedName(String audioSource) {
		File file = null;
		if (!Utilities.isBlank(audioSource)) {
			if (audioSource.contains("http")) {
				String expandedName = audioSource.substring(audioSource.lastIndexOf("."));
				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append(AppConstants.INTERNAL_DOWNLOAD_DIR);
				strBuffer.append("/");
				strBuffer.append(ToolUtil.md5(audioSource));
				strBuffer.append(expandedName);
				file = new File(strBuffer.toString());
			}
		}
		return file;
	}
	
	/**
	 * Same path without the extension, the form that getAudioSourceForPlayer3 copies or renames to
	 * the extended name.
	 */
	public static final File getDownloadFileWithoutExpandedName(String audioSource) {
		File file = null;
		if (!Utilities.isBlank(audioSource)) {
			if (audioSource.contains("http")) {
				StringBuffer strBuffer = new StringBuffer();
				strBuffer.append(AppConstants.INTERNAL_DOWNLOAD_DIR);
				strBuffer.append("/");
				strBuffer.append(ToolUtil.md5(audioSource));
				file = new File(strBuffer.toString());
			}
		}
		return file;
	}
	
	/**
	 * Alias for the path without the extension, used by getAudioSourceForPlayer2.
	 */
	public static final File getDownloadFile(String audioSource) {
		return getDownloadFileWithoutExpandedName(audioSource);
	}
}
