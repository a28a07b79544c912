/*
 * Serializable album record with public fields and no logic, so it can be written with Java
 * serialization as part of HotAlbumMode.
 */
package com.ximalaya.subting.android.model.album;

import java.io.Serializable;

/**
 * 热门/分类列表中的专辑
 */
public class HotAlbum implements Serializable {
	/**
	 * A fixed id keeps Java serialization from rejecting streams after compatible field changes;
	 * changing the value would.
	 */
	private static final long serialVersionUID = 1L;

	public long id;
	public String title;
	public String intro;
	public int category_id;
	public long createdAt;
	public long updatedAt;
	public String coverSmall;
	public String coverLarge;
	public String cover_path;
	public String cover_path_86;
	public long uid;
	public String nickname;
	public boolean is_v;
	public int album_counts;
	// 是否为精选专辑
	public boolean selected;
}
