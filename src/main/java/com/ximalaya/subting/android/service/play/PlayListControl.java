/*
 * Keeps one process-wide play queue: the sound list, the selected index, the source string of what
 * is playing, where the list came from, and a cache of sound details keyed by trackId. The switch
 * methods only compute a candidate index from the play mode stored in shared preferences, and the
 * caller must commit it, for example through swtichTo. The deletion hooks stop LocalMediaService
 * when the current sound plays from a non-http source, drop entries and restart at a wrapped
 * index. The queue is saved to and restored from preferences as JSON, and the static
 * getAudioSourceForPlayer variants turn a SoundInfo into a local file path or a stream url.
 */
package com.ximalaya.subting.android.service.play;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

public final class PlayListControl {
	
	public  static final int MAX_HOLD_SOUND_DETAIL_SIZE = 50;
	
	/**
	 * Decides whether the deletion hooks also remove entries from the queue; reset sets it back to
	 * PLAY_FROM_LIST_NONE.
	 */
	public int listType = PlayerConstants.PLAY_FROM_LIST_NONE;
 	public List<SoundInfo> playlist = new ArrayList<SoundInfo>();
 	// -1 means no sound selected
 	public int curIndex = -1;
 	/**
 	 * A non-blank value without "http" is treated as a local file by the deletion hooks and
 	 * doBeforeDelAllDownload; a null value makes doBeforeDelAllDownload do nothing.
 	 */
 	public String curPlaySrc;
 	/**
 	 * Only readPlayList fills this, from the saved record; savePlayList reads the position from
 	 * the service instead.
 	 */
 	public int lastPlayPositon;
 	/**
 	 * Concurrent map so it can be read and written from different threads;
 	 * PlayTools.gotoPlayWithoutUrl reads it to avoid loading details again, and reset clears it.
 	 */
 	public ConcurrentHashMap<Long, SoundDetails> details = new ConcurrentHashMap<Long, SoundDetails>();
 	
	/**
	 * volatile is required for the double-checked locking in getPlayListManager to publish a fully
	 * built instance.
	 */
	private volatile static PlayListControl playlistManager = null; 
	private static final Object INSTANCE_LOCK = new Object(); 
	
	private PlayListControl() {
	}
	
	/**
	 * The outer null check skips the lock once the instance exists; the inner check stops two
	 * racing threads from each creating one. After releaseOnExit nulls the field, the next call
	 * builds a fresh, empty instance.
	 */
	public static final PlayListControl getPlayListManager() {
		if (playlistManager == null){   
			synchronized (INSTANCE_LOCK) {
				if (playlistManager == null) {
					playlistManager = new PlayListControl();
				}
			}
		}
		return playlistManager;
	}
	
	/**
	 * Returns null instead of throwing when curIndex is -1 or past the end, for example after a
	 * removal shrank the list.
	 */
	public final SoundInfo getCurSound() {
		SoundInfo sound = null;
		if (playlist != null && playlist.size() > 0) {
			int size = playlist.size();
			if (curIndex >= 0 && curIndex < size) {
				sound = playlist.get(curIndex);
			}
		}
		return sound;
	}
	
	public final void updateCurSoundInfo(int index, SoundInfo sound) {
		if (playlist != null && playlist.size() != 0 && index >= 0) {
			// The update is dropped unless it targets the current slot and carries the same
			// trackId, so a late update for a sound that is no longer current cannot overwrite the
			// queue.
			if (sound != null && index == curIndex && getCurSound().trackId == sound.trackId) {
				playlist.set(curIndex, sound);
			}
		}
	}
	
	public final void onSoundInfoChanged(int index, SoundInfo sound) {
		
	}
	
