/*
 * Track-list entry with public fields and no logic; RecordingModel extends it with processState,
 * and isPlaying is a flag callers may set.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 声音列表中的声音
 */
public class SoundModel {
	public long trackId;
	public String title;
	public String playUrl32;
	public String playUrl64;
	public String coverSmall;
	public String coverLarge;
	public int duration;
	public long createdAt;
	public int orderNum;
	public long uid;
	public String nickname;
	public long albumId;
	public String albumTitle;
	public int playtimes;
	public int likes;
	public int comments;
	public boolean isLike;
	public boolean isRelay;
	public boolean isPlaying;
}
