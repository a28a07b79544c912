/*
 * Hosts the download tab: it builds a DownloadAlbumListFragment with its play button hidden, hands
 * it this tab's child FragmentManager, registers it with the DownloadHandler singleton as a
 * download listener, and pushes it into download_layout. onDestroy removes that registration, so
 * the handler holds the listener only while this tab lives.
 */
package com.ximalaya.subting.android.fragment.tab;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.download.DownloadAlbumListFragment;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;

/**
 * "下载听" tab：子回退栈的根是已下载专辑列表，专辑的声音列表推入同一个容器 download_layout
 */
public class AppTabBFragment extends BaseFragment {

	/**
	 * Kept so onDestroy can unregister the same instance that onActivityCreated registered.
	 */
	private DownloadAlbumListFragment mDownloadAlbumListFragment;

	public AppTabBFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_tab_download, container, false);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mDownloadAlbumListFragment = new DownloadAlbumListFragment();
		Bundle bundle = new Bundle();
		// The key string must match the one DownloadAlbumListFragment looks up in its arguments.
		bundle.putBoolean("isHidePlayButton", true);
		mDownloadAlbumListFragment.setArguments(bundle);
		// 专辑列表用它把声音列表推入本 tab 的子回退栈
		mDownloadAlbumListFragment.manager = getChildFragmentManager();
		// 下载完成或删除时专辑列表重新加载
		DownloadHandler.getInstance(mCon).addDownloadListeners(mDownloadAlbumListFragment);
		// 根页面也进回退栈（数量为 1），MainTabActivity.onBack 只在数量大于 1 时出栈
		pushFragments(mDownloadAlbumListFragment, getChildFragmentManager(), R.id.download_layout);
	}

	@Override
	public void onDestroy() {
		// 退出时 DownloadHandler 可能已释放，不为移除监听再建一个
		if (DownloadHandler.getCurrentInstance() != null) {
			DownloadHandler.getCurrentInstance().removeDownloadListeners(mDownloadAlbumListFragment);
		}
		super.onDestroy();
	}
}
