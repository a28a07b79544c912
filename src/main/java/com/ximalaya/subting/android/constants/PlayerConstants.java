/*
 * Holds constants shared by the player: broadcast action strings for playback and notification
 * controls, status and state codes, network-recovery codes, play-source codes and play modes. The
 * int codes are only distinct within their own group. For example, ORDINARY_PLAY and IDLE are both
 * 0, and NETWORK_DISCONNECTED shares 1 with INITIALIZED and PLAYER_STATUS_PLAYING. So a value must
 * be read together with the group it came from. The action strings must match exactly between
 * sender and receiver.
 */
package com.ximalaya.subting.android.constants;

/**
 * 播放器用到的一些常量
 *
 */
public final class PlayerConstants {

    /* 声音播放相关 */
    public static final String ACTION_PLAY_START = "com.ximalaya.ting.android.action.ACTION_PLAY_START";
    /**
     * Each action string has the same package prefix; only the suffix tells the actions apart.
     */
    public static final String ACTION_PLAY_PAUSE = "com.ximalaya.ting.android.action.ACTION_PLAY_PAUSE";
    public static final String ACTION_PLAY_COMPLETED = "com.ximalaya.ting.android.action.ACTION_PLAY_COMPLETED";
    public static final String ACTION_PLAY_CHANGE_SOUND = "com.ximalaya.ting.android.action.ACTION_PLAY_CHANGE_SOUND";
    public static final String ACTION_PLAY_NEXT = "com.ximalaya.ting.android.action.ACTION_PLAY_NEXT";
    /* 通知栏相关 */
    public static final String ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_SWITCH_PLAY_PAUSE";
    public static final String ACTION_NOTIFICATION_EXIT = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_EXIT";
    /**
     * The string value ends in ACTION_NOTIFICATION_PRE, not the constant's own name, so receivers
     * must compare against this constant, not a spelled-out name.
     */
    public static final String ACTION_NOTIFICATION_PLAY_PRE = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_PRE";
    public static final String ACTION_NOTIFICATION_PLAY_NEXT = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_NEXT";
    public static final String ACTION_NOTIFICATION_DO_NOTHING = "com.ximalaya.ting.android.action.ACTION_NOTIFICATION_DO_NOTHING";

    /**
     * Upper end of the progress range.
     */
    public static final int PLAYER_PROGRESS_MAX = 1000;
    /**
     * Extra key under which a play index travels in an Intent.
     */
    public static final String INTENT_KEY_PLAY_INDEX = "play_index";
    
    
    /**
     * PLAYER_STATUS_ codes run 0 to 3 and are a separate set from the IDLE to RELEASED states
     * below, which also start at 0.
     */
    public static final int PLAYER_STATUS_IDLE = 0;
    public static final int PLAYER_STATUS_PLAYING = 1;
    public static final int PLAYER_STATUS_STOP = 2;
    public static final int PLAYER_STATUS_PLAYING_ADS = 3;

    /**临界时长：10分钟*/
	public static final int CRITICAL_SOUND_DURATION_FOR_XIMALAYA_LOGO = 10 * 60 * 1000;

	//appkey
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	public static final String APP_ID_QQ = "YOUR_QQ_APP_ID";
	
	/** 
	 *  
	 * 正常播放 
	 */  
	public static final int	ORDINARY_PLAY = 0;
	/**
	 * 	空闲
	 */
	public static final int IDLE = 0;//空闲
	/**
	 * 初始化完毕
	 */
	public static final int INITIALIZED = 1;//初始化完毕
	/**
	 * 准备中
	 */
	public static final int PREPARING = 2;// 准备中
	/**
	 * 准备完毕
	 */
	public static final int PREPARED = 3;	//准备完毕
	/**
	 *  播放中
	 */
	public static final int STARTED = 4;	//播放中
	/**
	 * 暂停了
	 */
	public static final int PAUSED = 5;		//暂停
	/**
	 * 停止了
	 */
	public static final int STOPPED = 6;		//停止
	/**
	 * 播放完毕了
	 */
	public static final int PLAYBACK_COMPLETED = 7;
	/**
	 * 失败了
	 */
	public static final int FAILED = 8;
	/**
	 * 释放了
	 */
	public static final int RELEASED = 9;
	
	/** 
	 * 网络断开
	 */
	public static final int NETWORK_DISCONNECTED = 1;
	/**
	 *  网络恢复，正在恢复播放
	 */
	public static final int NETWORK_RECONNECTED_TO_REPLAY = 2;
	/** 
	 * 正在准备恢复
	 */
	public static final int NETWORK_RECONNECTED_PREPARED = 3;
	
	/**
	 * Play-source codes run 0 to 14 with no gaps or repeats inside this group; 0 stands for no
	 * list.
	 */
	public static final int PLAY_FROM_LIST_NONE = 0;
	public static final int PLAY_FROM_LIST_FEED = 1;
	public static final int PLAY_FROM_LIST_DOWNLOAD = 2;
	public static final int PLAY_FROM_LIST_ALBUM = 3;
	public static final int PLAY_FROM_LIST_PERSONAL = 4;
	
	public static final int PLAY_FROM_LIST_FINDING_HOT = 5;// 发现热门
	public static final int PLAY_FROM_LIST_MY_LIKES = 6;// 我的喜欢
	public static final int PLAY_FROM_LIST_NEW_THINGS = 7;// 新奇趣事
	public static final int PLAY_FROM_LIST_COMMENTS = 8;// 点评
	public static final int PLAY_FROM_LIST_FOLLOW = 9;// 跟随
	public static final int PLAY_FROM_LIST_HISTORY = 10;// 播放历史
	public static final int PLAY_FROM_LIST_SEARCH = 11; //专辑搜索
	public static final int PLAY_FROM_LIST_FOCUS = 12; //关注
	/**
	 * OTHER is 13, between FOCUS at 12 and MINE at 14, not at the end of the range.
	 */
	public static final int PLAY_FROM_LIST_OTHER= 13; // 查看其它人
	public static final int PLAY_FROM_LIST_MINE = 14;// 个人中心
	/**
	 * 顺序播放
	 */
	public static final int PLAY_MODE_LIST = 0;
	/**
	 * 单曲循环
	 */
	public static final int PLAY_MODE_SINGLE = 1;
	/**
	 *  随机播放
	 */
	public static final int PLAY_MODE_RANDOM = 2;
	/**
	 * 列表循环
	 */
	public static final int PLAY_MODE_LOOP = 3;
}
