/*
 * Extends SoundInfo with detail-only fields, so a details object is itself a SoundInfo and uses
 * its trackId-based equals. SoundInfo(SoundDetails) copies only the inherited fields into a plain
 * SoundInfo.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 声音详情 (/tracks/{id} 接口的应答)
 */
public class SoundDetails extends SoundInfo {
	public String tags;
	public int categoryId;
	public String categoryName;
	public String intro;
	public String lyric;
	// 64k 音频的大小 (字节)
	public long mp3size_64;
	public int processState;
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
