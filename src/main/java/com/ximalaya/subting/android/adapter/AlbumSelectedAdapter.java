/*
 * Supplies list rows for a list of albums, filling each row from an AlbumModel with its title,
 * author nickname, track count, cover image and a "new" marker. getCount and getItem read the
 * public list on every call, so the adapter always reflects the caller's current list. getItem
 * falls back to a blank AlbumModel, so getView always has a model to bind. getView builds a row
 * only when no recycled view is passed in, and caches its child views in a ViewHolder kept as the
 * row's tag. releseData drops the context that getView uses for inflation and image loading.
 */
package com.ximalaya.subting.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.util.ImageManager2;

import java.util.List;

public class AlbumSelectedAdapter extends BaseAdapter {

	private Context mContext;
	private ImageView emptyView;
	/**
	 * Public and shared with the caller, so rows change when the caller changes this list or
	 * replaces the field and then calls notifyDataSetChanged.
	 */
	public List<AlbumModel> list;

	/**
	 * Caches child view lookups for a row; info and position record what the row last showed.
	 */
	private static class ViewHolder {
		ImageView albumImageImageView;
		TextView albumNameTextView;
		TextView albumAuthorTextView;
		LinearLayout actionLayout;
		TextView albumNumTextView;
		TextView albumUpdateTextView;
		ImageView albumUpdataImageView;
		AlbumModel info;
		int position;
	}

	public AlbumSelectedAdapter(Context context, List<AlbumModel> list) {
		mContext = context;
		this.list = list;
	}

	/**
	 * Same as the two-argument constructor but also keeps emptyView.
	 */
	public AlbumSelectedAdapter(Context context, List<AlbumModel> list,
			ImageView emptyView, boolean isCacheTrack) {
		mContext = context;
		this.list = list;
		this.emptyView = emptyView;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of failing.
		return list == null ? 0 : list.size();
	}

	@Override
	public AlbumModel getItem(int position) {
		// A null list or an index at or past the end gives a fresh, empty AlbumModel, e.g.
		// position 5 on a 5-item list, so getView never binds null.
		return list == null || position >= list.size() ? new AlbumModel()
				: list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row index, so ids shift whenever items are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();

			// A new RelativeLayout is the row root; inflating with attachToRoot true puts the
			// layout inside it, so findViewById below searches beneath this wrapper.
			convertView = new RelativeLayout(mContext);
			LayoutInflater.from(mContext).inflate(
					R.layout.item_album_other_list,
					(RelativeLayout) convertView, true);

			holder.albumImageImageView = (ImageView) convertView
					.findViewById(R.id.album_image);
			holder.albumNameTextView = (TextView) convertView
					.findViewById(R.id.album_name);
			holder.albumAuthorTextView = (TextView) convertView
					.findViewById(R.id.album_author);
			holder.actionLayout = (LinearLayout) convertView
					.findViewById(R.id.download_del_btn);
			holder.albumNumTextView = (TextView) convertView
					.findViewById(R.id.album_num);
			holder.albumUpdateTextView = (TextView) convertView
					.findViewById(R.id.album_update);
			holder.albumUpdataImageView = (ImageView) convertView
					.findViewById(R.id.album_updata);
			// These visibilities are set only when the row is created; recycled rows keep them
			// because no bind step changes them.
			holder.actionLayout.setVisibility(View.INVISIBLE);
			holder.albumNumTextView.setVisibility(View.VISIBLE);

			// The tag is what lets the recycled-view branch find the cached children without new
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		AlbumModel info = getItem(position);

		holder.albumNameTextView.setText(info.title);
		// Java string concatenation turns a null nickname into the text "null".
		holder.albumAuthorTextView.setText("来自   " + info.nickname);
		holder.albumNumTextView.setText("节目数  " + info.tracks_counts);
		// The default album drawable is passed as the fallback image for when the cover path gives
		// none.
		ImageManager2.from(mContext).displayImage(holder.albumImageImageView,
				info.album_cover_path_86, R.drawable.image_default_album_s);
		holder.info = info;

		// The action area's tag points back to the holder, so code that reads that tag gets this
		// row's model and position.
		holder.actionLayout.setTag(holder);
		holder.position = position;

		// Both branches set visibility because rows are recycled; setting only one would leave
		// another album's marker showing.
		if (info.hasNew) {
			holder.albumUpdataImageView.setVisibility(View.VISIBLE);
		} else {
			holder.albumUpdataImageView.setVisibility(View.INVISIBLE);
		}
	
		return convertView;
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();

	}

	/**
	 * Clears the context reference; getView and showToast both use mContext.
	 */
	public void releseData() {
		mContext = null;
	}

}
