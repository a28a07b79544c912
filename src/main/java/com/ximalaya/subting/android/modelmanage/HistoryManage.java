/*
 * Keeps the play history as a singleton holding two structures: a list of sounds, newest first,
 * and a map from track id to the stopped position in seconds. Both are stored as JSON in
 * SharedPreferences under two keys. Every public method is synchronized and first calls load,
 * which reads the preferences once per process. Each change rewrites both keys through save, and
 * each change to the list also calls the registered listeners. Positions are only recorded for
 * tracks present in the list, and deleting a sound drops its position too.
 */
package com.ximalaya.subting.android.modelmanage;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 播放历史：最近播放的声音（最新的在前）和每个声音停下时的位置（秒），都存在 SharedPreferences 里
 */
public class HistoryManage {

	/**
	 * Preference key for the position map's JSON; the list itself lives under
	 * PreferenceConstants.history_listener.
	 */
	private static final String KEY_POSITIONS = "history_played_position";

	private static HistoryManage instance;

	/** 界面直接使用的列表，始终是同一个对象 */
	private final List<SoundInfo> soundList = new ArrayList<SoundInfo>();
	/**
	 * Not final because load replaces it with the map parsed from preferences.
	 */
	private HashMap<Long, Integer> positions = new HashMap<Long, Integer>();
	private boolean loaded = false;

	private final List<HistoryUpdateListener> listeners = new ArrayList<HistoryUpdateListener>();

	public interface HistoryUpdateListener {
		void update();
	}

	private HistoryManage() {
	}

	public static synchronized HistoryManage getInstance() {
		if (instance == null) {
			instance = new HistoryManage();
		}
		return instance;
	}

	/**
	 * Only the first call uses its context; later calls return at once, whatever context they
	 * pass.
	 */
	private void load(Context context) {
		if (loaded) {
			return;
		}
		// Set before parsing, so a corrupt entry is logged once and not parsed again; whatever was
		// parsed before the failure stays in memory.
		loaded = true;
		SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance(context);
		try {
			String json = pref.getString(PreferenceConstants.history_listener);
			if (!TextUtils.isEmpty(json)) {
				soundList.addAll(JSON.parseArray(json, SoundInfo.class));
			}
			json = pref.getString(KEY_POSITIONS);
			if (!TextUtils.isEmpty(json)) {
				// The TypeReference keeps the keys as Long, although JSON object keys are strings,
				// so lookups by a long trackId match.
				positions = JSON.parseObject(json, new TypeReference<HashMap<Long, Integer>>() {});
			}
		} catch (Exception e) {
			Logger.e("HistoryManage", "解析播放历史失败：" + e.getMessage());
		}
	}

	private void save() {
		SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
		// Both keys are rewritten in full on every change, so each save costs the size of the
		// whole history.
		pref.saveString(PreferenceConstants.history_listener, JSON.toJSONString(soundList));
		pref.saveString(KEY_POSITIONS, JSON.toJSONString(positions));
	}

	/**
	 * Linear search by trackId that returns the first match, or -1.
	 */
	private int indexOf(long trackId) {
		for (int i = 0; i < soundList.size(); i++) {
			if (soundList.get(i).trackId == trackId) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns the live list rather than a copy, so later putSound and delete calls change what the
	 * caller holds.
	 */
	public synchronized List<SoundInfo> getSoundInfoList(Context context) {
		load(context);
		return soundList;
	}

	/**
	 * @return 上次停下的位置（秒），没有记录时为 0
	 */
	public synchronized int getHistoryPlayedPosition(long trackId) {
		load(MyApplication.getMyApplicationContext());
		Integer seconds = positions.get(trackId);
		return seconds == null ? 0 : seconds;
	}

	/**
	 * 把声音放到历史最前面；已在历史里的声音被移到最前面，不重复
	 */
	public synchronized void putSound(SoundInfo sound) {
		load(MyApplication.getMyApplicationContext());
		// Example: for history [A, B, C], putSound(B) removes index 1 and then inserts at 0,
		// giving [B, A, C]; B's stored position is kept.
		int index = indexOf(sound.trackId);
		if (index >= 0) {
			soundList.remove(index);
		}
		soundList.add(0, sound);
		save();
		notifyListeners();
	}

	/**
	 * 记录历史里的声音停下的位置（秒）
	 */
	public synchronized void savePosition(long trackId, int seconds) {
		load(MyApplication.getMyApplicationContext());
		// A position for a track that is not in the history is dropped, so this method never adds
		// map entries for ids missing from the list.
		if (indexOf(trackId) < 0) {
			return;
		}
		positions.put(trackId, seconds);
		save();
	}

	public synchronized void deleteSound(int index) {
		load(MyApplication.getMyApplicationContext());
		if (index < 0 || index >= soundList.size()) {
			return;
		}
		// remove returns the removed SoundInfo, whose trackId is then used to drop its position.
		positions.remove(soundList.remove(index).trackId);
		save();
		notifyListeners();
	}

	public synchronized void deleteAllSound() {
		load(MyApplication.getMyApplicationContext());
		soundList.clear();
		positions.clear();
		save();
		notifyListeners();
	}

	public synchronized void setOnHistoryUpdateListener(HistoryUpdateListener listener) {
		// Duplicates are not checked, so a listener added twice is called twice per change.
		listeners.add(listener);
	}

	public synchronized void removeHistoryUpdateListener(HistoryUpdateListener listener) {
		listeners.remove(listener);
	}

	/**
	 * 通知界面（历史只在主线程上改动）
	 */
	private void notifyListeners() {
		// Runs on the calling thread while the instance lock is held; an update() that adds or
		// removes a listener would change this list during the loop.
		for (HistoryUpdateListener listener : listeners) {
			listener.update();
		}
	}
}
