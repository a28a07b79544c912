/*
 * Shows a paged, pull-to-refresh list of albums fetched for one selected id, and lets the user add
 * the album passed in the arguments to the locally collected albums or remove it. The arguments
 * are read first, then views and listeners are wired, and then the list is put into its refreshing
 * state. Pull-to-refresh, the near-end scroll check and footer clicks all lead to
 * loadDataListData. That method fetches one page on a background task, then on the UI thread
 * replaces or appends rows, advances pageId and picks the footer state. The shared loadingNextPage
 * flag is set before a fetch and cleared after it, so these triggers don't start overlapping
 * loads.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.AlbumSelectedAdapter;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.HotAlbum;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 推荐的专辑里面的编辑精选
 */
public class SelectedAlbumFragment extends BaseActivityLikeFragment {

	private RelativeLayout mFooterViewLoading;
	private AsyncTask<Void, Void, ?> mDataLoadTask; 
	private PullToRefreshListView mListView; 
	private List<AlbumModel> dataList;
	private String albumTitle;
	/**
	 * -1 means no albumId argument was given; the background fetch then skips the request and
	 * returns null, which shows the NO_DATA footer.
	 */
	private long selectId = -1;
	private HotAlbum hotAlbum;
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	private boolean loadingNextPage = false;// 保证下一页的数据加载的时候，不会再加载下一页
	
