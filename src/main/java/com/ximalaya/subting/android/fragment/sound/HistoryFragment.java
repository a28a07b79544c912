/*
 * Shows recently played sounds, with a header row that clears all history and a long-press that
 * deletes one entry, each after a confirmation dialog. The list comes from HistoryManage and is
 * fetched again, with a new adapter, on every onResume. A HistoryUpdateListener registered with
 * HistoryManage redraws the list, scrolls to the top and toggles the empty view and header. The
 * fragment also listens to LocalMediaService to redraw rows when the sound changes and to copy
 * favorite state into the matching row. Both listeners are registered in onActivityCreated and
 * removed in onDestroyView. Tapping a row plays the history list from that sound.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundInforHistoryAdapter;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.List;

/**
 * 最近播放
 */
public class HistoryFragment extends BaseFragment implements
		LocalMediaService.OnPlayServiceUpdateListener{

	private SoundInforHistoryAdapter mAdapter;

	private BounceListView mListView;

	private View headView;
	

	private ImageView emptyView;

	/**
	 * Replaced on every onResume; the listener callbacks work on whichever list is current.
	 */
	private List<SoundInfo> tSoundInfoList;

	private HistoryManage.HistoryUpdateListener historyUpdateListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_history, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mListView = (BounceListView) fragmentBaseContainerView
				.findViewById(R.id.listview);
		// initUI must run first, because initListener attaches click handlers to headView and
		// emptyView, which would still be null.
		initUI();
		initListener();
		registerListener();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching here rather than in onActivityCreated picks up the current history each time
		// the fragment is shown again.
		initData();
	}

	private void initData() {

		tSoundInfoList = HistoryManage.getInstance().getSoundInfoList(
				getActivity());
		mAdapter = new SoundInforHistoryAdapter(getActivity(),
				tSoundInfoList);
		mListView.setAdapter(mAdapter);

		if (tSoundInfoList.size() == 0) {
			headView.setVisibility(View.GONE);
		}

		// 显示空布局
		showEmptyView();
	}

	private void initUI() {
		emptyView = (ImageView) fragmentBaseContainerView.findViewById(R.id.empty_view);
		headView = LayoutInflater.from(getActivity()).inflate(
				R.layout.download_list_header, mListView, false);
		mListView.addHeaderView(headView);
	}

	private void showEmptyView() {
		// When empty, the header is hidden as well, so "clear all" cannot be tapped on an empty
		// list.
		if (tSoundInfoList.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			headView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			headView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 初始化事件
	 */
	private void initListener() {

		historyUpdateListener = new HistoryManage.HistoryUpdateListener() {

			@Override
			public void update() {
				// mAdapter is null until the first onResume, and the listener may fire before
				// then.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
					mListView.setSelection(0);
					showEmptyView();
				}
			}
		};
		HistoryManage.getInstance().setOnHistoryUpdateListener(
				historyUpdateListener);

		headView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (tSoundInfoList.size() != 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							getActivity());
					builder.setTitle("提示:");
					builder.setMessage("是否清空播放历史？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The fragment does not change its own list here.
									HistoryManage.getInstance().deleteAllSound();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
					builder.show();
				}

			}

		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View view, final int position, long id) {

				AlertDialog.Builder builder = new AlertDialog.Builder(
						getActivity());
				builder.setTitle("提示:");
				builder.setMessage("是否删除该条播放记录？");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The row position includes the header, so the header count is
								// subtracted to get the history index. position is final so the
								// dialog callback can read it later.
								HistoryManage.getInstance().deleteSound(position - mListView.getHeaderViewsCount());
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});
				builder.show();

				return true;
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {
				// With the header at position 0, tapping position 1 starts playback at index 0 of
				// the same list the adapter shows.
				PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_HISTORY, tSoundInfoList, position - mListView.getHeaderViewsCount(), getActivity());
			}

		});
		
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainTabActivity)getActivity()).upgradeToMainApp();
			}
		});
		

	}

	
	@Override
	public void onDestroyView() {
		// Unregisters before super, matching the registrations in onActivityCreated, so the
		// singletons stop calling back into a fragment whose views are gone.
		HistoryManage.getInstance().removeHistoryUpdateListener(historyUpdateListener);
		unRegisterListener();
		super.onDestroyView();
	}

	@Override
	public void onPlayCanceled() {
		
	}
	
	private void registerListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		// When no service instance exists yet, nothing is registered and this fragment gets no
		// playback updates.
		if (service != null) {
			service.setOnPlayServiceUpdateListener(this);
		}
	}

	private void unRegisterListener() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (service != null) {
			service.removeOnPlayServiceUpdateListener(this);
		}
	}

	@Override
	public void onSoundChanged(int soundIndex) {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onSoundInfoChanged(int soundIndex, SoundInfo soundInfo) {
		// The index must fall inside this list and point at the same trackId; otherwise the update
		// belongs to another list and is ignored.
		if (soundIndex < 0 || soundInfo == null) {
			return;
		}
		if (soundIndex >= tSoundInfoList.size()) {
			return;
		}
		if (tSoundInfoList.get(soundIndex).trackId != soundInfo.trackId) {
			return;
		}
		if (mAdapter != null) {
			// Only the favorite flag and count are copied into the listed entry; its other fields
			// stay as they were.
			SoundInfo listedSoundInfo = tSoundInfoList.get(soundIndex);
			listedSoundInfo.is_favorited = soundInfo.is_favorited;
			listedSoundInfo.favorites_counts = soundInfo.favorites_counts;
			mAdapter.notifyDataSetChanged();
		}
	}
}
