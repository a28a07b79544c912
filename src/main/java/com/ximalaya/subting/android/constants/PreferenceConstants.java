/*
 * String keys and store names for saved player, alarm, timed-stop, sharing, download,
 * search-history and category settings. Matching uses the string values, not the constant names.
 * Several values are spelled differently from their constants, such as "is_delay_opend" and
 * "is_time_modified", so a constant can be renamed freely. Changing a value means data saved under
 * the old string is no longer found through that key.
 */
package com.ximalaya.subting.android.constants;

public final class PreferenceConstants {
     
    /********** 设置 ***********/
    public static final String PLAYER_SETTING = "player_setting"; // 播放器设置
    public static final String PLAY_MODE = "play_mode"; // 播放模式

    public static final String ALARM_SETTING = "alarm_setting"; // 闹钟设置
    /**
     * Hour and minute are stored under separate keys, not as one time value.
     */
    public static final String ALARM_HOUR = "alarm_hour"; // 闹钟小时
    public static final String ALARM_MINUTE = "alarm_minute"; // 闹钟分钟
    public static final String REPEAT_DAYS = "repeat_week_days"; // 重复星期
    /**
     * The stored key is spelled "modified" even though the constant names read MODIFED.
     */
    public static final String IS_TIME_MODIFED = "is_time_modified"; // 闹钟是否修改过
    public static final String IS_REPEAT_MODIFED = "is_repeat_modified"; // 重复时间是否修改过

    /**
     * The value keeps the spelling "opend"; correcting it would change which stored entry is read.
     */
    public static final String IS_DELAY_OPENED = "is_delay_opend"; // 是否打开了定时关闭
    public static final String DELAY_MINUTES_INDEX = "delay_minutes_index"; // 之前选择的 定时关闭时间 index

    /********** 缓存 ***********/
    
   /* 播放列表 */
	public static final String	PLAY_LIST_RECORD	= "play_list_record";
	
	
	public static final String SHARESETTING = "share_setting";//第三方设置
	/**
	 * These two values are short uppercase words, unlike the lowercase snake_case used by most
	 * other keys.
	 */
	public static final String IS_Bind_SINA ="SINA";//新浪微博是否绑定            
	public static final String IS_Bind_QQ ="QQ";//腾讯QQ是否绑定                 
	public static final String IS_AUTO_SHARE = "isAutoShare";//自动分享
	
	/* 是否已经调用过设置下载位置 */
	public static final String IS_DOWNLOAD_LOCATIONS_SELECTOR_HAS_CALLED = "is_download_locations_selector_has_called";
	/**
	 * Key for the 3G download setting, next to the download location key below.
	 */
	public static final String IS_DOWNLOAD_ENABLED_IN_3G = "is_download_enabled_in_3g";
	public static final String DOWNLOAD_LOCATION = "download_location";
	
	/* 离线搜索历史记录 */
	public static final String SEARCH_HISTORY_WORD = "history_search_word";
	
	/**
	 * The constant names mix camelCase and snake_case, but only the values matter; lastRk and
	 * historySwitch use their own names as values.
	 */
	public static final String categroyData = "category_data";//关注分类的分类信息
	public static final String following_data = "following_data";//已关注的分类信息
	public static final String following_group = "following_group";//关注联系人分组信息
	public static final String category_tag_menu = "category_tag_menu";//分类的关键词
	public static final String category_person_menu = "category_person_menu";//分类的账户信息
	public static final String local_notify = "local_notify";
	public static final String lastRk = "lastRk";
	public final static String intent_type = "intent_type";//排行intent需要传递的数据标签
	
	public final static String history_listener = "history_listener";//历史收听专辑
	public final static String historySwitch = "historySwitch";//历史收听开关
}
