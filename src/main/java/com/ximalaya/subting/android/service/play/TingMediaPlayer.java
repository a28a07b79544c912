/*
 * Wraps one shared Android MediaPlayer as a process-wide singleton that loads a sound (a local
 * file by descriptor, or a remote URL, optionally rewritten through StreamProxy) and drives it
 * through the PlayerConstants states kept in mediaPlayerState. Callers go through
 * installAudioSource, then onPrepared (with an optional seek), then start; onSeekComplete resumes
 * after seeks, and onCompletion may play a short logo clip before asking LocalMediaService for the
 * next sound. A broadcast receiver, a phone-state listener and an audio-focus listener turn
 * headset, connectivity, call and notification-button events into start, pause and replay calls.
 * Network loss and recovery are tracked in netChangedReplayState, so a reload returns to the saved
 * position and to the earlier play or pause state. A one-second ticker on mUiHandler reports
 * progress to listeners and can pause a disconnected stream, while the notification with id 3
 * mirrors the play state.
 */
package com.ximalaya.subting.android.service.play;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.activity.play.PlayerNewActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.constants.PreferenceConstants;
import com.ximalaya.subting.android.fragment.play.PlayerNewFragment;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.pm.TingWifiManager;
import com.ximalaya.subting.android.pm.WakeLockManager;
import com.ximalaya.subting.android.transaction.proxy.StreamProxy;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.MemorySpaceUtil;
import com.ximalaya.subting.android.util.NetworkUtils;
import com.ximalaya.subting.android.util.OutputUtils;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.Utilities;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@TargetApi(16)
public class TingMediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, 
											MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
											MediaPlayer.OnBufferingUpdateListener{
	
	/**
	 * Volatile so the double-checked locking in getTingMediaPlayer sees a fully built instance;
	 * release sets it back to null, so the next getTingMediaPlayer call builds a new player.
	 */
	private static volatile TingMediaPlayer tingMediaPlayer =null;
    private static final Object INSTANCE_LOCK = new Object();
    
    /**
     * Whatever context the first getTingMediaPlayer caller passed; it is used for system services,
     * the receiver, notifications and network checks.
     */
    private  Context appContext = null;  
    private volatile StreamProxy 	mProxy 					= null;
	/**
	 * Public and nulled by release, so every method null-checks it before use.
	 */
	public  volatile MediaPlayer 	mediaplayer 			= null;		
	// 0 idle, 1 data source set, 2 preparing, 3 prepared, 4 playing, 5 paused,
	// 6 stopped, 7 completed, 8 error, 9 released
	public  volatile int 		    mediaPlayerState 					= PlayerConstants.IDLE;
	/**
	 * Built once by createNotificationPlayerController and reused; removeNotifications nulls it so
	 * the next start builds it again.
	 */
	public Notification 			notification 			= null;
	/**
	 * A no-argument Handler binds to the looper of the thread that builds the singleton, so the
	 * first getTingMediaPlayer call must come from a thread that has one; the progress ticker runs
	 * there.
	 */
	protected final Handler 		mUiHandler 				= new Handler();
	private ConnectivityManager 	connectivityManager;
	private NetworkInfo 			netInfo;
	private AudioManager 			audioManager; 
	private TelephonyManager 		telephonyManager;
	/**
	 * Set only when a call pauses playback, so that the return to idle resumes only what the call
	 * itself interrupted; resetStatus clears it when a new source is installed.
	 */
	private boolean 				telPauseFlag 					= false;
	/**
	 * Last reported buffer percentage, 0 to 100; local sources jump to 100 in onPrepared, and the
	 * network logic treats anything under 100 as not fully buffered.
	 */
	public volatile int 			bufferingPercent 				= 0;
	/**
	 * When false, the next prepare or seek completion does not start playback, and onSeekComplete
	 * then sets it back to true, so the flag suppresses exactly one auto-start.
	 */
	public boolean 					installToStart 					= true;
	/**
	 * Pending start offset in milliseconds, consumed and cleared by onPrepared after it seeks
	 * there.
	 */
	private int 					startPlayPosition 				= 0;
	
	// 0 normal, 1 network lost, 2 replaying after a network change, 3 seeking back to the saved position
	private int 					netChangedReplayState 			= PlayerConstants.ORDINARY_PLAY;

	/**
	 * Position in milliseconds captured before a network-triggered reload; onPrepared seeks back
	 * to it.
	 */
	private int 					saveLastPositon 				= 0;
	/**
	 * Player state captured before a network reload; onSeekComplete resumes only if it was not
	 * PAUSED.
	 */
	private int 					saveLastPlayerStatus 			= PlayerConstants.STARTED;
	/**
	 * Target of the last accepted seek; the progress ticker seeks back to it when the reported
	 * position is implausibly large.
	 */
	private int 					lastSeekPosition 				= 0;
	public boolean 					isPlayingAds 					= false;
	/**
	 * True from an accepted seekTo until onSeekComplete or onError; while set, start, pause, stop
	 * and further seeks are refused with -1.
	 */
	public boolean 					seeking 						= false;
	
	/**
	 * Separate player for the logo clip; it is released by its own completion or error callback,
	 * or by resetStatus.
	 */
	private MediaPlayer adsPlayer = null;
	/**
	 * Last position the ticker saw while playing; it is not refreshed while paused.
	 */
	public int mCurrentPosition = 0;
	public int mDuration = 0;
	
	/**
	 * On a permanent focus loss this only drops the focus request; playback itself is not paused
	 * here.
	 */
	private AudioManager.OnAudioFocusChangeListener audioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener(){
        public void onAudioFocusChange(int focusChange) {
                        
             if ( focusChange == AudioManager.AUDIOFOCUS_LOSS ) {
                if(audioManager!=null)
                	audioManager.abandonAudioFocus(audioFocusChangeListener);
             }

        }
    };
	/**
	 * Ticks about once a second while mediaplayer exists; it reschedules itself, so only
	 * stopUpdateProgress (or a null player) ends the loop.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {  
	       public void run() {  
	    	   if(mediaplayer!=null){
	    		   int currentPosition = getCurrentPosition();
	    		   int duration = getDuration();

	    		   // Aims the next tick 50 ms past the next whole second, e.g. position 12340
	    		   // gives 1050 - 340 = 710 ms, landing near 13050.
	    		   long next = 1050 - currentPosition % 1000;                  
	    		   
	    		   if(currentPosition>0 && duration>0) {
	    			   // A position beyond one and a half times the duration is treated as bogus,
	    			   // e.g. 95000 against 60000; the ticker then re-seeks to lastSeekPosition
	    			   // and retries in 1000 ms instead of reporting it.
	    			   if (currentPosition < (double)duration * 1.5) {
	    				   if(mediaplayer.isPlaying()){
	    				       mCurrentPosition = currentPosition;
	    				       updateOnPlayProgressUpdate(currentPosition, duration);
	    				   }

	    				   // Runs on every plausible tick, even while paused, so a dropped
	    				   // connection is checked continuously.
	    				   makeNotificationAtNetworkChanged();
	    			   } else {
	    				   seekTo(lastSeekPosition);
	    				   next = 1000;
	    			   }
	    		   }
	    		   mUiHandler.postDelayed(mUpdateTimeTask, next);   
	    	   }
	       }  
	};
	
	/**
	 * When an image for the notification finishes loading, reposts notification 3 so an expanded
	 * view on Jelly Bean and later shows it; it does nothing without a big content view.
	 */
	private ImageManager2.DisplayCompleteCallback mRemoteViewCallback = new ImageManager2.DisplayCompleteCallback() {

		@Override
		public void onCompleteDisplay() {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				if(notification!=null && notification.bigContentView!=null) {
					NotificationManager notificationManager = ((NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE));
					notificationManager.notify(3, notification);
				}		
			}
		}
	};
	
	/**
	 * Callbacks fanned out by the updateOn methods at the end of the class; they are called on
	 * whatever thread raised the player event.
	 */
	public interface OnPlayerStatusUpdateListener {

		public void onSoundPrepared(int duration);

		public void onPlayStarted();

		public void onPlayPaused();
		

		public void onPlayProgressUpdate(int position, int duration);

		public void onPlayCompleted();

		public void onBufferUpdated(int percent);

		public void onPlayerBuffering(boolean buffering);
		
		public void onStartPlayLogo();
		
		public void onLogoPlayFinished();
	}

	/**
	 * Public, unsynchronized list; a listener must not add or remove entries from inside a
	 * callback, since the for-each loops in the updateOn methods would throw
	 * ConcurrentModificationException.
	 */
	public List<OnPlayerStatusUpdateListener> mPlayerStatusUpdateListenerList = new ArrayList<OnPlayerStatusUpdateListener>();
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {   		
                String action = intent.getAction();
                Logger.log("debug_play","===onReceive===="+action);
                
                if(action.equals(PlayerConstants.ACTION_NOTIFICATION_EXIT)){
                	MyApplication myApplication = (MyApplication)context.getApplicationContext();
                	// Tears down the application and then kills the process, so nothing after this
                	// line in the app runs.
                	myApplication.exitApp();

                	System.exit(0);
                    return;
                } else {
                if(action.equals(Intent.ACTION_HEADSET_PLUG)){
                	// The headset intent's state extra is 1 when plugged in, so only an unplug
                	// pauses; plugging in does nothing.
                	int state = intent.getIntExtra("state", 0);
                	
                	if(state != 1) {
                		if((mediaplayer != null) && mediaplayer.isPlaying()){
        					try {
								pause();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
        				}
                	} else {
						return;
                	}

                }	else {		
                	
                	if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                		
                		// The manager and network info are cached in fields, but they are
                		// refreshed on every connectivity broadcast.
                		connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                		
                		netInfo = connectivityManager.getActiveNetworkInfo();
                		if (netInfo != null && netInfo.isAvailable()) {
                			Logger.d("NetTypeChanged", "当前网络名称："+netInfo.getTypeName());
                			
                			// back on wifi while the stream was not fully buffered: reload at the same position
                			if ( (bufferingPercent < 100) 
                				&& (PlayerConstants.NETWORK_DISCONNECTED == netChangedReplayState)
                				&& (mediaplayer != null)
                				&& (NetworkUtils.getNetType(appContext) == 1)  ) {
                				// Saving state and position before replay lets onPrepared seek
                				// back and onSeekComplete restore the earlier play or pause state.
                				saveLastPlayerStatus = mediaPlayerState;
            					saveLastPositon = getCurrentPosition();
            					netChangedReplayState = PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY;
            					replay(true);
                			}
                			
                		} else {
                			// Marks the loss so that onBufferingUpdate stops reporting, onError
                			// absorbs errors, and the ticker can pause before the buffer runs dry.
                			netChangedReplayState = PlayerConstants.NETWORK_DISCONNECTED;
                		}
                		return;
                	}

                    // The notification button toggles by state: paused resumes, playing pauses,
                    // and a finished sound is reloaded from the start by replay; other states
                    // ignore the press.
                    if(action.equals(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE)){
      	
                    	if(mediaPlayerState==PlayerConstants.PAUSED) {
                    		start();
                    	}
                    	else if(mediaPlayerState==PlayerConstants.STARTED) {
                    		pause();
                    	}
                    	else if(mediaPlayerState==PlayerConstants.PLAYBACK_COMPLETED) {
                    		replay(true);
                    	} 
                    	return;
                    }                         	
                    else if(action.equals(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT)){
      	     
       				    // Next and previous act only while this player has a notification, so
       				    // stray broadcasts without one are ignored.
       				    if(notification!=null) {
       		                   LocalMediaService instance = LocalMediaService.getInstance();	
       		                   if (null == instance) {
       		                	   return;
       		                   }
       		                   Logger.log("debug_play","==playNext==05=");
       		                   instance.playNext(true);
       				    } 
       				    
       				    return;
                    }
                    else if(action.equals(PlayerConstants.ACTION_NOTIFICATION_PLAY_PRE)) {
       				
                    	if(notification!=null){
      		                LocalMediaService instance = LocalMediaService.getInstance();
      		                if (null == instance) {
       		                	   return;
       		                }
      		                instance.playPrev(true);
      				    } 
                    	
       				    return;
       	    	    }                     	 	   
                }
           }
           return;
       }
   }; 

	
	   private PhoneStateListener mPhoneStateListener = new PhoneStateListener() { 
	        // Pauses for a ringing or active call and resumes when the line goes idle, but only if
	        // the pause came from here, through telPauseFlag.
	        public void onCallStateChanged(int state, String incomingNumber) { 
	            super.onCallStateChanged(state, incomingNumber);
	            
	            switch (state) {   
	            case TelephonyManager.CALL_STATE_IDLE:
	            	
	            	if ((mediaplayer!=null)&&(!mediaplayer.isPlaying())) {
	            		if (telPauseFlag) {
		            		try {
								start();
								telPauseFlag = false;
							} catch (IllegalStateException e) {
								e.printStackTrace();
							}
	            		}
		            }
	                break;  
	                
	            case TelephonyManager.CALL_STATE_OFFHOOK:

	            	if ((mediaplayer!=null)&&(mediaplayer.isPlaying())) {
	            		pause();
	            		telPauseFlag = true;
	            	}
	                break;  
	                
	            case TelephonyManager.CALL_STATE_RINGING:
	            	
	            	if ((mediaplayer!=null)&&(mediaplayer.isPlaying())) {
	            		pause();
	            		telPauseFlag = true;
	            	}
	                break;  
	                
                default:  
                    break;  
	                  
	            }
	        }

	    };  

	 /**
	  * Lazily builds the single instance with double-checked locking; later calls ignore their
	  * context argument.
	  */
	 public static final TingMediaPlayer getTingMediaPlayer(Context context){    
	        if( tingMediaPlayer == null ){    
	            synchronized(INSTANCE_LOCK){    
	                if( tingMediaPlayer == null ){    
	                	tingMediaPlayer = new TingMediaPlayer( context );    
	                }  
	            }    
	        }    
	        return tingMediaPlayer;    
	    }   
	 
	/**
	 * Private so that getTingMediaPlayer is the only way to build it; the first MediaPlayer is
	 * configured and the receivers are registered once per instance.
	 */
	private TingMediaPlayer(Context context) { 
		this.appContext = context;  
		mediaplayer = new MediaPlayer();		
		setupMediaPlayer();
		initListener();
	}

	
	  /**
	   * Registers this object for all six player callbacks and keeps the CPU awake during playback
	   * through the partial wake mode.
	   */
	  private final void setupMediaPlayer() {
	    if(mediaplayer != null) {

	    	mediaplayer.setWakeMode(appContext, PowerManager.PARTIAL_WAKE_LOCK); 
			mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC); 
	    	mediaplayer.setOnCompletionListener(this);
	    	mediaplayer.setOnPreparedListener(this);
	    	mediaplayer.setOnBufferingUpdateListener(this);
	    	mediaplayer.setOnSeekCompleteListener(this);	    	
	    	mediaplayer.setOnInfoListener(this);
	    	mediaplayer.setOnErrorListener(this);
	    	
	    	mProxy = StreamProxy.initInstance();
	    }
	  }
	  
	/**
	 * The installAudioSource overloads default to a start offset of 0, to auto-start and to using
	 * the proxy, all ending in the four-argument form.
	 */
	public final synchronized void installAudioSource(String path) {
		installAudioSource(path, 0, true);	
	}
	
    public final synchronized void installAudioSource(String path, int startPosition) {
    	installAudioSource(path, startPosition, true);	
	}
    
    public final synchronized void installAudioSource(String path, boolean isInstallToStart) {
    	installAudioSource(path, 0, isInstallToStart);	
	}
    
    public final synchronized void installAudioSource(String path, int startPosition, boolean isInstallToStart) { 
		installAudioSource(path, startPosition, isInstallToStart, true);
	}
	
	/**
	 * Resets per-sound state, loads the path and starts an asynchronous prepare; playback begins
	 * in onPrepared or onSeekComplete, not here. startPosition is in seconds.
	 */
	public final synchronized void installAudioSource(String path, int startPosition, boolean isInstallToStart, boolean isFirst) { 
	    if(mediaplayer != null) {
	    	
	    	// Clears network-replay state, seek flags, the logo player and the ticker before the
	    	// new source, so callbacks from the old sound cannot reuse them.
	    	resetStatus();

	    	if (startPosition > 0 
	    			&& SharedPreferencesUtil.getInstance(appContext).getBoolean(PreferenceConstants.historySwitch, true)) { 
	    		// Seconds to milliseconds, e.g. 95 becomes 95000; it applies only when the history
	    		// preference, which defaults to true, is on.
	    		startPlayPosition = startPosition*1000;
	    	}

			stopUpdateProgress();
			
		
			mediaplayer.reset();
			mediaPlayerState = PlayerConstants.IDLE;

			OutputUtils.showCurrentTime("1-11");
				
			try {
				if(AppConstants.IS_PROXY_ENABLE) {
					// Only the first attempt at a remote URL goes through the proxy; replays after
					// errors pass isFirst as false to use the direct URL.
					if(path.indexOf("http") > -1 
							&& isFirst
							&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
								) {
						path = mProxy.createUri(path, null).toString();
					}
				}

				if(PlayTools.isLocalAudioSource(path)) {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns,
					// so the stream is closed right away in finally.
					FileInputStream fistream = new FileInputStream(path);
					try {
						mediaplayer.setDataSource(fistream.getFD());
					} finally {
						fistream.close();
					}
				} else
					mediaplayer.setDataSource(path);
				// The state moves to INITIALIZED and then PREPARING only after each call succeeds,
				// so if setDataSource throws, the state stays IDLE.
				mediaPlayerState = PlayerConstants.INITIALIZED;
				mediaplayer.prepareAsync();
				mediaPlayerState = PlayerConstants.PREPARING;
				this.installToStart = isInstallToStart;
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				// A state error triggers a reload of the playlist's current source; the exception
				// is rethrown only when that reload also fails.
				if (!replay(true)) {
					throw e;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Refreshes the notification title and next button for the new sound even before it is
			// prepared.
			updateNotifyNextButton();
			
		}
	}
	
	/**
	 * Reloads the playlist's current source, not the last path given to installAudioSource, and
	 * returns 0 when prepare was started or -1 on a blank URI, a missing player or any load error.
	 * Unlike installAudioSource it keeps the network-replay state.
	 */
	private final synchronized int reinstallAudioSource(boolean isFirst) { 
		int iReturn = 0;
		String playuri = PlayListControl.getPlayListManager().curPlaySrc;

	    if(mediaplayer != null && !Utilities.isBlank(playuri)) {
	    	
	    	mediaplayer.reset();
			mediaPlayerState = PlayerConstants.IDLE;
		
			try {
				// This path also needs external storage before it uses the proxy; otherwise the
				// URL is passed through unchanged.
				if(AppConstants.IS_PROXY_ENABLE
						&& playuri.indexOf("http") > -1 
						&& isFirst
						&& MemorySpaceUtil.isExternalMemoryAvailable()
						&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
						playuri = mProxy.createUri(playuri, null).toString();
				}
				mediaplayer.setDataSource(playuri);
				mediaPlayerState = PlayerConstants.INITIALIZED;
				mediaplayer.prepareAsync();
				mediaPlayerState = PlayerConstants.PREPARING;
				
			} catch (IllegalArgumentException e) {
				iReturn = -1;
				e.printStackTrace();
			} catch (IllegalStateException e) {
				iReturn = -1;
				e.printStackTrace();
			} catch (IOException e) {
				iReturn = -1;
				e.printStackTrace();
			}
		} else iReturn = -1;
	    
	    return iReturn;
	}

    /**
     * Needs a non-null context; it registers the call-state listener and the receiver for headset,
     * connectivity and notification actions.
     */
    private void initListener() {
        if (null != appContext) {
        	audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        	telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
        	telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        	
        	IntentFilter intentfilter = new IntentFilter();
        	intentfilter.addAction(Intent.ACTION_HEADSET_PLUG); 
        	intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        	intentfilter.addAction(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE);
        	intentfilter.addAction(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT);
        	intentfilter.addAction(PlayerConstants.ACTION_NOTIFICATION_PLAY_PRE);
        	intentfilter.addAction(PlayerConstants.ACTION_NOTIFICATION_EXIT);
        	// only senders that hold the app's own signature permission (the app itself, and the system) reach it
        	appContext.registerReceiver(mBroadcastReceiver, intentfilter, "com.ximalaya.subting.android.permission.PLAYER_CONTROL", null);
        }     

    }
    
    /**
     * Counterpart of initListener, called from release; the receiver is unregistered before the
     * phone listener is detached.
     */
    private void removeListener() {
    	if(null != appContext) {
    		appContext.unregisterReceiver(mBroadcastReceiver);
    		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
    	}
    }
    

	@Override
	public void onCompletion(final MediaPlayer mp) {
		
		// Locks the same monitor as the synchronized methods, so completion handling cannot
		// interleave with start, pause or seek.
		synchronized (this) {
			// Only a completion while STARTED counts; after onError the state is FAILED, so a
			// completion the framework raises for an unhandled error is ignored.
			if (mediaPlayerState==PlayerConstants.STARTED) { 
				mediaPlayerState = PlayerConstants.PLAYBACK_COMPLETED;				
				stopUpdateProgress();			
				
				Logger.log("dl_seek", "onCompletion:"+getCurrentPosition()+" / "+getDuration());
				updateOnPlayCompleted();
				updateNoification(PlayerConstants.PLAYBACK_COMPLETED);
				if (LocalMediaService.getInstance() != null) {
					
					// sounds longer than ten minutes that played to the end get the logo jingle before the next one
					if (getCurrentPosition() >= getDuration() && getDuration() > PlayerConstants.CRITICAL_SOUND_DURATION_FOR_XIMALAYA_LOGO) {
						
			        		updateOnStartPlayLogo();
			        		Logger.log("dl_ads", "updateOnStartPlayLogo");

							// The logo clip plays on its own player from a raw resource; its
							// completion or error both release it and advance to the next sound,
							// so the playlist continues either way.
							adsPlayer = MediaPlayer.create(MyApplication.getMyApplicationContext(), R.raw.ximalaya_logo);
							adsPlayer.start();
							
							adsPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								
								@Override
								public void onCompletion(MediaPlayer arg0) {
									Logger.log("dl_ads", "updateOnAdsComplete");
	        	    	    		updateOnLogoPlayFinished();
			    	    			if(adsPlayer != null) {
			    	    				adsPlayer.release();
			    	    				adsPlayer = null;
			    	    			}
		    	       			   	LocalMediaService instance = LocalMediaService.getInstance();

		    	       			   	if (null != instance ) {
		    	       			 	    Logger.log("debug_play","==playNext==01=");
		    	       			   	    instance.playNext(false);
									}
								}
							});	
						
							adsPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								
								@Override
								public boolean onError(MediaPlayer arg0, int what, int extra) {
									Logger.log("dl_ads", "onOnAdsError"+what+", "+extra);
									updateOnLogoPlayFinished();
									if(adsPlayer != null) {
										adsPlayer.release();
										adsPlayer = null;
									}
									LocalMediaService instance = LocalMediaService.getInstance();
									if (null != instance) {
										Logger.log("debug_play","==playNext==02=");
				    	       			instance.playNext(false);
									}

						    	    // Returning true marks the logo error as handled, so that
						    	    // player raises no completion of its own.
						    	    return true;
								}
								
							});
					} else {
						Logger.log("debug_play","==playNext==03=");
						// getInstance was checked as non-null at the enclosing if, so this branch
						// advances at once without the logo.
						LocalMediaService.getInstance().playNext(false);
					}						
				}
	       }
		}		
	}


	@Override
	public void onPrepared(MediaPlayer mp) {
		mediaPlayerState = PlayerConstants.PREPARED;

		// A source without "http" is local, so it is reported fully buffered at once, since no
		// buffering updates arrive for it.
		if(Utilities.isNotBlank(PlayListControl.getPlayListManager().curPlaySrc) && 
				!PlayListControl.getPlayListManager().curPlaySrc.contains("http")) {
			bufferingPercent = 100;
			updateOnBufferUpdated(bufferingPercent);
		}

		mDuration = getDuration();
		updateOnSoundPrepared(getDuration());
		
		if (netChangedReplayState == PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY) {
			netChangedReplayState = PlayerConstants.NETWORK_RECONNECTED_PREPARED;
			seekTo(saveLastPositon);

		} else if ((startPlayPosition > 0) && (startPlayPosition < getDuration())) {
			seekTo(startPlayPosition);
			startPlayPosition = 0;
		}
		else if (installToStart){
			start();
		}
	}
	
	@Override
	public void onBufferingUpdate(MediaPlayer arg0, int bufferPos) {
		
		if((netChangedReplayState == PlayerConstants.ORDINARY_PLAY) 
			&& (bufferPos != bufferingPercent) 
			&& (bufferPos <= 100) 
			&& (bufferPos >= 0) 
			) {
			bufferingPercent = bufferPos;
			updateOnBufferUpdated(bufferPos);
		}
		

	}
	
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		// Cleared first because start refuses to run while seeking is true.
		seeking = false;
		if(netChangedReplayState == PlayerConstants.NETWORK_RECONNECTED_PREPARED) {
			// After a network reload, playback resumes only if it was not paused before; either
			// way the replay cycle ends in ORDINARY_PLAY.
			if(saveLastPlayerStatus != PlayerConstants.PAUSED) {
				if(installToStart) {
					Logger.log("dl_seek", "onSeekComplete:"+getCurrentPosition()+" / "+getDuration());
					start();
				}
				else installToStart = true;
			}
			netChangedReplayState = PlayerConstants.ORDINARY_PLAY;
		} else {
			// An ordinary seek also resumes playback when installToStart is set, so seeking while
			// paused starts playing again.
			if(installToStart) start();
			else installToStart = true;
		}
		

	}
	
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.log("SUPER", "onInfo, what="+what+", extra="+extra);
		
		// Any info code other than buffering start clears the buffering indicator.
		switch(what) {
		case MediaPlayer.MEDIA_INFO_BUFFERING_START:
			updateOnPlayerBuffering(true);
			break;
			
		case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			updateOnPlayerBuffering(false);
			break;

		default:
			updateOnPlayerBuffering(false);
			break;	
		}
		return true;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		boolean returnBol = true;
		Logger.log("SUPER", "onError, what="+what+", extra="+extra);
		
		mediaPlayerState = PlayerConstants.FAILED;
		seeking = false;
		
		// These three cases ignore the result of replay and report the error as handled.
		if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && (extra == Integer.MIN_VALUE)) {
			
			replay(false);
		} else if ((what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)) {
			replay(false);
		} else if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && (extra == MediaPlayer.MEDIA_ERROR_IO)) {
			
			replay(false);
		} else {
			
			switch (netChangedReplayState) {
				
				case PlayerConstants.ORDINARY_PLAY: {
					
					returnBol = replay(true);
					break;
				}
				
				// During any network-replay phase the error is absorbed, leaving recovery to the
				// connectivity receiver or the user's dialog choice.
				case PlayerConstants.NETWORK_DISCONNECTED: {
					
					break;
				}
				
				case PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY: {

					break;
				}
				case PlayerConstants.NETWORK_RECONNECTED_PREPARED: {

					break;
				}
				
				default:
					// Returning false lets the framework raise onCompletion, which then does
					// nothing because the state is FAILED.
					returnBol = false;
			}
		}
		

		// True when handled; it is false only in the default case or when the reload for ordinary
		// play failed.
		return returnBol;
	}
	
	/**
	 * Returns 0 when playback started and -1 when seeking, without a player, or in a state that
	 * cannot start. Success takes the wake lock and Wi-Fi lock, requests audio focus, resumes the
	 * ticker and shows or updates the notification.
	 */
	public final synchronized int start() {
		int iReturn = -1;
		
		if(seeking || mediaplayer == null) {
			return iReturn;
		}

		switch (mediaPlayerState) {
		case PlayerConstants.PREPARED:
		case PlayerConstants.PAUSED:
		case PlayerConstants.PLAYBACK_COMPLETED:
		case PlayerConstants.STARTED:
			
			OutputUtils.endTime = System.currentTimeMillis();
			OutputUtils.logPlayStartTime();
			OutputUtils.showCurrentTime(12);
			
			WakeLockManager.getInstance(MyApplication.getMyApplicationContext()).acquire();
			enableWifiLock();
			mediaplayer.start();
			mediaPlayerState = PlayerConstants.STARTED;
			updateOnPlayStarted();

			startUpdateProgress();
			
			if (null != audioManager) {
				audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);  
			}
			
			updateNoification(PlayerConstants.STARTED);
			// On Ice Cream Sandwich and later this builds the notification only the first time;
			// later changes go through updateNoification and updateNotifyNextButton.
			createNotificationPlayerController();
			
			iReturn = 0;
			
			AppConstants.IS_BUFFER_CONTROL_ENABLE = true;
			
			break;
			
		default:
		}
		
		return iReturn;
	}
	
	/**
	 * Allowed while playing, paused or completed; it releases the wake and Wi-Fi locks, stops the
	 * ticker, drops audio focus and returns 0, else -1.
	 */
	public final synchronized int pause() {
		int iReturn = -1;
		
		if(seeking || mediaplayer == null) {
			return iReturn;
		}

		switch (mediaPlayerState) {
		case PlayerConstants.STARTED:
		case PlayerConstants.PAUSED:
		case PlayerConstants.PLAYBACK_COMPLETED:

			WakeLockManager.getInstance(MyApplication.getMyApplicationContext()).release();
			disableWifiLock();
			mediaplayer.pause();
			mediaPlayerState = PlayerConstants.PAUSED;

			stopUpdateProgress();
			updateOnPlayPaused();
			
			if (null != audioManager) {
				audioManager.abandonAudioFocus(audioFocusChangeListener);  
			}
			
			updateNoification(PlayerConstants.PAUSED);
			
			iReturn = 0;
			
			break;
			
		default:
		}
		
		return iReturn;
	}
	
	/**
	 * Also stops the playlist manager; the player then needs a new source before it can play
	 * again.
	 */
	public final synchronized int stop() {
		int iReturn = -1;
		
		if(seeking || mediaplayer == null) {
			return iReturn;
		}

		switch (mediaPlayerState) {
		case PlayerConstants.PREPARED:
		case PlayerConstants.STARTED:
		case PlayerConstants.PAUSED:
		case PlayerConstants.STOPPED:
		case PlayerConstants.PLAYBACK_COMPLETED:
			
			WakeLockManager.getInstance(MyApplication.getMyApplicationContext()).release();
			disableWifiLock();
			mediaplayer.stop();
			mediaPlayerState = PlayerConstants.STOPPED;
			PlayListControl.getPlayListManager().stop();
			
				updateNoification(PlayerConstants.STOPPED);
			
			iReturn = 0;
			
			break;
			
		default:
		}
		
		return iReturn;
	}
	
	/**
	 * Returns 1 when the target is within 2 ms of the end and the next sound was requested, 0 when
	 * a seek was issued, and -1 otherwise. For example, duration 180000 and target 179999 skip
	 * ahead instead of seeking.
	 */
	public final synchronized int seekTo(int msec) {
		int iReturn = -1;

		if(seeking) {
			return iReturn;
		}
		
		if(mediaplayer != null) {
			
			switch (mediaPlayerState) {
			case PlayerConstants.PAUSED:
			case PlayerConstants.PREPARED:
			case PlayerConstants.STARTED:
			case PlayerConstants.PLAYBACK_COMPLETED:
				
				Logger.log("dl_seek", "seekTo:"+msec+" / "+getDuration());
				// seeking to the very end skips to the next sound
				if((Math.abs(getDuration()-msec)<2) && (LocalMediaService.getInstance() != null)) {
					Logger.log("debug_play","==playNext==04=");
					LocalMediaService.getInstance().playNext(false);
					iReturn = 1;
				} else {
					
					// Buffer control stays off until start sets it again, and the ticker stops
					// until the seek finishes and start runs.
					AppConstants.IS_BUFFER_CONTROL_ENABLE = false;
					
					stopUpdateProgress();
					mediaplayer.seekTo(msec);
					seeking = true;

					lastSeekPosition = msec;
					// The notification shows the play icon during the seek; start switches it
					// back.
					updateNoification(PlayerConstants.PAUSED);
					iReturn = 0;
				}
			
			default:
				break;
			}
		}
		
		return iReturn;
	}
	
	/**
	 * Maps a bar position to milliseconds, e.g. 25 of 100 on a 200000 ms sound gives 50000. With a
	 * zero maximum the division yields NaN, which casts to 0.
	 */
	public final synchronized int seekToProgress(int progress, int maxprogress) {
		int iReturn = -1;
		int msec;
		
		if(progress>=0 && maxprogress>=0 && progress<=maxprogress) {
			msec = (int)((double)progress*getDuration()/maxprogress);
			iReturn = seekTo(msec);
		}
		
		return iReturn;
	}
	
	/**
	 * Returns 0 outside the prepared, playing, paused and completed states. A non-positive
	 * duration while online turns the proxy off globally and reloads, so this getter can restart
	 * loading as a side effect.
	 */
	public final int getDuration() {
		int  iDuration = 0;

		if(mediaplayer != null) {

			switch (mediaPlayerState) {
			case PlayerConstants.STARTED:
			case PlayerConstants.PAUSED:
			case PlayerConstants.PREPARED:
			case PlayerConstants.PLAYBACK_COMPLETED:
				iDuration = mediaplayer.getDuration();
				// no duration while online: reload the source once without the stream proxy, which stays off
				if (iDuration <= 0 && AppConstants.IS_PROXY_ENABLE && NetworkUtils.isNetworkAvaliable(appContext)) {
					AppConstants.IS_PROXY_ENABLE = false;
					replay(false);
				}
				break;
				
			default:
				break;
			}
		}
		
		return iDuration;		
	}
	
	/**
	 * Reads the framework position in the states where that is allowed, giving 0 while preparing,
	 * failed or released, and clamping negatives to 0.
	 */
	public final int getCurrentPosition() {
		int iCurrentPosition = 0;
		
		if(mediaplayer != null) {

			switch (mediaPlayerState) {
			case PlayerConstants.IDLE:
			case PlayerConstants.INITIALIZED:
			case PlayerConstants.PREPARED:
			case PlayerConstants.PAUSED:
			case PlayerConstants.STOPPED:
			case PlayerConstants.PLAYBACK_COMPLETED:
			case PlayerConstants.STARTED:
				iCurrentPosition = mediaplayer.getCurrentPosition();
				break;
				
			default:
				break;
			}
		}
		
		return (iCurrentPosition>=0 ? iCurrentPosition : 0);
	}
	

	/**
	 * Reports whether the player holds a usable state rather than whether audio is sounding; it is
	 * false while preparing, after an error, after release or with no player. isPlaying2 asks the
	 * framework directly.
	 */
	public final synchronized boolean isPlaying() {
		boolean bState = false;
		
		if(mediaplayer != null) {
			
			switch (mediaPlayerState) {
			case PlayerConstants.STARTED:
			case PlayerConstants.IDLE:
			case PlayerConstants.INITIALIZED:
			case PlayerConstants.PREPARED:
			case PlayerConstants.PAUSED:
			case PlayerConstants.STOPPED:
			case PlayerConstants.PLAYBACK_COMPLETED:
				bState = true;
				break;
			default:
				break;
			}
		}
		
		return bState;
	}
	
	public final synchronized boolean isPlaying2() {
		return (mediaplayer==null ? false : mediaplayer.isPlaying());
	}
	
	private final boolean replay(boolean isFirst) {
		return replay(isFirst, 0);
	}
	
	/**
	 * Does nothing and returns true once the application has exited. Otherwise it replaces any
	 * pending start offset with startPosition and returns whether reinstallAudioSource started a
	 * prepare.
	 */
	private final boolean replay(boolean isFirst, int startPosition) {
		boolean iReturn = true;
		if (MyApplication.hasExit) {
			return iReturn;
		}
		startPlayPosition = startPosition;
		AppConstants.IS_BUFFER_CONTROL_ENABLE = false;

		if (0 == reinstallAudioSource(isFirst)) {
			iReturn = true;
		} else {
			iReturn = false;
		}
		
		return iReturn;
	}
	
	/**
	 * Clears the singleton and its receivers under INSTANCE_LOCK, then stops and frees the
	 * MediaPlayer. If stop throws, the finally block still runs before the return.
	 */
	public final synchronized void release() {
		
		if (null != tingMediaPlayer) {
			synchronized (INSTANCE_LOCK) {
				
				if (null != tingMediaPlayer) {
					WakeLockManager.getInstance(MyApplication.getMyApplicationContext()).release();
					disableWifiLock();
					removeListener();
					tingMediaPlayer = null;
				}
			}
		}

		
		if (mediaplayer!=null) {
			try {
				stop();
			} catch (IllegalStateException e) {
				return;
			} finally {
				mediaplayer.release();
				mediaPlayerState = PlayerConstants.RELEASED;
				mediaplayer = null;
			}
		}
	}
	
	/**
	 * Leaves startPlayPosition, installToStart and the notification untouched; everything else
	 * tied to the previous sound is cleared.
	 */
	private void resetStatus() {

    	telPauseFlag 			= false;		
    	bufferingPercent 		= 0;	        
		netChangedReplayState 	= PlayerConstants.ORDINARY_PLAY; 
		saveLastPositon 		= 0;
		saveLastPlayerStatus 	= PlayerConstants.STARTED; 	
		lastSeekPosition 		= 0;	
		isPlayingAds 			= false;	
		seeking 				= false;	
		stopUpdateProgress();
		
		if(adsPlayer != null) {
			adsPlayer.release();
			adsPlayer = null;
		}
		mCurrentPosition = 0;                                        
		mDuration = 0;

		AppConstants.IS_BUFFER_CONTROL_ENABLE = false;
	}
	
	/**
	 * Posts the ticker without removing earlier posts; the first tick comes after one second.
	 */
	private void startUpdateProgress() {
		mUiHandler.postDelayed(mUpdateTimeTask, 1000);
	}
	
	private void stopUpdateProgress() {
		mUiHandler.removeCallbacks(mUpdateTimeTask);
	}

	// pauses a network stream that is about to run out of buffered data after the connection was lost
	private void makeNotificationAtNetworkChanged() {

		// Pauses and warns only when the source is remote, playing, the network is marked lost,
		// the buffer is partial and less than 5000 ms of buffered audio remains. For example, 40%
		// of a 300000 ms sound buffers 120000 ms, so it fires at position 115000 or later.
		String playuri = PlayListControl.getPlayListManager().curPlaySrc;
		
		if(  (playuri!=null && playuri.contains("http"))
			&& (mediaplayer!=null && mediaplayer.isPlaying())
			&& (netChangedReplayState==PlayerConstants.NETWORK_DISCONNECTED)
			&& (bufferingPercent>0 && bufferingPercent<100)
			&& ((long)bufferingPercent*getDuration()/100 - getCurrentPosition() <= 5000)
			) {
			pause();
			if (appContext!=null) {
				
				// With no visible activity, only a status notification is posted; otherwise the
				// same text is also shown as a dialog on the UI thread.
				if (MyApplication.mTopActivity==null || MyApplication.mTopActivity.isFinishing() )
				{
					int net = NetworkUtils.getNetType(appContext);
					if ( net==-1 ) {
						ToolUtil.makePlayNotification(appContext, "随身听", "温馨提示", "没有可用网络, 请连接网络再继续播放");
					} else if(net==0) {
						ToolUtil.makePlayNotification(appContext, "随身听", "温馨提示", 
							"随身听将要使用你的移动流量播放声音,要继续吗？");
					}
				} else {
					MyApplication.mTopActivity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {

							int net = NetworkUtils.getNetType(appContext);

							if ( net==-1 ) {
								ToolUtil.makePlayNotification(appContext, "随身听", "温馨提示", "没有可用网络, 请连接网络再继续播放");
								AlertDialog.Builder builder=new AlertDialog.Builder(MyApplication.mTopActivity);
								builder.setTitle("温馨提示").setMessage("没有可用网络, 请连接网络再继续播放").setPositiveButton("好的", new  
								DialogInterface.OnClickListener() {   								
		                              public void onClick(DialogInterface dialog, int which) {  
									    dialog.dismiss();
		                              }
		                        }) ;  
								builder.create().show();   
							} else if(net==0) {
								ToolUtil.makePlayNotification(appContext, "随身听", "温馨提示", 
									"随身听将要使用你的移动流量播放声音,要继续吗？");
								AlertDialog.Builder builder=new AlertDialog.Builder(MyApplication.mTopActivity);
								builder.setTitle("温馨提示").setMessage("随身听将要使用你的移动流量播放声音,要继续吗？").setPositiveButton("继续播放", new  
								DialogInterface.OnClickListener() {  								
		                              // Continuing over the mobile network runs the same
		                              // save-and-replay cycle as the wifi reconnect in the
		                              // receiver, always resuming afterwards.
		                              public void onClick(DialogInterface dialog, int which) { 
										saveLastPlayerStatus = PlayerConstants.STARTED;
		            					saveLastPositon = getCurrentPosition();
		            					netChangedReplayState = PlayerConstants.NETWORK_RECONNECTED_TO_REPLAY;
		            					replay(true);
		            				    dialog.dismiss();
		                              }
		                        }).setNegativeButton("不用播放", new DialogInterface.OnClickListener() {  								
		                              public void onClick(DialogInterface dialog, int which) { 
		                            	  dialog.dismiss();
		                            	  LocalMediaService instance = LocalMediaService.getInstance();
		                            	  if (null != instance) {
		                                      instance.stopPlayTask();
		                            	  }
		                              }
		                        });  
								builder.create().show();   
							}
						}
					});
				}	
			}
		}

	}

	/**
	 * Maps a notification action to a broadcast PendingIntent; each uses request code 0, but the
	 * actions differ, so they do not overwrite each other. Unknown tags map to the do-nothing
	 * action.
	 */
	private PendingIntent returnPendingIntentByTag(String tag)
	{
		PendingIntent returnPendingIntent = null;
		
		if (tag.equals(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE)) {
			Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE);
			returnPendingIntent = PendingIntent.getBroadcast(appContext, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (tag.equals(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT)) {
		    Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT);
		    returnPendingIntent = PendingIntent.getBroadcast(appContext, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
		} else if (tag.equals(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING)) {
		    Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING);
		    returnPendingIntent = PendingIntent.getBroadcast(appContext, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
       	} else if (tag.equals(PlayerConstants.ACTION_NOTIFICATION_PLAY_PRE)) {
	           Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_PLAY_PRE);
	           returnPendingIntent = PendingIntent.getBroadcast(appContext, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    } else if (tag.equals(PlayerConstants.ACTION_NOTIFICATION_EXIT)) {
            Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_EXIT);
            returnPendingIntent = PendingIntent.getBroadcast(appContext, 0 , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
			Intent intent = new Intent(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING);
			returnPendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);    	
		}
		
		return returnPendingIntent;
	}
	
	@SuppressWarnings("static-access")
	private void createNotificationPlayerController(){

		LocalMediaService instance = LocalMediaService.getInstance();
		
		if (instance != null) {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				List<SoundInfo> playlist = PlayListControl.getPlayListManager().playlist;
				SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
				if (curSound != null) {
					if (notification == null) {
						notification = new Notification();
						notification.icon = R.drawable.ic_launcher;
						notification.tickerText = AppDataModelManage.getInstance().getTitle();
						notification.when = System.currentTimeMillis();
						Intent intent = new Intent(appContext, MainTabActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.putExtra(AppConstants.FRAGMENT_CLASS_NAME, PlayerNewFragment.class);

						notification.contentView = new RemoteViews(appContext.getPackageName(), R.layout.notify_show_playmusic);
                        
						notification.contentView.setTextViewText(R.id.txt_notifyMusicName, curSound.title);
						notification.contentView.setTextViewText(R.id.txt_notifyNickName, curSound.nickname);
						
						if((playlist!=null) && (playlist.size()>0)) {
							// The next button is disabled on the last item, e.g. index 4 of a
							// 5-item list, and for a one-item list.
							if((PlayListControl.getPlayListManager().curIndex!=playlist.size()-1) && (playlist.size()!=1)) {
								notification.contentView.setImageViewResource(R.id.img_notifyNext, R.drawable.notify_next_xml);   							
								notification.contentView.setOnClickPendingIntent(R.id.img_notifyNext, returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT));
							}
							else {
								notification.contentView.setImageViewResource(R.id.img_notifyNext, R.drawable.notify_disnext_normal);
								notification.contentView.setOnClickPendingIntent(R.id.img_notifyNext, returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING));
							}
						}

						notification.contentView.setOnClickPendingIntent(R.id.img_notifyPlayOrPause, returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE));
						notification.contentIntent = PendingIntent.getActivity(appContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
						instance.startForeground(3, notification);
					}
				}
			} else {
				SoundInfo curSound = PlayListControl.getPlayListManager().getCurSound();
				if (curSound != null) {
					if (notification == null) {
						notification = new Notification();
						notification.icon = R.drawable.ic_launcher;
						notification.tickerText = AppDataModelManage.getInstance().getTitle();
						notification.when = System.currentTimeMillis();
						Intent intent = new Intent(appContext, PlayerNewActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						notification.contentView = new RemoteViews(appContext.getPackageName(),R.layout.notify_show_playmusic_under_14);
						notification.contentView.setTextViewText(R.id.txt_notifyMusicName, curSound.title);

						notification.contentIntent = PendingIntent.getActivity(appContext, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
						instance.startForeground(3, notification);
					} else {
						NotificationManager notificationManager = ((NotificationManager)appContext.getSystemService(appContext.NOTIFICATION_SERVICE));
						notification.contentView.setTextViewText(R.id.txt_notifyMusicName, curSound.title);
						notificationManager.notify(3, notification);
					}
				}
			}
		}
	}
	
	@SuppressWarnings("static-access")
	private void updateNotifyNextButton() {
		
		if ((notification!=null) && (appContext!=null)) {
			NotificationManager notificationManager = ((NotificationManager)appContext.getSystemService(appContext.NOTIFICATION_SERVICE));
			PlayListControl playListManager = PlayListControl.getPlayListManager();
			SoundInfo curSound = playListManager.getCurSound();
			if (curSound != null) {
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					notification.contentView.setTextViewText(R.id.txt_notifyMusicName, curSound.title);
					notification.contentView.setTextViewText(R.id.txt_notifyNickName, curSound.nickname);
					
					// Here only the last index disables next, so a list with no current item
					// (index -1) keeps it enabled.
					if(playListManager.curIndex>=0 && playListManager.playlist!=null
							&& playListManager.curIndex==playListManager.playlist.size()-1) {  
						notification.contentView.setImageViewResource(R.id.img_notifyNext, R.drawable.notify_disnext_normal);
						notification.contentView.setOnClickPendingIntent(R.id.img_notifyNext, returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_DO_NOTHING));
					}
					else {
						notification.contentView.setImageViewResource(R.id.img_notifyNext, R.drawable.notify_next_xml);
						notification.contentView.setOnClickPendingIntent(R.id.img_notifyNext, returnPendingIntentByTag(PlayerConstants.ACTION_NOTIFICATION_PLAY_NEXT));
					}
				} else {
					notification.contentView.setTextViewText(R.id.txt_notifyMusicName, curSound.title);
				}

				notificationManager.notify(3, notification);
			}
		}
		
	}
	
	@SuppressWarnings("static-access")
	private void updateNoification(int state){
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (notification == null) {
				return;
			}
			NotificationManager notificationManager = ((NotificationManager)appContext.getSystemService(appContext.NOTIFICATION_SERVICE));
			
			switch (state) {
			case PlayerConstants.STARTED:
				notification.contentView.setImageViewResource(R.id.img_notifyPlayOrPause,  R.drawable.notify_pause_xml);
				break;
				
			case PlayerConstants.PAUSED:
			case PlayerConstants.STOPPED:
				notification.contentView.setImageViewResource(R.id.img_notifyPlayOrPause,  R.drawable.notify_play_xml);
				break;
				
			default:
				break;
			}
	        notificationManager.notify(3, notification);
		}
	}
	
    /**
     * Cancels notification 3 and forgets it, so the next start builds a fresh one.
     */
    @SuppressWarnings("static-access")
    public void removeNotifications()
    {
    	if (notification != null) {
    		NotificationManager notificationManager = ((NotificationManager)appContext.getSystemService(appContext.NOTIFICATION_SERVICE));
        	notificationManager.cancel(3);
        	notification = null;
    	}	
    }
    
    

	/**
	 * The Wi-Fi lock is taken only for network playback on network type 1; disableWifiLock
	 * releases it without that check.
	 */
	private void enableWifiLock() {
		
		LocalMediaService instance = LocalMediaService.getInstance();
		if ((null != instance) 
				&& instance.isPlayFromNetwork()
				&& (1 == NetworkUtils.getNetType(appContext))) {
			
			TingWifiManager tingWifiManager = TingWifiManager.getInstance(appContext);
			
			if (null != tingWifiManager) {
				tingWifiManager.acquire();
			}
		}
	}

	private void disableWifiLock() {
		
		TingWifiManager tingWifiManager = TingWifiManager.getInstance(appContext);
		
		if (null != tingWifiManager) {
			tingWifiManager.release();
		}
	}
	
	/**
	 * Each updateOn method skips null entries; all of them run on the thread that raised the
	 * event.
	 */
	public void updateOnSoundPrepared(int duration) {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onSoundPrepared(duration);
				}
			}
		}
	}

	public void updateOnPlayStarted() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onPlayStarted();
				}
			}
		}
		if(appContext!=null) {
			// Besides the listeners, start and pause also go out as app-wide broadcasts, and a
			// completion sends the pause action too.
			Intent mIntent = new Intent("subting.action.player.START");
			appContext.sendBroadcast(mIntent);
		}
	}

	public void updateOnPlayPaused() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onPlayPaused();
				}
			}
		}
		if (appContext!=null) {
			Intent mIntent = new Intent("subting.action.player.PAUSE");
			appContext.sendBroadcast(mIntent);
		}
	}

	public void updateOnPlayCompleted() {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onPlayCompleted();
				}
			}
		}
		if (appContext!=null) {
			Intent mIntent = new Intent("subting.action.player.PAUSE");
			appContext.sendBroadcast(mIntent);
		}
	}

	public void updateOnBufferUpdated(int percent) {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onBufferUpdated(percent);
				}
			}
		}
	}

	public void updateOnPlayProgressUpdate(int position, int duration) {
		// Drops impossible values, such as position 61000 against duration 60000, so listeners
		// never see progress beyond the end.
		if (position<0 || duration<0 || position>duration) {
			return;
		}

		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onPlayProgressUpdate(position, duration);
				}
			}
		}
	}
	
	public void updateOnPlayerBuffering(boolean buffering) {
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onPlayerBuffering(buffering);
				}
			}
		}
	}
	
	
	public void updateOnStartPlayLogo() {
		// isPlayingAds is set before notifying, so listeners already see it as true when they run,
		// and it is cleared again in updateOnLogoPlayFinished.
		isPlayingAds = true;
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onStartPlayLogo();
				}
			}
		}
	}
	
	public void updateOnLogoPlayFinished() {
		isPlayingAds = false;
		if (mPlayerStatusUpdateListenerList != null) {
			for (OnPlayerStatusUpdateListener l : mPlayerStatusUpdateListenerList) {
				if (l != null) {
					l.onLogoPlayFinished();
				}
			}
		}
	}
}
