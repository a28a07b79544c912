/*
 * Text and boxed fields follow how the server sends them. albumID and isRelay are wrapper types so
 * they can be null, and unboxing them into primitives without a null check throws.
 */
package com.ximalaya.subting.android.model.feed;

/**
 * 动态中的一条声音 (服务器以文本传 toTid, isLike, userSource; albumID, isRelay 可能为空)
 */
public class ChildFeedModel {
	public String toTid;
	public String title;
	public String mUrl;
	public String url;
	public String mtImagePath;
	public int duration;
	public long createdAt;
	public long toUid;
	public String toNickName;
	public String toImage;
	public Long albumID;
	public String albumName;
	public String albumImage;
	public int playtimes;
	public int likes;
	public int comments;
	public int shares;
	public String isLike;
	public Boolean isRelay;
	public String userSource;
}
