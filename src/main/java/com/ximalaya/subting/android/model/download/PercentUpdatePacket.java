/*
 * One message carries either progress fields for trackId or a whole downloadList; any field left
 * unset keeps its Java default of 0 or null.
 */
package com.ximalaya.subting.android.model.download;

import java.util.ArrayList;

/**
 * 下载进度或下载列表的界面更新消息
 */
public class PercentUpdatePacket {
	public long trackId;
	// 任务状态, 同 DownloadTask.downloadStatus
	public int action;
	public int percentage;
	public long downloaded;
	public long filesize;
	public ArrayList<DownloadTask> downloadList;
}
