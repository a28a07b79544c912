/*
 * Runs the main screen: a TabHost whose tabs each map to a fragment, plus a central play button
 * that mirrors the playback service, and full-screen layers for a ManageFragment and a player
 * fragment. onCreate wires the tabs, registers for download updates, starts a background fetch of
 * remote ad and upgrade settings, and queues the listening history as the play list. Tab changes
 * go through the change listener into setCurrentFragment, which creates fragments lazily into
 * mStacks and shows one while hiding the rest. A back press first closes the player, then the
 * ManageFragment, then the current tab's child back stack, and only then offers an exit dialog.
 * The class also decides whether to prompt an upgrade, and launches, installs or downloads another
 * package.
 */
package com.ximalaya.subting.android.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.baidu.android.common.logging.Log;
import com.baidu.android.pushservice.PushManager;
import com.nineoldandroids.animation.ObjectAnimator;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.setting.SettingActivity;
import com.ximalaya.subting.android.constants.PlayerConstants;
import com.ximalaya.subting.android.fragment.BaseFragment;
import com.ximalaya.subting.android.fragment.ManageFragment;
import com.ximalaya.subting.android.fragment.play.PlayerNewFragment;
import com.ximalaya.subting.android.fragment.recommendedapp.RecommendedAppFragmentGroup;
import com.ximalaya.subting.android.fragment.setting.SettingFragment;
import com.ximalaya.subting.android.fragment.sound.CollectHistoryFragment;
import com.ximalaya.subting.android.fragment.tab.AppTabAFragment;
import com.ximalaya.subting.android.fragment.tab.AppTabBFragment;
import com.ximalaya.subting.android.model.ad.AppAd;
import com.ximalaya.subting.android.model.ad.AppAdSet;
import com.ximalaya.subting.android.model.sound.SoundInfo;
import com.ximalaya.subting.android.model.submodel.SubAppData;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.modelmanage.HistoryManage;
import com.ximalaya.subting.android.push.PushUtils;
import com.ximalaya.subting.android.service.UpdateService;
import com.ximalaya.subting.android.service.play.LocalMediaService;
import com.ximalaya.subting.android.service.play.PlayListControl;
import com.ximalaya.subting.android.service.play.PlayTools;
import com.ximalaya.subting.android.service.play.TingMediaPlayer;
import com.ximalaya.subting.android.transaction.download.DownloadHandler;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.SharedPreferencesUtil;
import com.ximalaya.subting.android.util.ToolUtil;
import com.ximalaya.subting.android.util.UpgradeFileUtil;
import com.ximalaya.subting.android.util.Utilities;
import com.ximalaya.subting.android.view.RoundedImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * mHandler below is an anonymous Handler subclass that holds a reference to this activity; the
 * annotation silences the lint check for that pattern.
 */
