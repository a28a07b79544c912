/*
 * Shows the now-playing screen for the current sound of the shared play list and drives playback
 * through a bound LocalMediaService. onCreate inflates the layout, looks up the views and wires
 * the click and seek listeners. onResume binds the service, and the connection callback registers
 * this activity as player and service listener, so status, progress and buffering callbacks then
 * update the buttons, seek bar and buffering strip. Sound text is drawn first from SoundInfo and
 * then from SoundDetails, which come from the play list's shared details map or are fetched by
 * LoadSoundDetailTask and stored there. Share actions fetch share content on a background task and
 * pass it to the WeChat or QQ SDK, and a banner opens, installs or downloads a separate main app.
 */
package com.ximalaya.subting.android.activity.play;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.ximalaya.subting.android.activity.BaseFragmentActivity;
import com.ximalaya.subting.android.activity.setting.PlanTerminateActivity;
import com.ximalaya.subting.android.activity.setting.WakeUpSettingActivity;
import com.ximalaya.subting.android.activity.sound.SoundInAlbumActivity;
import com.ximalaya.subting.android.communication.DownLoadTools;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.constants.PreferenceConstants;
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
 * Both listener interfaces are registered on the bound service in onServiceConnected, so the
 * status and progress callbacks below can only reach this instance after the service connection is
 * made.
 */
public class PlayerNewActivity extends BaseFragmentActivity implements TingMediaPlayer.OnPlayerStatusUpdateListener, LocalMediaService.OnPlayServiceUpdateListener {

    /**
     * Cached manager reference used for the details map by goLoadSoundDetails, LoadSoundDetailTask
     * and the intro click; other methods call PlayListControl.getPlayListManager() again each
     * time.
     */
    private PlayListControl playlistManager = PlayListControl.getPlayListManager();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the button handlers test it
     * for null because a click can arrive before the binding completes.
     */
    public LocalMediaService mBoundService = null;
    /**
     * Becomes true only in onServiceConnected, so doUnbindService skips unbindService for an
     * activity that never got connected.
     */
    private boolean mIsBound = false;
    private boolean mNeedUpdate = false;
    /**
     * While true, updatePlayProgress ignores every progress callback; only the initial false is
     * set in this class.
     */
    private boolean mForbidProgressUpdate = false;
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
    public int mIndex = -1;
    /**
     * Sound whose data is on screen; onSoundChanged replaces it, and LoadSoundDetailTask compares
     * its trackId with the loaded track before drawing details.
     */
    public SoundInfo mSoundInfo = null;
    /**
     * Display size in pixels, read in onCreate; the share popup uses the full width and a third of
     * the height.
     */
    private int width, height;

    private Context mAppContext;

    private TextView titleTV, playerTimesTV, alltTimeTV, sizeTV, playModeTV, albumTV;
    private Button preBtn, playBtn, nextBtn;
    private ImageView mSoundCover;
    private View retTV;
    private TextView wakeUpTV, closeTV, downloadTV, shareTV;
    private ProgressBar waittingProgressbar;
    private MySeekBar playSeekBar;

    /**
     * Highest buffering percent drawn for the current sound; updateBufferingProgress rejects lower
     * values, and resetCustomData returns it to 0 when the sound changes.
     */
    private int bufferPercent = 0;
    /**
     * Strip to the right of the seek bar whose colour tells whether buffering has reached 100
     * percent.
     */
    private View mRightSpace;
    /**
     * Banner view whose click runs upgradeToMainApp.
     */
    private View updataView;
    private View mContentView;

    private TextView soundsDetailTV;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The buffering mark starts from zero for each new activity so the first percent from the
        // service is never rejected.
        super.onCreate(savedInstanceState);
        bufferPercent = 0;
        // A null or empty play list leaves nothing to show, so the activity finishes before any
        // view is inflated; the view fields stay null, and onDestroy only unbinds when mIsBound
        // was set.
        if (PlayListControl.getPlayListManager().playlist == null || PlayListControl.getPlayListManager().playlist.size() == 0) {
            showToast("没有播放内容");
            finish();
            return;
        }

        // Taken once here; onSoundChanged refreshes it when the service moves to another sound.
        mSoundInfo = PlayListControl.getPlayListManager().getCurSound();

        mAppContext = getApplicationContext();

        mContentView = View.inflate(mAppContext, R.layout.player_new_layout, null);
        setContentView(mContentView);

        // getWidth and getHeight give the display size in pixels, later used to size the share
        // popup.
        Display display = getWindowManager().getDefaultDisplay();
        width = display.getWidth();
        height = display.getHeight();

