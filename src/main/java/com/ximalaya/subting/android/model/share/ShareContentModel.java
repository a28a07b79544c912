package com.ximalaya.subting.android.model.share;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 分享内容 (ret 非 0 时 msg 为错误信息)
 */
public class ShareContentModel extends BaseModel {
	public String msg;
	// 声音页面的链接
	public String url;
	// 音频地址
	public String audioUrl;
	public String picUrl;
	// 微信缩略图地址
	public String weixinPic;
}
