/*
 * Pairs an album id with its last update time; there is no behaviour.
 */
package com.ximalaya.subting.android.model.album;

/**
 * 专辑的最后更新时间 (albums_uptime 接口)
 */
public class AlbumUpdataMode {
	public long albumId;
	public long updatedAt;
}
