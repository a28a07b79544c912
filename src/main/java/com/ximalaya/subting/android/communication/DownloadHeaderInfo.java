/*
 * Plain data holder for one sound's download URL, its order, its uploader and the album it belongs
 * to.
 */
package com.ximalaya.subting.android.communication;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 单集声音的下载信息
 */
public class DownloadHeaderInfo extends BaseModel {
	public String downloadUrl;
	public int orderNum;
	public int downloadType;
	public String sequnceId;
	public long uid;
	public String nickname;
	public String smallLogo;
	public long albumId;
	public String albumTitle;
	public String albumCoverSmall;
}
