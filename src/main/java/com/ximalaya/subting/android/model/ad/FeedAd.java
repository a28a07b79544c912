/*
 * Holds a link and a cover image; there is no behaviour.
 */
package com.ximalaya.subting.android.model.ad;

/**
 * 本地横幅广告
 */
public class FeedAd {
	public String link;
	public String cover;
}
