/*
 * Turns the player's start, pause and change-sound broadcasts into HistoryManage calls. A start
 * puts the current sound at the front of the history, a pause stores its stopped position, and a
 * change stores the position of the sound being left, taken from the broadcast's extras. Positions
 * are stored in whole seconds, and a stop within END_MARGIN_MS of the end is stored as 0.
 * getSoundListenRecord registers the receiver on the application context; removeReceivers and
 * onDestory unregister it, and onDestory also drops the instance so the next call builds a new
 * one.
 */
package com.ximalaya.subting.android.service.play;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;

/**
 * 收听记录：接收播放器的开始、暂停、切换声音广播，把声音和停下的位置记入播放历史。
 * 设置里关闭了历史收听（historySwitch）时什么都不记。
 */
public class SoundListenRecord {

	private static final String ACTION_START = "subting.action.player.START";
	private static final String ACTION_PAUSE = "subting.action.player.PAUSE";
	private static final String ACTION_CHANGE_SOUND = "subting.action.player.CHANGE_SOUND";

	/** 停在离结尾不到这么多毫秒处算播完，下次从头播 */
	private static final int END_MARGIN_MS = 2000;

	private static SoundListenRecord instance;

	private final Context appContext;
	/**
	 * Guards against registering the same receiver twice and against unregistering one that is not
	 * registered.
	 */
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Read on every broadcast, so changing the setting takes effect at once without
			// registering again; when the preference was never set, recording is on.
			if (!SharedPreferencesUtil.getInstance(appContext).getBoolean(PreferenceConstants.historySwitch, true)) {
				return;
			}
			String action = intent.getAction();
			if (ACTION_START.equals(action)) {
				// The start broadcast carries no sound, so the current sound of PlayListControl is
				// recorded.
				SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
				if (curSound != null) {
					HistoryManage.getInstance().putSound(curSound);
				}
			} else if (ACTION_PAUSE.equals(action)) {
				recordPause();
			} else if (ACTION_CHANGE_SOUND.equals(action)) {
				// 切换前那首声音停下的位置
				int position = intent.getIntExtra("position1", 0);
				int duration = intent.getIntExtra("duration1", 0);
				long trackId = intent.getLongExtra("trackId1", 0);
				// A missing trackId extra defaults to 0, which savePosition ignores unless a sound
				// with id 0 is in the history.
				HistoryManage.getInstance().savePosition(trackId, toSeconds(position, duration));
			}
		}
	};

	private SoundListenRecord(Context context) {
		appContext = context.getApplicationContext();
	}

	/**
	 * 取得唯一的收听记录，并确保它的广播接收器已注册
	 */
	public static synchronized SoundListenRecord getSoundListenRecord(Context context) {
		if (instance == null) {
			instance = new SoundListenRecord(context);
		}
		// Runs on every call, so after removeReceivers the same instance is registered again.
		instance.registerReceivers();
		return instance;
	}

	private void registerReceivers() {
		if (registered) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_START);
		filter.addAction(ACTION_PAUSE);
		filter.addAction(ACTION_CHANGE_SOUND);
		// From API 33 the exported state can be passed; RECEIVER_NOT_EXPORTED keeps broadcasts
		// from other apps out.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			appContext.registerReceiver(receiver, filter);
		}
		registered = true;
	}

	public synchronized void removeReceivers() {
		if (registered) {
			appContext.unregisterReceiver(receiver);
			registered = false;
		}
	}

	public void onDestory() {
		removeReceivers();
		// Locks the class, as the synchronized static getter does, so clearing the instance cannot
		// interleave with creating it.
		synchronized (SoundListenRecord.class) {
			instance = null;
		}
	}

	/**
	 * 暂停或播完时记下当前声音的位置。广播到达时播放器若已换到下一首（播完自动切换），
	 * 上一首的位置由切换广播记录，这里不记。
	 */
	private void recordPause() {
		LocalMediaService service = LocalMediaService.getInstance();
		SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
		if (service == null || curSound == null) {
			return;
		}
		// States other than PAUSED and PLAYBACK_COMPLETED record nothing.
		int state = service.getMediaPlayerState();
		if (state == PlayerConstants.PAUSED) {
			HistoryManage.getInstance().savePosition(curSound.trackId,
					toSeconds(service.getCurPosition(), service.getDurationAssist()));
		} else if (state == PlayerConstants.PLAYBACK_COMPLETED) {
			// A finished sound is stored at 0 so it plays from the start next time.
			HistoryManage.getInstance().savePosition(curSound.trackId, 0);
		}
	}

	private static int toSeconds(int positionMs, int durationMs) {
		// Example: a duration of 180000 ms with a position of 178500 gives 178500 + 2000 >=
		// 180000, so 0; a position of 90500 gives 90. A duration of 0 (unknown) skips the check.
		if (durationMs > 0 && positionMs + END_MARGIN_MS >= durationMs) {
			return 0;
		}
		return positionMs / 1000;
	}
}