	/**
	 * Play modes: 0 list order, 1 single (repeat unless auto), 2 random.
	 */
	public final synchronized int switchNextLoop(boolean auto) {
		// Returns the index to play without changing curIndex: -1 for an empty list, 0 when
		// nothing is selected. Example in list mode with 3 sounds and curIndex 2: (2 + 1) % 3 = 0,
		// wrapping to the first sound.
		int index = 0;
		int oldIndex = curIndex;
		int maxIndex = playlist.size();
		if (playlist == null || maxIndex <= 0) {
			index = -1;
		} else {
			if (curIndex >= 0) {
				// The mode is read on every call, so a change of the setting applies at the next
				// switch.
				int playmode = SharedPreferencesUtil.getInstance(null).getInt(PreferenceConstants.PLAY_MODE, PlayerConstants.PLAY_MODE_LIST);
				switch (playmode) {
				case PlayerConstants.PLAY_MODE_LIST:
					index = (curIndex + 1) % maxIndex;
					// With a one-sound list the wrap yields the same index 0, and this is the case
					// where curPlaySrc is blanked.
					if (playlist != null && playlist.size() == 1) {
						curPlaySrc = "";
					}		
					break;
				case PlayerConstants.PLAY_MODE_SINGLE:
					// An automatic advance moves on like list mode; a manual one keeps the same
					// index and nulls curPlaySrc.
					if (auto) {
						index = (curIndex + 1) % maxIndex;
					} else {
						curPlaySrc = null;
						index = oldIndex;
					}
					break;
				case PlayerConstants.PLAY_MODE_RANDOM:
					// nextInt(maxIndex) returns a value in [0, maxIndex), which can be the current
					// index.
					index = new Random(System.currentTimeMillis()).nextInt(maxIndex);
					if (playlist != null && playlist.size() == 1) {
						curPlaySrc = null;
					}	
					break;
				default:
					index = oldIndex;
					break;
				}
			}
		}
		return index;
	}
	
