/*
 * Lists albums with name, author or count, track number, update time, new-item badge and selected
 * flag. In edit mode each row shows an action button that asks for confirmation and then removes
 * the album. The removal takes the row out of the list at once on the UI thread and deletes it
 * from the local album store in the background. A toast appears only if the delete fails. The
 * row's holder carries the bound album and position, so the shared click handler knows which row
 * was tapped. releseData drops the context, and the background callback checks for that before it
 * shows anything.
 */
package com.ximalaya.subting.android.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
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
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.util.List;

public class AlbumOtherAdapter extends BaseAdapter implements View.OnClickListener {
	private boolean isEditMode = true;
	private Context mContext;
	public List<AlbumModel> list;
	private ImageView emptyView;

	public AlbumOtherAdapter(Context context, List<AlbumModel> ls,ImageView emptyView, boolean isEdit) {
		mContext = context;
		// isEditMode is fixed at construction and is applied only when a row is first inflated.
		isEditMode = isEdit;
		list = ls;
		this.emptyView = emptyView;
	}

	/**
	 * This constructor leaves emptyView null, so nothing is shown when the last row is removed.
	 */
	public AlbumOtherAdapter(Context context, List<AlbumModel> ls, boolean isEdit) {
		mContext = context;
		isEditMode = isEdit;
		list = ls;
	}

	@Override
	public int getCount() {
		// A null list counts as empty rather than throwing.
		return list == null ? 0 : list.size();
	}

	@Override
	public AlbumModel getItem(int position) {
		// Out-of-range or null-list lookups return a blank AlbumModel instead of throwing.
		if (list == null || position >= list.size()) {
			return new AlbumModel();
		} else {
			return list.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Each row is a new RelativeLayout with the item layout inflated into it and attached.
			view = new RelativeLayout(mContext);
			LayoutInflater.from(mContext).inflate(R.layout.item_album_other_list, (RelativeLayout) view, true);
			holder.albumImageImageView = (ImageView) view.findViewById(R.id.album_image);
			holder.albumNameTextView = (TextView) view.findViewById(R.id.album_name);
			holder.albumAuthorTextView = (TextView) view.findViewById(R.id.album_author);
			holder.actionLayout = (LinearLayout) view.findViewById(R.id.download_del_btn);
			holder.albumNumTextView = (TextView) view.findViewById(R.id.album_num);
			holder.albumUpdateTextView = (TextView) view.findViewById(R.id.album_update);
			holder.albumUpdataImageView = (ImageView) view.findViewById(R.id.album_updata);
			// Visibility is set only on inflation. This holds for recycled rows because isEditMode
			// never changes afterwards.
			if (isEditMode) {
				holder.actionLayout.setVisibility(RelativeLayout.VISIBLE);
				holder.actionLayout.setOnClickListener(AlbumOtherAdapter.this);
			} else {
				holder.actionLayout.setVisibility(RelativeLayout.INVISIBLE);
				holder.albumNumTextView.setVisibility(RelativeLayout.INVISIBLE);
			}

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) view.getTag();
		}
		AlbumModel info = getItem(position);
		holder.albumNameTextView.setText(info.title);
		// Shows the nickname when there is one, otherwise the album count.
		if (!Utilities.isEmpty(info.nickname)) {
			holder.albumAuthorTextView.setText("来自   " + info.nickname);

		} else {
			holder.albumAuthorTextView.setText("节目数   " + info.album_counts);

		}
		ImageManager2.from(mContext).displayImage(holder.albumImageImageView, info.coverSmall,
				R.drawable.image_default_album_s);
		holder.albumNumTextView.setText(info.tracks + "");
		holder.albumUpdateTextView.setText(ToolUtil.convertL2DFeed(info.updatedAt) + "更新");
		// Refreshed on every bind, because a reused row holds a different album and position;
		// onClick reads both back through the action layout's tag.
		holder.info = info;
		holder.actionLayout.setTag(holder);
		holder.position = position;

		if (info.hasNew) {
			holder.albumUpdataImageView.setVisibility(View.VISIBLE);
		} else {
			holder.albumUpdataImageView.setVisibility(View.INVISIBLE);
		}
		// One drawable is always set, so a reused row never keeps the previous album's flag.
		if (info.selected) {
			Drawable flagDrawable=mContext.getResources().getDrawable(R.drawable.selected_album_flag);  
			holder.albumNameTextView.setCompoundDrawablesWithIntrinsicBounds(flagDrawable, null, null, null);
		}else{
			Drawable flagDrawable=mContext.getResources().getDrawable(R.drawable.bg_album_flag);  
			holder.albumNameTextView.setCompoundDrawablesWithIntrinsicBounds(flagDrawable, null, null, null);
		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// The tag is expected to be a ViewHolder, which holds for the action layout because
		// getView tags it with one.
		ViewHolder holder = (ViewHolder) v.getTag();
		final AlbumModel info = holder.info;
		final int position = holder.position;
		switch (v.getId()) {
		case R.id.download_del_btn:
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("提示");
			// The positive button ("不取消") only dismisses; the negative button ("是的") performs the
			// removal.
			builder.setMessage("是否取消收藏？")
					.setPositiveButton("不取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (dialog != null) {
								dialog.dismiss();
							}

						}
					})
					.setNegativeButton("是的", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// Uses the position stored at bind time.
							favoriteAlbum(info, position);

						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
			break;
		}
	}

	private void favoriteAlbum(final AlbumModel info, final int position) {
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				// The row is removed before the delete runs and is not put back if the delete
				// fails. If the list has shrunk so the position is out of range, nothing is
				// removed here, but the delete still runs.
				if (list != null && position < list.size()) {
					list.remove(position);
					notifyDataSetChanged();
					if(emptyView!=null&&list.size()==0){
						emptyView.setVisibility(View.VISIBLE);
					}
					
				}
			}

			@Override
			protected String doInBackground(Void... params) {
				// Runs off the UI thread; "0" is the success marker that onPostExecute checks.
				boolean deleted = AlbumModelManage.getInstance().deleteAlbumInLocalAlbumList(info);
				if (deleted) {
					return "0";
				} else {
					return "删除失败,请稍候再试";
				}
			}

			@Override
			protected void onPostExecute(String str) {

				// Shows the failure text only while the context is still set and the Activity is
				// not finishing; the cast requires an Activity context.
				if (mContext != null && !((Activity) mContext).isFinishing() && !"0".equals(str)) {
					showToast(str);
				}

			}
		}.execute();
	}

	private void showToast(String msg) {
		Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
	}

	/*
	 * 清空数据
	 */
	public void releseData() {
		// After this the adapter must not inflate rows or open dialogs, since both use mContext.
		mContext = null;
	}

	/**
	 * position and info are filled on each bind for the click handler.
	 */
	private static class ViewHolder {
		ImageView albumUpdataImageView;
		ImageView albumImageImageView;
		TextView albumNameTextView;
		TextView albumAuthorTextView;
		LinearLayout actionLayout;
		TextView albumNumTextView;
		TextView albumUpdateTextView;
		int position;
		AlbumModel info;
	}
}
