/*
 * Identifies a track and its owner for display next to a comment.
 */
package com.ximalaya.subting.android.model.message;

/**
 * 评论所属的声音
 */
public class SoundInCommentModel {
	public long trackId;
	public String trackTitle;
	public long trackUid;
	public String trackNickname;
	public String trackCoverPath;
}
