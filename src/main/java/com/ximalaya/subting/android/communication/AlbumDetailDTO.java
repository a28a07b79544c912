/*
 * Response model that adds a list of downloadable sounds in an album to BaseModel.
 */
package com.ximalaya.subting.android.communication;

import com.ximalaya.subting.android.model.BaseModel;
import com.ximalaya.subting.android.model.sound.SoundInfoForDownload;

import java.util.List;

/**
 * 专辑下载列表
 */
public class AlbumDetailDTO extends BaseModel {
	public List<SoundInfoForDownload> data;
}
