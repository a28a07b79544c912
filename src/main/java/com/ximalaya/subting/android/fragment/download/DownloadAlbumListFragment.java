/*
 * Shows the finished downloads grouped by album and reloads them from DownloadHandler on a
 * background AsyncTask. A reload runs whenever the fragment resumes, when the adapter reports a
 * removal, or when the handler reports a task completed or deleted. onCreateView must run before
 * onActivityCreated, because it builds the list, header and adapter that the listeners are
 * attached to. Both the adapter and every reload share downloadTaskList, which is cleared and
 * refilled in place rather than replaced. Tapping an album pushes a per-album sound list, and the
 * header button opens a batch menu whose clear action deletes all downloads in the background.
 */
package com.ximalaya.subting.android.fragment.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.adapter.SoundsDownloadAdapter;
import com.ximalaya.subting.android.adapter.SoundsDownloadForAlbumAdapter;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.view.bounceview.BounceListView;

import java.util.ArrayList;
import java.util.List;

public class DownloadAlbumListFragment extends BaseFragment implements SoundsDownloadAdapter.DelDownloadListener, DownloadHandler.DownloadSoundsListener{
	
	public Context mAppContext;
	public Activity mActivity;
	private RelativeLayout download_action;
	/**
	 * This single instance is handed to the adapter, so every update clears and refills it instead
	 * of assigning a new list.
	 */
	private List<DownloadTask> downloadTaskList = new ArrayList<DownloadTask>();
	private SoundsDownloadForAlbumAdapter soundsDownloadAdapter;
	
	private ImageView emptyView;
	public FragmentManager manager;
	//one key 
	private ImageView img_batchMake;
	/**
	 * Holds the labels last built by getItem; the menu's click handler maps its `which` index back
	 * to a label through this array.
	 */
	private String[] itemArray;
	/**
	 * These labels double as action keys: the menu handler picks a branch by comparing the chosen
	 * label with equals.
	 */
	private final String OneKeyClear = "一键清空";
	private final String OneKeyPause = "全部暂停";
	private final String OneKeyGoOn = "全部继续";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		//判断是否需要隐藏播放button
		if (getArguments().getBoolean("isHidePlayButton")){
			hidePlayButton();
		}
		
		Logger.log("DownloadAlbumListFragment onCreateView");
		
		mActivity = getActivity();
		mAppContext=mActivity.getApplicationContext();
		fragmentBaseContainerView = inflater.inflate(R.layout.downloadlist_layout, container,false);
		mListView = (BounceListView) fragmentBaseContainerView.findViewById(R.id.downloadsounds_list);
		soundsDownloadAdapter = new SoundsDownloadForAlbumAdapter(getActivity(),downloadTaskList);
		
		
		View headerView = LayoutInflater.from(mAppContext).inflate(R.layout.download_list_header, mListView, false);
		download_action = (RelativeLayout) headerView.findViewById(R.id.download_action);
		img_batchMake = (ImageView) headerView.findViewById(R.id.img_batchMake);
		// The header takes list position 0, so every album row's position is one higher than its
		// index in the adapter's data.
		mListView.addHeaderView(headerView);
		mListView.setAdapter(soundsDownloadAdapter);
		
