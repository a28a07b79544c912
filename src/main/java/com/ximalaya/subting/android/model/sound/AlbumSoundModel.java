/*
 * Album track record with public fields and no logic; albumId links it back to its album.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 专辑中的声音
 */
public class AlbumSoundModel {
	public long trackId;
	public String title;
	public String playUrl32;
	public String playUrl64;
	public String coverSmall;
	public String coverLarge;
	public int duration;
	public long createdAt;
	public int playtimes;
	public long albumId;
}
