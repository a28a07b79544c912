/*
 * Download-list track with public fields and no logic; downloadUrl and orderNum sit beside the
 * display data.
 */
package com.ximalaya.subting.android.model.sound;

/**
 * 专辑下载列表中的声音
 */
public class SoundInfoForDownload {
	public long trackId;
	public String title;
	public String coverSmall;
	public int duration;
	public long createdAt;
	public int playtimes;
	public int orderNum;
	public long albumId;
	public String downloadUrl;
}
