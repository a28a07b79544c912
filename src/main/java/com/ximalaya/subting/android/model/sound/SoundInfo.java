/*
 * Holds one playable track. Equality and hashing use only trackId, so list lookups and hash sets
 * treat copies with the same nonzero id as one track. The second constructor copies every
 * SoundInfo field from a SoundDetails and drops the detail-only fields.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 播放列表中的声音. 两个声音的 trackId 相同 (且不为 0) 即视为同一声音.
 */
public class SoundInfo {
	public long trackId;
	public String title;
	public String playUrl32;
	public String playUrl64;
	public String coverSmall;
	public String coverLarge;
	// 文件大小 (字节)
	public long filesize;
	// 时长 (秒)
	public int duration;
	public long create_at;
	public int orderNum;
	public long uid;
	public String nickname;
	public String userCoverPath;
	public long albumId;
	public String albumName;
	public String albumCoverPath;
	public int plays_counts;
	public int favorites_counts;
	public int comments_counts;
	public int shares_counts;
	public boolean is_favorited;
	public boolean isRelay;
	public boolean is_playing;
	public int user_source;

	/**
	 * Leaves every field at its default; with trackId 0 the object equals only itself.
	 */
	public SoundInfo() {
	}

	/**
	 * 由声音详情得到可播放的声音
	 */
	public SoundInfo(SoundDetails details) {
		// This is a field-by-field copy in which strings are shared with details. Any field added
		// to SoundInfo must also be added here, or it stays at its default in copies.
		trackId = details.trackId;
		title = details.title;
		playUrl32 = details.playUrl32;
		playUrl64 = details.playUrl64;
		coverSmall = details.coverSmall;
		coverLarge = details.coverLarge;
		filesize = details.filesize;
		duration = details.duration;
		create_at = details.create_at;
		orderNum = details.orderNum;
		uid = details.uid;
		nickname = details.nickname;
		userCoverPath = details.userCoverPath;
		albumId = details.albumId;
		albumName = details.albumName;
		albumCoverPath = details.albumCoverPath;
		plays_counts = details.plays_counts;
		favorites_counts = details.favorites_counts;
		comments_counts = details.comments_counts;
		shares_counts = details.shares_counts;
		is_favorited = details.is_favorited;
		isRelay = details.isRelay;
		is_playing = details.is_playing;
		user_source = details.user_source;
	}

	@Override
	public boolean equals(Object o) {
		// The reference check comes first so an object with trackId 0 still equals itself.
		if (o == this) {
			return true;
		}
		// An id of 0 never matches another object. For example, ids 5 and 5 are equal, but two
		// distinct objects with id 0 are not.
		return o instanceof SoundInfo && trackId != 0 && ((SoundInfo) o).trackId == trackId;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits the way Long.hashCode does, so equal ids give equal
		// hashes; for example, id 1 gives 1. Objects with id 0 all hash to 0 yet stay unequal,
		// which the hashCode contract allows.
		return (int) (trackId ^ (trackId >>> 32));
	}
}
