/*
 * Shows the user's collected albums in a pull-to-refresh list and flags each album whose content
 * changed on the server since it was stored locally. Each load goes through loadDataListData,
 * which is started on creation, on pull-to-refresh, on a footer tap, on onRefresh and, through a
 * refresh request in onResume, when a session flag is present. The load runs off the main thread:
 * it reads the stored list, asks the albums_uptime endpoint for each album's update time, and sets
 * hasNew when the server time is later. The server entries are kept in updataModes, so opening an
 * album can copy its newer time into the stored model. loadingNextPage stops a second load from
 * starting while one is running.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.AlbumOtherAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.album.AlbumModel;
import com.ximalaya.subting.android.model.album.AlbumUpdataMode;
import com.ximalaya.subting.android.modelmanage.AlbumModelManage;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.Session;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CollectFragment extends BaseFragment{
	/**
	 * Set in onPreExecute and cleared in onPostExecute; while it is true, pull-to-refresh, footer
	 * taps and onRefresh do nothing.
	 */
	private boolean loadingNextPage = false;
	private PullToRefreshListView mListView;
	private RelativeLayout mFooterViewLoading;
	private List<AlbumModel> otherAlbumdataList;
	private AlbumOtherAdapter mOtherAlbumAdapter;
	private ImageView emptyView;
	public static boolean isNeedRefresh = false;
	/**
	 * Stays null until a server response parses. It is written on the background thread and read
	 * when a row is clicked.
	 */
	private List<AlbumUpdataMode> updataModes = null;
	private enum FooterView {
		MORE, LOADING, NO_CONNECTION, HIDE_ALL,NO_DATA
	};
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_collect, container, false);
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mListView = (PullToRefreshListView) fragmentBaseContainerView.findViewById(R.id.listview);
		initData();
		initListener();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The flag is removed right after the refresh starts, so it triggers one refresh only,
		// until something sets it again.
		if(Session.getSession().containsKey("IS_NEED_REFERSH_COLLECT_ALBUM")){
			mListView.toRefreshing();
			Session.getSession().remove("IS_NEED_REFERSH_COLLECT_ALBUM");
		}
	}

	private void initData() {
		emptyView = (ImageView) fragmentBaseContainerView.findViewById(R.id.empty_view);
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.view_list_view_loading, null);
		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		mListView.addFooterView(mFooterViewLoading);
		// onPostExecute refills this same list object in place, so the adapter built on it below
		// never has to be replaced.
		otherAlbumdataList = new ArrayList<AlbumModel>();
		mOtherAlbumAdapter = new AlbumOtherAdapter(getActivity(), otherAlbumdataList,emptyView,true);
		mListView.setAdapter(mOtherAlbumAdapter);
		showFooterView(FooterView.HIDE_ALL);
		loadDataListData();
	}
	private void initListener(){
		mListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!loadingNextPage) {
					loadDataListData();
				}
			}
		});
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (!loadingNextPage) {
					showFooterView(CollectFragment.FooterView.LOADING);
					loadDataListData();
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(otherAlbumdataList!=null &&otherAlbumdataList.size()>0){
					// Row positions include the list's header views, so the header count is
					// subtracted. With one header, position 1 maps to index 0.
					AlbumModel model = otherAlbumdataList.get(position-mListView.getHeaderViewsCount());
					// Selected albums open SelectedAlbumFragment with the album as JSON. All
					// others open SoundInAlbumFragment with only the id.
					if(model.selected){
						Bundle bundle = new Bundle();
						bundle.putLong("albumId", model.albumId);
						bundle.putString("albumName", JSON.toJSONString(ModelHelper.toHotAlbumModelForSelected(model)));
						startFragment(SelectedAlbumFragment.class, bundle);
					}else{
						Bundle bundle = new Bundle();
						bundle.putLong("albumId", model.albumId);
						startFragment(SoundInAlbumFragment.class, bundle);
					}
					// Storing the server time makes the next load find equal times, and the strict
					// less-than test then leaves hasNew false.
					upDataList(model);
					// Clears the dot on the visible row right away, without waiting for a reload.
					otherAlbumdataList.get(position-mListView.getHeaderViewsCount()).hasNew = false;
					mOtherAlbumAdapter.notifyDataSetChanged();
				}
			}
		});
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainTabActivity)getActivity()).upgradeToMainApp();
			}
		});
	}
	
	/**
	 * 更新专辑的更新时间
	 * @param model
	 */
	private void upDataList(AlbumModel model) {
		// With no parsed server data nothing is stored, so the album is flagged again on the next
		// load.
		if (updataModes == null) {
			return;
		}
		// Every entry with a matching id is applied and persisted; if ids repeat, the last entry's
		// time wins.
		for(AlbumUpdataMode updataMode :updataModes){
			if(updataMode.albumId == model.albumId){
				model.updatedAt = updataMode.updatedAt;
				AlbumModelManage.getInstance().upDataList(model);
			}
		}	
	}
	
	private void loadDataListData() {
		AsyncTask<Void, Void, List<AlbumModel>> task = new AsyncTask<Void, Void, List<AlbumModel>>() {

			@Override
			protected void onPreExecute() {
				loadingNextPage = true;
			}

			@Override
			protected List<AlbumModel> doInBackground(Void... arg0) {
				List<AlbumModel> localUpdateAlbumModes = null;
				try {
					localUpdateAlbumModes = AlbumModelManage.getInstance().getLocalCollectAlbumlList();
				} catch (Exception e) {
					Logger.log("解析json异常：" + e.getMessage() +Logger.getLineInfo());
					// A null list makes onPostExecute keep the rows already shown instead of
					// clearing them.
					localUpdateAlbumModes = null;
				}
				// 将专辑id取出,拼接字符串，以调用接口 albums_uptime
				// 调用albums_uptime接口获取专辑更新时间
				// 将专辑本地和网络的更新时间对比来判断更新状态
				if (localUpdateAlbumModes != null) {
					// Builds a comma-separated id list. For ids 12 and 34 the loop gives ",12,34",
					// and the substring drops the leading comma to give "12,34". With no albums
					// the string stays empty and the request is still sent.
					String albumIds = "";
					for (int i = 0; i < localUpdateAlbumModes.size(); i++) {
						albumIds += "," + localUpdateAlbumModes.get(i).albumId;
					}
					if (!"".equals(albumIds)) {
						albumIds = albumIds.substring(1, albumIds.length());
					}
					String appid = AppDataModelManage.getInstance().getId();
					String url = AppConstants.SERVER_NET_ADDRESS_NALI + appid + "/albums_uptime";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("album_ids", albumIds);
					HttpUtil httpUtil = new HttpUtil(MyApplication.getMyApplicationContext());
					String result = httpUtil.executeGet(url, params);
					// With no response, the stored list is returned with its flags as loaded.
					if (result != null) {
						try {
							JSONObject jsonObject = JSON.parseObject(result);
							// Kept in the field so that upDataList can later look up an opened
							// album's server time.
							updataModes = JSON.parseArray(jsonObject.getString("list"), AlbumUpdataMode.class);
							// Each album is looked up by id among the server's entries, in any order.
							// An album is marked new only when an entry with its id has a later
							// updatedAt. Any parse exception is caught, and the local list is
							// returned with the flags set up to that point.
							for (int i = 0; i < localUpdateAlbumModes.size(); i++) {
								// Reset first, so a flag loaded from storage does not survive
								// unless the server confirms a newer time.
								localUpdateAlbumModes.get(i).hasNew = false;
								for (AlbumUpdataMode updataMode : updataModes) {
									if (localUpdateAlbumModes.get(i).albumId == updataMode.albumId
											&& localUpdateAlbumModes.get(i).updatedAt < updataMode.updatedAt) {
										localUpdateAlbumModes.get(i).hasNew = true;
									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
				return localUpdateAlbumModes;
			}

			@Override
			protected void onPostExecute(List<AlbumModel> result) {
				// The task can finish after the fragment has left its activity, and its views must
				// not be touched then.
				if (!isAdded() ){
					return;
				}
				mListView.onRefreshComplete();
				loadingNextPage = false;
				if (result == null) {
					// The failure footer is shown only when old rows remain. An empty list shows
					// emptyView instead.
					if (otherAlbumdataList.size() > 0) {
						showFooterView(CollectFragment.FooterView.NO_DATA);
					}
					if(otherAlbumdataList.size() ==0 ){
						emptyView.setVisibility(View.VISIBLE);
					}else{
						emptyView.setVisibility(View.GONE);
					}
				}else {
					// Replaces the contents without replacing the list object the adapter holds.
					otherAlbumdataList.clear();
					otherAlbumdataList.addAll(result);
					mOtherAlbumAdapter.notifyDataSetChanged();
					CollectFragment.this.showFooterView(CollectFragment.FooterView.HIDE_ALL);
					if(otherAlbumdataList.size() ==0 ){
						emptyView.setVisibility(View.VISIBLE);
					}else{
						emptyView.setVisibility(View.GONE);
					}
				}
			}
		};
		task.execute();
	}

	public void showFooterView(CollectFragment.FooterView view) {
		// Every state first makes the footer visible; HIDE_ALL then hides it again.
		mListView.setFooterDividersEnabled(false);
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (view == CollectFragment.FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (view == CollectFragment.FooterView.LOADING) {
			// LOADING turns off clicks so that a second tap cannot start another load. The other
			// states leave the footer clickable, and a tap there reloads.
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (view == CollectFragment.FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if (view == CollectFragment.FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		} else if (view == CollectFragment.FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		}
	}
	@Override
	public void onRefresh() {
		// Scrolls to the top and starts the pull-to-refresh, and the list's refresh listener then
		// runs the load; nothing happens while a load is running.
		if (!loadingNextPage) {
			mListView.setSelection(0);
			mListView.toRefreshing();
		}
	}
}
