/*
 * Search-result album with public fields and no logic; ids and timestamps are long values and the
 * category id is an int.
 */
package com.ximalaya.subting.android.model.search;

/**
 * 搜索结果中的专辑
 */
public class SearchAlbum {
	public long id;
	public String title;
	public String intro;
	public int category_id;
	public long created_at;
	public long updated_at;
	public String cover_path;
	public long uid;
	public String nickname;
	public String avatar_path;
	public boolean is_v;
}
