/*
 * Album page: a header with cover, title, anchor and intro, above a sound list loaded a page at a
 * time from mobile/album/track. loadDataListData fetches page pageId in the background. On success
 * it fills the header, replaces the list on page 1 or appends on later pages, then advances
 * pageId. loadingNextPage stops pull-to-refresh, scrolling near the end and footer taps from
 * starting a second load while one is running. The footer shows the loading, more, no-network and
 * failure states. The top-right button toggles the album in the local collection, and the header
 * button downloads the whole album.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.sound.AlbumSoundModel;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专辑里的声音：专辑头（封面、标题、主播、简介）和分页的声音列表，可收藏专辑、下载整个专辑
 */
public class SoundInAlbumFragment extends BaseActivityLikeFragment {

	private RelativeLayout mFooterViewLoading;
	private View mHeaderView;
	private ImageView coverImg;
	private TextView albumTitleTv;
	private TextView albumAuthorTv;
	private TextView albumIntroTv;
	private PullToRefreshListView mListView;
	/**
	 * Holds every page loaded so far, in server order. The adapter and the play call both read it.
	 */
	private List<AlbumSoundModel> dataList;
	private SoundAdapter mAdapter;
	private long albumId;
	// 载入前只有 albumId，载入后是服务端给的专辑
	private AlbumModel mAlbumModel;
	/**
	 * Read from the local collection at start and flipped on each tap of the collect button.
	 */
	private boolean isCollected = false;
	private boolean loadingNextPage = false;// 保证下一页的数据加载的时候，不会再加载下一页

