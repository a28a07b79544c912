/*
 * Shows one category's tags in a grid, with "全部" prepended to the tags from the CategoryChlidModel
 * argument. Tapping a tag opens AlbumListFragment with the tag text as title, the same category
 * number and isTag set.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.fragment.BaseActivityLikeFragment;
import com.ximalaya.subting.android.model.category.CategoryChlidModel;

import java.util.ArrayList;
import java.util.List;

//分类标签的子Fragment：列出一个分类的标签，第一个是"全部"
public class CategoryTagChlidFragment extends BaseActivityLikeFragment {
	private GridView mGridView;
	private String title;
	/**
	 * Passed through unchanged to the album list, so it knows which category the tag belongs to.
	 */
	private int category;
	private List<String> tags = new ArrayList<String>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(
				R.layout.fra_category_tag_chlid, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getParentData();
		((MainTabActivity) getActivity()).updateButtomLayoutOhter();
		initUi();
		initListener();
	}

	private void getParentData() {
		title = getArguments().getString("title");
		category = getArguments().getInt("category");
		CategoryChlidModel model = (CategoryChlidModel) getArguments()
				.getSerializable("CategoryChlidModel");
		// AlbumListFragment 把"全部"请求为 all，即这个分类的所有专辑
		tags.add("全部");
		// Requires a CategoryChlidModel argument with a non-null tags list; otherwise this throws.
		tags.addAll(model.tags);
	}

	private void initUi() {
		setTitleText(title);
		mGridView = (GridView) findViewById(R.id.tag_gridview);
		mGridView.setAdapter(new ArrayAdapter<String>(getActivity(),
				R.layout.item_category_tag, R.id.tag_name, tags));
	}

	private void initListener() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Bundle bundle = new Bundle();
				// The tapped tag's text is both the page title and the tag requested. Position 0
				// sends "全部".
				bundle.putString("title", tags.get(position));
				bundle.putInt("category", category);
				bundle.putBoolean("isTag", true);
				startFragment(AlbumListFragment.class, bundle);
			}
		});
	}
}
