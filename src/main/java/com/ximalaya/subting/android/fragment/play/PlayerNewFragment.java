/*
 * Shows the sound the play list is on and drives playback through the local media service. It
 * binds to that service and, once connected, registers itself for player and service callbacks,
 * which then keep the play button, seek bar, buffering bar and sound fields in step. Sound details
 * come from the play-list manager's details map; when a track is missing, a background task
 * fetches it, stores it in the map and draws it only if that track is still current.
 * onActivityCreated must run in order: find views, attach listeners, start the bind, then fill the
 * UI; onDestroyView undoes the bind. Side actions open the wake-up and timer screens, queue a
 * download, launch or install another app, and share the track to WeChat or QQ with content
 * fetched from the server.
 */
package com.ximalaya.subting.android.fragment.play;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXMusicObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.play.PlayerSoundsDetailAct;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.sound.SoundInAlbumFragment;
import com.ximalaya.subting.android.model.download.DownloadTask;
import com.ximalaya.subting.android.model.share.ShareContentModel;
import com.ximalaya.subting.android.model.sound.SoundDetails;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.util.ApiUtil;
import com.ximalaya.subting.android.util.CustomToast;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.view.seekbar.MySeekBar;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 播放页：上一首、播放暂停、下一首
 */
public class PlayerNewFragment extends BaseFragment implements TingMediaPlayer.OnPlayerStatusUpdateListener, LocalMediaService.OnPlayServiceUpdateListener {


	// Sound Entity Info；
	private TextView titleTV; // 标题
	private ImageView mSoundCover; // sound Element Image Cover;

	// counts
	private TextView playerTimesTV;
	/**
	 * Total duration text, first filled from the play list's SoundInfo, then overwritten from
	 * SoundDetails when that gives a positive duration.
	 */
	private TextView alltTimeTV;
	/**
	 * File size text, shown only when the details carry a positive mp3size_64 and made invisible
	 * otherwise.
	 */
	private TextView sizeTV;
	/**
	 * Back control, an ImageView despite its name; a click calls MainTabActivity.onBack while an
	 * activity is attached.
	 */
	private ImageView retTV;
	private TextView wakeUpTV; //唤醒
	private TextView closeTV;//定时
	private TextView downloadTV;
	private TextView shareTV;

	/**
	 * Singleton captured when the fragment is built; its details map is the cache of SoundDetails
	 * keyed by track id, read and filled by the intro click, goLoadSoundDetails and
	 * LoadSoundDetailTask.
	 */
	private PlayListControl playlistManager = PlayListControl.getPlayListManager();// manager

	private TextView playModeTV; // 播放模式

	private Button preBtn; // Pre Button

	private Button playBtn; // 播放暂停

	private Button nextBtn; // 下一首

	private TextView albumTV; // 专辑TextView

	/**
	 * Share popup and its grid, built on the first share click and reused for every later one.
	 */
	PopupWindow wxShareWindow ;
	GridView shareGridView;

	 private ProgressBar waittingProgressbar;

	 /**
	  * Custom seek bar in milliseconds: max is the service duration, progress the play position,
	  * secondary progress the buffered part.
	  */
	 private MySeekBar playSeekBar;

	// services binder
	public LocalMediaService mBoundService = null;

	/**
	 * Set once bindService succeeds, so a fragment destroyed before the connection arrives still
	 * unbinds.
	 */
	private boolean mIsBound = false;

	/**
	 * Screen size read once in onActivityCreated; the share popup uses the full width and a third
	 * of the height.
	 */
	private int height,width;// 屏幕尺寸
	
	private View mRightSpace;
	
	private View mLeftSpace;
	private View updataView;
	
	private boolean mNeedUpdate = false;// 标记播放的声音数据是否要更新

	/**
	 * While true, updatePlayProgress drops every progress update before it reaches the seek bar.
	 */
	private boolean mForbidProgressUpdate = false;


	private int countAd = 0;
	
	private TextView soundsDetailTV;//简介
	
	/**
	 * mContext is the hosting activity, used for starting screens and binding; mAppContext is its
	 * application context, used for preferences, downloads, HTTP calls and image loading.
	 */
	private Context mContext;
	
	private Context mAppContext;
	
	/**
	 * A new instance is created on each QQ share.
	 */
	private Tencent mTencent;
	
	private View mContentView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent, so the root view's own layout parameters from the XML are not
		// applied here.
		mContentView = inflater.inflate(R.layout.player_new_layout, null);
		fragmentBaseContainerView =mContentView;
		return mContentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	
		mContext = getActivity();
		// Read before the views are filled so updataUI can show the current sound before any
		// service callback arrives.
		mSoundInfo = PlayListControl.getPlayListManager().getCurSound();
		mAppContext = mContext.getApplicationContext();
		Display screen = getActivity().getWindowManager().getDefaultDisplay();
		width = screen.getWidth();
		height = screen.getHeight();

		initUI();
		initLisnteners();
		// Binding is asynchronous, so mBoundService is still null when updataUI runs next; the
		// play, previous and next buttons do nothing until onServiceConnected.
		doBindService();

		updataUI();

