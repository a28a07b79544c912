/*
 * An Android service that owns the app's TingMediaPlayer and drives it from the shared
 * PlayListControl playlist. Callers start it with startLocalMediaService, which polls until
 * onCreate publishes the static instance, and then reach it through getInstance or the
 * LocalBinder. Play requests go through doPlayAndUpdatePlaylist, doPlay(int), playNext or
 * playPrev, which move the playlist's current index and then call doPlay(boolean). That method
 * chooses an audio source, works out where to resume from, and hands the source to the player.
 * Service listeners hear about sound changes and cancellations under a static lock, while player
 * status listeners are kept on the player itself.
 */
package com.ximalaya.subting.android.service.play;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.NotifyDialogUtil;
import com.ximalaya.subting.android.util.OutputUtils;
import com.ximalaya.subting.android.util.StorageUtils;
import com.ximalaya.subting.android.util.Utilities;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放控制器,把具体的播放器中的功能范围进行细化分工
 */
public class LocalMediaService extends Service {
	/**
	 * Set in onCreate and cleared by onDestroy and releaseOnExit, so getInstance returns null before
	 * the service is created and after it is destroyed or exits.
	 */
	private static LocalMediaService service = null;
	/** 实际执行播放操作的播放器 */
	private TingMediaPlayer mp = null;
	/** 播放列表管理 */
	private PlayListControl playListManager = null;
	/** 用于向伴生的Activity提供访问服务的接口 */
	private final IBinder mBinder = new LocalBinder();
	/** 切歌Flag */
	private boolean canSwitch = true;
	/**
	 * Track id of the last sound that doPlay(boolean) installed, reset to -1 on create and
	 * destroy. When the playlist has no current sound, it stands in as the outgoing track id in
	 * the CHANGE_SOUND broadcast.
	 */
	public long lastPlayTrackID = -1;
	private Context appContext;
	/**
	 * Extra polls made by startLocalMediaService. The loop runs for count 0 through 10, so it
	 * sleeps 11 times at 200 ms each, about 2.2 s, before the final check.
	 */
	public static final int MAX_WAIT_TIME_START_SERVICE = 10;
	
	/**
	 * The single pending timer that sets canSwitch back to true 2 s after an accepted track
	 * switch. It is replaced on each accepted switch and cancelled in onDestroy.
	 */
	private Timer mTimer;
	
	/**
	 * Guards every add, remove and iteration of mPlayServiceUpdateListenerList.
	 */
	private static final Object PlayServiceUpdateListenerListLock = new Object();
	
	/**
	 * 播放服务更新接口监听器对象
	 */
	public interface OnPlayServiceUpdateListener {
		/**
		 * 当取消歌曲播放时执行。
		 */
		public void onPlayCanceled();

		/**
		 * 当切换歌曲时执行，参数为当前播放列表index值。
		 */
		public void onSoundChanged(int curIndex);
		
		/**
		 * 当播放表中的声音实体更新时执行。
		 */
		public void onSoundInfoChanged(int index,SoundInfo info);

	}

	// 播放服务更新接口监听对象列表
	public List<OnPlayServiceUpdateListener> mPlayServiceUpdateListenerList = new ArrayList<OnPlayServiceUpdateListener>();

	/**
	 * 
	 * 支持上下文为空的情况 Get the intent for launching the LocalMediaService.
	 * 
	 * @param context
	 *            The context to use for creating the intent.
	 * @return The Intent for launching the LocalMediaService.
	 */
	public static Intent getIntent(Context context) {
		// A null context is allowed and falls back to the application context.
		if (context == null) {
			context = MyApplication.getMyApplicationContext();
		}
		return new Intent(context, LocalMediaService.class);
	}

	public static LocalMediaService getInstance() {
		return service;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return mBinder;
	}

