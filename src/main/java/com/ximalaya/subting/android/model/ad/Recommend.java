/*
 * Holds three strings for one recommendation; there is no behaviour.
 */
package com.ximalaya.subting.android.model.ad;

/**
 * 推荐应用
 */
public class Recommend {
	public String title;
	public String cover;
	public String link;
}
