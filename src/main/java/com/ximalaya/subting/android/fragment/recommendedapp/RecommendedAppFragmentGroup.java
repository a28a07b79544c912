/*
 * "Recommended" tab container. Once the activity is created, it pushes the recommended-app list,
 * with type "recommend", as the root of its own child fragment stack inside
 * R.id.recommended_app_layout.
 */
package com.ximalaya.subting.android.fragment.recommendedapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;

/**
 * "推荐" tab：子回退栈的根是推荐应用列表
 */
public class RecommendedAppFragmentGroup extends BaseFragment {

	public RecommendedAppFragmentGroup() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_recommended_app_group, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		RecommendAppListFragment fragment = new RecommendAppListFragment();
		Bundle bundle = new Bundle();
		// 推荐应用接口的 name 参数
		bundle.putString("type", "recommend");
		fragment.setArguments(bundle);
		// The child fragment manager keeps this tab's back stack apart from the activity's.
		pushFragments(fragment, getChildFragmentManager(), R.id.recommended_app_layout);
	}
}
