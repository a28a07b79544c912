/*
 * Shows albums in a pull-to-refresh grid, one server page at a time, and opens an album's screen
 * when an item is tapped. The list comes from the constructor, from a serialized HotAlbumMode
 * argument, or from an AsyncTask that fetches the page numbered pageId. A pull-down resets pageId
 * to 1 and replaces the list; a pull-up, or scrolling near the end, appends the next page. The
 * listeners and the task share pageId, pageSize, totalCount, loadingNextPage and dataList, and
 * onActivityCreated reads the arguments and finds the views before it wires listeners and starts
 * the first load.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.AlbumHotAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.model.album.HotAlbumMode;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshBase;
import com.ximalaya.subting.android.view.pulltorefreshgridview.PullToRefreshGridView;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 专辑列表
 */
@SuppressLint("ValidFragment")
public class AlbumListFragment extends BaseActivityLikeFragment {

	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private RelativeLayout noNetLayout;
	private Button reloadButton;

	/**
	 * Zero means the total is still unknown; the first successful response fills it in and later
	 * responses leave it alone.
	 */
	private int totalCount = 0;
	private int maxPageId = 0;

	/**
	 * Number of the next page to request, starting at 1; it is raised only after a page loads, so
	 * a failed load retries the same page.
	 */
	private int pageId = 1;
	private int category;
	private int pageSize = 16;
	private AlbumHotAdapter mAdapter;
	 
	/**
	 * True from a task's onPreExecute until its onPostExecute; the refresh and scroll handlers
	 * check it so two loads never run at once.
	 */
	private boolean loadingNextPage = false;

	private List<HotAlbum> dataList;
	private boolean isTag = true;
	/**
	 * A value of -1 makes the task request the base address with no tag or category path.
	 */
	private int position;
	static final int MENU_SET_MODE = 0;
	private ImageView goSetImageview;
	private String title;

	public AlbumListFragment() {

	}

