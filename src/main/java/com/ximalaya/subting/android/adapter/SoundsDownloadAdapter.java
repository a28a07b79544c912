/*
 * Adapter for the download list that shows each task's title, its size or progress, and its status
 * text, with a delete button on every row. Tapping delete reads the row's task from the button's
 * tag and asks for confirmation. delSound then updates the play list on the UI thread, deletes the
 * task in the background, and finally calls the listener so the owner can reload.
 */
package com.ximalaya.subting.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;

import java.util.List;

/**
 * 下载声音列表：标题、进度、状态，每行一个删除按钮。删除后通过 DelDownloadListener 通知列表重新加载
 */
public class SoundsDownloadAdapter extends BaseAdapter implements View.OnClickListener {
	private Context mContext;
	private List<DownloadTask> list;
	/**
	 * Called after each deletion; it must not be null, because onPostExecute calls it without a
	 * check.
	 */
	private DelDownloadListener delDownloadListener;

	/**
	 * 删除下载声音后回调
	 */
	public interface DelDownloadListener {
		public void remove();
	}

	public SoundsDownloadAdapter(Context context, List<DownloadTask> ls, DelDownloadListener listener) {
		// context 需为 Activity，删除确认框用它创建
		mContext = context;
		list = ls;
		delDownloadListener = listener;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public DownloadTask getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_sound_download, parent, false);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.download_sound_title);
			holder.progressTextView = (TextView) convertView.findViewById(R.id.download_sound_progress);
			holder.statusTextView = (TextView) convertView.findViewById(R.id.download_sound_status);
			holder.delButton = convertView.findViewById(R.id.download_sound_del);
			// The click listener is set only once per inflated row; which task it deletes is
			// decided by the tag set further down.
			holder.delButton.setOnClickListener(this);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DownloadTask task = getItem(position);
		holder.titleTextView.setText(task.title);
		// Finished tasks show only their total size, and all others show downloaded/total plus a
		// percentage. For example, 1,572,864 of 3,145,728 bytes shows "1.5M/3.0M" followed by the
		// task's percent.
		if (task.downloadStatus == 4) {
			holder.progressTextView.setText(toMB(task.filesize));
		} else {
			holder.progressTextView.setText(toMB(task.downloaded) + "/" + toMB(task.filesize) + "  " + task.getDownloadPercent() + "%");
		}
		holder.statusTextView.setText(getStatusText(task.downloadStatus));
		// 删除按钮记下当前这一行的任务，复用的行也删对的声音
		holder.delButton.setTag(task);
		return convertView;
	}

	/**
	 * 状态：-1 保存中、0 排队都算等待；1 下载中；2 暂停（失败也存为 2）；4 已完成
	 */
	private static String getStatusText(int downloadStatus) {
		switch (downloadStatus) {
		case 1:
			return "下载中";
		case 2:
		case 3:
			return "暂停";
		case 4:
			return "已完成";
		default:
			return "等待";
		}
	}

	private static String toMB(long size) {
		// Converts bytes to megabytes with one decimal, using float division to keep the fraction;
		// 3,145,728 bytes becomes 3.0M.
		return String.format("%.1fM", size / 1024f / 1024f);
	}

	@Override
	public void onClick(View v) {
		// The tag is read at click time, so the task comes from the row's latest binding.
		final DownloadTask task = (DownloadTask) v.getTag();
		new AlertDialog.Builder(mContext).setTitle("提示")
				.setMessage("是否删除该声音？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						delSound(task);
					}
				}).create().show();
	}

	private void delSound(final DownloadTask task) {
		// AsyncTask splits the work into three parts: the play list change comes first, file and
		// database removal run off the UI thread, and the listener is called back on the UI
		// thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				// 在界面线程、删除之前处理播放列表：正在播放的本地声音被删时换到下一首
				PlayListControl.getPlayListManager().doBeforeDelete(task);
			}

			@Override
			protected Void doInBackground(Void... params) {
				DownloadHandler.getInstance(mContext.getApplicationContext()).delDownloadTask(task);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the UI thread after the deletion finishes, so the owner reloads a list
				// without the removed task.
				delDownloadListener.remove();
			}
		}.execute();
	}

	private static class ViewHolder {
		TextView titleTextView;
		TextView progressTextView;
		TextView statusTextView;
		View delButton;
	}
}