		emptyView=(ImageView) fragmentBaseContainerView.findViewById(R.id.empty_view);
		// The list is still empty here, so the empty view shows until the first reload fills it.
		showEmptyView();
		return fragmentBaseContainerView;
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// Position 0 is the header and opens nothing; for example, tapping the first album
				// (position 1) reads mapKey.get(0).
				if(index==0)return;
				long downloadAlbumId = soundsDownloadAdapter.mapKey.get(index-1);
				pushFragments(new DownloadSoundsListForAlbumFragment(downloadAlbumId, "albumId", true, DownloadAlbumListFragment.this));
			}
			
		});
		img_batchMake.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				
				new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need))
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
							dialog.cancel();
						}
					}
				})
				.setItems(getItem(), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// `which` indexes the array that getItem stored while this dialog was
						// being built.
						String item = itemArray[which];
						if (item.equals(OneKeyClear)) {
							new AlertDialog.Builder(mActivity).setTitle(getString(R.string.select_need))
							.setMessage("是否确定清空所有声音?")
							.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (dialog != null) {
										dialog.dismiss();
										dialog.cancel();
									}
								}
							})
							.setPositiveButton("确定",new DialogInterface.OnClickListener() {
													
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									// Deleting every task runs off the UI thread, and the progress
									// dialog stays up until it finishes.
									new AsyncTask<Void, Void, Boolean>(){

										ProgressDialog pd=null;
										
										@Override
										protected void onPreExecute() {
											super.onPreExecute();
											pd = new ProgressDialog(mActivity);
											pd.show();
									        // Consuming every key, including Back, together with
									        // disabling outside touches keeps the user from
									        // dismissing the dialog mid-deletion.
									        pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
									            @Override
									            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
									                return true;
									            }
									        });
									        pd.setCanceledOnTouchOutside(false);
									        pd.setMessage("正在清除下载列表，请等待...");
											// The playlist is told on the UI thread before the
											// background deletion starts, so it is prepared ahead
											// of the files going away.
											PlayListControl.getPlayListManager().doBeforeDelAllDownload();
										}

										@Override
										protected Boolean doInBackground(Void... aParams) {
											DownloadHandler.getInstance(mAppContext).delAllDownloadTask();
											return true;
										}
										
										@Override
										protected void onPostExecute(Boolean result) {
											super.onPostExecute(result);

											if (pd!=null) {
												pd.cancel();
												pd=null;
											}
											// doInBackground always returns true, so after a clear
											// the local list is emptied to match and the batch
											// header is removed with GONE.
											if (result) {
												if(soundsDownloadAdapter!=null){
													downloadTaskList.clear();
													soundsDownloadAdapter.setList(downloadTaskList);
													soundsDownloadAdapter.notifyDataSetChanged();
												}
												//清空 隐藏
												download_action.setVisibility(View.GONE);
											}
											showEmptyView();
										}
									}.execute();
								}
							}).create().show();

						} else if (item.equals(OneKeyPause)) {
							DownloadHandler.getInstance(mAppContext).pauseAllDownload();
						} else if (item.equals(OneKeyGoOn)) {
							DownloadHandler.getInstance(mAppContext).resumeAllIncomplete();
						}
						
					}
					
				}).create().show();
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
	 * The empty view is visible exactly when the shared list has no entries, whatever the cause.
	 */
	private void showEmptyView(){
		if (downloadTaskList.size()==0) {
			emptyView.setVisibility(View.VISIBLE);
		}else{
			emptyView.setVisibility(View.GONE);
		}
		
	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up downloads that finished or were removed while another
		// screen was shown.
		new DoGetDownloadList().execute();
	}
	/**
	 * Fetches the finished tasks on a worker thread, then copies them into the shared list and
	 * refreshes the adapter on the UI thread.
	 */
	class DoGetDownloadList extends AsyncTask<Void, Void, List<DownloadTask>>{

		@Override
		protected List<DownloadTask> doInBackground(Void... params) {
			return DownloadHandler.getInstance(mAppContext).getFinishedTasks();
		}
		
		/*
		 * 当list结果为空的时候不显示 一键清空按钮
		 * 当list结果不为空的时候显示一键清空按钮
		 * 
		 */
		@Override
		protected void onPostExecute(List<DownloadTask> result) {
			
			// The task can finish after the fragment is detached, so view and adapter updates are
			// skipped then; showEmptyView still runs.
			if(isAdded()){
				// A null result hides the header but leaves the previous list in place; INVISIBLE
				// keeps the header's space, unlike the GONE used after a clear.
				if (result == null) {
					download_action.setVisibility(View.INVISIBLE);
				} else {
					if (result.size() == 0) {
						download_action.setVisibility(View.INVISIBLE);
					}else {
						download_action.setVisibility(View.VISIBLE);
					}
					downloadTaskList.clear();
					downloadTaskList.addAll(result);
					soundsDownloadAdapter.setList(downloadTaskList);
					soundsDownloadAdapter.notifyDataSetChanged();
				}
			}
			showEmptyView();
			
		}
	}

	/**
	 * Builds the batch menu labels and caches them in the field so the click handler can resolve
	 * indexes.
	 */
	private String[] getItem(){
		String [] itemArray = {OneKeyClear};
		this.itemArray = itemArray;
		return itemArray;
	
	}

	public void delSound(long trackId) {
		
	}

	// fragmentPush
	public void pushFragments(Fragment fragment) {
		// The pushed fragment is added over download_layout and put on the back stack, so Back
		// returns to this list; commitAllowingStateLoss lets the commit go through even after the
		// state has been saved.
		FragmentTransaction mFragmentTransaction = manager.beginTransaction();
		mFragmentTransaction.add(R.id.download_layout, fragment);	
		mFragmentTransaction.addToBackStack(null);
		mFragmentTransaction.commitAllowingStateLoss();
	}
	@Override
	public void remove() {
		// Called after the adapter removes an entry; the list is reread from the handler rather
		// than edited locally.
		new DoGetDownloadList().execute();
	}
	@Override
	public void updateDownloadInfo(int countIncompleteDownload) {
		
	}
	/**
	 * 任务完成时回调
	 */
	@Override
	public void onTaskComplete() {
		
		// These callbacks may arrive on another thread and after detach, so they bail out early
		// and start the reload task via runOnUiThread, since AsyncTask results are delivered to
		// the UI thread.
		if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new DoGetDownloadList().execute();
			}
		});
	}
	/**
	 * 任务删除时回调
	 */
	@Override
	public void onTaskDelete() {
		
		// Mirrors onTaskComplete: a deletion reported by the handler triggers the same guarded
		// reload.
		if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new DoGetDownloadList().execute();
			}
		});
	}
	
}