	/**
	 * With a null title, position becomes -1, so loads use the base address; with a list, initData
	 * shows it at once and the next request asks for page 2.
	 */
	public AlbumListFragment(List<HotAlbum> list, String title, int category) {
		if (title == null) {
			this.title = AppDataModelManage.getInstance().getTitle();
			position = -1;
		}
		this.title = title;
		this.dataList = list;
		this.category = category;
		isTag = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_findings_hot_album, null);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must run before initData, which relies on category, isTag, position and any dataList
		// taken from the arguments.
		getParentData();
		((MainTabActivity)getActivity()).updateButtomLayoutOhter();
		initAds();
		// Views must be found before initListener, showReloadLayout and initData use them.
		initUi();
		initListener();
		showReloadLayout(false);
		initData();
	}

	/**
	 * Arguments are only read when they carry a "title"; without one, position falls back to -1. A
	 * list passed as "HotAlbumMode" also sets totalCount and pageSize, so paging continues from
	 * it.
	 */
	private void getParentData() {
		if (getArguments() != null) {
			if (getArguments().containsKey("title")) {
				title = getArguments().getString("title");
				initCommon();
				setTitleText(title);
				if (getArguments().containsKey("category")) {
					category = getArguments().getInt("category");
				}
				if (getArguments().containsKey("isTag")) {
					isTag = getArguments().getBoolean("isTag");
				}
				if (getArguments().containsKey("HotAlbumMode")) {
					HotAlbumMode hotAlbumMode = (HotAlbumMode) getArguments()
							.getSerializable("HotAlbumMode");
					dataList = hotAlbumMode.list;
					totalCount = hotAlbumMode.totalCount;
					pageSize = hotAlbumMode.pageSize;
				}
				if (getArguments().containsKey("position")) {
					position = getArguments().getInt("position");
				}
			} else {
				position = -1;
			}

		}
		if (title == null) {
			this.title = AppDataModelManage.getInstance().getTitle();
			position = -1;
		}
	}

	/**
	 * 初始化框架
	 */
	private void initUi() {
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
	}

	/**
	 * 初始化监听器。
	 */
	private void initListener() {
		mPullRefreshGridView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
					public void onPullDownToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						if (!loadingNextPage) {
							pageId = 1;
							loadDataListData();
						}
					}

					public void onPullUpToRefresh(
							PullToRefreshBase<GridView> refreshView) {
						// pageId - 1 pages are already loaded; e.g. with pageSize 16 and
						// totalCount 40, pageId 3 gives 32 < 40 and loads, while pageId 4 gives 48
						// and shows the toast. A totalCount of 0 never loads.
						if ((pageId - 1) * pageSize < totalCount) {
							if (!loadingNextPage) {
								loadDataListData();
							}
						} else {
							showToast("没有更多专辑");
							mPullRefreshGridView.onRefreshComplete();
						}

					}
				});

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Skips taps past the end of the grid before dataList is indexed with the same
				// position.
				if (mGridView == null
						|| mGridView.getCount() <= position)
					return;

				HotAlbum hotAlbum = dataList.get(position);
				if (hotAlbum != null) {
					// Selected albums also pass the whole album as JSON under "albumName"; others
					// pass only the id.
					if (hotAlbum.selected) {//精选
						Bundle bundle = new Bundle();
						bundle.putLong("albumId", hotAlbum.id);
						bundle.putString("albumName",
								JSON.toJSONString(hotAlbum));
						startFragment(SelectedAlbumFragment.class, bundle);
					} else {
						Bundle bundle = new Bundle();
						bundle.putLong("albumId", hotAlbum.id);
						startFragment(SoundInAlbumFragment.class, bundle);
					}
				}
			}

		});

		mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					int numberBeforeThreshold;
					int count = view.getCount();
					// The last visible item must lie past count - 7; with 16 items that is index
					// 10 or later. With 7 or fewer items the threshold is count - 1, which the
					// last index can never exceed, so scrolling then loads nothing.
					if (count > 7) {
						numberBeforeThreshold = count - 7;
					} else {
						numberBeforeThreshold = count - 1;
					}
					if (view.getLastVisiblePosition() > numberBeforeThreshold) {
						if ((pageId - 1) * pageSize < totalCount) {
							if (mDataLoadTask == null
									// If the loader is *not* loading, create a
									// loader for the next page.
									|| mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING) {
								if (!loadingNextPage) {
									loadDataListData();
								}
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Shows the spinner by hand, since this load does not come from a pull gesture.
				mPullRefreshGridView.setRefreshing();
				loadDataListData();
			}
		});
	}

	private void initData() {
		if (dataList == null) {
			if (getArguments() != null
					&& getArguments().containsKey("category")) {
				category = getArguments().getInt("category");

				// The refresh spinner is started 150 ms later, if the load that starts right away is
				// still running then.
				mPullRefreshGridView.postDelayed(new Runnable() {
					public void run() {
						if (loadingNextPage) {
							mPullRefreshGridView.setRefreshing();
						}
					}
				}, 150);

				loadDataListData();
			}
		} else {
			// The supplied list counts as page 1, so the next request asks for page 2.
			pageId++;
			mAdapter = new AlbumHotAdapter(getActivity(), dataList);
			mGridView.setAdapter(mAdapter);
		}
	}

	/**
	 * 显示 重新加Layout
	 */
	private void showReloadLayout(boolean isNetError) {
		// The no-network layout appears only when the load failed and nothing is shown yet;
		// otherwise the existing albums stay visible.
		if (isNetError && (dataList == null || dataList.size() == 0)) {
			noNetLayout.setVisibility(View.VISIBLE);
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Latest load task, kept so the scroll listener can skip starting a load while one is running.
	 */
	private AsyncTask mDataLoadTask;

	/**
	 * 加载数据
	 */
	private void loadDataListData() {

		// Without a network connection, no task is created: the spinner stops and, with nothing
		// shown yet, the no-network layout with its reload button appears.
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask = new AsyncTask<Void, Void, List<HotAlbum>>() {
				@Override
				protected void onPreExecute() {
					loadingNextPage = true;
					showReloadLayout(false);
				}

				@Override
				protected List<HotAlbum> doInBackground(Void... params) {
					String requestUrl;
					if (position == -1) {
						requestUrl = AppConstants.SERVER_NET_ADDRESS_NALI
								+ AppDataModelManage.getInstance().getId();
					} else {
						if (isTag) {

							// The title becomes a URL path segment, so it is encoded, except for
							// "全部", which the request sends as "all".
							String encodedTag = URLEncoder.encode(title);
							if ("全部".equals(title)) {
								encodedTag = "all";
							}
							requestUrl = AppConstants.SERVER_NET_ADDRESS_NALI
									+ AppDataModelManage.getInstance().getId()
									+ "/common_tag/" + category + "/" + encodedTag;
						} else {
							requestUrl = AppConstants.SERVER_NET_ADDRESS_NALI
									+ AppDataModelManage.getInstance().getId()
									+ "/common_category/" + category;
						}
					}
					Map<String, String> data = new HashMap<String, String>();

					// Sends the page to fetch; pageSize is not sent but read back from the
					// response.
					data.put("page_id", pageId + "");
					HttpUtil mHttpUtil = new HttpUtil(MyApplication.getMyApplicationContext());
					String result = mHttpUtil.executeGet(requestUrl, data);
					if (result != null) {
						Logger.log("result:" + result);

						try {
							JSONObject jsonObject = JSON.parseObject(result);
							// Only a "ret" of "0" is accepted; any other value, a null response or
							// a parsing exception gives a null result, which onPostExecute reports
							// as no data.
							if ("0".equals(jsonObject.get("ret").toString())) {

								// Tag lists with a real position carry the paging fields at the
								// top level; every other response nests them in an "albums"
								// object.
								if (isTag && position != -1) {
									if (totalCount == 0) {
										totalCount = jsonObject
												.getIntValue("totalCount");
									}

									maxPageId = jsonObject
											.getInteger("maxPageId");
									pageSize = jsonObject
											.getIntValue("pageSize");
									String jsonArray = jsonObject.get("list")
											.toString();
									return JSON.parseArray(
											jsonArray, HotAlbum.class);
								} else {
									JSONObject albumsJsonObject = JSON
											.parseObject(jsonObject.getString("albums"));
									if (totalCount == 0) {
										totalCount = albumsJsonObject.getIntValue("totalCount");
									}

									maxPageId = albumsJsonObject.getInteger("maxPageId");
									pageSize = albumsJsonObject.getIntValue("pageSize");
									String jsonArray = albumsJsonObject.get("list").toString();
									return JSON.parseArray(jsonArray, HotAlbum.class);
								}
							} else {
								return null;
							}
						} catch (Exception e) {
							Logger.log("解析json异常：" + e.getMessage()
									+ Logger.getLineInfo());
							return null;
						}
					} else {
						return null;
					}
				}

				@Override
				protected void onPostExecute(List<HotAlbum> result) {
					// The fragment may have been detached while the request ran, so its views and
					// toasts are not touched then.
					if (!AlbumListFragment.this.isAdded())
						return;

					loadingNextPage = false;
					mPullRefreshGridView.onRefreshComplete();

					// Returns before pageId++, so the next load asks for the same page again.
					if (result == null) {
						showToast("无网络数据");
						return;
					}

					if (dataList == null) {
						dataList = result;

						mAdapter = new AlbumHotAdapter(getActivity(), dataList);
						mGridView.setAdapter(mAdapter);
					} else {
						// Page 1 after a pull-down replaces the list in place, so the existing
						// adapter only needs notifyDataSetChanged.
						if (pageId == 1) {// 首页
							dataList.clear();
							dataList.addAll(result);

						} else {// 后续页
							if (result != null && result.size() > 0) {
								dataList.addAll(result);
							}

						}
						mAdapter.notifyDataSetChanged();

					}

					if (moreDataAvailable()) {
					}
					pageId++;
				}
			}.execute();
		} else {
			mPullRefreshGridView.onRefreshComplete();
			showReloadLayout(true);
		}
	}

	/**
	 * True when the pages up to pageId do not yet cover the total; e.g. pageId 2, pageSize 16 and
	 * totalCount 40 give 32 < 40.
	 */
	private boolean moreDataAvailable() {
		return pageId * pageSize < totalCount;
	}

}
