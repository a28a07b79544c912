/*
 * Pairs a publisher's id, name and image with their list of FeedData items.
 */
package com.ximalaya.subting.android.model.feed;

import java.util.List;

/**
 * 一条动态: 发布者和其声音
 */
public class FeedModel {
	public long uid;
	public String nickName;
	public String imagePath;
	public List<FeedData> datas;
}
