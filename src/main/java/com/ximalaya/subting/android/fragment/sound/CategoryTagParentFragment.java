/*
 * Shows a grid of category covers loaded from the server for the current AppDataModelManage id,
 * and falls back to a JSON copy cached in shared preferences when there is no network or the
 * response is not accepted. onActivityCreated finds the views, wires the listeners and then starts
 * the load. The categoryModel field is the state they share: both load paths replace it, and the
 * grid adapter and the click handler read from it. Tapping a cover fetches page 1 of that
 * category, then opens either a tag child fragment or an album list, depending on which part of
 * the reply is present.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.search.WordAssociatedFragment;
import com.ximalaya.subting.android.http.HttpCallback;
import com.ximalaya.subting.android.http.HttpUtilNew;
import com.ximalaya.subting.android.model.category.Category;
import com.ximalaya.subting.android.model.category.CategoryChlidModel;
import com.ximalaya.subting.android.model.category.CategoryModel;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;

import java.util.HashMap;
import java.util.Map;

//分类标签的父Fragment
public class CategoryTagParentFragment extends BaseActivityLikeFragment
		implements LocalMediaService.OnPlayServiceUpdateListener {
	/**
	 * Loading indicator made visible when a load starts and hidden in onPostExecute, or hidden at
	 * once when there is no network.
	 */
	private RelativeLayout onRefresh;
	private GridView mGridView;
	private TextView topTV;
	/**
	 * Reload panel, shown only when no network data could be used and nothing is cached.
	 */
	private RelativeLayout noNetLayout;
	private Button reloadButton;
	private ImageView serachBtn;
	private ProgressDialog mProgressDialog;
	private GridViewAdapter mAdapter;
	/**
	 * Parsed category list read by the adapter and the grid click handler; it stays null until a
	 * load or a cache read succeeds.
	 */
	private CategoryModel categoryModel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_category_in_parent, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The order matters: initListener uses views found by initUi, and initData starts a load
		// that touches onRefresh and mGridView.
		initUi();
		initListener();
		initData();
	}

	private void initUi() {
		onRefresh = (RelativeLayout) findViewById(R.id.onRefresh);
		topTV = (TextView) findViewById(R.id.top_tv);
		topTV.setText(AppDataModelManage.getInstance().getTitle());
		noNetLayout = (RelativeLayout) findViewById(R.id.no_net_layout);
		reloadButton = (Button) findViewById(R.id.reload_button);
		mGridView = (GridView) findViewById(R.id.tag_gridview);
		serachBtn = (ImageView) findViewById(R.id.search_img);
		String packageName = getActivity().getPackageName();
		serachBtn.setImageResource(R.drawable.search_button_selector_for_maintab);
		// The search button is shown only when the app runs under this one package name; under any
		// other package it is hidden.
		if (packageName != null && "com.ting.ximalaya.tingba.android".equals(packageName)) {
			serachBtn.setVisibility(View.VISIBLE);
			return;
		}
		serachBtn.setVisibility(View.GONE);
	}

	private void initListener() {
		serachBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				startFragment(WordAssociatedFragment.class, bundle);
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes categoryModel.list directly, because the adapter count
				// equals the list size.
				Category category = categoryModel.list.get(position);
				if (category != null) {
					loadChlidDataListData(category);
				}
			}
		});
		reloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadDataListData();
			}
		});
	}

	private void initData() {
		loadDataListData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registers for play updates while resumed; onPause removes the registration again.
		if (LocalMediaService.getInstance() != null) {
			LocalMediaService.getInstance()
					.setOnPlayServiceUpdateListener(this);
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (LocalMediaService.getInstance() != null) {
			LocalMediaService.getInstance().removeOnPlayServiceUpdateListener(
					this);
		}
	}

	private void loadDataListData() {
		onRefresh.setVisibility(View.VISIBLE);
		if (ToolUtil.isConnectToNetwork(getActivity())) {
			// The request and parsing run in doInBackground, and the views are updated in
			// onPostExecute on the UI thread.
			new AsyncTask<Void, Void, CategoryModel>() {

				@Override
				protected void onPreExecute() {
					showReloadLayout(false);
				}

				@Override
				protected CategoryModel doInBackground(Void... params) {
					// The URL is the base address followed by the current id from
					// AppDataModelManage.
					String url = AppConstants.SERVER_NET_ADDRESS_NALI
							+ AppDataModelManage.getInstance().getId();
					HttpUtil mNetUtils = new HttpUtil(MyApplication.getMyApplicationContext());
					Map<String, String> para = new HashMap<String, String>();
					String json = mNetUtils.executeGet(url, para);
					Logger.log("result:" + json);
					CategoryModel newCategory = null;
					try {
						JSONObject jsonObject = JSON.parseObject(json);
						// Only a reply whose ret is "0" is parsed and cached, so the cache only
						// ever holds an accepted reply; any parse exception leaves newCategory
						// null.
						if ("0".equals(jsonObject.getString("ret"))) {
							newCategory = JSON.parseObject(json,
									CategoryModel.class);
							saveLocalData(json);
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage()
								+ Logger.getLineInfo());
					}
					return newCategory;
				}

				@Override
				protected void onPostExecute(CategoryModel result) {
					// The result may arrive after the fragment has been detached, so views are
					// touched only while it is added.
					if (CategoryTagParentFragment.this.isAdded()) {
						onRefresh.setVisibility(View.GONE);
						if (result != null) {
							showReloadLayout(false);
							categoryModel = result;
							// The adapter is created on the first successful load; later loads
							// only notify it, since it reads categoryModel on each call.
							if (mAdapter == null) {
								mAdapter = new GridViewAdapter();
								mGridView.setAdapter(mAdapter);
							} else {
								mAdapter.notifyDataSetChanged();
							}
						} else {
							// fall back to the cached category list
							readLocalData();
						}
					}
				}
			}.execute();
		} else {
			// Offline: no request is made and the cached copy is used straight away.
			onRefresh.setVisibility(View.GONE);
			readLocalData();
		}
	}

	/**
	 * A single preferences key holds the latest accepted raw reply; each save overwrites it.
	 */
	private void saveLocalData(String json) {
		SharedPreferencesUtil.getInstance(getActivity()).saveString(
				"LocalData", json);
	}

	private void readLocalData() {
		String json = SharedPreferencesUtil.getInstance(getActivity())
				.getString("LocalData");
		// An empty string means nothing is cached, which leads to the reload panel and a toast.
		if (!"".equals(json)) {
			try {
				JSONObject jsonObject = JSON.parseObject(json);
				if ("0".equals(jsonObject.getString("ret"))) {
					categoryModel = JSON.parseObject(json,
							CategoryModel.class);
					saveLocalData(json);
				}
			} catch (Exception e) {
				Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
			}
			// The grid is bound even if parsing failed; categoryModel then keeps its previous
			// value, and a null model yields zero items.
			showReloadLayout(false);
			if (mAdapter == null) {
				mAdapter = new GridViewAdapter();
				mGridView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			showReloadLayout(true);
			Toast.makeText(getActivity(),
					"亲，请检查网络是否连接，再重试", Toast.LENGTH_LONG)
					.show();
		}
	}

	private void showReloadLayout(boolean flag) {
		if (flag) {
			noNetLayout.setVisibility(View.VISIBLE);
		} else {
			noNetLayout.setVisibility(View.GONE);
		}
	}

	private boolean moreDataAvailable() {
		return false;
	}

	@Override
	public void onSoundChanged(int index) {

	}

	@Override
	public void onPlayCanceled() {
	}

	@Override
	public void onSoundInfoChanged(int index, SoundInfo info) {

	}

	/**
	 * The spinner dialog is created lazily and reused for every child-category request.
	 */
	private ProgressDialog getProgressDialog() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		return mProgressDialog;
	}

	private class GridViewAdapter extends BaseAdapter {
		/**
		 * Spacing in dp used to compute the cell size.
		 */
		private int margin = 10;

		@Override
		public int getCount() {
			// A null model gives an empty grid rather than an exception.
			return categoryModel != null ? categoryModel.list.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// The click handler reads categoryModel.list itself, so getItem and getItemId are not
			// needed by this fragment.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_category, parent, false);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.image);
				holder.main_container = (RelativeLayout) convertView
						.findViewById(R.id.main_container);

				ViewGroup.LayoutParams layoutParams = holder.imageView.getLayoutParams();
				// Three square columns with four gaps: on a 1080 px wide screen where dp2px(10)
				// returns 30, the width is (1080 - 4 * 30) / 3 = 320 px.
				int width = (ToolUtil.getScreenWidth(getActivity()) - 4
						* ToolUtil.dp2px(getActivity(), margin)) / 3;
				layoutParams.width = width;
				layoutParams.height = layoutParams.width;
				holder.imageView.setLayoutParams(layoutParams);

				ViewGroup.LayoutParams containerLayoutParams = holder.main_container
						.getLayoutParams();
				containerLayoutParams.width = width;
				containerLayoutParams.height = containerLayoutParams.width;
				holder.main_container.setLayoutParams(containerLayoutParams);

				// Sizing happens only when a cell is inflated; recycled cells keep the size they
				// were given.
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Category category = categoryModel.list.get(position);
			// Clears any background drawable before the cover image for this position is
			// requested.
			holder.imageView.setBackgroundDrawable(null);
			ImageManager2.from(getActivity()).displayImage(holder.imageView,
					category.cover, -1, true);

			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
			RelativeLayout main_container;
		}
	}

	/**
	 * Requests the first page of one category: base address + id + "/category/" + category_id, so
	 * category_id 5 ends in "/category/5".
	 */
	private void loadChlidDataListData(final Category c) {
		String url = AppConstants.SERVER_NET_ADDRESS_NALI
				+ AppDataModelManage.getInstance().getId() + "/category/"
				+ c.category_id;
		RequestParams params = new RequestParams();
		params.put("page_id", "1");

		HttpUtilNew.getInstance().get(url, params, new HttpCallback() {
			@Override
			public void onStart() {
				// The dialog and the toast need the activity, so they are shown and dismissed only
				// while the fragment is added.
				if (isAdded()) {
					// getProgressDialog needs the activity, which is why it is only called while
					// the fragment is added.
					getProgressDialog().setMessage("正在载入数据...");
					getProgressDialog().show();
				}
			}

			@Override
			public void onSuccess(String json) {
				// An empty body or a detached fragment ends the callback with no toast and no
				// navigation.
				if (TextUtils.isEmpty(json) || !isAdded()) {
					return;
				}
				CategoryChlidModel newCategory = null;
				try {
					JSONObject jsonObject = JSON.parseObject(json);
					// get("ret").toString() throws when ret is missing; the catch below then
					// leaves newCategory null.
					if ("0".equals(jsonObject.get("ret").toString())) {
						newCategory = JSON.parseObject(json,
								CategoryChlidModel.class);
					}
				} catch (Exception e) {
					Logger.log("解析json异常：" + e.getMessage()
							+ Logger.getLineInfo());
				}
				// A null model is passed on so that toChlid can report it to the user.
				toChlid(newCategory, c);
			}

			@Override
			public void onNetError(int errorCode, String message) {
				if (isAdded()) {
					// Shown only while added, because the toast needs the fragment's activity.
					Toast.makeText(CategoryTagParentFragment.this.getActivity(),
							"无网络连接", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFinish() {
				if (isAdded()) {
					// The dialog is dismissed only while the fragment is added.
					getProgressDialog().dismiss();
				}
			}
		});
	}

	/**
	 * Chooses the next screen: if tags is non-null it opens the tag child fragment with the whole
	 * model; otherwise, if albums has items, it opens the album list with isTag false; if neither
	 * holds, nothing happens.
	 */
	private void toChlid(CategoryChlidModel result, Category c) {
		// A null result means the reply failed to parse or its ret was not "0".
		if (result == null) {
			Toast.makeText(getActivity(), "无网络数据", Toast.LENGTH_SHORT).show();
			return;
		}
		if (result.tags != null) {
			Bundle bundle = new Bundle();
			bundle.putString("title", c.title);
			bundle.putInt("category", c.category_id);
			// The child fragment gets the category title, its id and the full parsed model through
			// the bundle.
			bundle.putSerializable("CategoryChlidModel", result);
			startFragment(CategoryTagChlidFragment.class, bundle);
		} else if (result.albums != null && result.albums.list.size() > 0) {
			Bundle bundle = new Bundle();
			bundle.putString("title", c.title);
			bundle.putInt("category", c.category_id);
			bundle.putBoolean("isTag", false);
			bundle.putSerializable("HotAlbumMode",
					result.albums);
			startFragment(AlbumListFragment.class, bundle);
		}

	}

}