		mHandler.sendEmptyMessageDelayed(0, 3000L);
		// getInstance may return null when the service is not running. A paused player is drawn at
		// its current position now, and the buffered part is drawn whenever a service exists.
		LocalMediaService service = LocalMediaService.getInstance();
		if (service != null && service.isMediaPlayerPaused()) {
			updatePlayProgress(service.getCurPosition(), service.getDuration());
		}
		if( service != null )
		updateBufferingProgress(service.getBufferredPercent());
		
		initAds();
		
	}

  
	
	/**
	 * 初始化UI
	 */
	private  void initUI(){
		titleTV = (TextView) findViewById(R.id.sound_title);
		playerTimesTV = (TextView) findViewById(R.id.play_count);
		alltTimeTV = (TextView) findViewById(R.id.alltime_count);
		sizeTV = (TextView) findViewById(R.id.size_count);
		mSoundCover = (ImageView) findViewById(R.id.sound_cover);
		
		
		playModeTV = (TextView) findViewById(R.id.play_mode);
		
		preBtn = (Button) findViewById(R.id.preced_btn);
		playBtn = (Button) findViewById(R.id.player_btn);
		nextBtn = (Button) findViewById(R.id.pnext_btn);

		
		
		albumTV = (TextView) findViewById(R.id.album_tv);
		retTV = (ImageView) findViewById(R.id.ret_back_btn);
		wakeUpTV = (TextView) findViewById(R.id.wakeup_tv);
		closeTV = (TextView) findViewById(R.id.close_tv);
		downloadTV = (TextView) findViewById(R.id.download_tv);
		shareTV = (TextView) findViewById(R.id.share_tv);
		playSeekBar = (MySeekBar) findViewById(R.id.play_progress_bar_new);

		waittingProgressbar = (ProgressBar) findViewById(R.id.waitting_progressbar);
		
		mRightSpace = (View) findViewById(R.id.right_seekbar_space);
		mLeftSpace = (View) findViewById(R.id.left_seekbar_space);
		
		updataView = (View) findViewById(R.id.player_updata);
		
		soundsDetailTV = (TextView) findViewById(R.id.soundsdetail);
		// On platform levels below Honeycomb the spacers beside the seek bar are removed and the
		// thumb offset set to zero.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ){
			mRightSpace.setVisibility(View.GONE);
			mLeftSpace.setVisibility(View.GONE);
			playSeekBar.setThumbOffset(0);
		}
		
		// The share button appears only when IS_KUAI_YA is false and the running package name
		// matches this one literal; in every other case it is hidden.
		String packageName = this.getActivity().getPackageName();
		if(!AppConstants.IS_KUAI_YA){
			if (null!=packageName && "com.ting.ximalaya.tingba.android".equals(packageName)) {
				shareTV.setVisibility(View.VISIBLE);
			}else{
				shareTV.setVisibility(View.GONE);
			}
		}else{
			shareTV.setVisibility(View.GONE);
		}
		
	}
	
	private void resetCustomData() {
		bufferPercent = 0;
	}

	private void initLisnteners() {
		playModeTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The mode is read fresh on each click, defaulting to list, and cycles list to
				// single to random and back to list; any other stored value also goes back to
				// list. Example: stored SINGLE gives newMode RANDOM, shows the random icon and
				// label, and saves RANDOM.
				int curMode = SharedPreferencesUtil.getInstance(mAppContext).getInt(PreferenceConstants.PLAY_MODE, PlayerConstants.PLAY_MODE_LIST);
			    int newMode = 0;
				switch (curMode) {
				case PlayerConstants.PLAY_MODE_LIST:
					newMode = PlayerConstants.PLAY_MODE_SINGLE;
					playModeTV.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.bg_mode_single_off, 0, 0);
					playModeTV.setText(R.string.label_play_mode_single);
					break;
				case PlayerConstants.PLAY_MODE_SINGLE:
					newMode = PlayerConstants.PLAY_MODE_RANDOM;
					playModeTV.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.bg_mode_random_on, 0, 0);
					playModeTV.setText(R.string.label_play_mode_random);
					break;
				default:
					newMode = PlayerConstants.PLAY_MODE_LIST;
					playModeTV.setCompoundDrawablesWithIntrinsicBounds(0,
							R.drawable.bg_mode_list_on, 0, 0);
					playModeTV.setText(R.string.label_play_mode_list);
					break;

				}
				SharedPreferencesUtil.getInstance(null).saveInt(PreferenceConstants.PLAY_MODE, newMode);
			}

		});

		preBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mBoundService != null) {
					mBoundService.playPrev(true); 
				}
			}
		});

		playBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// The player state chooses the action: idle or stopped calls doPlay, prepared,
				// paused or completed calls start, started calls pause, failed calls restart, and
				// any other state is ignored. The button image is not changed here; onPlayStarted
				// and onPlayPaused switch it when the service reports back.
				if (mBoundService != null) {
					int state = mBoundService.getMediaPlayerState();
					switch (state) {
					case PlayerConstants.IDLE:
					case PlayerConstants.STOPPED:
						mBoundService.doPlay();
						;
						break;
					case PlayerConstants.PREPARED:
					case PlayerConstants.PAUSED:
					case PlayerConstants.PLAYBACK_COMPLETED:
						mBoundService.start();
						break;
			 		case PlayerConstants.STARTED:
						mBoundService.pause();
						break;
					case PlayerConstants.FAILED:
						mBoundService.restart();
						break;
					default:

						break;

					}
				}
			}

		});

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBoundService != null) {
					mBoundService.playNext(true);
				}
			}
		});

		downloadTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Uses the play list's current sound rather than mSoundInfo, builds one
				// DownloadTask from it and releases the loader right after the request; nothing
				// happens when no sound is current.
				SoundInfo info = PlayListControl.getPlayListManager().getCurSound();
				if( info != null ){
					DownloadTask task = new DownloadTask(info);
					DownLoadTools loader = DownLoadTools.getInstance();
					loader.goDownload(task, mAppContext);
 	                loader.release();
				}
			}
		});
		
		 
		shareTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showWXShareWindow();
			}
		});
		
		albumTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The album id comes from mSoundInfo, so the click does nothing until a sound has
				// been loaded.
				if (mSoundInfo != null) {
					Bundle bundle = new Bundle();
					bundle.putLong("albumId", mSoundInfo.albumId);
					startFragment(SoundInAlbumFragment.class, bundle);
				}
			}
		});

		wakeUpTV.setOnClickListener(new View.OnClickListener() {
			
		 

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,WakeUpSettingActivity.class);
				startActivity(intent);	
			}
		});
		
		closeTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,PlanTerminateActivity.class);
				startActivity(intent);
			}
		});
		
		

		playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// On release the bar's fraction progress/max goes to the service, and the spinner
				// shows. Seeking stays locked until onPlayStarted or the end of buffering calls
				// unForbidSeek.
				forbidSeek();
				LocalMediaService service = LocalMediaService.getInstance();
				if (service != null){
						service.seekToProgress(seekBar.getProgress(), seekBar.getMax());
				}
				((MySeekBar)seekBar).setCanSeek(false);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser == true) {// 用户拖动
					LocalMediaService service = LocalMediaService.getInstance();
					 if( service != null ){
						 long seekTime =   ((long)progress * service.getDuration() )/ 1000 ;
					 }


				}

			}
		});


		playSeekBar.setProgressNumberFormat(new MySeekBar.ProgressNubmerFormat(){

			@Override
			public String getFormatString(int progress, int duration) {
				return "00:00";
			}

			@Override
			public String format(int progress, int duration) {
				// Progress is in milliseconds and toTime takes seconds, so it is divided by 1000f;
				// for example 90500 becomes 90.5.
				return ToolUtil.toTime(progress/1000f);
			}
			
		});
		
		
		retTV.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {//返回按钮
				if( getActivity() != null )
				((MainTabActivity)getActivity()).onBack();
			}
			
		});
		 
		
		
 		// Opens the other app if it is installed, otherwise installs or downloads it; see
 		// upgradeToMainApp.
 		updataView.setOnClickListener(new View.OnClickListener(){

			@Override
 			public void onClick(View v) {//升级到正式版本
 				upgradeToMainApp();
			}
		});
 		/**
 		 * 简介
 		 */
 		soundsDetailTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if( mSoundInfo == null )return;
				
				// Only the cached details are used; if the fetch for this track has not finished
				// yet, the click does nothing.
				SoundDetails details = playlistManager.details.get(mSoundInfo.trackId);
				if( details != null ){
					
					Intent intent = new Intent(mContext,PlayerSoundsDetailAct.class);
					intent.putExtra("intro",details.intro);
					intent.putExtra("lyric",details.lyric);
					startActivity(intent);
				
				}
				
			}
		});
	}

	/**
	 * Highest buffered percent drawn for the current sound; onSoundChanged resets it to 0 so a new
	 * sound starts from an empty buffer bar.
	 */
	private int bufferPercent = 0;

	@Override
	public void onSoundChanged(int index) {
		// Service callbacks can arrive after the fragment is detached, when its views and
		// resources must not be touched.
		if (this == null || this.isAdded() == false) {
			return;
		}
		
		
		// Only a non-negative index refreshes state; a negative one leaves the screen as it is.
		if(index>=0){// 播放有矫正，这里是避免界面卡死。
			mSoundInfo = PlayListControl.getPlayListManager().getCurSound();
			bufferPercent = 0;
			mNeedUpdate = true;
			
			// When getNetType returns -1 and the current source contains "http", only a toast is
			// shown and the UI keeps the old sound. Otherwise the screen is redrawn and seeking
			// stays locked until playback starts.
			if (null!=mAppContext&&NetworkUtils.getNetType(mAppContext)==-1 && PlayListControl.getPlayListManager().curPlaySrc.contains("http")) {
					CustomToast.showToast(mAppContext, "网络不给力", 1000);
			}else{
				updataUI();
				forbidSeek();
			}
		}
	}

	@Override
	public void onSoundInfoChanged(int index, SoundInfo info) {

	}

	@Override
	public void onPlayCanceled() {

	}

	@Override
	public void onSoundPrepared(int duration) {
	}

	/**
	 * The service calls this when playback begins: the play button shows the playing image and the
	 * seek bar is unlocked.
	 */
	@Override
	public void onPlayStarted() {
		if(!isAdded())return ;
		playBtn.setBackgroundResource(R.drawable.player_playing_btn_selector);
		unForbidSeek();
	}

	@Override
	public void onPlayPaused() {
		if(!isAdded())return ;
		playBtn.setBackgroundResource(R.drawable.player_stopped_btn_selector);	 
	}

	@Override
	public void onBufferUpdated(int percent) {
		if(!isAdded())return ;
			updateBufferingProgress(percent);
	}

	@Override
	public void onPlayProgressUpdate(int position, int duration) {
		if (this == null || this.isAdded() == false) {
			return;
		}
		updatePlayProgress(position, duration);
	}

	
	
	 
	
	@Override
	public void onPlayerBuffering(boolean start) {
		// Seeking is locked with the spinner shown while buffering runs, and unlocked when it
		// ends.
		if(!isAdded())return ;
		if (start == true) {// 正在缓冲中
			forbidSeek();
		} else {
			unForbidSeek();
		}
	}

	
	/**
	 * Drops a position past the duration or any update while mForbidProgressUpdate is set. The
	 * buffer bar is refreshed first so both bars share the same max.
	 */
	public void updatePlayProgress(int progress, int duration) {// 正常更新。特殊的过程会进行控制。
		if (progress > duration) return;
		if (mForbidProgressUpdate) return;
		initBufferingProgress();
		updateProgress(progress, duration);
	}

	/**
	 * 正常数据更新
	 * 
	 * @param progress
	 * @param duration
	 */
	private void updateProgress(int progress, int duration) {
		if (mSoundInfo == null)
			return;
		if (playSeekBar == null)
			return;
		if (duration <= 0)
			return;
		// The max follows the service's duration each time, because a new sound changes it.
		// Example: duration 180000 and position 60000 put the thumb at one third.
		if (playSeekBar.getMax() != LocalMediaService.getInstance()
				.getDuration()) {
			playSeekBar
					.setMax(LocalMediaService.getInstance().getDuration());
		}

		playSeekBar.setProgress(progress);

	}

	/**
	 * Synchronized on the fragment, like updateBufferingProgress, so buffer updates from this path
	 * and from the service callback do not interleave.
	 */
	public synchronized void initBufferingProgress() {
		LocalMediaService service = LocalMediaService.getInstance();
		if (service != null) {
			updateBufferingProgress(service.getBufferredPercent());
		}
	}

	/**
	 * Shows the spinner and blocks user seeks; unForbidSeek below is its exact reverse.
	 */
	private void forbidSeek() {
		if (waittingProgressbar != null) {
			waittingProgressbar.setVisibility(View.VISIBLE);
		}
		if (playSeekBar != null) {
			playSeekBar.setCanSeek(false);
		}
	}

	private void unForbidSeek() {
		if (waittingProgressbar != null) {
			waittingProgressbar.setVisibility(View.INVISIBLE);
		}
		if (playSeekBar != null) {
			playSeekBar.setCanSeek(true);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Sound fields first, then the prev/next enable state and play button, then the details, which
	 * may be drawn at once from the cache or later by the task.
	 */
	private void updataUI() {
		updateSoundInfoUI();
		updatePlayControlBar();// 控制

		goLoadSoundDetails();

	}
	
	/**
	 * 更新缓冲进度
	 * @param percent
	 */
	private synchronized void updateBufferingProgress(int percent) {
		
		// 本地声音视为已全部缓冲
		if( !PlayListControl.getPlayListManager().curPlaySrc.contains("http") ){
			percent = 100;
		}
		
		
		// The buffer bar never moves backwards for the same sound: after 40 percent, a report of
		// 35 is ignored. Local sources are forced to 100 above, so they fill at once.
		if(percent<bufferPercent)return;

		if (null == playSeekBar)
			return;
		if (mSoundInfo == null)
			return;

		if (playSeekBar.getMax() != LocalMediaService.getInstance()
				.getDuration()) {
			playSeekBar
					.setMax(LocalMediaService.getInstance().getDuration());
		}

		// The secondary progress is in the same milliseconds as the max. Example: max 200000 and
		// percent 25 give 50000.
		int totalMills = playSeekBar.getMax();
		int maxBufferPer = totalMills * percent / 100;
		playSeekBar.setSecondaryProgress(maxBufferPer);

		bufferPercent = percent;
		
		Log.e("", "Xm update second " + percent);
		// The right-hand spacer takes one colour when fully buffered and another otherwise.
		if(percent==100){
			mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_2));
		}else{
			mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_3));
		}
		 
	}

	
	/**
	 * On a cache hit the details are drawn at once; on a miss a task is started, and it draws them
	 * later only if the track is still current.
	 */
	private void goLoadSoundDetails() {
		if( mSoundInfo == null || playlistManager == null || playlistManager.details == null  )return;
		if (playlistManager.details.containsKey(mSoundInfo.trackId)) {
			SoundDetails details = playlistManager.details.get(mSoundInfo.trackId);
			updateSoundDetailUI(details);
		} else {
			new LoadSoundDetailTask().execute(mSoundInfo.trackId);
		}
	}
	
	/**
	 * Draws only what SoundInfo carries: the title always, and the play count and duration when
	 * they are positive; updateSoundDetailUI later overwrites these fields.
	 */
	private void updateSoundInfoUI() {
		if (mSoundInfo == null)
			return;

		if (mSoundInfo != null) {

			if (mSoundInfo.plays_counts > 0) {
			}
			titleTV.setText(mSoundInfo.title);

			if (mSoundInfo.plays_counts > 0) {
				playerTimesTV.setText("" + mSoundInfo.plays_counts);
			}

			if (mSoundInfo.duration > 0) {
				alltTimeTV.setText("" + ToolUtil.toTime(mSoundInfo.duration));
			}
		}
	}
	
	
	@Override
	public void onDestroyView() {
		// Unbind before super. mIsBound is set once bindService succeeds, so a fragment destroyed
		// before connecting unbinds too.
		doUnbindService();
		super.onDestroyView();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			default:
				break;
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder localService) {
			// The binder is the service's local binder, so the service object is used directly in
			// this process. Both listeners are registered before the play button is synced to the
			// current state.
			mBoundService = ((LocalMediaService.LocalBinder) localService)
					.getService();
			mBoundService.setOnPlayerStatusUpdateListener(PlayerNewFragment.this);
			mBoundService.setOnPlayServiceUpdateListener(PlayerNewFragment.this);

			mIsBound = true;


			updatePlayPauseSwitchButton();

		}

		// Only the reference is cleared, so the buttons go back to doing nothing; mIsBound stays
		// true so doUnbindService still unbinds.
		public void onServiceDisconnected(ComponentName className) {
			mBoundService = null;
		}
	};

	public int mIndex = -1;

	public SoundInfo mSoundInfo = null;


	/**
	 * bindService returns whether the bind request was accepted; BIND_AUTO_CREATE creates the
	 * service if it is not running.
	 */
	private void doBindService() {
		mIsBound = mContext.bindService(new Intent(mContext, LocalMediaService.class),
				mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * Unbinds only when a bind was accepted, then clears the flag so a second call does nothing.
	 */
	private void doUnbindService() {
		if (mIsBound) {
			mContext.unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * Only switches to the playing image when the player is started; the paused image comes from
	 * onPlayPaused.
	 */
	private void updatePlayPauseSwitchButton() {
		if( this == null  || !isAdded() )return ;
		
		if(  mBoundService != null && mBoundService.getMediaPlayerState() == PlayerConstants.STARTED){
			playBtn.setBackgroundResource(R.drawable.player_playing_btn_selector);
		}
		
		
	}

	/**
	 * Fetches one track's SoundDetails off the main thread. The single parameter must be a Long
	 * track id, and the result goes through the shared details map before it is drawn.
	 */
	private class LoadSoundDetailTask extends
			AsyncTask<Object, Void, SoundDetails> {
		SoundDetails mSoundDetails = null;
		long mTrackId = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected SoundDetails doInBackground(Object... params) {
			// The cache is checked again here because another task may have stored the same track
			// since this one was started.
			if( playlistManager == null || playlistManager.details == null )return null;
			
			mTrackId = (Long) params[0];
			if (playlistManager.details.containsKey(mTrackId)) {
				mSoundDetails = playlistManager.details.get(mTrackId);
			} else {
				HashMap<String, String> param = new HashMap<String, String>();
				// The URL is built from the server base, the app id from AppDataModelManage,
				// "/tracks/" and the track id.
				String serverUrl = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId() + "/tracks/" + mTrackId;
				
				String result = new HttpUtil(mAppContext).executeGet(serverUrl, param);
				Logger.log("result:" + result);
				com.alibaba.fastjson.JSONObject jsonObject;
				try {
					jsonObject = JSON.parseObject(result);
					// Only a "ret" of "0" is accepted. Any other value leaves the result null, and
					// a missing field or parse failure throws, which is caught and logged with the
					// same null result.
					if ("0".equals(jsonObject.get("ret").toString())) {
						mSoundDetails = JSON.parseObject(result, SoundDetails.class);
					}

				} catch (Exception e) {
					Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
				}
			}

			return mSoundDetails;
		}

		@Override
		protected void onPostExecute(SoundDetails result) {
			
			// Nothing is stored or drawn once the fragment is detached.
			if( !isAdded() || playlistManager == null )return;
			if (result != null) {

				// The first stored entry for a track wins; a later result for the same id is not
				// written.
				if( !playlistManager.details.containsKey(mTrackId) ){
					playlistManager.details.put(mTrackId, result);
				}
				
				// Details of a sound that no longer plays are kept but not drawn.
				if( mSoundInfo != null && mSoundInfo.trackId == mTrackId ){
					updateSoundDetailUI(result);
				}
			}

		}
	}

	// sound details...
	private void updateSoundDetailUI(SoundDetails details) {
		
		// Fills the cover, title, counts, size and duration from the details, then shows at most
		// the first 10 characters of the intro. Example: a 12-character intro shows its first 10;
		// an empty or null intro shows the placeholder text.
		if(details == null  )return;
		
		if (details == null)
			return;
		ImageManager2.from(mAppContext).displayImage(mSoundCover,
						details.coverLarge, R.drawable.image_default_l);

		titleTV.setText(details.title);

		if (details.plays_counts > 0) {
			playerTimesTV.setText("" + details.plays_counts);
		}

		if (details.mp3size_64 > 0) {
			sizeTV.setVisibility(View.VISIBLE);
			sizeTV.setText(ToolUtil.toMegabytes(details.mp3size_64) + "M");
		} else sizeTV.setVisibility(View.INVISIBLE);
		
		if (details.duration > 0) {
			alltTimeTV.setText("" + ToolUtil.toTime(details.duration));
		}
		
		//更新soundDetailsTV;
		if( details.intro != null  )
			if( details.intro.length() > 10 )
				soundsDetailTV.setText(details.intro.substring(0,10));
			else if( details.intro.length() == 0 ){
				soundsDetailTV.setText("无");
			}else{
				soundsDetailTV.setText(details.intro);
			}
		else{
			soundsDetailTV.setText("无");
		}
	}
	
	/**
	 * The enable state depends only on the index and the list size, not on the play mode.
	 * Examples: size 1 at index 0 disables both; size 5 at index 4 disables only next; index 2 of
	 * 5 enables both.
	 */
	private void updatePlayControlBar() {

		int curIndex = PlayListControl.getPlayListManager().curIndex;
		int size = PlayListControl.getPlayListManager().getSize();
	
			if (curIndex == 0) {// 第一首,上一首设置不可用
				preBtn.setEnabled(false);
				if( size == 1){
					//下一首设置不可用
					nextBtn.setEnabled(false);
				}else{
					nextBtn.setEnabled(true);
				}

			} else if (curIndex == (size - 1)) {// 最后一首
				nextBtn.setEnabled(false);// 下一首设置不可用
				preBtn.setEnabled(true);
			} else {
				preBtn.setEnabled(true);
				nextBtn.setEnabled(true);
			}
			updatePlayPauseSwitchButton();
			
	}

	@Override
	public void onStartPlayLogo() {}

	@Override
	public void onPlayCompleted() {
	}

	@Override
	public void onLogoPlayFinished() {
	}

	
	
	/**
	 * 升级到主APP
	 */
	private void upgradeToMainApp(){
			
			
			  // Both stay null when the other app is not installed, which selects the
			  // install/download branch below.
			  PackageInfo packageInfo = null ; 
			  PackageManager pm = null;
			  try{
				  pm = mContext.getPackageManager();
				  // getPackageInfo throws when the package is missing; the catch leaves
				  // packageInfo null.
				  packageInfo = pm.getPackageInfo("com.ximalaya.ting.android",0);
			  }catch(Exception e){
				  
			  }
			 
			  // Installed: it is started through the package manager's launch intent and an
			  // analytics event is logged with the app id and title.
			  if( packageInfo != null &&  pm != null ){
				 
				  String packageName = packageInfo.packageName;
	                // 创建一个启动外部应用的Intent
				  Intent appStartIntent = new Intent();
				  appStartIntent = pm.getLaunchIntentForPackage(packageName);
				  startActivity(appStartIntent);
				  
				  
					MobclickAgent.onEvent(mContext, "open_ting",
							AppDataModelManage.getInstance().getId() + " :: "
									+ AppDataModelManage.getInstance().getTitle());
			  }else{//没有安装正式版本
				  
				  // The flag records an earlier completed download. If the apk file is still
				  // there, the installer is opened on it; if it is gone, the flag is cleared and a
				  // new download follows.
				  if( SharedPreferencesUtil.getInstance(mContext).getBoolean("hasDownTingNew")){
					  if(UpgradeFileUtil.existFile("ting_new")){//安装包已下载，直接启动安装
						  
							MobclickAgent.onEvent(mContext, "install_ting",
									AppDataModelManage.getInstance().getId() + " :: "
											+ AppDataModelManage.getInstance().getTitle());
							
							 String file = "ting_new";
						      Intent startInstall = new Intent(Intent.ACTION_VIEW);
						      startInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						      String path = AppConstants.UPDATE_DIR + "/" + file + ".apk";
						      startInstall.setDataAndType(Uri.parse(("file://" + path)), "application/vnd.android.package-archive");
						      startActivity(startInstall);
						      return;
					  }else{
						  SharedPreferencesUtil.getInstance(mAppContext).saveBoolean("hasDownTingNew", false);
					  }
					  
				  }
				  
				  //更新对象
				  String updateUrl = AppConstants.mainUrl;
				  
				  // With no download running, UpdateService is started in the foreground for this
				  // apk. If another apk is downloading, the URL opens in a browser instead. If
				  // this apk is already downloading, that download is only switched to the
				  // foreground.
				  if( !UpdateService.isDowning ){
					  UpdateService.isDownloadBg = false;
					  Intent intent = new Intent( mContext, UpdateService.class);
					  intent.putExtra("apk_name", "ting_new");
					  intent.putExtra("download_url", updateUrl);
					  mContext.startService(intent);
				  }else{
					  if(  !"ting_new".equals(UpdateService.apk_name)  )
					  {
						  Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)); 
						  startActivity(webIntent);
					  }else{
						  UpdateService.isDownloadBg = false;///强制后台下载状态变更(前台下载)
					  }
					 
				  }
				  
			  }
			 
	}
	
	
	/**
	 * 分享
	 */
	String[] shareItems = null;
	
	private void showWXShareWindow(){
		// Built once: full screen width, a third of the height, focusable, transparent background,
		// and a grid of share targets from the string array.
		if (wxShareWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			View parent = layoutInflater.inflate(
					R.layout.sharewindow_layout, null);
			wxShareWindow = new PopupWindow(parent,
					width, height / 3);
			
			wxShareWindow.setFocusable(true);
			wxShareWindow.setOutsideTouchable(false);
			wxShareWindow
					.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
			shareGridView = (GridView) parent
					.findViewById(R.id.playshare_gridview);
			if( shareItems == null ){
				shareItems = getResources().getStringArray(R.array.playshare_items);
			}
			ShareAdapter adapter = new ShareAdapter(mContext,shareItems);
			shareGridView.setAdapter(adapter);
			
			shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
					// Grid position 0 shares to a WeChat friend, 1 to WeChat moments and 2 to QQ;
					// the popup closes right after starting the task.
					switch (position) {
					case 0:
						// 微信请求
						new ShareWXToFriends().execute(0);
						
						wxShareWindow.dismiss();
						break;
					case 1:
						
						new ShareWXToFriends().execute(1);
						wxShareWindow.dismiss();
						break;
					case 2:
						new ShareWXToFriends().execute(2);
						wxShareWindow.dismiss();
						
						break;
					}
				}
			});
			
			Button cancelWindow = (Button) parent
					.findViewById(R.id.share_action_04);
			cancelWindow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					wxShareWindow.dismiss();
				}
			});
		}
		
		wxShareWindow.showAtLocation(findViewById(R.id.player_container_layout),
				Gravity.BOTTOM, 0, 0);
	}
	
	
	
	/**
	 * Gets share content for the current sound from the server in the background. WeChat requests
	 * are sent from that background thread, and the QQ share runs on the main thread in
	 * onPostExecute.
	 */
	class ShareWXToFriends extends AsyncTask<Object, Void, ShareContentModel> {
		SoundInfo info ;
		String thirdpartyNames;
		/**
		 * Set from the task parameter, which must be an Integer, and read again in onPostExecute
		 * to choose QQ.
		 */
		int buttonIndex = 0;// 0 for friend , 1 for friendCircle, 2 for qq
		@Override
		protected ShareContentModel doInBackground(Object... params) {
			
			// The sound is read at run time, so it is the one playing when the task runs, not when
			// the button was clicked.
			info = PlayListControl.getPlayListManager().getCurSound();
			buttonIndex = (Integer) params[0];
			ShareContentModel model = new ShareContentModel();
			if (info == null) {
				StringBuffer sb = new StringBuffer();
				sb.append("找不到声音信息,请返回列表,进入播放再重试");
				model.ret = -1;
				model.msg = sb.toString();
			} else {
				String requestUrl = ApiUtil.getApiHost()
						+ "mobile/track/share/content";
				HashMap<String, String> temp = new HashMap<String, String>();// 请求参数
				temp.put("trackId", info.trackId + "");
				temp.put("appid", "" + AppDataModelManage.getInstance().getId());
				 
				if (buttonIndex == 0) {
					temp.put("tpName", "weixin");
				} else if (buttonIndex == 1) {
					temp.put("tpName", "weixinGroup");
				} else if (buttonIndex == 2) {
					temp.put("tpName", "qq");
				}
				// A null response becomes ret -1 with a network message; a non-zero ret keeps the
				// server's message; a parse failure becomes ret -1 with a parse message.
				String result = new HttpUtil(mAppContext).executeGet(requestUrl,temp);
				if (result != null) {
					com.alibaba.fastjson.JSONObject jsonObject = null;
					try {
						jsonObject = JSON.parseObject(result);
						int ret = jsonObject.getIntValue("ret");
						if (ret == 0) {
							model = JSON.parseObject(result,
									ShareContentModel.class);
						} else {
							model.ret = ret;
							model.msg = jsonObject.getString("msg");
						}
					} catch (Exception e) {
						model.ret = -1;
						model.msg = "解析数据异常";
					}
				} else {
					model.ret = -1;
					model.msg = "网络连接异常，请检查网络是否连接";
				}
				

				// For WeChat, the result of shareToWeiXin sets ret. A server failure also makes it
				// return false, so the server message is replaced by the share-failure text.
				if (buttonIndex != 2) {// 微信分享与QQ分享操作不同
					
					boolean isSuccess = shareToWeiXin(model, buttonIndex , info);
					if(isSuccess){
						model.ret = 0;
					}else{
						model.ret = -1;
						model.msg = "分享失败，可能没有安装微信";
					}
				}
			}
			
			return model;
		}

		@Override
		protected void onPostExecute(ShareContentModel model) {

			// Any non-zero ret is shown as a long toast of model.msg. On success only QQ needs
			// more work here, because WeChat was already sent in the background.
			if (model == null || model.ret != 0) {
				Toast.makeText(mContext, model.msg, Toast.LENGTH_LONG).show();
			} else {
				if (buttonIndex == 2) {// for qq
					onClickShareToQQ(model, info);
				}
			}
			super.onPostExecute(model);
		}
	}
	
	
	/**
	 * 分享到QQ
	 */
	private void onClickShareToQQ(ShareContentModel model,SoundInfo info){
		// Title and summary come from the sound; the image and target URL come from the server
		// response.
		String appId = "YOUR_QQ_APP_ID";
		String title = info.title;//声音标题;
		String picUrl = model.picUrl;//声音封面
		String audioUrl = model.url;//声音播放地址
		String summary = info.nickname;//昵称
		mTencent = Tencent.createInstance(appId, this.getActivity());
		final Bundle params = new Bundle();
       params.putString("title", title);
       params.putString("imageUrl", picUrl);
       params.putString("targetUrl",audioUrl);
       params.putString("summary", summary);
       params.putString("appName", "示例电台");//应用名称
		mTencent.shareToQQ(this.getActivity(), params, new BaseUiListener());
	}
	
	//QQ分享回调
	private class BaseUiListener implements IUiListener {

		/**
		 * Only errors reach the user, as a toast of the error message; completion goes to an empty
		 * doComplete and cancel does nothing.
		 */
		@Override
		public void onComplete(JSONObject response) {
			doComplete(response);
		}

		protected void doComplete(JSONObject response) {
			
		}

		@Override
		public void onError(UiError e) {
			Toast.makeText( mContext, e.errorMessage, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onCancel() {
		}
	}
	
	
	/**
	 * 微信分享
	 * 
	 * @param model
	 * @param buttonIndex
	 *            0 分享到朋友，其他分享到朋友圈
	 * @param info
	 * @return
	 */
	private boolean shareToWeiXin(ShareContentModel model,
			int buttonIndex , SoundInfo info) {
		// Returns false at once when the server content failed or there is no sound. Otherwise it
		// builds a music message with the server's page and audio URLs and returns whether the
		// WeChat API accepted the request.
		boolean isSuccess = false;

		if (model.ret != 0 || info == null)
			return false;

		WXMusicObject music = new WXMusicObject();
		if (model.url != null) {
			music.musicUrl = model.url;
		}

		if (model.audioUrl != null) {
			music.musicDataUrl = model.audioUrl;
		}

		String nickName = info.nickname;
		WXMediaMessage msg = new WXMediaMessage();
		msg.title = info.title;
		if (buttonIndex == 0) {
			msg.description = nickName + "：更多精彩，点此进入";
		} else {
			msg.description = nickName;
		}
		byte[] thumb = null;
		Bitmap bitmap = null;
		if (model.weixinPic != null) {
			thumb = ToolUtil.loadByteArrayFromNetwork(model.weixinPic);
		}
		// Thumbnails over 32 * 1024 = 32768 bytes are shrunk by imageZoom32, so 50000 bytes is
		// shrunk and 20000 is used as is. When no image could be loaded, the bundled cover bitmap
		// is shrunk instead.
		if (thumb != null) {
			if (thumb.length > 32 * 1024) {
				msg.thumbData = ToolUtil.imageZoom32(thumb);
			} else {
				msg.thumbData = thumb;
			}
		} else {
			bitmap = BitmapFactory.decodeResource(mAppContext.getResources(),
					R.drawable.album_cover_bg);
			msg.thumbData = ToolUtil.imageZoom32(bitmap);
		}
		 
		msg.mediaObject = music;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		if (buttonIndex == 0) {
			req.scene = SendMessageToWX.Req.WXSceneSession;// 分享到朋友
		} else {
			req.scene = SendMessageToWX.Req.WXSceneTimeline;// 分享到朋友圈
		}

		// The app is registered before each send; sendReq returns whether the request was handed
		// to WeChat, which is what the task reports.
		IWXAPI wxapi = WXAPIFactory.createWXAPI(mAppContext,
				"YOUR_WX_APP_ID", false);
		if (wxapi != null) {
			wxapi.registerApp("YOUR_WX_APP_ID");
			isSuccess = wxapi.sendReq(req);
		}
		 
		return isSuccess;
	}
	
	
	/**
	 * Grid adapter for the share popup: the number of cells follows the string array, and only
	 * positions 0 to 2 get an icon.
	 */
	private class ShareAdapter extends BaseAdapter {
		private String[] items;
		private LayoutInflater layoutInflater;

		private Bitmap image01;
		private Bitmap image02;
		private Bitmap image03;

		/**
		 * The three icons are decoded once per adapter and reused by every cell.
		 */
		public ShareAdapter(Context context, String[] items) {
			super();
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
			
			image01 = BitmapFactory.decodeResource(getResources(),
					R.drawable.playshare_weixin);
			image02 = BitmapFactory.decodeResource(getResources(),
					R.drawable.playshare_weixingroup);
			image03 = BitmapFactory.decodeResource(getResources(),
					R.drawable.playshare_qq);
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled cells reuse the holder stored in their tag, so views are looked up only
			// when a cell is first inflated.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = layoutInflater.inflate(
						R.layout.playshare_gridview_item, null);// 渲染界面的元素
				holder.meImageItem = (ImageView) convertView
						.findViewById(R.id.meimage_item);
				holder.tileItem = (TextView) convertView
						.findViewById(R.id.tile_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.tileItem.setText(items[position]);
			switch (position) {
			case 0:
				holder.meImageItem.setImageBitmap(image01);
				break;
			case 1:
				holder.meImageItem.setImageBitmap(image02);
				break;
			case 2:
				holder.meImageItem.setImageBitmap(image03);
				break;
			default:
				break;
			}
			return convertView;
		}

		class ViewHolder {
			ImageView meImageItem;
			TextView tileItem;
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
 
}
