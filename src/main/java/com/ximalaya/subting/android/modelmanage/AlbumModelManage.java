/*
 * Keeps the user's collected albums as one JSON array under a single preferences key. Every
 * operation reads the whole list, edits it in memory and writes it all back. Each public method is
 * synchronized on the singleton, so read-modify-write steps from different threads do not
 * interleave. Albums are matched only by albumId, so a changed copy still counts as the same
 * entry.
 */
package com.ximalaya.subting.android.modelmanage;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏的专辑，以 JSON 列表存在 SharedPreferences 里，最新收藏的在前
 */
public class AlbumModelManage {

	/**
	 * Changing this key orphans stored collections, because reads would then start from an empty
	 * list.
	 */
	private static final String KEY_COLLECT_ALBUMS = "collect_album_list";

	private static AlbumModelManage instance;

	private AlbumModelManage() {
	}

	public static synchronized AlbumModelManage getInstance() {
		if (instance == null) {
			instance = new AlbumModelManage();
		}
		return instance;
	}

	private SharedPreferencesUtil getPref() {
		return SharedPreferencesUtil.getInstance(MyApplication.getMyApplicationContext());
	}

	/**
	 * 每次都从存储读出新的列表，调用者可以随意修改
	 */
	public synchronized List<AlbumModel> getLocalCollectAlbumlList() {
		String json = getPref().getString(KEY_COLLECT_ALBUMS);
		// A missing or empty stored value gives a fresh empty list rather than null.
		if (TextUtils.isEmpty(json)) {
			return new ArrayList<AlbumModel>();
		}
		return JSON.parseArray(json, AlbumModel.class);
	}

	private void saveList(List<AlbumModel> list) {
		getPref().saveString(KEY_COLLECT_ALBUMS, JSON.toJSONString(list));
	}

	/**
	 * Linear scan that compares albumId only and returns the first match, or -1 if there is none.
	 */
	private static int indexOf(List<AlbumModel> list, long albumId) {
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).albumId == albumId) {
				return i;
			}
		}
		return -1;
	}

	public synchronized void saveAlbumModel(AlbumModel model) {
		List<AlbumModel> list = getLocalCollectAlbumlList();
		// An already-collected album is left in place, so saving it again neither duplicates it
		// nor moves it to the front.
		if (indexOf(list, model.albumId) < 0) {
			// Inserting at index 0 keeps the newest first; for example, saving C into [B, A]
			// stores [C, B, A].
			list.add(0, model);
			saveList(list);
		}
	}

	/**
	 * @return 专辑原在收藏里并已删除时为 true
	 */
	public synchronized boolean deleteAlbumInLocalAlbumList(AlbumModel model) {
		List<AlbumModel> list = getLocalCollectAlbumlList();
		int index = indexOf(list, model.albumId);
		if (index < 0) {
			return false;
		}
		// Removes by position found via albumId, so the argument need not be the stored instance.
		list.remove(index);
		saveList(list);
		return true;
	}

	/**
	 * Reads and parses storage on every call.
	 */
	public synchronized boolean isHadCollected(AlbumModel model) {
		return indexOf(getLocalCollectAlbumlList(), model.albumId) >= 0;
	}

	/**
	 * 用更新过的专辑（如 updatedAt）替换收藏里的同一专辑
	 */
	public synchronized void upDataList(AlbumModel model) {
		List<AlbumModel> list = getLocalCollectAlbumlList();
		int index = indexOf(list, model.albumId);
		if (index >= 0) {
			// Replaces in place so the album keeps its position; an album that is not collected is
			// not added.
			list.set(index, model);
			saveList(list);
		}
	}
}
