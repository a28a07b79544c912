/*
 * Adapter for the play history list. Each row shows a sound's small cover, its title, and a line
 * with its album or nickname. The title of the sound that the play list manager reports as current
 * gets a different colour.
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
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Utilities;

import java.util.List;

/**
 * 播放历史：封面、标题、专辑名（没有专辑时显示主播），正在播放的声音标题高亮
 */
public class SoundInforHistoryAdapter extends BaseAdapter {
	private Context mContext;
	private List<SoundInfo> list;

	public SoundInforHistoryAdapter(Context context, List<SoundInfo> ls) {
		mContext = context;
		list = ls;
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows.
		return list == null ? 0 : list.size();
	}

	@Override
	public SoundInfo getItem(int position) {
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
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_history_sound, parent, false);
			holder.coverImageView = (ImageView) convertView.findViewById(R.id.history_sound_cover);
			holder.titleTextView = (TextView) convertView.findViewById(R.id.history_sound_title);
			holder.fromTextView = (TextView) convertView.findViewById(R.id.history_sound_from);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SoundInfo info = getItem(position);
		holder.titleTextView.setText(info.title);
		// When albumName is empty the row falls back to the nickname, so a sound without an album
		// still has a second line.
		if (!Utilities.isEmpty(info.albumName)) {
			holder.fromTextView.setText("专辑   " + info.albumName);
		} else {
			holder.fromTextView.setText("来自   " + info.nickname);
		}
		// image_default_01 is passed as the default image for the cover.
		ImageManager2.from(mContext).displayImage(holder.coverImageView, info.coverSmall,
				R.drawable.image_default_01);
		// HistoryFragment 在换声音时刷新列表，两个分支都要设，复用的行才不会留着高亮
		SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
		// The current sound is looked up again for every row and matched by trackId, not by
		// object. Any history entry with the playing sound's id is highlighted, and with nothing
		// playing no row is.
		if (curSound != null && curSound.trackId == info.trackId) {
			holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.top_bar_bg));
		} else {
			holder.titleTextView.setTextColor(mContext.getResources().getColor(R.color.text_main));
		}
		return convertView;
	}

	private static class ViewHolder {
		ImageView coverImageView;
		TextView titleTextView;
		TextView fromTextView;
	}
}
