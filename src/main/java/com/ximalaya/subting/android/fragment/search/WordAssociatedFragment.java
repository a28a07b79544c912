/*
 * Search-as-you-type page. Each edit of the trimmed text either clears the results or starts a
 * background GET for the keyword. The reply's albums and sounds are merged into dataList, albums
 * first, and WordAdapter shows each entry with a type label. Tapping an album opens its sound list
 * as a new page; tapping a sound starts playback. A reply is shown only if its keyword still
 * matches the field, so late answers to earlier keystrokes are dropped.
 */
package com.ximalaya.subting.android.fragment.search;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.search.SearchAlbum;
import com.ximalaya.subting.android.model.search.SearchSound;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ModelHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 搜索：边输入边联想，列出标题含关键字的专辑（在前）和声音
 */
public class WordAssociatedFragment extends BaseActivityLikeFragment {
	private EditText mSearchEdit;
	// SearchAlbum 和 SearchSound，专辑在前
	private List<Object> dataList = new ArrayList<Object>();
	/**
	 * Reads dataList directly, so every change to the list is followed by notifyDataSetChanged.
	 */
	private WordAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_word_associated, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initUi();
		initListener();
	}

	private void initUi() {
		mSearchEdit = (EditText) findViewById(R.id.search_et);
		mListView = (ListView) findViewById(R.id.search_listview);
		mAdapter = new WordAdapter();
		mListView.setAdapter(mAdapter);
	}

	private void initListener() {
		mSearchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Surrounding spaces are ignored, so typing only spaces counts as empty.
				String word = s.toString().trim();
				if (word.length() == 0) {
					// An empty box clears the results at once without a request. A reply already
					// in flight is then dropped by the keyword check, because its word no longer
					// matches.
					dataList.clear();
					mAdapter.notifyDataSetChanged();
				} else {
					// Every edit starts its own request, and there is no cancelling or throttling.
					// Replies can finish in any order.
					loadAssociatedData(word);
				}
			}
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The list has no header, so the position indexes dataList directly.
				Object item = dataList.get(position);
				if (item instanceof SearchAlbum) {
					Bundle bundle = new Bundle();
					// The album is opened by id only; SoundInAlbumFragment loads the rest itself.
					bundle.putLong("albumId",
							ModelHelper.toAlbumModel((SearchAlbum) item).albumId);
					startFragment(SoundInAlbumFragment.class, bundle);
				} else {
					// Anything that is not an album is assumed to be a sound.
					PlayTools.gotoPlay(PlayerConstants.PLAY_FROM_LIST_SEARCH,
							ModelHelper.toSoundInfo((SearchSound) item),
							getActivity());
				}
			}
		});
	}

	private void loadAssociatedData(final String word) {
		new AsyncTask<Void, Void, List<Object>>() {

			@Override
			protected List<Object> doInBackground(Void... params) {
				// The search URL contains the id from AppDataModelManage, and the keyword travels
				// as the "kw" parameter.
				String url = AppConstants.SERVER_NET_ADDRESS_NALI
						+ AppDataModelManage.getInstance().getId() + "/search";
				Map<String, String> para = new HashMap<String, String>();
				para.put("kw", word);
				String result = new HttpUtil(getActivity()).executeGet(url, para);
				List<Object> list = null;
				if (result != null) {
					try {
						JSONObject jsonObject = JSON.parseObject(result);
						// Any ret other than "0" leaves list null, and nothing on screen changes.
						if ("0".equals(jsonObject.getString("ret"))) {
							list = new ArrayList<Object>();
							List<SearchAlbum> albums = JSON.parseArray(
									jsonObject.getString("albums"), SearchAlbum.class);
							List<SearchSound> sounds = JSON.parseArray(
									jsonObject.getString("sounds"), SearchSound.class);
							// Albums are added before sounds, which gives the display order.
							list.addAll(albums);
							list.addAll(sounds);
						}
					} catch (Exception e) {
						Logger.log("解析json异常：" + e.getMessage()
								+ Logger.getLineInfo());
						// Any exception during parsing or merging also yields null, so the current
						// results stay on screen.
						list = null;
					}
				}
				return list;
			}

			@Override
			protected void onPostExecute(List<Object> result) {
				// 回答可能晚于后来的输入，只显示仍是当前关键字的结果
				if (!isAdded() || result == null
						|| !word.equals(mSearchEdit.getText().toString().trim())) {
					return;
				}
				dataList.clear();
				dataList.addAll(result);
				mAdapter.notifyDataSetChanged();
			}
		}.execute();
	}

	private class WordAdapter extends BaseAdapter {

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
			// The position doubles as the id, since entries have no stable key.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and reused, with their two TextViews cached in the holder
			// tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.item_word_associated, parent, false);
				holder = new ViewHolder();
				holder.type = (TextView) convertView.findViewById(R.id.result_type);
				holder.title = (TextView) convertView.findViewById(R.id.result_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Object item = dataList.get(position);
			if (item instanceof SearchAlbum) {
				holder.type.setText("专辑");
				holder.title.setText(((SearchAlbum) item).title);
			} else {
				holder.type.setText("声音");
				holder.title.setText(((SearchSound) item).title);
			}
			return convertView;
		}

		class ViewHolder {
			TextView type;
			TextView title;
		}
	}
}
