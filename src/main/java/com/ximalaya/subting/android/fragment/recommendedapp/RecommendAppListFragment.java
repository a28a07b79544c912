/*
 * Shows a paged list of recommended entries fetched from a server for the category given in the
 * fragment's "type" argument. It supports pull-to-refresh, loading the next page when a scroll
 * ends near the bottom, and a footer that shows loading or failure and retries when tapped.
 * DoGetRecommend is the single loader: it requests page pageId of size mPageSize, records the
 * server's total in mTotalCount, and on success replaces (page 1) or extends the shared list and
 * advances pageId. Refresh, scroll and footer triggers all check loadingNextPage before starting a
 * load. Tapping a row opens its link with device parameters appended.
 */
package com.ximalaya.subting.android.fragment.recommendedapp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.RecommendAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.ad.Recommend;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.view.listview.PullToRefreshListView;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RecommendAppListFragment extends BaseFragment {
	/**
	 * Owned by this fragment and handed to the adapter. Every change to it is followed by
	 * notifyDataSetChanged on the main thread.
	 */
	private List<Recommend> recommendDatalist = new ArrayList<Recommend>();
	private PullToRefreshListView pullToRefreshListView;
	private RecommendAdapter mRecommendAdapter;
	private String type;
	/**
	 * The next page to request. It starts at 1 and advances only after a non-empty page arrives.
	 */
	private int pageId =1;
	/**
	 * Written on the background thread from the response's "size" field. The scroll listener reads
	 * it to decide whether more pages remain.
	 */
	private int mTotalCount = 0;
	private int mPageSize = 10;
	private RelativeLayout mFooterViewLoading;
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so it is true while a DoGetRecommend is in
	 * flight.
	 */
	private boolean loadingNextPage;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Requires arguments holding "type"; the value is sent to the server as the "name"
		// parameter.
		type = getArguments().getString("type");
		fragmentBaseContainerView = inflater.inflate(R.layout.recommend_layout,container,false);

		pullToRefreshListView = (PullToRefreshListView) fragmentBaseContainerView.findViewById(R.id.recommand_list);
		// Must be assigned before addFooterView and showFooterView, which both go through
		// mListView.
		this.mListView = pullToRefreshListView;
		mRecommendAdapter = new RecommendAdapter(getActivity(),recommendDatalist);
		pullToRefreshListView.setAdapter(mRecommendAdapter);
		
		mFooterViewLoading = (RelativeLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.view_list_view_loading, null);
		mListView.addFooterView(mFooterViewLoading);
		showFooterView(FooterView.HIDE_ALL);
		
		return fragmentBaseContainerView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The refresh indicator shows at once. It is closed by onPostExecute, or right away below
		// when there is no network.
		pullToRefreshListView.toRefreshing();
		
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			new DoGetRecommend().execute();
		} else {
			pullToRefreshListView.onRefreshComplete();
		}
		
		pullToRefreshListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Resetting to page 1 makes the result replace the list instead of appending to
				// it. A pull during a page load is ignored, so the page still loading keeps its
				// pageId; its result closes the refresh indicator.
				if (!loadingNextPage) {
					pageId = 1;
					new DoGetRecommend().execute();
				}
			}
		});
		
		pullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Ignores positions outside the list's current item count.
				if(pullToRefreshListView == null || pullToRefreshListView.getCount() <= position){
					return;
				}
				Recommend recommendModelData = (Recommend) (pullToRefreshListView.getItemAtPosition(position));
				String link = recommendModelData.link;
				// Any exception while gathering the parameters leaves link unchanged, so the bare
				// link is opened.
				try {
					String deviceId = ((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
					String android_id = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
					HashMap<String, String> paramMap = new HashMap<String, String>();
					paramMap.put("appid", AppDataModelManage.getInstance().getId()+"");
					if (deviceId != null) {
						paramMap.put("native_device_id", deviceId);
					}
					if (android_id != null) {
						paramMap.put("android_id", android_id);
					}
					// The returned string starts with "&" and is appended exactly as built.
					link = link + encryptGetParams(paramMap);
				} catch (Exception e) {
				}
				
	            Uri uri = Uri.parse(link);
	            startActivity(new Intent(Intent.ACTION_VIEW, uri));	               
			}
		});
		
		pullToRefreshListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Example: with 23 items, count becomes 18, so a load starts once the last
					// visible position is 19 or higher.
					int count = view.getCount();

					if (count > 5) {
						count -= 5;
					} else {
						count--;
					}

					// (pageId - 1) * mPageSize is the number of rows already requested. After two
					// pages pageId is 3, so 20 < 25 loads page 3 when the total is 25, and nothing
					// loads when the total is 20.
					if (view.getLastVisiblePosition() > count && (pageId-1) * mPageSize < mTotalCount) {
						if (!loadingNextPage) {
							showFooterView(FooterView.LOADING);
							new DoGetRecommend().execute();
						}
					}
				}
			}	

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				pullToRefreshListView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
        });
		
		mFooterViewLoading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A failed load never advances pageId, so a tap retries the same page.
				if (!loadingNextPage) {
					showFooterView(FooterView.LOADING);
					loadDataListData();
				}
			}
		});
	}
	
	private void loadDataListData() {
		new DoGetRecommend().execute();
	}
	
	class DoGetRecommend extends AsyncTask<Void, Void, List<Recommend>> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread inside execute(), so the flag is set before any other
			// trigger can check it.
			loadingNextPage = true;
		}
		
		@Override
		protected List<Recommend> doInBackground(Void... arg0) {
			String result = null;
			String url = AppConstants.SERVER_NET_UPDATA_AD_PAGE;
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("appid", AppDataModelManage.getInstance().getId()+"");
			paramMap.put("name", type);
			// Page and size are read from the fields when the task runs, not when it was created.
			paramMap.put("page", pageId+"");
			paramMap.put("size", mPageSize+"");
			result = new HttpUtil(MyApplication.getMyApplicationContext()).executeGet(url, paramMap);
			Logger.log("result:" + result);

			List<Recommend> datas = null;
			try {
				JSONObject jsonObject = JSON.parseObject(result);
				// A "ret" other than "0" leaves datas null. A missing "ret" or unparsable result
				// throws, which the catch also turns into null.
				if ("0".equals(jsonObject.get("ret").toString())){
					mTotalCount = jsonObject.getIntValue("size");
					datas = JSON.parseArray(jsonObject.get("data").toString(), Recommend.class);
				}
			} catch (Exception e) {
				Logger.log("解析json异常："+e.getMessage() + Logger.getLineInfo());
			}
			return datas;
		}

		@Override
		protected void onPostExecute(List<Recommend> datas) {
			// When the fragment is no longer attached, the result is dropped without touching
			// views.
			if (!isAdded()) {
				return;
			}
			
			loadingNextPage = false;
			pullToRefreshListView.onRefreshComplete();
			// Null means the request or parse failed and shows a clickable retry footer; an empty
			// page changes no row, leaves pageId unchanged and hides the footer, so a scroll asks
			// for that page again.
			if (datas == null || datas.size() == 0) {
				if (datas == null) {
					showFooterView(FooterView.NO_DATA);
				} else {
					showFooterView(FooterView.HIDE_ALL);
				}
				return;
			}
			showFooterView(FooterView.HIDE_ALL);
			
			// Page 1 means a fresh load, so the old rows are cleared before the new ones are
			// appended.
			if (pageId == 1) {
				recommendDatalist.clear();
			}
			pageId +=1;
			recommendDatalist.addAll(datas);
			mRecommendAdapter.notifyDataSetChanged();
		}
	}
	
	private void showFooterView(FooterView footerview) {
		// Each state sets the clickability, the text and the spinner visibility. HIDE_ALL also
		// hides the whole footer.
		mListView.setFooterDividersEnabled(false);
		mFooterViewLoading.setVisibility(View.VISIBLE);
		if (footerview == FooterView.MORE) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("点击载入更多...");
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
		} else if (footerview == FooterView.LOADING) {
			mFooterViewLoading.setClickable(false);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.VISIBLE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("努力加载中...");
		} else if (footerview == FooterView.NO_CONNECTION) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("网络状态不佳,点击重新载入");
		} else if (footerview == FooterView.NO_DATA) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.VISIBLE);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			((TextView) mFooterViewLoading.findViewById(R.id.property_loading)).setText("获取数据失败");
		} else if (footerview == FooterView.HIDE_ALL) {
			mFooterViewLoading.setClickable(true);
			mFooterViewLoading.findViewById(R.id.property_footer_loading).setVisibility(View.GONE);
			mFooterViewLoading.findViewById(R.id.property_loading).setVisibility(View.GONE);
			mFooterViewLoading.setVisibility(View.GONE);
		} 
	}
	
	private static enum FooterView {
		MORE, LOADING, NO_CONNECTION, HIDE_ALL, NO_DATA
	};
	
	/**
	 * 从map集合拼接URL请求参数串，以"&"开头；应用上下文为空时返回null
	 * @param paramMap
	 */
	private String encryptGetParams(HashMap<String, String> paramMap) throws NoSuchAlgorithmException {
		// Adds device, version and deviceId to the caller's map, so the map passed in is changed.
		paramMap.put("device", "android");
		MyApplication app = (MyApplication) MyApplication.getMyApplicationContext();
		// With no application context, null is returned before any parameter is read.
		if (app == null) {
			return null;
		}
		paramMap.put("version", app.getVersion());
		paramMap.put("deviceId",app.getDeviceId_2());
		StringBuffer sb = new StringBuffer();
		sb.append("&");
		List<String> values = new ArrayList<String>();
		if (paramMap != null) {
			// Builds "&key=value&" pairs in HashMap iteration order. For example, {appid=5,
			// device=android} may give "&appid=5&device=android&", trailing "&" included.
			Iterator<String> sIterator = paramMap.keySet().iterator();
			while (sIterator.hasNext()) {
				String key = sIterator.next();
				String value = paramMap.get(key);
				if (value == null || value.trim().equals("")) {
					// Removing through the iterator avoids a ConcurrentModificationException.
					// Pairs whose value is null or blank are left out of the string and out of the
					// map.
					sIterator.remove();
					paramMap.remove(key);
				} else {
					// Only spaces are escaped; every other character is appended unchanged.
					value = value.replaceAll(" ", "%20");
					sb.append(key).append("=").append(value).append("&");
					values.add(value);
				}
			}
		}
		Collections.sort(values);

		return sb.toString();
	}
}
