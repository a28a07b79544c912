/*
 * List adapter for recommended apps that shows each item's cover image as its icon, next to its
 * title. Rows are reused through a ViewHolder kept in the row's tag.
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
import com.ximalaya.subting.android.model.ad.Recommend;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

/**
 * 推荐应用：图标和名称
 */
public class RecommendAdapter extends BaseAdapter {
	private Context mContext;
	private List<Recommend> list;

	public RecommendAdapter(Context context, List<Recommend> ls) {
		mContext = context;
		list = ls;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be built before any data arrives.
		return list == null ? 0 : list.size();
	}

	/**
	 * RecommendAppListFragment 点击时经 getItemAtPosition 取到这一项
	 */
	@Override
	public Recommend getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not stay stable when the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_recommend_app, parent, false);
			holder.iconImageView = (ImageView) convertView.findViewById(R.id.recommend_app_icon);
			holder.nameTextView = (TextView) convertView.findViewById(R.id.recommend_app_name);
			// Keeping the holder in the tag avoids the findViewById lookups when the row is
			// reused.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Recommend info = getItem(position);
		holder.nameTextView.setText(info.title);
		// The launcher icon is passed as the default image for the cover.
		ImageManager2.from(mContext).displayImage(holder.iconImageView, info.cover,
				R.drawable.ic_launcher);
		return convertView;
	}

	private static class ViewHolder {
		ImageView iconImageView;
		TextView nameTextView;
	}
}
