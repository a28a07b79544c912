/*
 * Groups download tasks into one row per album and shows each album's name, cover and number of
 * sounds. setList builds a map from albumId to tasks, plus the mapKey list that fixes the row
 * order. getItem and getItemId both go through the row position to read them.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 已下载完成的声音按专辑分组，一行一个专辑：封面、专辑名、声音数
 */
public class SoundsDownloadForAlbumAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * 第 n 行专辑的 albumId，顺序同专辑在下载列表中第一次出现的顺序
	 */
	public List<Long> mapKey = new ArrayList<Long>();
	/**
	 * Every list in this map holds at least one task, because a list is only created for a task
	 * that is then added to it.
	 */
	private HashMap<Long, List<DownloadTask>> albumMap = new HashMap<Long, List<DownloadTask>>();

	public SoundsDownloadForAlbumAdapter(Context context, List<DownloadTask> ls) {
		mContext = context;
		setList(ls);
	}

	/**
	 * 只取已完成（状态 4）的任务，按 albumId 分组；调用后需 notifyDataSetChanged
	 */
	public void setList(List<DownloadTask> ls) {
		mapKey.clear();
		albumMap.clear();
		// An empty list, or one without finished tasks, leaves the adapter with zero rows.
		for (DownloadTask task : ls) {
			if (task.downloadStatus != 4) {
				continue;
			}
			List<DownloadTask> sounds = albumMap.get(task.albumId);
			if (sounds == null) {
				sounds = new ArrayList<DownloadTask>();
				albumMap.put(task.albumId, sounds);
				// A key is added only when its album is first seen, so tasks from albums A, B, A
				// give rows A then B, with A holding two sounds.
				mapKey.add(task.albumId);
			}
			sounds.add(task);
		}
	}

	@Override
	public int getCount() {
		return mapKey.size();
	}

	@Override
	public List<DownloadTask> getItem(int position) {
		return albumMap.get(mapKey.get(position));
	}

	@Override
	public long getItemId(int position) {
		// The row id is the albumId itself, so an album keeps the same id wherever its row moves.
		return mapKey.get(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_download_album, parent, false);
			holder.coverImageView = (ImageView) convertView.findViewById(R.id.download_album_cover);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.download_album_name);
			holder.countTextView = (TextView) convertView.findViewById(R.id.download_album_count);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		List<DownloadTask> sounds = getItem(position);
		// 专辑的信息取自该专辑的第一个声音；没有专辑封面时用声音封面
		DownloadTask first = sounds.get(0);
		holder.nameTextView.setText(first.albumName);
		holder.countTextView.setText("已下载 " + sounds.size() + " 个声音");
		ImageManager2.from(mContext).displayImage(holder.coverImageView,
				Utilities.isNotBlank(first.albumCoverPath) ? first.albumCoverPath : first.coverSmall,
				R.drawable.image_default_album_s);
		return convertView;
	}

	private static class ViewHolder {
		ImageView coverImageView;
		TextView nameTextView;
		TextView countTextView;
	}
}