	/**
	 * 用于加载页面启动服务 启动播放service的方法
	 * 
	 * @param context
	 * @return 是否启动成功
	 */
	public final static boolean startLocalMediaService(final Context context) {
		// startService returns before the service exists, because onCreate sets the static
		// instance later, so the code polls getInstance every 200 ms.
		context.startService(getIntent(context));
		int count = 0;
		try {
			do {
				Thread.sleep(200, 0);
				if (getInstance() != null) {
					return true;
				}
				count++;
			} while (count <= MAX_WAIT_TIME_START_SERVICE);
		} catch (Exception e) {
			Logger.throwRuntimeException("loading页面启动service失败"
					+ Logger.getLineInfo());

		}
		// This last check catches an instance that appeared after the final sleep, or after an
		// interrupted sleep.
		if (getInstance() != null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		mp = TingMediaPlayer.getTingMediaPlayer(this);
		// Publishing the static instance here is what ends the polling loop in
		// startLocalMediaService.
		service = this;
		playListManager = PlayListControl.getPlayListManager();
		lastPlayTrackID = -1;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The returned record is unused; the call is made so that the record exists for the app
		// context, and onDestroy later removes its receivers.
		SoundListenRecord
				.getSoundListenRecord(appContext);

		return super.onStartCommand(intent, flags, startId);
	}

	// 非killService方法，不清空存储的播放列表，仅仅清空对外引用对象
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Playback is stopped before the player is released. The playlist stored in
		// PlayListControl is left untouched, and only the outward references are dropped.
		stop();
		lastPlayTrackID = -1;
		mp.release();
		service = null;
		if (mTimer != null) {
			mTimer.cancel();
		}
		SoundListenRecord.getSoundListenRecord(this.getApplicationContext())
				.removeReceivers();
		stopForeground(true);
		appContext = null;
	}