@SuppressLint("HandlerLeak")
public class MainTabActivity extends BaseFragmentActivity implements
        DownloadHandler.DownloadSoundsListener {
    private static final String TAG = MainTabActivity.class.getSimpleName();
    public TabHost mTabHost;
    /**
     * Raw response of the upgrade ad request. initAdsSetting writes it on the background thread,
     * and isShowUpgred reads it later in onPostExecute. If it is still empty when read,
     * isShowUpgred returns false.
     */
    private String updateAdStringSet = "";
    /**
     * Top-bar button. For app type 4 or higher, its icon and target follow the current tab:
     * settings on the first tab and upgrade elsewhere. Below type 4 it always opens the upgrade
     * screen.
     */
    private ImageView upgradeButton;
    // 播放栏相关
    private FrameLayout playButtonLayout, playButtonLayoutP;
    /**
     * Cover image inside the play button; it rotates with rotateAm while sound is playing.
     */
    private RoundedImageView mAnimView;
    /**
     * Visible while nothing is playing. onPlayStarted also treats its visibility as a flag, so a
     * repeated start event does not restart the rotation.
     */
    private ImageView playIconImg;
    /**
     * registerPlayListener creates this listener and the next one together, and unRegisterListener
     * removes them. Both being null means they have not been registered yet.
     */
    private LocalMediaService.OnPlayServiceUpdateListener mOnPlayServiceUpdateListener;
    private TingMediaPlayer.OnPlayerStatusUpdateListener mOnPlayerStatusUpdateListener;


    /**
     * Static handle to the most recently created instance, set in onCreate; this class never
     * resets it.
     */
    public static MainTabActivity mainTabActivity;
    private Animation rotateAm;
    /**
     * Package name of a separate app, checked by isShowUpgred, isUpdataToApp and upgradeToMainApp.
     */
    public static final String mainAppPackage = "com.ximalaya.ting.android";
    /**
     * Message 0 opens UpgradeActivity. onPostExecute in initAdsSetting posts it, delayed when the
     * server supplies a delay, so the upgrade screen can appear some seconds after launch.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    Intent intent = new Intent(MainTabActivity.this,
                            UpgradeActivity.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base class receives a fresh empty Bundle instead of savedInstanceState, so it is
        // given no saved state to restore.
        super.onCreate(new Bundle());
        ((MyApplication) getApplication()).initApp((MyApplication) getApplication());
        mainTabActivity = this;
        setContentView(R.layout.act_mian_tab);
        // Starts the push service, using the value PushUtils reads for the "api_key" key.
        PushManager.startWork(this.getApplicationContext(),
                0,
                PushUtils.getMetaValue(MainTabActivity.this, "api_key"));
        // mStacks must exist before any tab is added. The change listener is installed first, so
        // adding the first tab, which TabHost makes current, already runs setCurrentFragment for
        // "tab_a".
        mStacks = new HashMap<String, Fragment>();
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        playButtonLayout = (FrameLayout) findViewById(R.id.play_button_fl);
        playButtonLayoutP = (FrameLayout) findViewById(R.id.play_button);
        mTabHost.setOnTabChangedListener(listener);
        // A TabHost obtained with findViewById must have setup() called before tabs are added.
        mTabHost.setup();
        initializeTabs();
        mTabHost.getTabWidget().setVisibility(View.VISIBLE);
        // Lets updateDownloadInfo refresh the download badge; the listener is removed again in
        // unRegisterListener, called from finish().
        DownloadHandler.getInstance(getApplicationContext())
                .addDownloadListeners(this);
        upgradeButton = (ImageView) findViewById(R.id.upgrade_button);
        // For type 4 or higher the button starts with the settings icon, which matches tab 0 being
        // current at launch.
        if (AppDataModelManage.getInstance().getType() >= 4) {
            upgradeButton.setImageResource(R.drawable.setting_selector);
        }
        // Below type 4 a click always opens the upgrade screen. At type 4 or higher it opens
        // settings on the first tab and the upgrade screen on any other tab.
        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (AppDataModelManage.getInstance().getType() < 4) {
                    Intent intent = new Intent(MainTabActivity.this,
                            UpgradeActivity.class);
                    startActivity(intent);
                } else {
                    if (mTabHost.getCurrentTab() > 0) {
                        Intent intent = new Intent(MainTabActivity.this,
                                UpgradeActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(MainTabActivity.this, SettingActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        mTabHost.setCurrentTab(0);
        // Runs asynchronously; when its result arrives it may add a fifth tab and re-lay out the
        // play button.
        initAdsSetting();
        // At this point four tabs exist, so the play button is sized to a quarter of the screen
        // and placed over the third slot.
        updateButtomLayout();
        // The launch intent gets the same handling that onNewIntent gives later intents.
        handleIntent(getIntent());
        // A zero delay still defers the history load until after onCreate returns, through the UI
        // thread's message queue.
        playButtonLayout.postDelayed(new Runnable() {

            @Override
            public void run() {
                List<SoundInfo> historyTracks = HistoryManage.getInstance().getSoundInfoList(MainTabActivity.this);
                if (historyTracks != null && historyTracks.size() > 0) {
                    // The play list is replaced with the saved history, and the start index is
                    // that of its first entry.
                    PlayTools.setPlayList(PlayerConstants.PLAY_FROM_LIST_HISTORY, historyTracks, historyTracks.indexOf(historyTracks.get(0)), MainTabActivity.this);
                }
            }
        }, 0);
        // 加载管理类
        mManageFragment = new ManageFragment();
        // Zero animation ids make addFragmentToLayout skip custom animations, so the full-screen
        // ManageFragment is added without a transition.
        addFragmentToLayout(R.id.fragment_full, mManageFragment, 0, 0);
        initPlayFragment();
    }

    /**
     * Binds the cover and play icon inside the play button, loads the rotation animation, and sets
     * what a tap on the cover does.
     */
    private void initPlayFragment() {
        mAnimView = (RoundedImageView) playButtonLayout.findViewById(R.id.sound_cover_img);
        playIconImg = (ImageView) playButtonLayout.findViewById(R.id.play_icon_img);
        rotateAm = AnimationUtils.loadAnimation(getApplicationContext(),  R.anim.play_rotate);
        // The playback service may not have existed when the listeners were first registered, so
        // each tap tries again before reading the player state.
        mAnimView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                registerPlayListener();
                LocalMediaService instance = LocalMediaService.getInstance();
                // With no service, the button falls back to its idle look: no rotation and the
                // play icon shown.
                if (null == instance) {
                    mAnimView.clearAnimation();
                    playIconImg.setVisibility(View.VISIBLE);
                } else {
                    int state = instance.getPlayServiceState();
                    switch (state) {
                        // Idle means nothing is queued, so the tap only shows a short toast saying
                        // there is nothing to play.
                        case PlayerConstants.PLAYER_STATUS_IDLE:
                            Toast.makeText(MainTabActivity.this.getApplicationContext(), "没有播放内容", Toast.LENGTH_SHORT).show();
                            break;
                        // While sound or an ad is playing, a tap opens the player screen. A
                        // stopped player with a current URL is instead restarted in place, without
                        // opening the player.
                        case PlayerConstants.PLAYER_STATUS_PLAYING:
                        case PlayerConstants.PLAYER_STATUS_PLAYING_ADS:
                            showPlayFragment();
                            break;
                        case PlayerConstants.PLAYER_STATUS_STOP:
                            if (null != instance && !TextUtils.isEmpty(instance.getCurrentUrl())) {
                                instance.start();
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        });
        // This registers immediately when the service already exists; otherwise taps and
        // showPlayFragment retry later.
        registerPlayListener();
    }

    /**
     * Created on first use by showPlayFragment and reused afterwards. onBack and
     * onbackPlayFragment test it for null before use.
     */
    private PlayerNewFragment mPlayerFragment;

    /**
     * On the first call the player fragment is added into fragment_play with slide-up and
     * slide-down animations. Later calls only show it again.
     */
    public void showPlayFragment() {
        registerPlayListener();
        if (mPlayerFragment == null) {
            mPlayerFragment = new PlayerNewFragment();
        }
        if (!mPlayerFragment.isAdded()) {
            addFragmentToLayout(R.id.fragment_play, mPlayerFragment, R.anim.push_up_in, R.anim.push_down_out);
        } else {
            // Showing a hidden fragment does not trigger its lifecycle callbacks, so onResume is
            // called by hand to refresh the player.
            showFragment(mPlayerFragment, R.anim.push_up_in, R.anim.push_down_out);
            if (mPlayerFragment != null) {
                mPlayerFragment.onResume();
            }
        }
        Logger.e("BaseFragment", "start play fragment");

    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls return it rather than the launch
        // intent.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * 处理传过来的 intent：打开指定的 Fragment、显示推送消息或打开网页
     *
     * @param intent
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        // An intent naming a fragment class either opens the player layer, for the player class,
        // or routes the class and its bundle through the ManageFragment.
        if (intent.hasExtra(AppConstants.FRAGMENT_CLASS_NAME)) {
            Bundle bundle = intent.getBundleExtra(AppConstants.FRAGMENT_BUNDLE);
            Class<?> cls = (Class<?>) intent.getSerializableExtra(AppConstants.FRAGMENT_CLASS_NAME);
            if (cls.equals(PlayerNewFragment.class)) {
                showPlayFragment();
            } else {
                startFragment(cls, bundle);
            }
        } else if ("com.baiud.pushdemo.action.MESSAGE".equals(action)) {
            // Push message branch. The message text is shown in a cancellable dialog that also
            // closes on an outside touch.
            String message = intent.getStringExtra("message");
            Log.e("PushDemoActivity", "Receive message from server:\n\t" + message);

            // 消息为 Json 格式时格式化显示
            try {
                // JSON messages are re-serialised with an indent of 4, so '{"a":1}' is shown over
                // several lines. Text that is not JSON raises JSONException and is shown
                // unchanged.
                JSONObject customJson = new JSONObject(message);
                message = customJson.toString(4);
            } catch (JSONException e) {
                Log.d("PushDemoActivity", "Parse message json exception.");
            }

            String showMsg = "Receive message from server:\n\t" + message;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(showMsg);
            builder.setCancelable(true);
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } else if ("go_wap_action".equals(action)) {
            // 打开活动页面
            Intent webIntent = new Intent(this, MeWebviewAct.class);
            // The "url" extra is forwarded as is to the web view activity, even when it is absent.
            String url = intent.getStringExtra("url");
            webIntent.putExtra("url", url);
            startActivity(webIntent);
        }
    }

    /**
     * 按 tab 数量调整播放按钮的宽度和位置
     */
    public void updateButtomLayout() {
        // Returns early when there is no TabHost yet, since the tab count is unknown.
        if (mTabHost == null) return;
        int childCount = mTabHost.getTabWidget().getChildCount();
        // Only 4 or 5 tabs are handled; any other count leaves the layout as it was.
        if (childCount == 4) {
            RelativeLayout.LayoutParams layoutParamsP = (RelativeLayout.LayoutParams) playButtonLayoutP
                    .getLayoutParams();
            // Each tab gets an equal slice of the screen, and the button's left margin skips two
            // slices so it covers the third tab, "tab_c". On a 1080 px screen: width 270 and
            // margin 540.
            layoutParamsP.width = ToolUtil.getScreenWidth(this) / 4;
            layoutParamsP.leftMargin = layoutParamsP.width * 2;
            playButtonLayoutP.setLayoutParams(layoutParamsP);
        } else if (childCount == 5) {
            RelativeLayout.LayoutParams layoutParamsP = (RelativeLayout.LayoutParams) playButtonLayoutP
                    .getLayoutParams();
            // Five tabs on a 1080 px screen give width 216 and margin 432, which is still the
            // third slot.
            layoutParamsP.width = ToolUtil.getScreenWidth(this) / 5;
            layoutParamsP.leftMargin = layoutParamsP.width * 2;
            playButtonLayoutP.setLayoutParams(layoutParamsP);
        }
    }

    /**
     * With four tabs it sizes the button as if there were five. A 1080 px screen gives width 216
     * and margin 432, so the button becomes narrower than the tab beneath it.
     */
    public void updateButtomLayoutOhter() {
        if (mTabHost.getTabWidget().getChildCount() == 4) {
            RelativeLayout.LayoutParams layoutParamsP = (RelativeLayout.LayoutParams) playButtonLayoutP
                    .getLayoutParams();
            layoutParamsP.width = ToolUtil.getScreenWidth(this) / 5;
            layoutParamsP.leftMargin = layoutParamsP.width * 2;
            playButtonLayoutP.setLayoutParams(layoutParamsP);
        }
    }

    /**
     * 获取初始的 配置
     */
    private void initAdsSetting() {
        // Makes two requests off the UI thread. The first fetches the upgrade ad list, which is
        // kept raw. The second fetches the app settings, which are parsed into an AppAdSet for
        // onPostExecute.
        new AsyncTask<Void, Void, AppAdSet>() {
            @Override
            protected AppAdSet doInBackground(Void... params) {
                String url = AppConstants.SERVER_NET_UPDATA_AD;
                HttpUtil httpUtil = new HttpUtil(MainTabActivity.this);
                Map<String, String> paramaters = new HashMap<String, String>();
                paramaters.put("appid",
                        "" + AppDataModelManage.getInstance().getId());
                paramaters.put("name", "upgrade");
                // The raw response is kept in the field for isShowUpgred and also handed to
                // AppDataModelManage whenever it is non-null.
                updateAdStringSet = httpUtil.executeGet(url, paramaters);
                AppAdSet adSet = null;
                if (updateAdStringSet != null) {
                    AppDataModelManage.getInstance().setUpdateAdStringSet(
                            updateAdStringSet);
                }
                // The settings URL embeds the app id in its path.
                String updateString = AppConstants.SERVER_NET_ADDRESS_NALI
                        + AppDataModelManage.getInstance().getId()
                        + "/app_set";
                paramaters.clear();
                paramaters.put("appid",
                        "" + AppDataModelManage.getInstance().getId());
                String updateStringSet = new HttpUtil(MainTabActivity.this)
                        .executeGet(updateString);
                if (updateStringSet != null) {
                    try {
                        adSet = JSON.parseObject(updateStringSet,
                                AppAdSet.class);
                        // A non-zero ret, like any parse failure, turns the result into null, and
                        // onPostExecute then changes nothing.
                        if (adSet.ret != 0) {
                            adSet = null;
                        }
                    } catch (Exception e) {
                        adSet = null;
                    }
                }
                return adSet;
            }

            // Runs on the UI thread and copies the ad flags into the shared SubAppData. It skips
            // everything when there is no result or no SubAppData.
            @Override
            protected void onPostExecute(AppAdSet result) {
                if (result != null) {
                    SubAppData subData = AppDataModelManage.getInstance()
                            .getSubAppData();
                    if (subData != null) {
                        subData.android_ads = result.androidAds;
                        subData.androidIsChaping = result.androidIsChaping;
                        // The ad id is copied only when the ad mode is 3.
                        if (subData.android_ads == 3) {
                            subData.adId = result.adId;
                        }
                        // The upgrade screen is shown only when the server marks the app as
                        // upgraded and isShowUpgred agrees.
                        if (result.isUpgraded && isShowUpgred()) {
                            Message msg = new Message();
                            msg.what = 0;
                            // The server gives the delay in seconds, so a value of 5 posts the
                            // message after 5000 ms. Zero or a negative value posts it at once.
                            if (result.androidAdTime > 0) {
                                mHandler.sendMessageDelayed(msg,
                                        result.androidAdTime * 1000);
                            } else {
                                mHandler.sendMessage(msg);
                            }
                        }
                        // Adds the fifth "tab_e" tab, then re-lays out the play button for five
                        // slots.
                        if (result.isRecommended) {
                            addTab("tab_e", R.drawable.tab5_selector,
                                    "推荐");
                            updateButtomLayout();
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * 创建 tab 的指示视图，中间的播放 tab 使用空视图
     *
     * @param icon    图片
     * @param title   文字
     * @param tabFrom tab 的标签
     * @return view
     */
    private View createTabView(int icon, String title, String tabFrom) {
        // "tab_c" gets a bare empty View, because the play button overlay sits over that slot.
        // Every other tab inflates the icon-and-title layout, which also holds the badge used by
        // updateDownloadInfo.
        View view = null;
        if ("tab_c".equals(tabFrom)) {
            view = new View(this);
        } else {
            view = LayoutInflater.from(this).inflate(R.layout.tab_main_nav,
                    null);
            TextView tvTitle = ((TextView) view.findViewById(R.id.tvTitle));
            tvTitle.setText(title);
            ImageView ivIcon = ((ImageView) view.findViewById(R.id.ivIcon));
            ivIcon.setImageResource(icon);

        }
        return view;
    }

    /**
     * Adds four tabs in a fixed order, so "tab_c" is index 2 and the download tab is index 1. The
     * fourth tab is collect/history for type 4 or higher, and settings otherwise.
     */
    public void initializeTabs() {
        addTab("tab_a", R.drawable.tab1_selector,
                "在线听");
        addTab("tab_b", R.drawable.tab2_selector, "下载听");
        addTab("tab_c", R.drawable.play_bg, "播放");
        if (AppDataModelManage.getInstance().getType() >= 4) {
            addTab("tab_d", R.drawable.tab4_for_colloct_selector,
                    "收藏历史");
        } else {
            addTab("tab_d", R.drawable.tab4_selector,
                    "设置");
        }

    }

    // 切换 tab 时显示对应的 Fragment
    TabHost.OnTabChangeListener listener = new TabHost.OnTabChangeListener() {
        // Any tab change, including one from setCurrentTab, is routed into setCurrentFragment.
        @Override
        public void onTabChanged(String tabId) {
            setCurrentFragment(tabId);
        }
    };
    /**
     * Tag of the tab whose fragment is shown. It is null until the first switch and is never set
     * to "tab_c".
     */
    private String mCurrentTab;
    /**
     * 缓存着fragment
     * <p/>
     * 可以找到 当前tag所对应的fragment
     * <p/>
     */
    public HashMap<String, Fragment> mStacks;
    /**
     * Full-screen layer added in onCreate. onBack, startFragment and the remove and clear helpers
     * delegate to it.
     */
    private ManageFragment mManageFragment;

    /**
     * 将tab添加到列表当中
     */
    private void addTab(String tabTag, int drawableResId, String title) {
        // Every tab returns the same realtabcontent view, so TabHost only supplies the indicators;
        // the tab fragments are swapped inside that container by setCurrentFragment.
        TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tabTag);
        tabSpec.setContent(new TabHost.TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return findViewById(R.id.realtabcontent);
            }
        });
        tabSpec.setIndicator(createTabView(drawableResId, title, tabTag));
        mTabHost.addTab(tabSpec);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the current tab's child back stack is empty, the play button layout is recomputed
        // on return to this screen.
        if (mStacks.get(mCurrentTab) != null) {
            int count = mStacks.get(mCurrentTab).getChildFragmentManager()
                    .getBackStackEntryCount();
            if (count == 0) {
                updateButtomLayout();
            }
        }

    }

    /**
     * Switches the visible tab fragment. On the first visit to a tag it creates that tag's
     * fragment, adds it, hides the others in the same transaction, and records it in mStacks.
     * Later visits go through showFragmentById.
     */
    private void setCurrentFragment(String tabTag) {
        // Reselecting the current tab, or choosing the play slot, changes nothing, so the previous
        // fragment stays visible under the play button.
        if (mCurrentTab == tabTag || "tab_c".equals(tabTag)) {
            return;
        }
        // Hiding does not pause a fragment, so the outgoing fragment's onPause is called by hand.
        if (mStacks.get(mCurrentTab) != null) {
            mStacks.get(mCurrentTab).onPause();
        }

        mCurrentTab = tabTag;
        if (mStacks.get(tabTag) == null) {
            BaseFragment fragment = null;
            if ("tab_a".equals(tabTag)) {
                fragment = new AppTabAFragment();
            } else if ("tab_b".equals(tabTag)) {
                fragment = new AppTabBFragment();
            } else if ("tab_c".equals(tabTag)) {
            } else if ("tab_d".equals(tabTag)) {
                if (AppDataModelManage.getInstance().getType() >= 4) {
                    fragment = new CollectHistoryFragment();
                } else {
                    fragment = new SettingFragment();
                }
            } else if ("tab_e".equals(tabTag)) {
                fragment = new RecommendedAppFragmentGroup();
            }
            fragment.hidePlayButton();
            if (fragment != null && tabTag != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                {
                    FragmentTransaction transaction = fragmentManager
                            .beginTransaction();
                    // The new fragment is not yet in mStacks, and mCurrentTab already names its
                    // tag, so the loop below finds no match and hides every existing tab fragment.
                    transaction.add(R.id.realtabcontent, fragment);
                    for (Entry<String, Fragment> en : mStacks.entrySet()) {
                        if (en.getKey() != null && null != en.getValue()) {
                            if (en.getKey().equals(mCurrentTab)) {
                                Fragment next = en.getValue();
                                transaction.show(next);
                                next.onResume();
                            } else {
                                transaction.hide(en.getValue());
                            }
                        }
                    }
                    // Allowing state loss lets the switch commit even after the activity state has
                    // been saved.
                    transaction.commitAllowingStateLoss();
                    // The fragment is recorded only after the transaction is queued, so later
                    // visits take the showFragmentById path.
                    mStacks.put(tabTag, fragment);
                }
            }
        } else {
            if (!"tab_c".equals(tabTag)) {
                showFragmentById();
            }
        }
        // For type 4 or higher the top button shows the settings icon on "tab_a" and the upgrade
        // icon on every other tab, which matches its click routing.
        if (AppDataModelManage.getInstance().getType() >= 4
                && upgradeButton != null) {
            if ("tab_a".equals(tabTag)) {
                upgradeButton.setImageResource(R.drawable.setting_selector);
            } else {
                upgradeButton.setImageResource(R.drawable.upgrade_button);
            }
        }
    }

    /**
     * Shows the mStacks entry for mCurrentTab and hides every other entry in one transaction. The
     * shown fragment is cast to BaseFragment, as every fragment this class creates is one.
     */
    public void showFragmentById() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager
                .beginTransaction();
        for (Entry<String, Fragment> en : mStacks.entrySet()) {
            if (en.getKey() != null && null != en.getValue()) {
                if (en.getKey().equals(mCurrentTab)) {
                    Fragment next = en.getValue();
                    transaction.show(next);
                    ((BaseFragment) next).hidePlayButton();
                    // Showing does not resume a fragment, so onResume is called by hand.
                    next.onResume();
                } else {
                    transaction.hide(en.getValue());
                }
            }
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Going through the TabHost makes the change listener, and therefore setCurrentFragment, run.
     */
    public void setCurrentTab(int num) {
        mTabHost.setCurrentTab(num);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //如果当前的页面激活则进行 通知处理
        if (null != mStacks.get(mCurrentTab)) {
            // Results are forwarded only to the fragment of the current tab.
            mStacks.get(mCurrentTab).onActivityResult(requestCode, resultCode,
                    data);
        }
    }

    /**
     * Delegates to the public onBack so that other code can trigger the same back handling.
     */
    @Override
    public void onBackPressed() {
        onBack();
    }

    /**
     * 处理返回键：依次关闭播放页、管理页和 Tab 内的回退栈，否则弹出退出对话框
     */
    public void onBack() {
        // Order of handling: a visible player closes first, then the ManageFragment may consume
        // the press, then the tab's child back stack is popped. Only after that does the exit
        // dialog appear.
        if (!isFinishing()) {
            if (null == mPlayerFragment || !mPlayerFragment.isVisible()) {
                // A true result from the ManageFragment means it handled the press, and nothing
                // else happens.
                if (mManageFragment == null || !mManageFragment.onBackPressed()) {
                    // The bottom entry of a tab's child back stack is never popped here. With 3
                    // entries, the entry at index 2 is popped inclusively and 2 remain; with 1
                    // entry, the exit dialog is shown instead.
                    if (mStacks.get(mCurrentTab) != null
                            && mStacks.get(mCurrentTab)
                            .getChildFragmentManager()
                            .getBackStackEntryCount() > 1) {
                        mStacks.get(mCurrentTab)
                                .getChildFragmentManager()
                                .popBackStack(
                                        mStacks.get(mCurrentTab)
                                                .getChildFragmentManager()
                                                .getBackStackEntryAt(
                                                        mStacks.get(mCurrentTab)
                                                                .getChildFragmentManager()
                                                                .getBackStackEntryCount() - 1)
                                                .getId(),
                                        FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        if (!isFinishing()) {
                            updateButtomLayout();
                        }
                    } else {
                        // Three choices: exit finishes the activity, hide sends the home screen to
                        // the front while keeping this activity, and cancel only closes the
                        // dialog.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                MainTabActivity.this);
                        builder.setTitle(R.string.exit_title);
                        builder.setMessage(
                                getResources().getString(R.string.exit_message)
                                        + getResources().getString(
                                        R.string.app_name) + "?")
                                .setPositiveButton(R.string.exit_title,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                if (dialog != null) {
                                                    dialog.dismiss();
                                                }
                                                finish();
                                            }
                                        })
                                .setNeutralButton(R.string.go_hide,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {
                                                // Any failure to start the home screen is ignored
                                                // and the activity stays in front.
                                                try {
                                                    Intent i = new Intent(
                                                            Intent.ACTION_MAIN);
                                                    i.addCategory(Intent.CATEGORY_HOME);
                                                    startActivity(i);
                                                } catch (Exception ex) {
                                                }
                                            }
                                        })
                                .setNegativeButton(R.string.cancle,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int id) {

                                            }
                                        });
                        Dialog dialog = builder.create();
                        dialog.show();
                    }
                }
            } else {
                onbackPlayFragment();
            }
        }
    }

    @Override
    public void finish() {
        // The playback and download listeners are removed before finishing, so they stop calling
        // into this activity even before onDestroy runs.
        unRegisterListener();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        ((MyApplication) getApplication()).exitApp();
        // exitApp on the application runs before the base class is destroyed.
        super.onDestroy();
    }

    @Override
    public void onTaskComplete() {
    }

    @Override
    public void onTaskDelete() {

    }

    // 更新下载数量
    @Override
    public void updateDownloadInfo(final int contents) {
        // Download callbacks may arrive off the UI thread, so the badge is updated through
        // runOnUiThread.
        if (this != null && !isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView noRead;
                    // The badge lives in tab index 1, the download tab, whose inflated indicator
                    // holds txt_noRead.
                    noRead = (TextView) mTabHost.getTabWidget()
                            .getChildTabViewAt(1).findViewById(R.id.txt_noRead);

                    if (contents > 0) {
                        // A count of 5 shows "5", 99 or more shows "N", and 0 or less hides the
                        // badge.
                        noRead.setText(contents >= 99 ? "N" : "" + contents);
                        noRead.setVisibility(View.VISIBLE);
                    } else {
                        noRead.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * 启动对应标签的 Fragment
     *
     * @param cls
     * @param bundle
     */
    public void startFragment(Class<?> cls, Bundle bundle) {
        // Does nothing unless the ManageFragment is attached. Otherwise it first closes the
        // player, then lets the ManageFragment open the class.
        if (mManageFragment != null && mManageFragment.isAdded()) {
            onbackPlayFragment();
            mManageFragment.startFragment(cls, bundle);
            Log.e(TAG, "start Fragment " + cls.getSimpleName());
        }
    }

    /**
     * 将 Fragment 添加到指定的布局中
     *
     * @param containerViewId
     * @param fragment
     * @param animInId
     * @param animOutId
     */
    @Override
    protected void addFragmentToLayout(int containerViewId, Fragment fragment, int animInId, int animOutId) {
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            {
                FragmentTransaction transaction = fragmentManager
                        .beginTransaction();
                // Animations are set only when both ids are non-zero. The same pair is used for
                // entering, exiting and popping.
                if (animInId != 0 && animOutId != 0) {
                    transaction.setCustomAnimations(animInId, animOutId, animInId, animOutId);
                }
                transaction.add(containerViewId, fragment);
                transaction.commitAllowingStateLoss();
            }
        }
    }

    public void showPlayButton() {
        if (playButtonLayout != null) {
            // Animates the play button layout's y to 0, the top of its parent.
            ObjectAnimator.ofFloat(playButtonLayout, "y", 0).start();
        }
    }

    public void hidePlayButton() {
        if (playButtonLayout != null) {
            // Animates the layout's y down by its own height.
            ObjectAnimator.ofFloat(playButtonLayout, "y", playButtonLayout.getHeight()).start();
        }
    }

    /**
     * The player fragment may consume the back press itself. Only when it does not is it hidden
     * with the slide animations and paused by hand, since hiding does not pause it.
     */
    private void onbackPlayFragment() {
        if (mPlayerFragment != null) {
            if (!mPlayerFragment.onBackPressed()) {
                hideFragment(mPlayerFragment, R.anim.push_up_in, R.anim.push_down_out);
                mPlayerFragment.onPause();
            }
        }

    }


    /**
     * Drops a tab's fragment from mStacks and removes it from the activity, so the next visit to
     * that tag creates a new one.
     */
    private void removeFragmentFromStacks(String tab) {
        Fragment fragment = mStacks.get(tab);
        if (null != fragment) {
            mStacks.remove(tab);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Removes a single fragment from the ManageFragment's stack, passing false for its second
     * argument.
     */
    public void removeFramentFromManageFragment(Fragment fragment) {
        if (mManageFragment != null) {
            mManageFragment.removeFragmentFromStacks(fragment, false);
        }
    }

    /**
     * Empties the ManageFragment's whole stack.
     */
    public void clearAllFramentFromManageFragment() {
        if (mManageFragment != null) {
            mManageFragment.clearAllFragmentFromStacks();
        }
    }

    /**
     * Switches to the first tab, then empties the ManageFragment stack.
     */
    public void goToFindingPage() {
        setCurrentTab(0);
        clearAllFramentFromManageFragment();
    }

    /**
     * Creates and sets both playback listeners once, guarded by both fields being null. Without a
     * running service it does nothing, and taps and showPlayFragment call it again.
     */
    private void registerPlayListener() {
        LocalMediaService instance = LocalMediaService.getInstance();
        if (null != instance) {
            if (mOnPlayServiceUpdateListener == null && mOnPlayerStatusUpdateListener == null) {
                mOnPlayServiceUpdateListener = new LocalMediaService.OnPlayServiceUpdateListener() {
                    @Override
                    public void onPlayCanceled() {
                        if (null != playButtonLayout) {
                            mAnimView.clearAnimation();
                            mAnimView.setImageDrawable(null);
                            mAnimView.setTag(null);
                            playIconImg.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onSoundChanged(int index) {
                        // A track change updates the button cover from the current sound's small
                        // cover.
                        setPlayButtonCover(PlayListControl.getPlayListManager().getCurSound().coverSmall);
                    }

                    @Override
                    public void onSoundInfoChanged(int index, SoundInfo sound) {
                    }
                };
                instance.setOnPlayServiceUpdateListener(mOnPlayServiceUpdateListener);

                mOnPlayerStatusUpdateListener = new TingMediaPlayer.OnPlayerStatusUpdateListener() {
                    @Override
                    public void onSoundPrepared(int index) {
                    }

                    @Override
                    public void onPlayCompleted() {
                        if (null != playButtonLayout) {
                            mAnimView.clearAnimation();
                            playIconImg.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onBufferUpdated(int percent) {
                    }

                    @Override
                    public void onPlayerBuffering(boolean isBuffering) {
                    }

                    @Override
                    public void onPlayStarted() {
                        if (null != playButtonLayout) {
                            // The rotation and cover update happen only on the change from
                            // not-playing to playing. The visible play icon marks that state, so
                            // repeated start events are ignored.
                            if (playIconImg.getVisibility() == View.VISIBLE) {
                                mAnimView.startAnimation(rotateAm);
                                playIconImg.setVisibility(View.GONE);
                                setPlayButtonCover(PlayListControl.getPlayListManager().getCurSound().coverSmall);
                            }

                        }
                    }

                    @Override
                    public void onPlayPaused() {
                        if (null != playButtonLayout) {
                            mAnimView.clearAnimation();
                            playIconImg.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onPlayProgressUpdate(int position, int duration) {
                    }

                    @Override
                    public void onStartPlayLogo() {
                    }

                    @Override
                    public void onLogoPlayFinished() {
                    }
                };
                instance.setOnPlayerStatusUpdateListener(mOnPlayerStatusUpdateListener);
            }
        }
    }

    /**
     * The service listener calls run only when the service exists. The download listener is
     * removed separately whenever the download handler is available.
     */
    private void unRegisterListener() {
        LocalMediaService instance = LocalMediaService.getInstance();
        if (null != instance) {
            instance.removeOnPlayServiceUpdateListener(mOnPlayServiceUpdateListener);
            instance.removeOnPlayerUpdateListener(mOnPlayerStatusUpdateListener);
        }
        if (DownloadHandler.getInstance(getApplicationContext()) != null) {
            DownloadHandler.getInstance(getApplicationContext()).removeDownloadListeners(this);
        }
    }

    public void setPlayButtonCover(String coverUrl) {
        // An empty URL leaves the current cover unchanged.
        if (TextUtils.isEmpty(coverUrl)) {
            return;
        }
        if (null != mAnimView) {
            // Shows image_default_01 in the cover view until the image at coverUrl is loaded.
            ImageManager2.from(this).displayImage(mAnimView, coverUrl,
                    R.drawable.image_default_01);
        }

    }


    /**
     * Returns false when no upgrade ad response was received. Otherwise it returns true, unless
     * the first ad's scheme equals mainAppPackage; in that case it returns true only if that
     * package is not installed.
     */
    private boolean isShowUpgred() {
        boolean isShow = true;
        List<AppAd> ads = null;
        if (!Utilities.isEmpty(updateAdStringSet)) {
            try {
                com.alibaba.fastjson.JSONObject json = JSON.parseObject(updateAdStringSet);
                // A response with ret 0 yields the ad list from its "data" field. Any parse
                // failure is swallowed and leaves ads null, which keeps the result true.
                if (json.getInteger("ret") == 0) {
                    ads = JSON.parseArray(json.getString("data"),
                            AppAd.class);

                }
            } catch (Exception e) {
            }
            if (mainAppPackage != null && ads != null && ads.size() > 0 && mainAppPackage.equals(ads.get(0).scheme)) {
                isShow = isUpdataToApp();
            }
        } else {
            isShow = false;
        }
        return isShow;
    }

    /**
     * 主客户端未安装时返回 true
     *
     * @return
     */
    private boolean isUpdataToApp() {
        // Returns true when the package manager cannot find mainAppPackage. getPackageInfo throws
        // for an absent package, and the catch then leaves pInfo null.
        PackageInfo pInfo = null;
        PackageManager pkManager = null;
        boolean notInstalled = false;
        try {
            pkManager = MainTabActivity.this.getPackageManager();
            pInfo = pkManager.getPackageInfo(mainAppPackage, 0);
        } catch (Exception e) {
        }
        if (pInfo == null || pkManager == null) {
            notInstalled = true;
        }
        return notInstalled;
    }

    /**
     * If mainAppPackage is installed, it is launched. Otherwise a previously downloaded file is
     * installed when present. If not, a download through UpdateService is started, or a download
     * already in progress is handled.
     */
    public void upgradeToMainApp() {
        String packageName;
        PackageInfo pInfo = null;
        PackageManager pkManager = null;
        try {
            pkManager = MainTabActivity.this.getPackageManager();
            pInfo = pkManager.getPackageInfo(mainAppPackage, 0);
        } catch (Exception e) {
        }
        if (pInfo == null || pkManager == null) {
            // The "hasDownTingNew" preference marks a finished download. If the file has since
            // disappeared, the flag is reset and a new download follows.
            if (SharedPreferencesUtil.getInstance(MainTabActivity.this)
                    .getBoolean("hasDownTingNew")) {
                if (UpgradeFileUtil.existFile("ting_new")) {
                    MobclickAgent.onEvent(MainTabActivity.this,
                            "install_ting", AppDataModelManage.getInstance().getId()
                                    + " :: "
                                    + AppDataModelManage.getInstance()
                                    .getTitle());
                    // The install intent opens the local file at UPDATE_DIR/ting_new.apk by file
                    // URI with the package-archive type. It needs FLAG_ACTIVITY_NEW_TASK for the
                    // installer.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    String path = AppConstants.UPDATE_DIR + "/"
                            + "ting_new" + ".apk";
                    intent.setDataAndType(
                            Uri.parse("file://" + path),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                    return;
                } else {
                    SharedPreferencesUtil.getInstance(MainTabActivity.this)
                            .saveBoolean("hasDownTingNew", false);
                }
            }
            String downLoadFilePath = AppConstants.mainUrl;
            // When no download is running, the service downloads AppConstants.mainUrl under the
            // name "ting_new". isDownloadBg is set false first.
            if (!UpdateService.isDowning) {
                UpdateService.isDownloadBg = false;
                Intent intent = new Intent(MainTabActivity.this,
                        UpdateService.class);
                intent.putExtra("apk_name", "ting_new");
                intent.putExtra("download_url", downLoadFilePath);
                startService(intent);
            } else {
                // If a different apk is already downloading, the download URL is opened through an
                // ACTION_VIEW intent instead. If this same apk is downloading, only isDownloadBg
                // is cleared.
                if (!"ting_new".equals(UpdateService.apk_name)) {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(downLoadFilePath)));

                } else {
                    UpdateService.isDownloadBg = false;
                }
            }
        } else {
            // Installed case: the package manager's launch intent opens the app, and the event is
            // logged with the app id and title.
            packageName = pInfo.packageName;
            Intent intent = new Intent();
            intent = pkManager.getLaunchIntentForPackage(packageName);
            startActivity(intent);
            MobclickAgent.onEvent(MainTabActivity.this, "open_ting",
                    AppDataModelManage.getInstance().getId() + " :: "
                            + AppDataModelManage.getInstance().getTitle());
        }
    }

}
