/*
 * Plain holder for a saved play list: its sounds, current index and source, list type, and last
 * play position.
 */
package com.ximalaya.subting.android.service.play;

import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.List;

/**
 * 保存下来的播放列表
 */
public class PlayListRecord {
	public int curIndex;
	public String curPlaySrc;
	public int listType;
	// 上次播放到的位置
	public int lastPlayPositon;
	public List<SoundInfo> playlist;
}
