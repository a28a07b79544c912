/*
 * Hot-track record with public fields and no logic. It mixes reply data such as counts and album
 * info with mutable flags such as is_favorited and is_playing that callers may set.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 热门声音
 */
public class HotSoundModel {
	public long id;
	public String title;
	public String play_path_32;
	public String play_path_64;
	public String coverSmall;
	public String coverLarge;
	public int duration;
	public long createdAt;
	public int order_num;
	public long uid;
	public String nickname;
	public String avatar_path;
	public long album_id;
	public String album_title;
	public String album_cover_path_86;
	public int plays_counts;
	public int favorites_counts;
	public int comments_counts;
	public boolean is_favorited;
	public boolean isRelay;
	public boolean is_playing;
}
