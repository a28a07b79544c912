/*
 * Fills a two-column style grid of hot albums, each a square cover with its title and a selected
 * marker. Views are inflated once and then reused through a ViewHolder stored in the view's tag.
 * The cover size is worked out from the screen width at inflation time, so the context must be an
 * Activity.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.List;

public class AlbumHotAdapter extends BaseAdapter {

	private List<HotAlbum> list;
	private Context mContext;

	public AlbumHotAdapter(Context context, List<HotAlbum> ls) {
		list = ls;
		mContext = context;
	}

	@Override
	public int getCount() {
		// The list must not be null; there is no guard here.
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_hot_album, parent, false);
			holder.clickBgRelativeLayout = (RelativeLayout) convertView.findViewById(R.id.click_bg);
			holder.albumImageImageView = (ImageView) convertView.findViewById(R.id.album_image);
			holder.playTimesTextView = (TextView) convertView.findViewById(R.id.play_times);
			holder.albumAuthorTextView = (TextView) convertView.findViewById(R.id.album_author);
			holder.selectedFlagImageView = (ImageView) convertView.findViewById(R.id.selected_album_flag);

			ViewGroup.LayoutParams params = holder.albumImageImageView.getLayoutParams();
			// Splits the screen width into two columns after three 8dp gaps. E.g. a 1080px screen
			// where 8dp is 24px gives (1080 − 72) / 2 = 504px per side.
			int widthImage =  (ToolUtil.getScreenWidth((Activity)mContext) - ToolUtil.dp2px(mContext, 8) * 3) / 2 ;
			params.width = widthImage;
			params.height = widthImage;
			holder.albumImageImageView.setLayoutParams(params);

			ViewGroup.LayoutParams clickBgParams = holder.clickBgRelativeLayout.getLayoutParams();
			clickBgParams.width = widthImage;
			// The click background is as wide as the cover and 22dp taller, which leaves room
			// under the square.
			clickBgParams.height = widthImage + ToolUtil.dp2px(mContext, 22);
			holder.clickBgRelativeLayout.setLayoutParams(clickBgParams);

			convertView.setTag(holder);
			// 调试时使用
			Logger.log("convertView new " + convertView.toString());
		} else {
			// 调试时使用
			Logger.log("convertView 重用 " + convertView.toString());
			holder = (ViewHolder) convertView.getTag();
		}
		final HotAlbum info = (HotAlbum) getItem(position);
		// The album title is shown in the view held as albumAuthorTextView.
		holder.albumAuthorTextView.setText(info.title);
		ImageManager2.from(mContext).displayImage(holder.albumImageImageView, info.coverSmall,
				R.drawable.image_default_album_l);
		// The marker is set on every bind because reused rows would keep the last album's state.
		// INVISIBLE keeps its layout space.
		if (info.selected) {
			holder.selectedFlagImageView.setVisibility(View.VISIBLE);
		} else {
			holder.selectedFlagImageView.setVisibility(View.INVISIBLE);
		}
		return convertView;

	}

	private static class ViewHolder {
		RelativeLayout mainContainer;
		RelativeLayout clickBgRelativeLayout;
		TextView playTimesTextView;
		TextView albumAuthorTextView;
		ImageView selectedFlagImageView;
		ImageView albumImageImageView;
	}

}
