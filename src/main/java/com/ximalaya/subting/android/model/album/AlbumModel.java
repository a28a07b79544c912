/*
 * Mutable public-field album record; AlbumModelManage stores lists of it as JSON and matches
 * entries only by albumId, so other fields may differ between copies of the same album.
 */
package com.ximalaya.subting.android.model.album;

/**
 * 专辑 (收藏的专辑, 精选专辑列表中的专辑)
 */
public class AlbumModel {
	public long albumId;
	public String title;
	public String intro;
	public long categoryId;
	public long createdAt;
	public long updatedAt;
	public String coverSmall;
	public String coverLarge;
	public String album_cover_path_86;
	public long uid;
	public String nickname;
	public String avatarPath;
	public String smallLogo;
	public boolean isVerified;
	public int album_counts;
	public int tracks;
	public int tracks_counts;
	// 是否为精选专辑
	public boolean selected;
	// 收藏后是否有更新
	public boolean hasNew;
}