	/**
	 * 这种方式处理播放可以实现播放控制的状态维护,播放一首歌
	 */
	public boolean doPlay(boolean autoPlay) {
		// Outcomes: no current sound or a blank URL returns false; a non-local source in a
		// download list shows the download dialog and returns false; the same source as curPlaySrc
		// returns true without reloading; any other source is installed and returns true.
		boolean bSuccess = false;
		OutputUtils.startTime = System.currentTimeMillis();
		// 1.获取当前播放的歌曲信息,进行播放
		SoundInfo curSound = playListManager.getCurSound();
		if (curSound != null) {
			final String url = PlayListControl.getAudioSourceForPlayer(curSound);
			if (Utilities.isBlank(url)) {
				// 没有可用的播放地址，不播放
			} else if(!PlayTools.isLocalAudioSource(url) && PlayListControl.getPlayListManager().listType == PlayerConstants.PLAY_FROM_LIST_DOWNLOAD){
				// 看是否要下载到本地
				DownLoadTools.showDialogOnDownloadFileMiss(curSound);
			}else if (Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc) 
					&& PlayListControl.getPlayListManager().curPlaySrc.equalsIgnoreCase(url)) {
				bSuccess = true;
			} else {

				// curPlaySrc is set before listeners are notified, so they already see the new
				// source. updateOnSoundChanged reports playListManager.curIndex.
				lastPlayTrackID = curSound.trackId;
				// 记录当前播放源
				PlayListControl.getPlayListManager().curPlaySrc = url;
				// 发送一个歌曲更换的消息给界面更新
				updateOnSoundChanged();
				OutputUtils.showCurrentTime(10);
				boolean useBufferAccelerate = false;
				// Buffer acceleration is requested only when external storage is present and has
				// room for the sound.
				useBufferAccelerate = isProxyAvaliable(curSound);
				// Feed lists always start at 0, while other lists resume from the position that
				// HistoryManage saved for the trackId.
				if (PlayListControl.getPlayListManager().listType == PlayerConstants.PLAY_FROM_LIST_FEED) {
					mp.installAudioSource(url, 0, autoPlay,
							useBufferAccelerate);
 
				} else {
					mp.installAudioSource(url, HistoryManage.getInstance()
							.getHistoryPlayedPosition(curSound.trackId),
							autoPlay, useBufferAccelerate);
				}
				bSuccess = true;
			}
		}
		return bSuccess;
	}
	
	/**
	 * 检查外部存储是否可用且剩余空间足够缓冲该声音
	 */
	public boolean isProxyAvaliable(SoundInfo curSound) {
		// A null sound counts as available.
		boolean result = true;
		if (curSound != null) {

			// The estimated buffer size is 8192 times the duration. For a duration of 300 that
			// gives 2,457,600, which must stay below the free size that StorageUtils reports.
			double bufferSize = 8192.0
					* curSound.duration;
			boolean available = MemorySpaceUtil.isExternalMemoryAvailable();
			if(!available){
				return false;
			}
			if (bufferSize >= StorageUtils.getInternalSDcardFreeSize()) {
				// The shortage dialog is shown on every call that fails this check, and the caller
				// then plays without acceleration.
				NotifyDialogUtil.showDialogOnSpaceShortage();
				return false;
			}
		}
		return result;
	}

	public boolean doPlay() {
		return doPlay(true);
	}

	/**
	 * 播放列表中播放下一首
	 * 
	 * @return 切换后的播放索引
	 */
	public final int playNext(boolean isAuto) {
		int index = -1;
		// While the player is seeking, or within 2 s of the last accepted switch, the current
		// index is returned unchanged. Because of short-circuiting, a call made during a seek does
		// not use up the switch window.
		if (!mp.seeking && !isSwitchTooFast()) {
			index = PlayListControl.getPlayListManager().switchNext(isAuto);
			// A negative index from switchNext means there is no next sound, so nothing is played
			// and the negative value is returned.
			if (index >= 0) {
				doPlay(index);
			}
		}else{
			index = PlayListControl.getPlayListManager().curIndex;
		}
		return index;
	}

	/**
	 * The first call sets canSwitch to false and arms a 2000 ms timer that sets it back to true.
	 * Any call made before the timer fires returns true, meaning too fast.
	 */
	private boolean isSwitchTooFast() {
		if (canSwitch) {
			canSwitch = false;
		} else {
			return true;
		}
		// Any earlier timer is cancelled first, so only one reset is ever pending.
		if(mTimer!=null){
			mTimer.cancel();
			mTimer = null;
		}
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				canSwitch = true;
			}
		}, 2000L);

		return false;
	}

	/**
	 * 播放列表中播放上一首
	 * 
	 * @return 切换后的播放索引
	 */
	public final int playPrev(boolean isAuto) {
		int index = -1;
		if (!mp.seeking && !isSwitchTooFast()) {
			index = playListManager.switchPrev(isAuto);
			if (index >= 0) {
				doPlay(index);
			}
		}else{
			index = PlayListControl.getPlayListManager().curIndex;
		}
		return index;
	}

	/**
	 * 用新的播放列表替换当前播放列表，并从指定索引开始播放
	 * 
	 * @param listType
	 *            播放列表类型
	 * @param playlist
	 *            播放列表
	 * @param startIndex
	 *            开始播放时列表索引
	 * @return 是否开始播放成功
	 */
	public final boolean doPlayAndUpdatePlaylist(int listType, List<SoundInfo> playlist, int startIndex) {
		return doPlayAndUpdatePlaylist(listType,playlist, startIndex, true);
	}

	/**
	 * 用新的播放列表替换当前播放列表，并从指定索引开始播放
	 * 
	 * @param listType
	 *            播放列表类型
	 * @param playlist
	 *            播放列表
	 * @param startIndex
	 *            开始播放时列表索引
	 * @param autoPlay
	 *            准备好之后是否自动播放
	 * @return 是否开始播放成功
	 */
	public final boolean doPlayAndUpdatePlaylist(int listType,List<SoundInfo> playlist, int startIndex,
			boolean autoPlay) {
		// Rejects a null or empty list and any out-of-range start. For example, with a size of 3,
		// startIndex 3 returns false.
		if (playlist == null || playlist.size() <= 0 || startIndex < 0 || startIndex >= playlist.size()) {
			// 集合为空或者集合越界，无需处理
			return false;
		}
		OutputUtils.showCurrentTime(3);
		PlayListControl tmp = PlayListControl.getPlayListManager();
		// 基本数据变量
		long lastID = lastPlayTrackID;
		long curID = -1;
		// 获得上一首歌的具体声音部分ID
		SoundInfo curSound = tmp.getCurSound();
		if (null != curSound) {
			lastID = curSound.trackId;
		}
		int lastPosition = 0;
		int lastDuration = 0;
		if (null != curSound) {
			// The Assist getters read the player's cached position and duration. The values are
			// captured before the switch because they describe the track being left.
			lastPosition = this.getCurPositionAssist();
			lastDuration = this.getDurationAssist();
		}
		// Because && binds tighter than ||, playback is stopped when the player is neither paused
		// nor playing, when the current sound has ended, or when the requested start sound is not
		// the current one. Re-sending the current sound while it is playing or paused keeps it running.
		if (!this.isMediaPlayerPaused() && !this.isPlaying() || mp.mediaPlayerState == PlayerConstants.PLAYBACK_COMPLETED || !playlist.get(startIndex).equals(curSound)) {
			this.stopPlayTask();
		}
		OutputUtils.showCurrentTime(4);
		// The new items are copied into the manager's existing list object instead of replacing
		// the reference, so anything already holding tmp.playlist sees the new contents.
		tmp.playlist.clear();
		tmp.playlist.addAll(playlist);
		tmp.listType = listType;
		OutputUtils.showCurrentTime(5);
		// The sound detail cache is cleared whenever its size plus the new list's size would
		// exceed MAX_HOLD_SOUND_DETAIL_SIZE.
		if (tmp.details.size() + playlist.size() > PlayListControl.MAX_HOLD_SOUND_DETAIL_SIZE) {
			tmp.details.clear();
		}
		OutputUtils.showCurrentTime(6);
		if (playListManager.swtichTo(startIndex)) {
			curSound = tmp.getCurSound();
			if(null != curSound){
				curID = curSound.trackId;
				Logger.log("SWITCH", "=" + tmp.curIndex
						+ "========CurTrackId: " + curID);
			}
			
			// The broadcast is sent only when both ids are positive and differ. For example, 101
			// to 202 is sent, while 101 to 101 or -1 to 202 is not.
			if (lastID > 0 && curID > 0 && lastID != curID) {
				Intent in = new Intent();
				in.setAction("subting.action.player.CHANGE_SOUND");
				in.putExtra("position1", lastPosition);
				in.putExtra("duration1", lastDuration);
				in.putExtra("trackId1", lastID);
				in.putExtra("trackId2", curID);
				sendBroadcast(in);
			}
			OutputUtils.showCurrentTime(7);
			// If the same sound was kept, doPlay(boolean) finds that curPlaySrc already equals the
			// URL and does not reload it.
			return doPlay(autoPlay);
		}
		return false;
	}

	/**
	 * Switches within the current playlist without replacing it or stopping the player. It sends
	 * the same change broadcast, then plays with autoPlay true. A negative index or a failed
	 * switch returns false.
	 */
	public final boolean doPlay(int playIndex) {
		boolean bSuccess = false;
		if (playIndex >= 0) {
			// 基本数据变量
			long lastID = lastPlayTrackID;
			long curID = -1;
			// 获得上一首歌的具体声音部分ID
			SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
			if (null != curSound) {
				lastID = curSound.trackId;
			}
			int lastPosition = 0;
			int lastDuration = 0;
			if (null != curSound) {
				lastPosition = getCurPositionAssist();
				lastDuration = getDurationAssist();
			}
			Logger.log("SWITCH", "=" + PlayListControl.getPlayListManager().curIndex
					+ "========LastTrackId: " + lastID);

			if (playListManager.swtichTo(playIndex)) {
				curSound = PlayListControl.getPlayListManager().getCurSound();
				if(null != curSound){
					curID = curSound.trackId;
					Logger.log("SWITCH", "=" + PlayListControl.getPlayListManager().curIndex
							+ "========CurTrackId: " + curID);
				}
				if (lastID > 0 && curID > 0 && lastID != curID) {
					Intent in = new Intent();
					in.setAction("subting.action.player.CHANGE_SOUND");
					in.putExtra("position1", lastPosition);
					in.putExtra("duration1", lastDuration);
					in.putExtra("trackId1", lastID);
					in.putExtra("trackId2", curID);
					sendBroadcast(in);
				}
				bSuccess = doPlay();
				return bSuccess;
			}
		}
		return bSuccess;
	}


	/**
	 * start and pause are ignored while an ad is playing; stop is not.
	 */
	public void start() {
		if (!isPlayingAds() && mp != null) {
			mp.start();
		}

	}

	public void pause() {
		if (!isPlayingAds() && mp != null) {
			mp.pause();
		}
	}

	public void stop() {
		if (mp != null) {
			mp.stop();
		}
	}

	/**
	 * 停止当前播放并重置相关信息的方法
	 * */
	public void stopPlayTask() {
		// Order: stop the player, drop foreground status, remove the player's notifications, then
		// tell listeners through onPlayCanceled.
		stop();
		stopForeground(true);
		mp.removeNotifications();
		updateOnPlayCanceled();
	}

	/**
	 * 当媒体播放器状态为8或2时，该方法重新加载播放源并重新执行播放。
	 * 
	 * */
	public void restart() {
		// Reloads only in the FAILED or PREPARING state. Clearing curPlaySrc defeats the
		// same-source shortcut in doPlay(boolean), which would otherwise return without installing
		// the source again.
		if (mp.mediaPlayerState == PlayerConstants.FAILED
				|| mp.mediaPlayerState == PlayerConstants.PREPARING) {
			// 清空当前正在播放的播放源地址
			PlayListControl.getPlayListManager().curPlaySrc = "";
			// 执行重新播放
			doPlay();
		}
	}

	public boolean isPlaying() {
		if (mp != null) {
			return mp.isPlaying();
		} else {
			return false;
		}

	}

	public boolean isStarted() {
		return (mp.mediaPlayerState == PlayerConstants.STARTED);
	}

	public boolean isPaused() {
		return (mp.mediaPlayerState == PlayerConstants.PAUSED);
	}

	public boolean isPlayingAds() {
		if (mp != null) {
			return mp.isPlayingAds;
		}
		return false;
	}

	/**
	 * 在线播放
	 * 
	 * @return
	 */
	public final boolean isNowPlayingAndOnline() {
		// A source counts as online when curPlaySrc contains "http" anywhere, so https URLs count
		// too. The Local variants are the exact negation for a non-blank source.
		return (isPlaying()
				&& Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc) && PlayListControl.getPlayListManager().curPlaySrc
					.contains("http"));
	}

	/**
	 * 离线播放
	 * 
	 * @return
	 */
	public final boolean isNowPlayingAndLocal() {
		return (isPlaying()
				&& Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc) && !PlayListControl.getPlayListManager().curPlaySrc
					.contains("http"));
	}

	public final boolean isPlayFromNetwork() {
		return Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& PlayListControl.getPlayListManager().curPlaySrc
						.contains("http");
	}
	public final boolean isPlayFromLocal() {
		return Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc)
				&& !PlayListControl.getPlayListManager().curPlaySrc
						.contains("http");
	}

	/**
	 * Description ：确认网络是否可用
	 * 
	 * @return 网络是否可用
	 */
	public final boolean isNetworkAvaliable() {
		return NetworkUtils.isNetworkAvaliable(MyApplication
				.getMyApplicationContext());
	}

	public class LocalBinder extends Binder {
		public LocalMediaService getService() {
			return LocalMediaService.this;
		}
	}

	/**
	 * 播放服务的几种常用的状态的封装，该方法封装了播放服务可用，服务播放中，服务缓冲中
	 * 
	 * 
	 * @return，标记播放服务的状态。
	 * 
	 */
	public int getPlayServiceState() {
		// Checked in order: an empty or null playlist gives idle whatever the player is doing;
		// playing needs both isPlaying and the STARTED state; ad playback comes next; everything
		// else counts as stopped.
		if (PlayListControl.getPlayListManager().playlist == null
				|| PlayListControl.getPlayListManager().playlist.size() == 0) {
			return PlayerConstants.PLAYER_STATUS_IDLE;
		} else if (isPlaying() && isStarted()) {
			return PlayerConstants.PLAYER_STATUS_PLAYING;
		} else if (isPlayingAds()) {
			return PlayerConstants.PLAYER_STATUS_PLAYING_ADS;
		}
		return PlayerConstants.PLAYER_STATUS_STOP;
	}

	/**
	 * 
	 * 调整seek到指定进度
	 * 
	 * @return 调整是否成功
	 * @param touchSeekPostion
	 *            从progress bar的像素位置换算出进度时间
	 * */
	public final boolean seekToProgress(int touchSeekPostion, int bufferPostion) {
		if (mp == null) {
			return false;
		}
		// The player signals success with 0.
		if (mp.seekToProgress(touchSeekPostion, bufferPostion) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 调整seek到指定位置。
	 * 
	 * @return 调整是否成功
	 * */
	public final boolean seekToPosition(int bufferPosition) {
		if (mp == null) {
			return false;
		}
		return (mp.seekTo(bufferPosition) == 0);
	}

	/**
	 * @return 当前媒体位置
	 */
	public final int getCurPosition() {
		if (mp == null) {
			return 0;
		}
		return mp.getCurrentPosition();
	}
	
	/**
	 * Returns the player's cached field instead of querying it. The switch methods use this to
	 * record the outgoing track's position.
	 */
	public final int getCurPositionAssist() {
		if (mp == null) {
			return 0;
		}
		return mp.mCurrentPosition;
	}

	/**
	 * @return 当前媒体长度
	 */
	public final int getDuration() {
		if (mp == null) {
			return 0;
		}
		return mp.getDuration();
	}
	
	public final int getDurationAssist() {
		if (mp == null) {
			return 0;
		}
		return mp.mDuration;
	}

	/**
	 * @return 当前缓冲进度
	 */
	public final int getBufferredPercent() {
		if (mp == null) {
			return 0;
		}
		// A null source gives 0, an "http" source gives the player's buffering percent, and any
		// other non-null source, including an empty one, counts as a fully buffered local file and
		// gives 100.
		if (PlayListControl.getPlayListManager().curPlaySrc == null) {
			return 0;
		} else if (PlayListControl.getPlayListManager().curPlaySrc
				.contains("http")) {
			// 目标播放源是在线流媒体播放地址
			return mp.bufferingPercent;
		}
		// 目标播放源是本地文件
		return 100;
	}

	/**
	 * @return 当前播放器状态
	 */
	public final int getMediaPlayerState() {
		if (mp == null) {
			return 0;
		}
		return mp.mediaPlayerState;
	}

	public final boolean isMediaPlayerPaused() {
		if (mp == null) {
			return false;
		}
		return (mp.mediaPlayerState == PlayerConstants.PAUSED) ? true
				: false;
	}

	/**
	 * 当前音频路径
	 * 
	 * @return
	 */
	public final String getCurrentUrl() {
		// Returns the sound's playUrl64 field directly, not the curPlaySrc that
		// getAudioSourceForPlayer chose.
		SoundInfo sound = playListManager.getCurSound();
		if (sound != null) {
			return sound.playUrl64;
		}

		return null;
	}

	/**
	 * 当前播放的Index
	 * 
	 * @return 始终返回0
	 */
	public final int getCurrentIndex() {
		getCurPosition();
		getDuration();
		String strUrl = PlayListControl.getPlayListManager().curPlaySrc;
		return 0;
	}

	/**
	 * 程序失去认证调用该方法
	 */
	public static final void releaseOnLogout() {
		// Stops playback but keeps the service and every registered listener.
		if (service != null) {
			service.stopPlayTask();
		}
	}

	/**
	 * 程序退出应用
	 */
	public static final void releaseOnExit() {
		// Both listener lists are cleared and set to null, so later register, remove and notify
		// calls fall through their null checks and do nothing. The static instance is cleared
		// right away instead of waiting for onDestroy.
		if (service != null) {
			if (service.mp != null
					&& service.mp.mPlayerStatusUpdateListenerList != null) {
				service.mp.mPlayerStatusUpdateListenerList.clear();
				service.mp.mPlayerStatusUpdateListenerList = null;
			}

			if (service.mPlayServiceUpdateListenerList != null) {
				service.mPlayServiceUpdateListenerList.clear();
				service.mPlayServiceUpdateListenerList = null;
			}

			service.stopPlayTask();
			service.stopSelf();
			service = null;
		}
	}

	// 设置播放器状态更新监听器对象
	public void setOnPlayerStatusUpdateListener(
			TingMediaPlayer.OnPlayerStatusUpdateListener listener) {
		// Registrations go onto the player's own list, and null listeners are ignored.
		if (mp != null && mp.mPlayerStatusUpdateListenerList != null
				&& listener != null) {
			mp.mPlayerStatusUpdateListenerList.add(listener);
		}
	}

	public void removeOnPlayerUpdateListener(TingMediaPlayer.OnPlayerStatusUpdateListener listener) {
		if (mp != null && mp.mPlayerStatusUpdateListenerList != null
				&& listener != null) {
			mp.mPlayerStatusUpdateListenerList.remove(listener); 
		}
	}

	/**
	 * 设置播放服务更新接口监听对象
	 */
	public void setOnPlayServiceUpdateListener(OnPlayServiceUpdateListener listener) {
		if (mPlayServiceUpdateListenerList != null && listener != null
				&& mPlayServiceUpdateListenerList != null) {
			synchronized (PlayServiceUpdateListenerListLock) {
				// Rechecked under the lock because releaseOnExit can set the field to null at any
				// time. The list is an ArrayList, so the same listener can be added twice, and
				// remove drops only one occurrence.
				if (mPlayServiceUpdateListenerList != null) {
					mPlayServiceUpdateListenerList.add(listener);
					Logger.log("添加mPlayServiceUpdateListenerList监听："
							+ mPlayServiceUpdateListenerList.contains(listener));
				}
			}
		}
	}

	/**
	 * 移除播放服务更新接口监听对象
	 */
	public void removeOnPlayServiceUpdateListener(OnPlayServiceUpdateListener listener) {
		if (mPlayServiceUpdateListenerList != null && listener != null
				&& mPlayServiceUpdateListenerList != null) {
			synchronized (PlayServiceUpdateListenerListLock) {
				if (mPlayServiceUpdateListenerList != null) {
					mPlayServiceUpdateListenerList.remove(listener);
					Logger.log("移除mPlayServiceUpdateListenerList监听："
							+ mPlayServiceUpdateListenerList.contains(listener));
				}
			}
		}
	}

	/**
	 * 当播放表中的声音实体更新时执行,更新监听。
	 */
	public void updateOnSoundInfoModified(int index,SoundInfo info) {

		// Ignores a negative index or null info. Any exception from a listener is swallowed, which
		// ends the loop and skips the listeners after it.
		if (index >= 0 && info != null && mPlayServiceUpdateListenerList != null) {
			synchronized (PlayServiceUpdateListenerListLock) {
				if (mPlayServiceUpdateListenerList != null) {
					try {
						Iterator<OnPlayServiceUpdateListener> iter = mPlayServiceUpdateListenerList
								.iterator();
						while (iter.hasNext()) {
							OnPlayServiceUpdateListener listener = iter.next();
							if (listener != null) {
								listener.onSoundInfoChanged(index,info);
							}
						}
					} catch (Exception e) {

					}
				}
			}
		}
	}

	/**
	 * 通知监听器当前播放的歌曲已切换。
	 */
	public void updateOnSoundChanged() {
		if (mPlayServiceUpdateListenerList != null) {
			synchronized (PlayServiceUpdateListenerListLock) {
				if (mPlayServiceUpdateListenerList != null) {
					// Only ConcurrentModificationException is caught here. For example, a listener
					// that calls removeOnPlayServiceUpdateListener inside onSoundChanged re-enters
					// the same lock on the same thread, changes the list, and the next iter.next()
					// throws, so the remaining listeners are skipped.
					try {
						Iterator<OnPlayServiceUpdateListener> iter = mPlayServiceUpdateListenerList
								.iterator();
						while (iter.hasNext()) {
							OnPlayServiceUpdateListener listener = iter.next();
							if (listener != null) {
								listener.onSoundChanged(playListManager.curIndex);
							}
						}
					} catch (ConcurrentModificationException e) {

					}
				}
			}
		}
	}

	/**
	 * 通知监听器播放已取消。
	 */
	public void updateOnPlayCanceled() {
		// Same pattern as updateOnSoundChanged. It is reached through stopPlayTask, and therefore
		// also on logout, on exit and whenever a new playlist forces a stop.
		if (mPlayServiceUpdateListenerList != null) {
			synchronized (PlayServiceUpdateListenerListLock) {
				if (mPlayServiceUpdateListenerList != null) {
					try {
						Iterator<OnPlayServiceUpdateListener> iter = mPlayServiceUpdateListenerList
								.iterator();
						while (iter.hasNext()) {
							OnPlayServiceUpdateListener listener = iter.next();
							if (listener != null) {
								listener.onPlayCanceled();
							}
						}
					} catch (ConcurrentModificationException e) {

					}
				}
			}
		}
	}

}
