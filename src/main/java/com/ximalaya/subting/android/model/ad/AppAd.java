/*
 * Public fields with no logic; callers read and write them directly.
 */
package com.ximalaya.subting.android.model.ad;

/**
 * 升级页的广告, scheme 为所推广应用的包名
 */
public class AppAd {
	public String scheme;
	public String link;
	public String cover;
}