        initUI();
        initLisnteners();
    }

    /**
     * Must run after setContentView, since the lookups search the inflated layout, and before
     * initLisnteners, which dereferences each of these fields.
     */
    private void initUI() {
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
        retTV = findViewById(R.id.ret_back_btn);
        wakeUpTV = (TextView) findViewById(R.id.wakeup_tv);
        closeTV = (TextView) findViewById(R.id.close_tv);
        downloadTV = (TextView) findViewById(R.id.download_tv);
        shareTV = (TextView) findViewById(R.id.share_tv);
        playSeekBar = (MySeekBar) findViewById(R.id.play_progress_bar_new);
        waittingProgressbar = (ProgressBar) findViewById(R.id.waitting_progressbar);
        mRightSpace = findViewById(R.id.right_seekbar_space);

        updataView = findViewById(R.id.player_updata);

        soundsDetailTV = (TextView) findViewById(R.id.soundsdetail);
    }

    /**
     * A new sound restarts buffering at a low percent, so the stored mark must drop to 0 or the
     * monotonic check in updateBufferingProgress would discard every update for it.
     */
    private void resetCustomData() {
        bufferPercent = 0;
    }

    /**
     * Attaches every handler once; playback actions go through mBoundService and do nothing until
     * the service is connected.
     */
    private void initLisnteners() {
        playModeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0: list, 1: single loop, 2: random
                int playMode = SharedPreferencesUtil.getInstance(mAppContext).getInt(PreferenceConstants.PLAY_MODE, PlayerConstants.PLAY_MODE_LIST);
                // The mode advances list to single, single to random, and anything else, random
                // included, back to list; an unknown stored value therefore restarts at list.
                // Example: a stored single mode becomes random, with the random icon and label.
                switch (playMode) {
                    case PlayerConstants.PLAY_MODE_LIST:
                        playMode = PlayerConstants.PLAY_MODE_SINGLE;
                        playModeTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_mode_single_off, 0, 0);
                        playModeTV.setText(R.string.label_play_mode_single);
                        break;
                    case PlayerConstants.PLAY_MODE_SINGLE:
                        playMode = PlayerConstants.PLAY_MODE_RANDOM;
                        playModeTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_mode_random_on, 0, 0);
                        playModeTV.setText(R.string.label_play_mode_random);
                        break;
                    default:
                        playMode = PlayerConstants.PLAY_MODE_LIST;
                        playModeTV.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.bg_mode_list_on, 0, 0);
                        playModeTV.setText(R.string.label_play_mode_list);
                        break;
                }
                // The read above has already called getInstance with the application context
                // before this call passes null.
                SharedPreferencesUtil.getInstance(null).saveInt(PreferenceConstants.PLAY_MODE, playMode);
            }
        });

        // Previous and next are disabled at the list ends by updatePlayControlBar; this handler
        // only checks that the service is bound.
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
            public void onClick(View v) {
                if (mBoundService == null) {
                    return;
                }
                // Codes 0 and 6 start playback with doPlay, 3, 5 and 7 resume with start, 4 pauses
                // and 8 restarts. Any other code leaves the click without effect.
                switch (mBoundService.getMediaPlayerState()) {
                    case PlayerConstants.IDLE:
                    case PlayerConstants.STOPPED:
                        mBoundService.doPlay();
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
                // Takes the current sound from the play list at click time instead of mSoundInfo;
                // with no current sound the click does nothing.
                SoundInfo soundInfo = PlayListControl.getPlayListManager().getCurSound();
                if (soundInfo != null) {
                    DownloadTask downloadTask = new DownloadTask(soundInfo);
                    DownLoadTools downLoadTools = DownLoadTools.getInstance();
                    downLoadTools.goDownload(downloadTask, mAppContext);
                    downLoadTools.release();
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
                // The album id is wrapped in a nested Bundle stored under the extra key "bundle",
                // so the album screen has to read it from there.
                if (mSoundInfo != null) {
                    Intent intentToAlbum = new Intent(PlayerNewActivity.this, SoundInAlbumActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putLong("albumId", mSoundInfo.albumId);
                    intentToAlbum.putExtra("bundle", bundle);
                    startActivity(intentToAlbum);
                }
            }
        });

        wakeUpTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentToWakeUp = new Intent(PlayerNewActivity.this, WakeUpSettingActivity.class);
                startActivity(intentToWakeUp);
            }
        });

        closeTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentToTimingTerminate = new Intent(PlayerNewActivity.this, PlanTerminateActivity.class);
                startActivity(intentToTimingTerminate);
            }
        });

        /**
         * 播放进度控制
         */
        playSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Shows the waiting spinner and disables seeking until onPlayStarted or the end of
                // buffering calls unForbidSeek; the position is sent together with the bar's max,
                // which updateProgress keeps equal to the service duration.
                forbidSeek();
                LocalMediaService mediaService = LocalMediaService.getInstance();
                if (mediaService != null) {
                    mediaService.seekToProgress(seekBar.getProgress(), seekBar.getMax());
                }
                ((MySeekBar) seekBar).setCanSeek(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    LocalMediaService mediaService = LocalMediaService.getInstance();
                    if (mediaService != null) {
                        long time = ((long) progress * mediaService.getDuration() / 1000);
                    }
                }
            }
        });
        // format divides the progress by 1000 before ToolUtil.toTime, treating bar units as
        // milliseconds; e.g. 95000 becomes 95.0. getFormatString always returns the same fixed
        // pattern.
        playSeekBar.setProgressNumberFormat(new MySeekBar.ProgressNubmerFormat() {
            @Override
            public String getFormatString(int progress, int max) {
                return "00:00";
            }

            @Override
            public String format(int progress, int max) {
                return ToolUtil.toTime((float) progress / 1000);
            }
        });

        retTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        updataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                upgradeToMainApp();
            }
        });

        soundsDetailTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSoundInfo != null) {
                    // Details come only from the shared map, so before LoadSoundDetailTask has
                    // stored them for this track the click does nothing.
                    SoundDetails soundDetails = playlistManager.details.get(mSoundInfo.trackId);
                    if (soundDetails != null) {
                        Intent intentToPlayerSoundDatail = new Intent(PlayerNewActivity.this, PlayerSoundsDetailAct.class);
                        intentToPlayerSoundDatail.putExtra("intro", soundDetails.intro);
                        intentToPlayerSoundDatail.putExtra("lyric", soundDetails.lyric);
                        startActivity(intentToPlayerSoundDatail);
                    }
                }
            }
        });
    }

    /**
     * Used by doBindService with BIND_AUTO_CREATE and by doUnbindService; on connection it
     * registers this activity on the service and syncs the play button.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((LocalMediaService.LocalBinder) service).getService();
            mBoundService.setOnPlayerStatusUpdateListener(PlayerNewActivity.this);
            mBoundService.setOnPlayServiceUpdateListener(PlayerNewActivity.this);
            mIsBound = true;
            // This can only switch the button to the playing look; a service in any other state
            // leaves the button background as it was.
            updatePlayPauseSwitchButton();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the reference is cleared; mIsBound stays true, so onDestroy still unbinds.
            mBoundService = null;
        }
    };

    @Override
    public void onSoundPrepared(int duration) {
        if (this == null || isFinishing()) {
            return;
        }
        if (duration > 0) {
        }
    }

    @Override
    public void onSoundInfoChanged(int lastModelIndex, SoundInfo lastSoundInfo) {
    }

    /**
     * Negative indices are ignored. Offline, with getNetType returning -1, and with an http
     * source, only a toast appears and the views keep the previous sound's data; otherwise the
     * views are redrawn and seeking stays blocked until playback starts.
     */
    @Override
    public void onSoundChanged(int soundIndex) {
        if (this == null || isFinishing()) {
            return;
        }
        if (soundIndex >= 0) {
            // mSoundInfo and the buffering mark are switched to the new sound before the offline
            // test, so later buffer and detail callbacks already refer to the new sound on both
            // paths.
            mSoundInfo = PlayListControl.getPlayListManager().getCurSound();
            resetCustomData();
            mNeedUpdate = true;
            if (mAppContext != null && NetworkUtils.getNetType(mAppContext) == -1 && PlayListControl.getPlayListManager().curPlaySrc.contains("http")) {
                CustomToast.showToast(mAppContext, "网络不给力", 1000);
            } else {
                updataUI();
                forbidSeek();
            }
        }
    }

    /**
     * Switches the button to the playing look and lifts the seek block set by forbidSeek, for
     * example after a user seek or a sound change.
     */
    @Override
    public void onPlayStarted() {
        if (!isFinishing()) {
            playBtn.setBackgroundResource(R.drawable.player_playing_btn_selector);
            unForbidSeek();
        }
    }

    @Override
    public void onPlayPaused() {
        if (!isFinishing()) {
            playBtn.setBackgroundResource(R.drawable.player_stopped_btn_selector);
        }
    }

    @Override
    public void onPlayCompleted() {
    }

    @Override
    public void onPlayCanceled() {
    }

    @Override
    public void onBufferUpdated(int percent) {
        if (!isFinishing()) {
            updateBufferingProgress(percent);
        }
    }

    @Override
    public void onPlayProgressUpdate(int curPosition, int duration) {
        if (this == null || isFinishing()) {
            return;
        }
        updatePlayProgress(curPosition, duration);
    }

    /**
     * Buffering shows the spinner and disables seeking; the end of buffering hides the spinner and
     * enables seeking again.
     */
    @Override
    public void onPlayerBuffering(boolean isBuffering) {
        if (!isFinishing()) {
            if (isBuffering) {
                forbidSeek();
            } else {
                unForbidSeek();
            }
        }
    }

    /**
     * Drops a position beyond the duration, e.g. 120000 with duration 100000, then redraws the
     * buffered mark before the played position; both helpers resync the bar's max from the
     * service.
     */
    public void updatePlayProgress(int curPosition, int duration) {
        if (curPosition <= duration && !mForbidProgressUpdate) {
            initBufferingProgress();
            updateProgress(curPosition, duration);
        }
    }

    /**
     * The caller's duration only guards against zero or less; the bar's max comes from the service
     * and is rewritten only when it differs, so regular progress ticks do not reset it.
     */
    private void updateProgress(int curPosition, int duration) {
        if (mSoundInfo == null || playSeekBar == null || duration <= 0) {
            return;
        }
        if (playSeekBar.getMax() != LocalMediaService.getInstance().getDuration()) {
            playSeekBar.setMax(LocalMediaService.getInstance().getDuration());
        }
        playSeekBar.setProgress(curPosition);
    }

    /**
     * Reads the buffered percent straight from the service singleton instead of waiting for
     * onBufferUpdated; it synchronizes on this activity, as updateBufferingProgress does.
     */
    public synchronized void initBufferingProgress() {
        LocalMediaService mediaService = LocalMediaService.getInstance();
        if (mediaService != null) {
            updateBufferingProgress(mediaService.getBufferredPercent());
        }
    }

    /**
     * Each view is null-checked, so the method does nothing for views that were never looked up.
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
    protected void onResume() {
        // Binding happens on each resume, and the screen is redrawn from the play list at once
        // instead of waiting for the connection callback.
        super.onResume();
        doBindService();
        updataUI();
        mHandler.sendEmptyMessageDelayed(0, 3000);
        LocalMediaService mediaService = LocalMediaService.getInstance();
        // For a paused player the seek position is read from the service directly; the buffered
        // mark is restored for any state.
        if (mediaService != null && mediaService.isMediaPlayerPaused()) {
            updatePlayProgress(mediaService.getCurPosition(), mediaService.getDuration());
        }
        if (mediaService != null) {
            updateBufferingProgress(mediaService.getBufferredPercent());
        }
    }

    /**
     * Draws the SoundInfo fields, then the prev, next and play buttons, then details; cached
     * details are drawn at once, others load in the background and overwrite the title and counts
     * when they arrive.
     */
    private void updataUI() {
        updateSoundInfoUI();
        updatePlayControlBar();
        goLoadSoundDetails();
    }

    /**
     * The secondary progress is max times percent over 100; e.g. max 200000 at 35 percent gives
     * 70000. The product is computed in int, so it stays exact only while max is at most 21474836.
     */
    private synchronized void updateBufferingProgress(int percent) {
        // A current play source without "http" counts as local and is drawn as fully buffered.
        if (!PlayListControl.getPlayListManager().curPlaySrc.contains("http")) {
            percent = 100;
        }

        // A percent below the last one drawn is rejected, so within one sound the buffered mark
        // only grows.
        if (percent < bufferPercent || playSeekBar == null || mSoundInfo == null) {
            return;
        }
        if (playSeekBar.getMax() != LocalMediaService.getInstance().getDuration()) {
            playSeekBar.setMax(LocalMediaService.getInstance().getDuration());
        }

        int second = (playSeekBar.getMax() * percent) / 100;
        playSeekBar.setSecondaryProgress(second);
        bufferPercent = percent;
        Log.e("", "Xm update second " + percent);
        // The side strip takes one colour at exactly 100 percent and another below it.
        if (percent == 100) {
            mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_2));
        } else {
            mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_3));
        }
    }

    /**
     * A cache hit draws synchronously; a miss starts a new LoadSoundDetailTask on every call,
     * keyed by the trackId.
     */
    private void goLoadSoundDetails() {
        if (mSoundInfo == null || playlistManager == null || playlistManager.details == null) {
            return;
        }
        if (playlistManager.details.containsKey(mSoundInfo.trackId)) {
            updateSoundDetailUI(playlistManager.details.get(mSoundInfo.trackId));
        } else {
            new LoadSoundDetailTask().execute(mSoundInfo.trackId);
        }
    }

    /**
     * A field whose value is zero or less keeps whatever text it had, which can belong to the
     * previous sound.
     */
    private void updateSoundInfoUI() {
        if (mSoundInfo == null) {
            return;
        }
        if (mSoundInfo == null) {
            return;
        }
        if (mSoundInfo.plays_counts > 0) {
        }
        titleTV.setText(mSoundInfo.title);
        if (mSoundInfo.plays_counts > 0) {
            playerTimesTV.setText("" + mSoundInfo.plays_counts);
        }
        if (mSoundInfo.filesize > 0) {
            // Integer division by 1024, e.g. 5300 gives "5M".
            sizeTV.setText(mSoundInfo.filesize / 1024 + "M");
        }
        if (mSoundInfo.duration > 0) {
            // The duration goes to toTime unscaled, while the seek bar formatter divides its
            // progress by 1000 first.
            alltTimeTV.setText("" + ToolUtil.toTime(mSoundInfo.duration));
        }
    }

    @Override
    protected void onDestroy() {
        // The service is unbound before the superclass teardown runs.
        doUnbindService();
        super.onDestroy();
    }

    private void doBindService() {
        bindService(new Intent(this, LocalMediaService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    private void doUnbindService() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Only sets the playing look; the paused look is set by onPlayPaused.
     */
    private void updatePlayPauseSwitchButton() {
        if (this == null || isFinishing()) {
            return;
        }
        if (mBoundService != null && mBoundService.getMediaPlayerState() == PlayerConstants.STARTED) {
            playBtn.setBackgroundResource(R.drawable.player_playing_btn_selector);
        }
    }

    /**
     * Runs on a background thread and fetches share content for the current sound; WeChat targets
     * are also sent from that thread, while QQ sharing waits for onPostExecute on the UI thread.
     * The first parameter picks the target: 0 a WeChat chat, 1 the WeChat timeline, 2 QQ.
     */
    class ShareWXToFriends extends AsyncTask<Object, Void, ShareContentModel> {
        SoundInfo info = null;
        int buttonIndex = 0;
        String thirdpartyNames;

        @Override
        protected ShareContentModel doInBackground(Object... params) {
            info = PlayListControl.getPlayListManager().getCurSound();
            // The first parameter must be an Integer; any other type throws ClassCastException.
            buttonIndex = (Integer) params[0];
            ShareContentModel model = new ShareContentModel();
            // Without a current sound no request is made and the model carries ret -1 with a
            // message.
            if (info == null) {
                model.ret = -1;
                model.msg = new StringBuffer("找不到声音信息,").append("请返回列表,进入播放再重试").toString();
            } else {
                String url = ApiUtil.getApiHost() + "mobile/track/share/content";
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("trackId", "" + info.trackId);
                map.put("appid", "" + AppDataModelManage.getInstance().getId());
                // An index above 2 sends the request with no tpName.
                if (buttonIndex == 0) {
                    map.put("tpName", "weixin");// 微信好友
                } else if (buttonIndex == 1) {
                    map.put("tpName", "weixinGroup");// 微信群组
                } else if (buttonIndex == 2) {
                    map.put("tpName", "qq");
                }

                String result = new HttpUtil(mAppContext).executeGet(url, map);
                if (result != null) {
                    try {
                        com.alibaba.fastjson.JSONObject resJson = JSON.parseObject(result);
                        int ret = resJson.getIntValue("ret");
                        // A ret of 0 replaces the whole model with the parsed response; any other
                        // ret keeps the empty model with the server's code and message.
                        if (ret == 0) {
                            model = JSON.parseObject(result, ShareContentModel.class);
                        } else {
                            model.ret = ret;
                            model.msg = resJson.getString("msg");
                        }
                    } catch (Exception e) {
                        model.ret = -1;
                        model.msg = "解析数据异常";
                    }
                } else {
                    model.ret = -1;
                    model.msg = "网络连接异常，请检查网络是否连接";
                }

                // A server error also ends here: shareToWeiXin refuses any ret other than 0, so
                // the toast then shows the failure text set below instead of the server message.
                if (buttonIndex != 2) {
                    if (shareToWeiXin(model, buttonIndex, info)) {
                        model.ret = 0;
                    } else {
                        model.ret = -1;
                        model.msg = "分享失败，可能没有安装微信";
                    }
                }

            }
            return model;
        }

        @Override
        protected void onPostExecute(ShareContentModel result) {

            // A failure shows the model's message; on success WeChat needs nothing more, having
            // been sent in the background, and index 2 starts the QQ share.
            if (result == null || result.ret != 0) {
                Toast.makeText(PlayerNewActivity.this, result.msg, Toast.LENGTH_LONG).show();
            } else {
                if (buttonIndex == 2) {
                    onClickShareToQQ(result, info);
                }
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Built on the first share click and reused; later calls only show it again.
     */
    PopupWindow wxShareWindow;
    GridView shareGridView;
    String[] shareItems = null;

    private void showWXShareWindow() {

        if (wxShareWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.sharewindow_layout, null);
            // Full screen width and a third of the height, both measured in onCreate.
            wxShareWindow = new PopupWindow(view, width, height / 3);

            wxShareWindow.setFocusable(true);
            wxShareWindow.setOutsideTouchable(false);
            wxShareWindow.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));

            shareGridView = (GridView) view.findViewById(R.id.playshare_gridview);
            // The item titles are loaded once and passed to the adapter, which sizes the grid by
            // their count.
            if (shareItems == null) {
                shareItems = getResources().getStringArray(R.array.playshare_items);
            }
            ShareAdapter shareadapter = new ShareAdapter(this, shareItems);
            shareGridView.setAdapter(shareadapter);

            // 微信好友、微信朋友圈、QQ
            shareGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // Grid positions match the task's target indices 0 to 2; the window is
                    // dismissed right after the task starts, and other positions do nothing.
                    switch (position) {
                        case 0:
                            ShareWXToFriends task = new ShareWXToFriends();
                            task.execute(0);
                            wxShareWindow.dismiss();
                            break;
                        case 1:
                            task = new ShareWXToFriends();
                            task.execute(1);
                            wxShareWindow.dismiss();
                            break;
                        case 2:
                            task = new ShareWXToFriends();
                            task.execute(2);
                            wxShareWindow.dismiss();
                            break;
                        default:
                            break;
                    }

                }
            });

            final Button cancelBt = (Button) view.findViewById(R.id.share_action_04);
            cancelBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wxShareWindow.dismiss();
                }
            });
        }

        // Shown at the bottom of the window that holds the player container layout.
        wxShareWindow.showAtLocation((View) findViewById(R.id.player_container_layout), Gravity.BOTTOM, 0, 0);
    }

    /**
     * Decodes the three icons once in the constructor and assigns them by position; a position
     * past 2 keeps whatever image its recycled view held.
     */
    private class ShareAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private String[] items;
        private Bitmap image01, image02, image03;

        public ShareAdapter(Context context, String[] items) {
            this.layoutInflater = LayoutInflater.from(context);
            this.items = items;
            image01 = BitmapFactory.decodeResource(getResources(), R.drawable.playshare_weixin);
            image02 = BitmapFactory.decodeResource(getResources(), R.drawable.playshare_weixingroup);
            image03 = BitmapFactory.decodeResource(getResources(), R.drawable.playshare_qq);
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
            // A new item view gets its child views looked up once and stored as its tag; a
            // recycled view reuses that holder, so findViewById runs once per created view.
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.playshare_gridview_item, null);
                holder.meImageItem = (ImageView) convertView.findViewById(R.id.meimage_item);
                holder.tileItem = (TextView) convertView.findViewById(R.id.tile_item);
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


    /**
     * Creates a new Tencent instance on each share and sends title, cover, link and the uploader
     * nickname as summary; the outcome comes back through BaseUiListener.
     */
    private void onClickShareToQQ(ShareContentModel result, SoundInfo info) {
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

        Bundle params = new Bundle();
        params.putString("title", info.title);
        params.putString("imageUrl", result.picUrl);
        params.putString("targetUrl", result.url);
        params.putString("summary", info.nickname);
        params.putString("appName", "喜马拉雅");
        mTencent.shareToQQ(this, params, new BaseUiListener());
    }


    /**
     * Runs on the share task's background thread because it downloads the thumbnail over the
     * network. It needs ret 0 and a sound, and returns sendReq's result, or false when the api
     * object is null.
     */
    private boolean shareToWeiXin(ShareContentModel result, int buttonIndex, SoundInfo info) {
        boolean isShareOk = false;
        if (result.ret == 0 && info != null) {
            WXMusicObject music = new WXMusicObject();
            if (result.url != null) {
                music.musicUrl = result.url;
            }

            if (result.audioUrl != null) {
                music.musicDataUrl = result.audioUrl;
            }
            String nickname = info.nickname;
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = info.title;
            // A chat share adds a call-to-action suffix to the nickname; the timeline gets the
            // nickname alone.
            if (buttonIndex == 0) {
                msg.description = nickname + "：更多精彩，点此进入";
            } else {
                msg.description = nickname;
            }

            byte[] byteArray = null;
            if (result.weixinPic != null) {
                byteArray = ToolUtil.loadByteArrayFromNetwork(result.weixinPic);
            }

            if (byteArray != null) {
                // thumbnails over 32 KB are scaled down
                if (byteArray.length > 32768) {
                    msg.thumbData = ToolUtil.imageZoom32(byteArray);
                } else {
                    msg.thumbData = byteArray;
                }
            } else {
                // Without a downloaded picture, a bundled cover drawable is scaled by the same
                // helper used for large thumbnails.
                Bitmap thumb = null;
                thumb = BitmapFactory.decodeResource(mAppContext.getResources(), R.drawable.album_cover_bg);
                msg.thumbData = ToolUtil.imageZoom32(thumb);
            }

            msg.mediaObject = music;

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.message = msg;
            // Index 0 goes to a chat session; any other index, in practice 1, goes to the
            // timeline.
            if (buttonIndex == 0) {
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            final IWXAPI api = WXAPIFactory.createWXAPI(mAppContext, "YOUR_WX_APP_ID", false);
            if (api != null) {
                // The app is registered on every share, right before sendReq.
                api.registerApp("YOUR_WX_APP_ID");
                isShareOk = api.sendReq(req);
            } else {
                isShareOk = false;
            }
        } else {
            isShareOk = false;
        }
        return isShareOk;
    }

    @Override
    public void onStartPlayLogo() {

    }

    @Override
    public void onLogoPlayFinished() {

    }

    /**
     * Fetches SoundDetails for one track off the UI thread; the map is checked again in the
     * background because another task may have filled it after goLoadSoundDetails looked.
     */
    private class LoadSoundDetailTask extends AsyncTask<Object, Void, SoundDetails> {
        SoundDetails mSoundDetails = null;
        long mTrackId = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected SoundDetails doInBackground(Object... params) {
            // The first parameter must be a Long; goLoadSoundDetails passes the long trackId,
            // which is autoboxed.
            mTrackId = (Long) params[0];
            if (playlistManager == null || playlistManager.details == null) {
                return null;
            }
            if (playlistManager.details.containsKey(mTrackId)) {
                mSoundDetails = playlistManager.details.get(mTrackId);
                return mSoundDetails;
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // The URL is the base address, then the app id, then "/tracks/" and the track id.
            String url = AppConstants.SERVER_NET_ADDRESS_NALI + AppDataModelManage.getInstance().getId() + "/tracks/" + mTrackId;
            String response = new HttpUtil(mAppContext).executeGet(url, map);
            Logger.log("result:" + response);
            // A null or unparsable response, a missing ret or a nonzero ret all leave
            // mSoundDetails null; exceptions are only logged.
            try {
                com.alibaba.fastjson.JSONObject object = JSON.parseObject(response);
                String ret = object.get("ret").toString();
                if ("0".equals(ret)) {
                    mSoundDetails = JSON.parseObject(response, SoundDetails.class);
                }
            } catch (Exception e) {
                Logger.log("解析json异常：" + e.getMessage() + Logger.getLineInfo());
            }
            return mSoundDetails;
        }

        @Override
        protected void onPostExecute(SoundDetails result) {
            // A result that arrives after the activity started finishing is dropped without being
            // stored.
            if (isFinishing()) {
                return;
            }
            if (playlistManager != null && result != null) {
                // The entry is stored only when absent, so the first result stored for a track is
                // kept.
                if (!playlistManager.details.containsKey(mTrackId)) {
                    playlistManager.details.put(mTrackId, result);
                }
                // Details of a sound that no longer plays are kept but not drawn.
                if (mSoundInfo != null && mSoundInfo.trackId == mTrackId) {
                    updateSoundDetailUI(result);
                }
            }
        }
    }

    /**
     * Overwrites the title and counts drawn by updateSoundInfoUI with the detail values and loads
     * the large cover, showing a default image until it arrives. The size goes through
     * ToolUtil.toMegabytes here instead of the division by 1024.
     */
    private void updateSoundDetailUI(SoundDetails result) {
        if (result == null || result == null) {
            return;
        }
        ImageManager2.from(mAppContext).displayImage(mSoundCover, result.coverLarge, R.drawable.image_default_l);
        titleTV.setText(result.title);

        if (result.plays_counts > 0) {
            playerTimesTV.setText("" + result.plays_counts);
        }
        if (result.filesize > 0) {
            sizeTV.setText(ToolUtil.toMegabytes(result.filesize) + "M");
        }

        if (result.duration > 0) {
            alltTimeTV.setText("" + ToolUtil.toTime(result.duration));
        }

        // show at most the first 10 characters of the intro
        if (result.intro != null) {
            // A null or empty intro shows a placeholder word; an intro of 25 characters shows its
            // first 10.
            if (result.intro.length() > 10) {
                soundsDetailTV.setText(result.intro.substring(0, 10));
            } else {
                if (result.intro.length() == 0) {
                    soundsDetailTV.setText("无");
                } else {
                    soundsDetailTV.setText(result.intro);
                }
            }
        } else {
            soundsDetailTV.setText("无");
        }

    }

    /**
     * Enables prev and next from the play list position: index 0 disables prev, and next too for a
     * single-item list; the last index disables next. Example: index 2 of 3 gives prev on and next
     * off, index 1 of 3 enables both.
     */
    private void updatePlayControlBar() {
        int curIndex = PlayListControl.getPlayListManager().curIndex;
        int count = PlayListControl.getPlayListManager().getSize();
        if (curIndex == 0) {
            preBtn.setEnabled(false);
            if (count == 1) {
                nextBtn.setEnabled(false);
            } else {
                nextBtn.setEnabled(true);
            }
        } else if (curIndex == count - 1) {
            nextBtn.setEnabled(false);
            preBtn.setEnabled(true);
        } else {
            preBtn.setEnabled(true);
            nextBtn.setEnabled(true);
        }
        updatePlayPauseSwitchButton();
    }

    // 打开主程序；未安装时安装已下载的安装包，或开始下载
    private void upgradeToMainApp() {
        PackageInfo info = null;
        PackageManager pm = null;
        try {
            // 检查手机上是否安装了指定的软件
            pm = getPackageManager();
            info = pm.getPackageInfo("com.ximalaya.ting.android", 0);

        } catch (Exception e) {
            // 找不到时抛出异常，说明该程序没有安装
        }

        // 判断是否安装过app
        if (info == null || pm == null) // 没有安装
        {
            // The flag marks an earlier finished download of the new package; when its file is
            // gone the flag is cleared and a fresh download starts below.
            boolean hasDownTingNew = SharedPreferencesUtil.getInstance(this).getBoolean("hasDownTingNew");
            if (hasDownTingNew) {
                boolean existFile = UpgradeFileUtil.existFile("ting_new");
                if (existFile) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    // The dialog cannot be cancelled; confirming installs the package from
                    // UPDATE_DIR through a file URI and logs an install event.
                    builder.setTitle("软件升级").setMessage("马上升级成万能电台。").setPositiveButton("升级", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            String pathString = AppConstants.UPDATE_DIR + "/ting_new.apk";
                            installIntent.setDataAndType(Uri.parse("file://" + pathString), "application/vnd.android.package-archive");
                            startActivity(installIntent);
                            MobclickAgent.onEvent(PlayerNewActivity.this, "install_ting", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
                        }
                    }).setNegativeButton("下次再说", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.setCancelable(false);
                    builder.create().show();
                    return;
                } else {
                    SharedPreferencesUtil.getInstance(this).saveBoolean("hasDownTingNew", false);
                }
            }
            String downloadUrl = AppConstants.mainUrl;
            // With no running download, UpdateService starts one in the foreground. A running
            // download of this same package is only taken out of background mode; a download of
            // another package leads to opening the URL with ACTION_VIEW.
            if (!UpdateService.isDowning) {
                UpdateService.isDownloadBg = false;
                Intent updateIntent = new Intent(this, UpdateService.class);
                updateIntent.putExtra("apk_name", "ting_new");
                updateIntent.putExtra("download_url", downloadUrl);
                startService(updateIntent);
            } else {
                if ("ting_new".equals(UpdateService.apk_name)) {
                    UpdateService.isDownloadBg = false;
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)));
                }
            }
            return;
        }

        // 已安装，直接打开主程序
        String packageName = info.packageName;
        Intent intent = new Intent();
        // 创建要打开应用程序
        Intent targeActivityIntent = pm.getLaunchIntentForPackage(packageName);
        // Launches the installed package's launch intent, finishes this screen and then logs the
        // open event.
        startActivity(targeActivityIntent);
        finish();
        MobclickAgent.onEvent(PlayerNewActivity.this, "open_ting", AppDataModelManage.getInstance().getId() + " :: " + AppDataModelManage.getInstance().getTitle());
    }

    /**
     * Only errors reach the user, as a long toast; completion and cancel do nothing.
     */
    private class BaseUiListener implements IUiListener {

        @Override
        public void onComplete(JSONObject response) {
            doComplete(response);
        }

        protected void doComplete(JSONObject values) {

        }

        @Override
        public void onError(UiError e) {
            Toast.makeText(PlayerNewActivity.this, e.errorMessage, Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {

        }
    }

    /**
     * Assigned by onClickShareToQQ on each QQ share.
     */
    private Tencent mTencent;
}