	public final synchronized int switchPrevLoop(boolean auto) {
		// Mirror of switchNextLoop going backwards. Adding maxIndex before the modulo keeps the
		// result non-negative, because Java's % keeps the sign of the dividend: curIndex 0 of 4
		// gives (0 - 1 + 4) % 4 = 3.
		int index = 0;
		int oldIndex = curIndex;
		if (playlist == null || playlist.size() <= 0) {
			index = -1;
		} else {
			int maxIndex = playlist.size();
			if (curIndex >= 0) {
				int playmode = SharedPreferencesUtil.getInstance(null).getInt(PreferenceConstants.PLAY_MODE, PlayerConstants.PLAY_MODE_LIST);
				switch (playmode) {
				case PlayerConstants.PLAY_MODE_LIST:
					index = (curIndex - 1 + maxIndex) % maxIndex;
					break;
				case PlayerConstants.PLAY_MODE_SINGLE:
					if (auto) {
						index = (curIndex - 1 + maxIndex) % maxIndex;
					} else {
						index = oldIndex;
					}
					break;
				case PlayerConstants.PLAY_MODE_RANDOM:
					index = new Random(System.currentTimeMillis()).nextInt(maxIndex);
					break;
				default:
					index = oldIndex;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * Play modes: 0 list order (stops at the end), 1 single, 2 random, 3 list loop.
	 */
	public final synchronized int switchNext(boolean auto) {
		// Unlike switchNextLoop, list mode here stops at the last sound and only loop mode wraps.
		int index = 0;
		int oldIndex = curIndex;
		int maxIndex = playlist.size();
		if (playlist == null || maxIndex <= 0) {
			index = -1;
		} else {
			if (curIndex >= 0) {
				int playmode = SharedPreferencesUtil.getInstance(null).getInt(PreferenceConstants.PLAY_MODE, PlayerConstants.PLAY_MODE_LIST);
				switch (playmode) {
				case PlayerConstants.PLAY_MODE_LIST:
					// Example with 5 sounds and curIndex 4: 5 < 5 is false, so a toast is shown
					// and index stays at 4.
					if (curIndex + 1 < maxIndex) {
						index = curIndex + 1; 
					} else {
						ToolUtil.showToast("\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u9996\u4e86");
						index = oldIndex;
					}
					break;
				case PlayerConstants.PLAY_MODE_SINGLE:
					if (auto) {
						index = (curIndex + 1) % maxIndex;
					} else {
						curPlaySrc = null;
						index = oldIndex;
					}
					break;
				case PlayerConstants.PLAY_MODE_RANDOM:
					index = new Random(System.currentTimeMillis()).nextInt(maxIndex);
					// A random pick that lands on the current index nulls curPlaySrc.
					if (index == oldIndex) {
						curPlaySrc = null;
					}
					break;
				case PlayerConstants.PLAY_MODE_LOOP:
					// Same wrap as list mode in switchNextLoop, including blanking curPlaySrc for
					// a one-sound list.
					index = (curIndex + 1) % maxIndex;
					if (playlist != null && playlist.size() == 1) {
						curPlaySrc = "";
					}	
					break;
				default:
					index = oldIndex;
					break;
				}
			}
		}
		return index;
	}
	
	public final synchronized int switchPrev(boolean auto) {
		int index = 0;
		int oldIndex = curIndex;
		if (playlist == null || playlist.size() <= 0) {
			index = -1;
		} else {
			int maxIndex = playlist.size();
			if (curIndex >= 0) {
				int playmode = SharedPreferencesUtil.getInstance(null).getInt(PreferenceConstants.PLAY_MODE, PlayerConstants.PLAY_MODE_LIST);
				switch (playmode) {
				case PlayerConstants.PLAY_MODE_LIST:
					// At index 0 a toast is shown and the index stays at 0; only loop mode wraps
					// backwards.
					if (curIndex > 0) {
						index = curIndex - 1; 
					} else {
						ToolUtil.showToast("\u5df2\u7ecf\u662f\u7b2c\u4e00\u9996\u4e86");
						index = oldIndex;
					}
					break;
				case PlayerConstants.PLAY_MODE_LOOP:
					index = (curIndex - 1 + maxIndex) % maxIndex;
					break;
				case PlayerConstants.PLAY_MODE_SINGLE:
					if (auto) {
						index = (curIndex - 1 + maxIndex) % maxIndex;
					} else {
						index = oldIndex;
					}
					break;
				case PlayerConstants.PLAY_MODE_RANDOM:
					index = new Random(System.currentTimeMillis()).nextInt(maxIndex);
					break;
				default:
					index = oldIndex;
					break;
				}
			}
		}
		return index;
	}
	
	/**
	 * This method commits an index chosen by the switch methods. Positions outside [0, size - 1]
	 * return false and leave curIndex unchanged.
	 */
	public boolean swtichTo(int position) {
		boolean ok = false;
		if (position >= 0 && position <= (playlist.size() - 1)) {
			curIndex = position;
			ok = true;
		}
		return ok;
	}
	
	/**
	 * -1 makes getCurSound return null, while the list itself is kept.
	 */
	public void stop() {
		curIndex = -1;
		curPlaySrc = "";
	}
	
	public final SoundInfo get(int index) {
		// playlist can be null after releaseOnExit, or after readPlayList stores a record's list,
		// so both accessors guard for it.
		return (playlist == null || (index < 0 || index >= playlist.size())) ? null : playlist.get(index);
	}

	public final int getSize() {
		return playlist == null ? 0 : playlist.size();
	}
	
	/**
	 * List.remove(Object) matches by equals and removes only the first matching entry.
	 */
	private final void remove(SoundInfo sound) {
		if (playlist != null && playlist.size() > 0) {
			playlist.remove(sound);
		}
	}
	
	/**
	 * Runs before a sound is deleted. If it is the current sound and plays from a non-http source,
	 * playback stops and is restarted afterwards at the old position, which now holds the
	 * following sound. Example: deleting the current index 3 of 4 leaves 3 sounds, and 3 % 3 = 0
	 * plays the first.
	 */
	public final void doBeforeDelete(SoundInfo sound) {
		if (sound != null) {
			boolean needPlayNext = false;
			int index = -1;
			SoundInfo curSound = getCurSound();
			LocalMediaService service = LocalMediaService.getInstance();
			if (curSound != null && service != null && curSound.trackId == sound.trackId) {
				if (Utilities.isNotBlank(curPlaySrc) && !curPlaySrc.contains("http")) {
					needPlayNext = true;
					index =  PlayListControl.getPlayListManager().curIndex;
					service.stopPlayTask();
				}
			}
			
			// Only download and mine lists drop the entry; in other list types the sound stays
			// queued.
			if (listType == PlayerConstants.PLAY_FROM_LIST_DOWNLOAD || listType == PlayerConstants.PLAY_FROM_LIST_MINE) {
				remove(sound);
			}
			// Re-resolves the selection after a removal shifted positions; the result is -1 when
			// the current sound was removed or nothing was selected.
			curIndex = playlist.indexOf(curSound);
			
			if (needPlayNext && playlist.size() > 0) {
				index = index % playlist.size();
				Logger.log("doPlay","doBeforeDelete==Index: " +  index);
				service.doPlay(index);
			}
		}
	}

	/**
	 * Batch form of doBeforeDelete that restarts at the position of the first task in the list. It
	 * removes entries only for download lists, not for mine lists.
	 */
	public final void doBeforeDelete(List<DownloadTask> list) {
		if (list != null && list.size() > 0) {
			boolean needPlayNext = false;
			int index = -1;
			SoundInfo curSound = getCurSound();
			LocalMediaService service = LocalMediaService.getInstance();
			if (curSound != null && service != null && list.contains(curSound)) {
				if (Utilities.isNotBlank(curPlaySrc) && !curPlaySrc.contains("http")) {
					needPlayNext = true;
					// Playback resumes at the position of the first deleted task rather than at
					// the current sound, or at the current sound when that task is not queued.
					index =  playlist.indexOf(list.get(0));
					if (index < 0) {
						index = curIndex;
					}
					service.stopPlayTask();
				}
			}
			
			// removeAll drops every queued entry equal to any task in the list, duplicates
			// included.
			if (listType == PlayerConstants.PLAY_FROM_LIST_DOWNLOAD) {
				playlist.removeAll(list);
			}
			curIndex = playlist.indexOf(curSound);
			
			if (needPlayNext && playlist.size() > 0) {
				index = index % playlist.size();
				Logger.log("doPlay","doBeforeDelete==Index: " +  index);
				service.doPlay(index);
			}
		}
	}
	
	/**
	 * Only a queue playing from a non-http source is stopped and fully reset; a streaming sound
	 * keeps playing.
	 */
	public final void doBeforeDelAllDownload() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (curPlaySrc != null && service != null) {
			if (!curPlaySrc.contains("http")) {
				service.stopPlayTask();
				reset();
			}
		}
	}
	
	/**
	 * Clears the list and map in place, so references already held to them see the empty contents.
	 */
	public final void reset() {
		listType = PlayerConstants.PLAY_FROM_LIST_NONE;
		stop();
		playlist.clear();
		details.clear();
	}
	
	/**
	 * Keeps the singleton alive but empty.
	 */
	public static final void releaseOnLogout() {
		if (playlistManager != null) {
			playlistManager.reset();
		}
	}
	
	/**
	 * Unlike releaseOnLogout, this also drops the collections and the instance, so the next
	 * getPlayListManager starts with new, empty ones.
	 */
	public static final void releaseOnExit() {
		if (playlistManager != null) {
			playlistManager.reset();
			playlistManager.playlist = null;
			playlistManager.details = null;
			playlistManager = null;
		}
	}
	
	
	/**
	 * Saves only when the list is non-empty and a sound is selected; otherwise the previously
	 * saved record stays as it is. The position comes from the service, or 0 when it is not
	 * running.
	 */
	public static final void savePlayList() {
		if (playlistManager != null) {
			if (playlistManager.playlist != null && playlistManager.playlist.size() != 0) {
				if (playlistManager.curIndex >= 0) {
					PlayListRecord record = new PlayListRecord();
					record.curIndex = playlistManager.curIndex;
					record.curPlaySrc = playlistManager.curPlaySrc;
					record.listType = playlistManager.listType;
					LocalMediaService service = LocalMediaService.getInstance();
					if (service != null) {
						record.lastPlayPositon = service.getCurPosition();
					} else {
						record.lastPlayPositon = 0;
					}
					record.playlist = playlistManager.playlist;
					// The whole sound list is serialized, so the stored JSON grows with the queue
					// length.
					String json = JSON.toJSONString(record);
					SharedPreferencesUtil.getInstance(null).saveString(PreferenceConstants.PLAY_LIST_RECORD, json);
				}
			}
		}
	}
	
	/**
	 * Restores only when there is no instance or the queue is empty, so an active queue is never
	 * overwritten. Returns true only when a record was parsed; a parse error is logged and returns
	 * false. The details cache is not restored.
	 */
	public static final boolean readPlayList() {
		boolean ok = false;		
		Logger.log("APP_START", "readPlayList(+)");
		if (playlistManager == null || playlistManager.playlist == null || playlistManager.playlist.size() <= 0) {
			String json = SharedPreferencesUtil.getInstance(null).getString(PreferenceConstants.PLAY_LIST_RECORD);
			if (Utilities.isNotBlank(json)) {
				try {
					PlayListRecord record = JSON.parseObject(json, PlayListRecord.class);
					if (record != null) {
						// Creates the singleton if it does not exist yet.
						playlistManager = getPlayListManager();
						playlistManager.curIndex = record.curIndex;
						playlistManager.curPlaySrc = record.curPlaySrc;
						playlistManager.lastPlayPositon = record.lastPlayPositon;
						playlistManager.playlist = record.playlist;
						playlistManager.listType = record.listType;
						ok = true;
					}
				} catch (Exception e) {
					Logger.e("\u89e3\u6790json\u5f02\u5e38", "\u89e3\u6790json\u5f02\u5e38\uff1a" + e.getMessage() + Logger.getLineInfo());
				}
			}
			Logger.log("APP_START", "readPlayList(-): " + ok);
		}
		return ok;
	}
	
	/**
	 * Without an app context the 32 url is preferred and the 64 url is used only when the 32 url
	 * is blank. With a context, a completed download that exists on disk wins; otherwise a stream
	 * url is chosen by network type.
	 */
	public static final String getAudioSourceForPlayer(SoundInfo sound) {
		String audio = null;
		if (sound != null) {
			if (MyApplication.getMyApplicationContext() == null) {
				audio = Utilities.isBlank(sound.playUrl32) ? sound.playUrl64 : sound.playUrl32;
			} else {
				try {
					DownloadHandler dh = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
					if (dh != null && dh.isDownloadCompleted(sound)) {
						File file = dh.getDownloadFile(sound);
						if (file != null && file.exists()) {
							audio = file.getCanonicalPath();
							return audio;
						}
					}
					
					// When both urls are blank, audio stays null.
					if (!Utilities.isBlank(sound.playUrl32) || !Utilities.isBlank(sound.playUrl64)) {
						// Network type 1 selects playUrl64; any other type selects playUrl32.
						audio = 1 == NetworkUtils.getNetType(MyApplication.getMyApplicationContext()) ? sound.playUrl64 : sound.playUrl32;
					}
				} catch (Exception e) {
					Logger.throwRuntimeException("getAudioSourceForPlayer error");
				}
			}
		}
		return audio;
	}
	
	
	/**
	 * Looks for the download file derived from each url, 64 first and then 32, and requires both
	 * that the file exists and that DownloadHandler reports that url as completed.
	 */
	public static final String getAudioSourceForPlayer2(SoundInfo sound) {
		String audio = null;
		if (sound != null && (!Utilities.isBlank(sound.playUrl32) || !Utilities.isBlank(sound.playUrl64))) {
			if (MyApplication.getMyApplicationContext() == null) {
				audio = Utilities.isBlank(sound.playUrl32) ? sound.playUrl64 : sound.playUrl32;
			} else {
				try {
					if (Utilities.isNotBlank(sound.playUrl64)) {
						File file = PlayTools.getDownloadFile(sound.playUrl64);
						if (file != null && file.exists()) {
							DownloadHandler handler = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
							if (handler != null && handler.isDownloadCompleted(sound.playUrl64)) {
								return file.getCanonicalPath();
							}
						}
					}
					if (Utilities.isNotBlank(sound.playUrl32)) {
						File file = PlayTools.getDownloadFile(sound.playUrl32);
						if (file != null && file.exists()) {
							DownloadHandler handler = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
							if (handler != null && handler.isDownloadCompleted(sound.playUrl32)) {
								return file.getCanonicalPath();
							}
						}
					} 
					audio = 1 == NetworkUtils.getNetType(MyApplication.getMyApplicationContext()) ? sound.playUrl64 : sound.playUrl32;
				} catch (Exception e) {
					Logger.throwRuntimeException("getAudioSourceForPlayer error");
				}
			}
		}
		return audio;
	}
	
	/**
	 * Prefers a downloaded file (with extension) for the 64 then the 32 url,
	 * otherwise picks a stream url by network type.
	 */
	public static final String getAudioSourceForPlayer3(SoundInfo sound) {
		// An existing file with the extension is returned without asking DownloadHandler; a file
		// without the extension is reused only when its download is reported complete.
		String audio = null;
		if (sound != null && (!Utilities.isBlank(sound.playUrl32) || !Utilities.isBlank(sound.playUrl64))) {
			if (MyApplication.getMyApplicationContext() == null) {
				audio = Utilities.isBlank(sound.playUrl32) ? sound.playUrl64 : sound.playUrl32;
			} else {
				try {
					if (Utilities.isNotBlank(sound.playUrl64)) {
						File file = PlayTools.getDownloadFileWithExpandedName(sound.playUrl64);
						if (file != null && file.exists()) {
							return file.getCanonicalPath();
						}
						// completed download stored without extension: copy it to the name with extension
						file = PlayTools.getDownloadFileWithoutExpandedName(sound.playUrl64);
						if (file != null && file.exists()) {
							DownloadHandler handler = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
							if (handler != null && handler.isDownloadCompleted(sound.playUrl64)) {
								File targetFile = PlayTools.getDownloadFileWithExpandedName(sound.playUrl64);
								// For the 64 url the file without the extension is copied, so both
								// files stay on disk.
								FileUtils.copyFile(file, targetFile);
								return targetFile.getCanonicalPath();
							}
						}
					} 
					if (Utilities.isNotBlank(sound.playUrl32)) {
						File file = PlayTools.getDownloadFileWithExpandedName(sound.playUrl32);
						if (file != null && file.exists()) {
							return file.getCanonicalPath();
						}
						file = PlayTools.getDownloadFileWithoutExpandedName(sound.playUrl32);
						if (file != null && file.exists()) {
							DownloadHandler handler = DownloadHandler.getInstance(MyApplication.getMyApplicationContext());
							if (handler != null && handler.isDownloadCompleted(sound.playUrl32)) {
								File targetFile = PlayTools.getDownloadFileWithExpandedName(sound.playUrl32);
								// For the 32 url the file is renamed (moved) first and copied only
								// when the rename fails; either way the path with the extension is
								// returned.
								if (!file.renameTo(targetFile)) {
									FileUtils.copyFile(file, targetFile);
								}
								return targetFile.getCanonicalPath();
							}
						}
					} 
					// Reached when no local file qualified; the network-type choice matches
					// getAudioSourceForPlayer.
					audio = 1 == NetworkUtils.getNetType(MyApplication.getMyApplicationContext()) ? sound.playUrl64 : sound.playUrl32;
				} catch (Exception e) {
					Logger.throwRuntimeException("getAudioSourceForPlayer error");
				}
			}
		}
		return audio;
	}
}
