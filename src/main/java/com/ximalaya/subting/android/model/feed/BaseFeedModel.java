/*
 * The getter returns the live list itself, so any edits a caller makes change this model.
 */
package com.ximalaya.subting.android.model.feed;

import java.util.List;

/**
 * 动态, 含其下的各条声音
 */
public class BaseFeedModel {
	public List<ChildFeedModel> childFeedList;

	public List<ChildFeedModel> getChildFeedList() {
		return childFeedList;
	}
}