	/**
	 * The next page to fetch, starting at 1. A refresh resets it to 1, and each successful load
	 * increments it.
	 */
	private int pageId = 1;
	/**
	 * Total number of sounds reported by the server. It stays 0 until the first reply.
	 */
	private int totalCount = 0;
	/**
	 * Sent with each request, then replaced by the page size the server reports.
	 */
	private int pageSize = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_sound_in_album, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getParentData();
		if (getActivity() instanceof MainTabActivity) {
			((MainTabActivity) getActivity()).updateButtomLayoutOhter();
			// 在 SoundInAlbumActivity 里时，广告由 activity 在 onResume 里放进同一个 adview_container
			initAds();
		}
		initUI();
		initListener();
		initData();
	}

	private void getParentData() {
		albumId = getArguments().getLong("albumId");
		mAlbumModel = new AlbumModel();
		mAlbumModel.albumId = albumId;
		// Collection state is looked up with a model that carries only albumId.
		isCollected = AlbumModelManage.getInstance().isHadCollected(mAlbumModel);
	}

	private void initUI() {
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		nextButton = (ImageView) findViewById(R.id.next_img);
		if (isCollected) {
			nextButton.setImageResource(R.drawable.album_selected_btn_selector);
		} else {
			nextButton.setImageResource(R.drawable.album_no_selected_btn_selector);
		}
		// 专辑头在设置 adapter 之前加进列表，第一页载入后才填上内容
		mHeaderView = LayoutInflater.from(getActivity()).inflate(
				R.layout.head_sound_in_album, mListView, false);
		coverImg = (ImageView) mHeaderView.findViewById(R.id.album_cover);
		albumTitleTv = (TextView) mHeaderView.findViewById(R.id.album_title);
		albumAuthorTv = (TextView) mHeaderView.findViewById(R.id.album_author);
		albumIntroTv = (TextView) mHeaderView.findViewById(R.id.album_intro);
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.view_list_view_loading, null);
		// The footer and header are added before setAdapter, which older ListView versions
		// require.
		mListView.addFooterView(mFooterViewLoading);
		// Hidden until a load starts, succeeds or fails.
		showFooterView(FooterView.HIDE_ALL);
		// adapter 一开始就设好，第一页没载入时底部的提示（无网络、获取失败）也看得到
		dataList = new ArrayList<AlbumSoundModel>();
		mListView.addHeaderView(mHeaderView);
		mAdapter = new SoundAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void initData() {
		mListView.toRefreshing();
	}

	private void initListener() {
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Ignored while any load is running. Otherwise it resets to page 1, so the reply
				// replaces the list.
				if (!loadingNextPage) {
					pageId = 1;
					loadDataListData();
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// The count includes headers and the footer. For example, 25 rows gives a
					// threshold of 20, and a count of 4 gives 3.
					int pos = view.getCount();
					if (pos > 5) {
						pos = pos - 5;
					} else {
						pos--;
					}
					// 最后一行离末尾不到 5 行、且还有没载入的声音时载入下一页（pageId 是下一个要取的页）
					if (view.getLastVisiblePosition() > pos
							&& ((pageId - 1) * pageSize) < totalCount) {
						if (!loadingNextPage) {
							showFooterView(FooterView.LOADING);
							loadDataListData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The scroll is forwarded so the pull-to-refresh list can track its header.
				mListView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Retries the same pageId, since a failed load does not advance it.
				if (!loadingNextPage) {
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 位置里含下拉头和专辑头；范围检查同时去掉底部的加载提示
				int realIndex = position - mListView.getHeaderViewsCount();
				if (realIndex >= 0 && realIndex < dataList.size()) {
					// The whole loaded list is passed with the index, so playback can continue
					// through the loaded sounds.
					PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_ALBUM,
							ModelHelper.toSoundInfoforAlbum(dataList, mAlbumModel),
							realIndex, getActivity());
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (isCollected) {
					// Uses mAlbumModel, which holds only albumId until the first page has loaded.
					AlbumModelManage.getInstance().deleteAlbumInLocalAlbumList(mAlbumModel);
					nextButton.setImageResource(R.drawable.album_no_selected_btn_selector);
				} else {
					AlbumModelManage.getInstance().saveAlbumModel(mAlbumModel);
					nextButton.setImageResource(R.drawable.album_selected_btn_selector);
				}
				// 收藏页下次显示时刷新
				Session.getSession().put("IS_NEED_REFERSH_COLLECT_ALBUM", true);
				isCollected = !isCollected;
			}
		});

		mHeaderView.findViewById(R.id.download_all_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DownLoadTools downLoadTools = DownLoadTools.getInstance();
						// Downloads the album using mAlbumModel; before the first load, that model
						// holds only albumId.
						downLoadTools.goDownloadAlbum(mAlbumModel);
						downLoadTools.release();
					}
				});
	}

	/**
	 * 显示专辑头，收藏和下载从此用这个专辑
	 */
	private void showAlbumHead(AlbumModel album) {
		// From now on, collecting and downloading use the server's album instead of the id-only
		// model.
		mAlbumModel = album;
		// 刚收藏的专辑没有更新；updatedAt 保留服务端的值，收藏页以它判断以后的更新
		mAlbumModel.hasNew = false;
		setTitleText(album.title);
		ImageManager2.from(getActivity()).displayImage(coverImg,
				album.coverLarge, R.drawable.image_default_album_l);
		albumTitleTv.setText(album.title);
		// A missing nickname shows as an empty name rather than "null".
		albumAuthorTv.setText("主播：" + (album.nickname == null ? "" : album.nickname));
		albumIntroTv.setText(album.intro);
		// The collect button is made visible once the album has been loaded.
		nextButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Sets the footer to one state. MORE and the two error states are tappable to load again.
	 * LOADING shows the spinner and ignores taps. HIDE_ALL hides the whole footer.
	 */
	private void showFooterView(FooterView view) {
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (view == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
		} else if (view == FooterView.LOADING) {
			// Not clickable while loading, so a tap cannot start a second request.
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("努力加载中...");
		} else if (view == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("网络状态不佳,点击重新载入");
		} else if (view == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading))
					.setText("获取数据失败");
		} else if (view == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading)
					.setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(
					View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}

	private void loadDataListData() {
		if (!ToolUtil.isConnectToNetwork(getActivity())) {
			// Ends any pull-to-refresh and shows the tap-to-retry footer without starting a task.
			// pageId is unchanged.
			mListView.onRefreshComplete();
			showFooterView(FooterView.NO_CONNECTION);
			return;
		}
		new AsyncTask<Void, Void, List<AlbumSoundModel>>() {
			private AlbumModel album;

			@Override
			protected void onPreExecute() {
				// Set on the main thread before the request starts, so the scroll, refresh and
				// footer checks see it at once.
				loadingNextPage = true;
			}

			@Override
			protected List<AlbumSoundModel> doInBackground(Void... params) {
				List<AlbumSoundModel> list = null;
				String url = ApiUtil.getApiHost() + "mobile/album/track";
				Map<String, String> param = new HashMap<String, String>();
				param.put("albumId", "" + albumId);
				param.put("pageId", "" + pageId);
				param.put("pageSize", "" + pageSize);
				String result = new HttpUtil(getActivity()).executeGet(url, param);
				if (result != null) {
					Logger.log("result:" + result);
					try {
						JSONObject jsonObject = JSON.parseObject(result);
						// A missing "ret" makes toString throw. The catch below then leaves list
						// null.
						if ("0".equals(jsonObject.get("ret").toString())) {
							album = JSON.parseObject(jsonObject.getString("album"), AlbumModel.class);
							JSONObject tracks = jsonObject.getJSONObject("tracks");
							// totalCount and pageSize are written from the background thread and
							// read later on the main thread by the paging checks.
							totalCount = tracks.getIntValue("totalCount");
							pageSize = tracks.getIntValue("pageSize");
							list = JSON.parseArray(tracks.getString("list"), AlbumSoundModel.class);
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage()
								+ Logger.getLineInfo());
					}
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<AlbumSoundModel> list) {
				if (!isAdded()) {
					return;
				}
				// Cleared only after the page is attached. A detached fragment returns first and
				// leaves the flag set.
				loadingNextPage = false;
				mListView.onRefreshComplete();
				// 网络失败、ret 不为 0 和解析异常都是 null；pageId 不变，点底部提示重试同一页
				if (list == null) {
					showToast("无网络数据");
					showFooterView(FooterView.NO_DATA);
					return;
				}
				showAlbumHead(album);
				// 第 1 页是首次载入或刷新，替换掉已有的
				if (pageId == 1) {
					dataList.clear();
				}
				dataList.addAll(list);
				mAdapter.notifyDataSetChanged();
				// Checked before pageId++. With pageId 1, pageSize 20 and totalCount 35: 20 < 35
				// shows MORE. Next, pageId 2 gives 40 ≥ 35 and the footer is hidden.
				if (moreDataAvailable()) {
					showFooterView(FooterView.MORE);
				} else {
					showFooterView(FooterView.HIDE_ALL);
				}
				// Advances only on success, so a failed page is requested again on retry.
				pageId++;
			}
		}.execute();
	}

	/**
	 * 在 pageId++ 之前调用，pageId 是刚显示的页
	 */
	private boolean moreDataAvailable() {
		return (pageId * pageSize) < totalCount;
	}

	private class SoundAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused, with their title and duration views cached in the
			// holder tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_sound_in_album, parent, false);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.sound_title);
				holder.duration = (TextView) convertView.findViewById(R.id.sound_duration);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			AlbumSoundModel sound = dataList.get(position);
			holder.title.setText(sound.title);
			holder.duration.setText(ToolUtil.toTime(sound.duration));
			return convertView;
		}

		class ViewHolder {
			TextView title;
			TextView duration;
		}
	}
}
