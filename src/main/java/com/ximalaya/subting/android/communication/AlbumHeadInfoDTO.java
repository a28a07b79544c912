/*
 * Plain field holder for an album's id, title and cover, and for its owner's id, nickname and
 * avatar.
 */
package com.ximalaya.subting.android.communication;

/**
 * 下载声音所属专辑的信息
 */
public class AlbumHeadInfoDTO {
	public long albumId;
	public String title;
	public String coverSmall;
	public long uid;
	public String nickname;
	public String avatarPath;
}
