/*
 * Holds the same feed-item fields as ChildFeedModel but with typed values: ids, flags and source
 * are primitives here, so absent values become 0 or false instead of null.
 */
package com.ximalaya.subting.android.model.feed;

/**
 * 动态中的一条声音
 */
public class FeedData {
	public long toTid;
	public String title;
	public String mUrl;
	public String url;
	public String mtImagePath;
	public int duration;
	public long createdAt;
	public long albumID;
	public String albumName;
	public String albumImage;
	public int playtimes;
	public int likes;
	public int comments;
	public int shares;
	public boolean isLike;
	public boolean isRelay;
	public int userSource;
}
