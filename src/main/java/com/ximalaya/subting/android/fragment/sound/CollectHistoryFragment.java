/*
 * "Collect/history" tab. Both child pages are added once into the same container, and the two top
 * buttons switch between them by show and hide, so each keeps its state. mCurrentFragment tracks
 * the visible page so that onResume of this tab, and each switch, can call onResume on it to
 * refresh its content.
 */
package com.ximalaya.subting.android.fragment.sound;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;

/**
 * "收藏历史" tab：顶部"收藏"/"历史"两个按钮，在同一容器里切换收藏的专辑和播放历史
 */
public class CollectHistoryFragment extends BaseFragment implements View.OnClickListener {

	private TextView collectButton;
	private TextView historyButton;
	/**
	 * Both pages are created once per activity creation and reused for every switch.
	 */
	private CollectFragment mCollectFragment;
	private HistoryFragment mHistoryFragment;
	/**
	 * 当前显示的页面
	 */
	private BaseFragment mCurrentFragment;

	public CollectHistoryFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_collect_history, container, false);
		collectButton = (TextView) fragmentBaseContainerView.findViewById(R.id.collect_btn);
		historyButton = (TextView) fragmentBaseContainerView.findViewById(R.id.history_btn);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		collectButton.setOnClickListener(this);
		historyButton.setOnClickListener(this);
		// 两页都不进回退栈，返回键仍由 MainTabActivity 弹出退出对话框
		mCollectFragment = new CollectFragment();
		mHistoryFragment = new HistoryFragment();
		// Both are added up front with history hidden. Switching then only changes visibility and
		// never recreates a page.
		getChildFragmentManager().beginTransaction()
				.add(R.id.collect_history_layout, mCollectFragment)
				.add(R.id.collect_history_layout, mHistoryFragment)
				.hide(mHistoryFragment)
				.commitAllowingStateLoss();
		mCurrentFragment = mCollectFragment;
		setButtonSelected(collectButton, true);
		setButtonSelected(historyButton, false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.collect_btn:
			showPage(mCollectFragment, mHistoryFragment);
			setButtonSelected(collectButton, true);
			setButtonSelected(historyButton, false);
			break;
		case R.id.history_btn:
			showPage(mHistoryFragment, mCollectFragment);
			setButtonSelected(collectButton, false);
			setButtonSelected(historyButton, true);
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// MainTabActivity 切回本 tab 时只调用本页的 onResume，转给当前显示的页面，
		// 收藏和历史都在 onResume 里刷新
		if (mCurrentFragment != null && mCurrentFragment.isResumed()) {
			mCurrentFragment.onResume();
		}
	}

	private void showPage(BaseFragment show, BaseFragment hide) {
		getChildFragmentManager().beginTransaction()
				.show(show)
				.hide(hide)
				.commitAllowingStateLoss();
		mCurrentFragment = show;
		// Hiding and showing does not call lifecycle methods, so the shown page is refreshed by
		// hand.
		show.onResume();
	}

	private void setButtonSelected(TextView button, boolean selected) {
		if (selected) {
			// Selected buttons swap the colours: white background with bar-coloured text.
			// Unselected buttons use the reverse.
			button.setBackgroundResource(R.color.white);
			button.setTextColor(getResources().getColor(R.color.top_bar_bg));
		} else {
			button.setBackgroundResource(R.color.top_bar_bg);
			button.setTextColor(getResources().getColor(R.color.white));
		}
	}
}
