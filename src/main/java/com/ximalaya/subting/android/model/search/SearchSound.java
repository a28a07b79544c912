/*
 * Search-result track with public fields and no logic; it carries two play paths and an is_playing
 * flag alongside the reply's counts and album data.
 */
package com.ximalaya.subting.android.model.search;

/**
 * 搜索结果中的声音
 */
public class SearchSound {
	public long id;
	public String title;
	public String play_path_32;
	public String play_path_64;
	public int duration;
	public long created_at;
	public int count_play;
	public int count_like;
	public int count_comment;
	public long uid;
	public String nickname;
	public String avatar_path;
	public String smallLogo;
	public long album_id;
	public String album_title;
	public String album_cover_path;
	public boolean is_playing;
}
