/*
 * Hosts the online tab: it inflates fra_tab_online and, once the activity exists, pushes a
 * CategoryTagParentFragment into tab_online_layout through this fragment's child FragmentManager,
 * so pages opened inside the tab stack up in the tab's own back stack.
 */
package com.ximalaya.subting.android.fragment.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.sound.CategoryTagParentFragment;

/**
 * "在线听" tab：子回退栈的根是分类首页
 */
public class AppTabAFragment extends BaseFragment {

	public AppTabAFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The view is stored in the BaseFragment field as well as returned; passing false leaves
		// attaching it to the container to the fragment manager.
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_tab_online, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// 根页面也进回退栈（数量为 1），MainTabActivity.onBack 只在数量大于 1 时出栈
		pushFragments(new CategoryTagParentFragment(), getChildFragmentManager(), R.id.tab_online_layout);
	}
}
