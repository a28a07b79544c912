/*
 * Value holder that pairs a list of downloaded sounds with the position of the current sound; both
 * fields are public and stored as given.
 */
package com.ximalaya.subting.android.util;

import com.ximalaya.subting.android.model.sound.SoundInfo;

import java.util.List;

/**
 * 已下载完成的声音组成的播放列表，index 是当前声音在其中的位置（不在其中为 -1）
 */
public class PlaylistFromDownload {
    public int index;
    public List<SoundInfo> list;

    public PlaylistFromDownload(int index, List<SoundInfo> list) {
        this.index = index;
        this.list = list;
    }
}
