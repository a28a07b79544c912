/*
 * Carries the sub-app settings reply and inherits ret from BaseModel, so callers should check that
 * ret is 0 before using the fields.
 */
package com.ximalaya.subting.android.model.ad;

import com.ximalaya.subting.android.model.BaseModel;

/**
 * 子应用的配置 (app_set 接口的应答)
 */
public class AppAdSet extends BaseModel {
	// 0: 无广告, 1: Google广告, 3: 本地广告
	public int androidAds;
	public boolean androidIsChaping;
	public String adId;
	public boolean isUpgraded;
	// 显示升级页前等待的秒数
	public int androidAdTime;
	public boolean isRecommended;
}
