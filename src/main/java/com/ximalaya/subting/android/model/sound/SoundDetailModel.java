/*
 * Flat track-detail record with public fields and no logic. Unlike SoundDetails it does not extend
 * SoundInfo, so it cannot be passed to SoundInfo(SoundDetails) or used where a SoundInfo is
 * expected. The opType, ref and comment fields sit beside the track data in the same object.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 服务器给出的声音详情
 */
public class SoundDetailModel {
	public long trackId;
	public String title;
	public String tags;
	public String intro;
	public int categoryId;
	public String categoryName;
	public String playUrl32;
	public String playUrl64;
	public String coverSmall;
	public String coverLarge;
	public int duration;
	public long createdAt;
	public int processState;
	public long uid;
	public String nickname;
	public String smallLogo;
	public long albumId;
	public String albumTitle;
	public int playtimes;
	public int likes;
	public int comments;
	public int shares;
	public boolean isLike;
	public boolean isRelay;
	public boolean isPublic;
	public int opType;
	public long refUid;
	public String refNickname;
	public String refSmallLogo;
	public String commentContent;
	public long commentId;
	public String trackBlocks;
	public String firstComment;
}
