/*
 * Lists one album's downloads: unfinished tasks first, then finished ones. Both come from
 * DownloadHandler's sorted lists, filtered by albumId into soundList, which the adapter shares.
 * While the page is resumed, this fragment's Handler is registered with DownloadHandler and
 * repaints or reloads the list on progress messages. Item taps play, pause, resume or start a task
 * by its status. After a delete, the adapter calls remove(), which reloads the list and passes the
 * event on to the listener given at construction.
 */
package com.ximalaya.subting.android.fragment.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.download.PercentUpdatePacket;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.ModelHelper;
import com.ximalaya.subting.android.util.PlaylistFromDownload;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个专辑的下载声音：正在下载的在前（带实时进度），已完成的在后。
 * 点已完成的播放本专辑的已下载声音，点未完成的暂停或继续，删除后通知专辑列表重新加载
 */
@SuppressLint("HandlerLeak")
public class DownloadSoundsListForAlbumFragment extends BaseFragment implements SoundsDownloadAdapter.DelDownloadListener {

	private long albumId;
	/**
	 * Set only by the four-argument constructor. A page recreated through the no-argument
	 * constructor has none, hence the null check in remove().
	 */
	private SoundsDownloadAdapter.DelDownloadListener mDelDownloadListener;
	/**
	 * The same list object is handed to the adapter, so clearing and refilling it here changes
	 * what the adapter shows once it is notified.
	 */
	private List<DownloadTask> soundList = new ArrayList<DownloadTask>();
	private SoundsDownloadAdapter soundsDownloadAdapter;

	/**
	 * DownloadHandler 发来的界面更新：进度包只带 trackId 和进度，列表包带着新的下载列表
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Messages can arrive after the fragment is detached. Touching the adapter or
			// DownloadHandler then would act on a dead page.
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			// These four message codes are handled the same way.
			case 2147422211:
			case 2147422212:
			case 2147422213:
			case 2147422214:
				PercentUpdatePacket packet = (PercentUpdatePacket) msg.obj;
				if (packet.downloadList != null) {
					// 完成或列表变化，重新取本专辑的声音
					loadSoundList();
				} else {
					// 列表里就是正在下载的任务本身，进度已在其中，只需重画；
					// 不能用包里的旧进度写回，否则下载线程会把下完的文件当作不完整删掉重下
					for (DownloadTask task : soundList) {
						// Repaints only when the updated track belongs to this album.
						if (task.trackId == packet.trackId) {
							soundsDownloadAdapter.notifyDataSetChanged();
							break;
						}
					}
				}
				break;
			}
		}
	};

	/**
	 * A no-argument constructor is needed to recreate the fragment. Its arguments survive, but the
	 * listener does not.
	 */
	public DownloadSoundsListForAlbumFragment() {
		super();
	}

	/**
	 * @param albumId 专辑 id，以 key 为键放进 arguments（调用方用 "albumId"）
	 * @param isHidePlayButton 同 DownloadAlbumListFragment 的 "isHidePlayButton"
	 * @param listener 删除声音后通知它（专辑列表）重新加载
	 */
	public DownloadSoundsListForAlbumFragment(long albumId, String key, boolean isHidePlayButton, SoundsDownloadAdapter.DelDownloadListener listener) {
		super();
		Bundle bundle = new Bundle();
		// onCreateView reads the id back under "albumId", so callers must pass that key or albumId
		// stays 0.
		bundle.putLong(key, albumId);
		bundle.putBoolean("isHidePlayButton", isHidePlayButton);
		setArguments(bundle);
		mDelDownloadListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments().getBoolean("isHidePlayButton")) {
			hidePlayButton();
		}
		albumId = getArguments().getLong("albumId");
		fragmentBaseContainerView = inflater.inflate(R.layout.fra_download_sounds_for_album, container, false);
		mListView = (BounceListView) fragmentBaseContainerView.findViewById(R.id.download_sounds_list);
		// The adapter gets this fragment as its delete listener, so a delete calls remove() below.
		soundsDownloadAdapter = new SoundsDownloadAdapter(getActivity(), soundList, this);
		mListView.setAdapter(soundsDownloadAdapter);
		return fragmentBaseContainerView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// BaseFragment 把返回键设为关闭 Activity；这里是 tab 内的子页面，返回即出栈
		retButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Pops this page off the enclosing fragment manager's back stack instead of
				// closing the activity.
				getFragmentManager().popBackStack();
			}
		});
		loadSoundList();

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadTask task = soundList.get(position);
				// Status codes: 4 finished, 2 and 3 resumable, 1 downloading, 0 queued.
				switch (task.downloadStatus) {
				case 4:
					// 只播放本专辑已完成的声音，从本地文件播放
					PlaylistFromDownload playlist = ModelHelper.downloadlistToPlayList(task, soundList);
					// The playlist is built from soundList, and the index starts playback at the
					// tapped task.
					PlayTools.gotoPlayLocals(PlayerConstants.PLAY_FROM_LIST_DOWNLOAD, playlist.list, playlist.index, getActivity());
					break;
				case 2:
				case 3:
					DownLoadTools downLoadTools = DownLoadTools.getInstance();
					downLoadTools.resume(task);
					// The shared tool is released right after a single use.
					downLoadTools.release();
					break;
				case 1:
					// 下载线程读到 isRunning 为 false 后存为暂停并刷新列表
					DownloadHandler.getInstance(mCon).pauseDownload(task);
					break;
				case 0:
					// 排队中的任务插到队首立即下载
					DownloadHandler.getInstance(mCon).startNow(task);
					break;
				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Progress messages reach this page only between onResume and onPause. Updates that happen
		// while the page is paused are not replayed when it resumes.
		DownloadHandler.getInstance(mCon).setHandler(handler);
	}

	@Override
	public void onPause() {
		DownloadHandler.getInstance(mCon).setHandler(null);
		super.onPause();
	}

	/**
	 * 取本专辑的任务：未完成的（按下载优先级）在前，已完成的（按专辑顺序）在后
	 */
	private void loadSoundList() {
		DownloadHandler downloadHandler = DownloadHandler.getInstance(mCon);
		soundList.clear();
		// Filtering keeps DownloadHandler's order inside each group. Both groups are appended in
		// turn after the list is cleared.
		for (DownloadTask task : downloadHandler.getSortedUnfinishedDownloadList()) {
			if (task.albumId == albumId) {
				soundList.add(task);
			}
		}
		for (DownloadTask task : downloadHandler.getSortedFinishedDownloadList()) {
			if (task.albumId == albumId) {
				soundList.add(task);
			}
		}
		if (soundList.size() > 0) {
			// The title comes from the first task. An album with no downloads keeps its old title.
			setTitleText(soundList.get(0).albumName);
		}
		soundsDownloadAdapter.notifyDataSetChanged();
	}

	/**
	 * 删除一个声音后：重新加载本页，并通知专辑列表
	 */
	@Override
	public void remove() {
		loadSoundList();
		if (mDelDownloadListener != null) {
			mDelDownloadListener.remove();
		}
	}
}