	/**
	 * Next page to request, counting from 1; reset to 1 on pull-to-refresh and incremented only
	 * after a successful load, so a retry after a failure asks for the same page again.
	 */
	private int pageId = 1;
	/**
	 * Stays 0 until the first successful response; after that it is kept, because the response
	 * value is read only while this is still 0.
	 */
	private int totalCount = 0;
	/**
	 * Default used until a response supplies its own pageSize.
	 */
	private int pageSize = 20;
	private int maxPageId = 0;
	private AlbumSelectedAdapter mSelectedAlbumAdapter;
	private ImageView goSetImageview;
	private AlbumModel mAlbumModel;
	/**
	 * Whether the album is in the local collection; it picks the next button's image and whether a
	 * click deletes the album or saves it.
	 */
	private boolean isSelected = false;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_selected_album, null);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs before initUI because initUI reads isSelected and albumTitle.
		getParentData();
		((MainTabActivity) getActivity()).updateButtomLayoutOhter();
		initAds();
		initUI();
		// Comes after initUI since the listeners attach to the views it looks up.
		initListener();
		showReloadLayout(false);
		initData();
	}
	
	private void initUI() {
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
		mListView = (PullToRefreshListView) findViewById(R.id.listview);
		nextButton = (ImageView) findViewById(R.id.next_img);
		nextButton.setVisibility(View.VISIBLE);
		if(isSelected){
			nextButton.setImageResource(R.drawable.album_selected_btn_selector);
		}else{
			nextButton.setImageResource(R.drawable.album_no_selected_btn_selector);
		}
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(
				R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
		// The footer starts hidden; it appears after a page loads and more data remains, or after a
		// load fails.
		showFooterView(FooterView.HIDE_ALL);
		setTitleText(albumTitle);
	}

	private void initData() {
		// The reload button makes the same call, so the first load and a manual retry take the
		// same path.
		mListView.toRefreshing();
	}
	
	/**
	 * @category listener
	 */

	private void initListener() {
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Ignored while a page is loading, so a pull cannot reset pageId under a running
				// task.
				if (!loadingNextPage) {
					/* 刷新的时候，还是应该将页码定位到第一页 */
					pageId = 1;
					loadDataListData();
				}
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_IDLE) {
					// The trigger point is five rows from the end: with 22 rows, counting header
					// and footer, pos becomes 17, so a last visible position of 18 or more loads
					// more; with 5 rows or fewer it is the last row.
					int pos = view.getCount();
					if (pos > 5) {
						pos = pos - 5;
					} else {
						pos--;
					}
					// The second test uses the page about to be requested: with pageSize 20 and
					// totalCount 45, pageId 2 gives 20 < 45 and pageId 3 gives 40 < 45, but pageId
					// 4 gives 60, so no fourth page is fetched.
					if (view.getLastVisiblePosition() > pos
							&& ((pageId - 1) * pageSize) < totalCount) {
						// Both the task status and the flag are checked, so scrolling cannot start
						// a second task.
						if ((mDataLoadTask == null || mDataLoadTask.getStatus() != AsyncTask.Status.RUNNING)
								&& !loadingNextPage) {
							showFooterView(FooterView.LOADING);
							loadDataListData();
						}

					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mListView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions include header views, so those are subtracted; taps on a header or on
				// the footer fall outside the range and are ignored.
				int realIndex = position - mListView.getHeaderViewsCount();
				if (dataList != null && dataList.size() != 0
						&& realIndex >= 0 && realIndex < dataList.size()) {
					Bundle bundle = new Bundle();
					bundle.putLong("albumId", dataList.get(realIndex).albumId);
					startFragment(SoundInAlbumFragment.class, bundle);
				}
			}
		});

		reloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListView.toRefreshing();
			}
		});

		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!loadingNextPage) {
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if(isSelected){
					// Delete and save both use the model converted from hotAlbum, while the first
					// isSelected value came from a model that holds only selectId.
					AlbumModelManage.getInstance().deleteAlbumInLocalAlbumList(ModelHelper.toAlbumModelForSelected(hotAlbum));
					nextButton.setImageResource(R.drawable.album_no_selected_btn_selector);
				}else{
					nextButton.setImageResource(R.drawable.album_selected_btn_selector);
					AlbumModelManage.getInstance().saveAlbumModel(ModelHelper.toAlbumModelForSelected(hotAlbum));
				}
				Session.getSession().put(
						"IS_NEED_REFERSH_COLLECT_ALBUM",
						true);
				// Flipped after the storage call, so the branch above acts on the state from
				// before this click.
				isSelected = !isSelected;
			}
		});
	}
	
	private void getParentData(){
		if (getArguments() != null) {
			if (getArguments().containsKey("albumName")) {
				// The albumName argument holds a JSON HotAlbum, not just a name; its title becomes
				// the screen title.
				hotAlbum = JSON.parseObject(getArguments().getString("albumName"), HotAlbum.class);
				albumTitle = hotAlbum.title;
			}
			if (getArguments().containsKey("albumId")) {
				selectId = getArguments().getLong("albumId");
			}
		}
		mAlbumModel = new AlbumModel();
		mAlbumModel.albumId = selectId;
		// Collection status is looked up with a model that carries only the id.
		isSelected = AlbumModelManage.getInstance().isHadCollected(mAlbumModel);
	}
	
	/**
	 * @category components
	 */

	private void showReloadLayout(boolean show) {
		// The full no-network layout replaces only an empty list; once rows exist, failures show
		// in the footer instead.
		if (show && (dataList == null || dataList.size() == 0)) {
			noNetLayout.setVisibility(View.VISIBLE);
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Every state but HIDE_ALL leaves the footer visible with a text. Only LOADING makes it
	 * non-clickable, so the MORE, NO_CONNECTION and NO_DATA texts work as a load button through
	 * the footer's click listener.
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
	
	/**
	 * @category net
	 */
	private void loadDataListData() {
		// Checked before a task is created, so with no network no task is made and loadingNextPage
		// is left unchanged.
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			mDataLoadTask = new AsyncTask<Void, Void, List<AlbumModel>>() {

				@Override
				protected void onPreExecute() {
					// Set on the UI thread before the background work starts, which closes the
					// window for other triggers.
					loadingNextPage = true;
					showReloadLayout(false);
				}

				@Override
				protected List<AlbumModel> doInBackground(Void... params) {
					List<AlbumModel> list = null;
					if(selectId!=-1){
					String url = AppConstants.SERVER_NET_ADDRESS_NALI
							+ AppDataModelManage.getInstance().getId() + "/selected/" + selectId;
					Map<String, String> param = new HashMap<String, String>();
					param.put("page_id", "" + pageId);
					HttpUtil httpUtil = new HttpUtil(MyApplication.getMyApplicationContext());
					String result = httpUtil.executeGet(url, param);
					if (result != null) {
						Logger.log("result:" + result);
						try {
							JSONObject jsonObject = JSON.parseObject(result);
							String ret = jsonObject.get("ret").toString();
							// Only a ret of "0" counts as success; any other value leaves list
							// null.
							if ("0".equals(ret)) {
								if (totalCount == 0) {
									totalCount = jsonObject
											.getIntValue("totalCount");
								}
								maxPageId = jsonObject.getInteger("maxPageId");
								// The server's pageSize replaces the default for the later paging
								// checks.
								pageSize = jsonObject.getIntValue("pageSize");
								String albumDetails = jsonObject.get("list")
										.toString();
								list = JSON.parseArray(
										albumDetails, AlbumModel.class);
							}
						} catch (Exception e) {
							Logger.log("解析json异常：" + e.getMessage()
									+ Logger.getLineInfo());
						}
					}
					}
					return list;
				}

				@Override
				protected void onPostExecute(List<AlbumModel> list) {
					// A finished task may outlive the fragment; returning early keeps it from
					// touching views of a fragment that is no longer added.
					if (!isAdded()) {
						return;
					}
					loadingNextPage = false;
					mListView.onRefreshComplete();
					// A null list covers a null HTTP result, a non-"0" ret and a parse exception
					// alike; the footer then offers to load the same page again.
					if (list == null) {
						showToast("无网络数据");
						showFooterView(FooterView.NO_DATA);
					} else {
						// The first success creates and sets the adapter; later successes edit
						// dataList and notify that adapter.
						if (dataList == null) {
							dataList = list;
							mSelectedAlbumAdapter= new AlbumSelectedAdapter(getActivity(), dataList);
							mListView.setAdapter(mSelectedAlbumAdapter);
						} else {
							// Page 1, which follows a refresh, replaces the rows; later pages are
							// appended.
							if (pageId == 1) {
								dataList.clear();
								dataList.addAll(list);
							} else {
								dataList.addAll(list);
							}
							mSelectedAlbumAdapter.notifyDataSetChanged();
						}
						// Checked before pageId++, so it tests the page just loaded: pageId 2,
						// pageSize 20 and totalCount 45 give 40 < 45, so the footer shows MORE.
						if (moreDataAvailable()) {
							showFooterView(FooterView.MORE);
						} else {
							showFooterView(FooterView.HIDE_ALL);
						}
						pageId++;
					}
				}
			};
			mDataLoadTask.execute();
		} else {
			// 没有网络：收起刷新头，底部提示可点击重试，还没有内容时显示无网络布局和重新加载按钮
			mListView.onRefreshComplete();
			showFooterView(FooterView.NO_CONNECTION);
			showReloadLayout(true);
		}
	}
	
	/**
	 * Compares the rows loaded so far, the page just loaded times pageSize, with the server total;
	 * after page 3 of a 45-row total, 60 < 45 is false, so the footer is hidden.
	 */
	private boolean moreDataAvailable() {
		return ((pageId) * pageSize) < totalCount;
	}
}
