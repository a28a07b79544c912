/*
 * Base activity that wires a shared top bar, shows a banner ad chosen by the app's ad setting,
 * reports page activity to analytics, and offers helpers to add, show and hide support fragments.
 * initCommon looks its views up with findViewById, so it only finds them once a layout with those
 * ids is set. Each time the screen returns, onResume runs initAds, which reads the current ad type
 * from AppDataModelManage. It then removes the ad, builds a Google Mobile Ads banner, or fetches
 * image ads in the background and rotates them with a Timer. adsType, adView, adviewContainer,
 * position and focusImageChangeTimer carry the state between these steps, and onDestroy cancels
 * the timer.
 */
package com.ximalaya.subting.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.Settings.Secure;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.model.personal_info.LoginInfoModel;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.ToolUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * activity的基类
 */
public class BaseFragmentActivity extends FragmentActivity {
    /**
     * Delay and period, in milliseconds, of the image-ad rotation timer: the first switch comes 10
     * s after the first image is shown, then every 10 s.
     */
    private final int timerInterval = 10000;
    /**
     * Index of the next image to show in the rotation; after each tick it is one past the image on
     * screen, which the click handler relies on.
     */
    private int position = 0;
    public View top_bar;
    public TextView topTextView;
    public ImageView retButton;
    public ImageView nextButton;
    public ImageView homeButton;
    /**
     * Ad type last applied by initAds: 0 removes the ad, 1 builds a Google banner and 3 loads
     * image ads from the server; any other nonzero value shows the container but builds nothing
     * here.
     */
    private int adsType = 0; // "任何广告"都没有的情况
    /**
     * Null when no rotation runs; initLocalAds only starts a timer while this is null.
     */
    private Timer focusImageChangeTimer;
    public LoginInfoModel loginInfoModel;
    /**
     * Stopped in finish() when it has been set.
     */
    public AnimationDrawable playAnimation;
    private RelativeLayout adviewContainer;
    /**
     * Ad view currently placed in adviewContainer, either an AdView or an ImageView; a non-null
     * value with an unchanged type means initAds has nothing more to build.
     */
    private View adView;

    /**
     * Every top-bar view is optional: a layout without a given id leaves that field null and skips
     * its listener. Back goes through onBackPressed, which finishes the activity, and home opens
     * MainTabActivity.
     */
    public void initCommon() {
        retButton = (ImageView) findViewById(R.id.back_img);
        if (retButton != null) {
            retButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        topTextView = (TextView) findViewById(R.id.top_tv);
        nextButton = (ImageView) findViewById(R.id.next_img);
        top_bar = findViewById(R.id.rl_top_bar);
        if (findViewById(R.id.home_img) != null) {
            homeButton = (ImageView) findViewById(R.id.home_img);
            homeButton.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(BaseFragmentActivity.this, MainTabActivity.class));
                }
            });
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * 初始化广告
     */
    public void initAds() {
        // Read on every resume, so a type change made while this screen was hidden takes effect
        // when it returns.
        int newAdsType = AppDataModelManage.getInstance().getAdsType(); // 检测广告状态
        if (adviewContainer != null) {
            adviewContainer.setVisibility(newAdsType == 0 ? View.GONE : View.VISIBLE);
        }
        // 类型变了：停掉旧广告的轮播，自主广告拿到新列表时再开一个
        if (newAdsType != adsType && focusImageChangeTimer != null) {
            // The field is nulled as well, because initLocalAds starts a new timer only when it is
            // null.
            focusImageChangeTimer.cancel();
            focusImageChangeTimer = null;
        }
        // 隐藏广告
        if (newAdsType == 0) {
            // The view is detached but adView keeps its value; the next nonzero type differs from
            // 0, so it reaches the branch below, which clears it.
            if (adView != null) {
                if (adviewContainer != null) {
                    adviewContainer.removeView(adView);
                }
            }
            // 记录类型
            adsType = newAdsType;
            return;
        }
        // Example: the type goes from 1 to 3, so the banner is removed, adView is cleared and
        // adsType becomes 3, and the steps below load image ads instead.
        if (newAdsType != adsType) {
            if (adView != null) {
                if (adviewContainer != null) {
                    adviewContainer.removeView(adView);
                }
            }
            adView = null;
            // 记录类型
            adsType = newAdsType;
        }
        // Same type and an ad already built: nothing is rebuilt, so the banner or rotation carries
        // on across pause and resume.
        if (adView != null) {
            return;
        }
        // Looked up once and cached; if the layout has no such id, no ad is ever built.
        if (adviewContainer == null) {
            adviewContainer = (RelativeLayout) findViewById(R.id.adview_container);
        }
        if (adviewContainer != null) {
            // google广告
            if (adsType == 1) {
                initGoogleAds();
            } else if (adsType == 3) {
                // 自主广告
                initLocalAdsData();
            }
        }
    }

    /**
     * Fetches the ad list off the main thread with this app's id and name=banner, and hands it to
     * initLocalAds on the main thread. A reply counts only when its ret field reads "0"; then data
     * is parsed as a FeedAd array. A null reply or any parse error yields null, which
     * onPostExecute ignores, so the container stays empty.
     */
    private void initLocalAdsData() {
        new AsyncTask<Void, Void, List<FeedAd>>() {
            protected List<FeedAd> doInBackground(Void... params) {
                String url = AppConstants.SERVER_NET_UPDATA_AD;
                HashMap<String, String> query = new HashMap<String, String>();
                query.put("appid", AppDataModelManage.getInstance().getId() + "");
                query.put("name", "banner");
                String gainAdResultData = new HttpUtil(BaseFragmentActivity.this).executeGet(url,
                        query);
                List<FeedAd> adInfo = null;
                try {
                    if (gainAdResultData != null) {
                        JSONObject json = JSON.parseObject(gainAdResultData);
                        if ("0".equals(json.getString("ret"))) {
                            adInfo = JSON.parseArray(json.getString("data"),
                                    FeedAd.class);
                        }
                    }
                } catch (Exception exception) {
                }
                return adInfo;
            }

            protected void onPostExecute(List<FeedAd> result) {
                if (result != null) {
                    initLocalAds(result);
                }
            };

        }.execute();
    }

    /**
     * Adds one ImageView inside adviewContainer, as wide as the screen and 50 dp tall. It shows
     * the first cover and starts the rotation timer; an empty list adds nothing.
     */
    private void initLocalAds(final List<FeedAd> adInfo) {
        // 另一次请求的广告已放上，或界面正在结束：不再加图、不再开定时器
        if (adInfo.size() == 0 || adView != null || isFinishing()) {
            return;
        }
        int width = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
        LayoutParams arglayoutParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        adView = new ImageView(BaseFragmentActivity.this);
        adviewContainer.addView(adView, arglayoutParams);
        ImageView img = (ImageView) adView;
        img.setScaleType(ScaleType.CENTER_CROP);
        // These are the same params object passed to addView, so changing its fields sizes the
        // view.
        LayoutParams layout = (LayoutParams) img.getLayoutParams();
        layout.width = width;
        layout.height = ToolUtil.dp2px(getApplicationContext(), 50);
        img.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 跳转
                String link = "";
                // position 0 means no tick has advanced yet and index 0 is on screen; otherwise
                // the image shown is at position - 1. Example with three ads: after ticks show 0,
                // 1 and 2, position is 3 and a click opens adInfo[2].
                if (position == 0) {
                    link = adInfo.get(position).link;
                } else {
                    link = adInfo.get(position - 1).link;
                }
                // Device ids are appended as extra GET parameters; any exception while reading
                // them or building the suffix is swallowed, and the bare link is opened.
                try {
                    String deviceId = "";
                    String androidId = "";
                    TelephonyManager tm = (TelephonyManager) BaseFragmentActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                    deviceId = tm.getDeviceId();
                    androidId = Secure.getString(BaseFragmentActivity.this.getContentResolver(), Secure.ANDROID_ID);
                    HashMap<String, String> additionParams = new HashMap<String, String>();
                    additionParams.put("appid", AppDataModelManage.getInstance().getId() + "");
                    if (deviceId != null) {
                        additionParams.put("native_device_id", deviceId);
                    }
                    if (androidId != null) {
                        additionParams.put("android_id", androidId);
                    }
                    // The suffix starts with &, so it is concatenated straight onto the ad link.
                    String requestParams = encryptGetParams(additionParams);
                    link = link + requestParams;
                } catch (Exception e) {
                }
                Uri uri = Uri.parse(link);
                Intent in = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(in);
            }
        });
        // Reset so a new list starts from its first image even if an earlier list had advanced
        // position.
        position = 0;
        ImageManager2.from(this).displayImage(img, adInfo.get(position).cover, -1);
        /* 定时器设置切换图片 */
        if (focusImageChangeTimer == null) {
            focusImageChangeTimer = new Timer();
            // TimerTask runs on the Timer's own thread, so the view change is posted with
            // runOnUiThread; position is only read and written on the UI thread, here and in the
            // click handler.
            focusImageChangeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (adInfo != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adView != null && adView instanceof ImageView) {
                                    // Example with three ads: ticks show 0, 1 and 2, then position
                                    // 3 equals the size and is reset to 0 before adInfo[0] is
                                    // shown.
                                    if (position == adInfo.size()) {
                                        position = 0;
                                    }
                                    ImageManager2.from(BaseFragmentActivity.this).
                                            displayImage((ImageView) adView, adInfo.get(position).cover, -1);
                                    position++;
                                }
                            }
                        });
                    }
                }
            }, timerInterval, timerInterval);
        }

    }

    /**
     * Sets the container to 50 dp tall, adds a horizontally centred banner built with the key from
     * AppDataModelManage, and requests an ad. If no ad arrives, the listener hides the whole
     * container; adView stays set, so later resumes with the same type do not rebuild it.
     */
    private void initGoogleAds() {
        LayoutParams layoutParams = (RelativeLayout.LayoutParams) adviewContainer.getLayoutParams();
        layoutParams.height = ToolUtil.dp2px(this, 50);
        adviewContainer.setLayoutParams(layoutParams);
        adView = new AdView(this, AdSize.BANNER, AppDataModelManage
                .getInstance().getGoogleadKey());
        adviewContainer.setBackgroundResource(R.color.ad_color);
        LayoutParams arglayoutParams = new LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        arglayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL); // 居中
        adviewContainer.addView(adView, arglayoutParams);
        ((AdView) adView).loadAd(new AdRequest());
        ((AdView) adView).setAdListener(new AdListener() {

            @Override
            public void onReceiveAd(Ad ad) {
            }

            @Override
            public void onPresentScreen(Ad ad) {
            }

            @Override
            public void onLeaveApplication(Ad ad) {
            }

            @Override
            public void onFailedToReceiveAd(Ad ad, ErrorCode errorCode) {
                adviewContainer.setVisibility(View.GONE);
            }

            @Override
            public void onDismissScreen(Ad ad) {
            }
        });
    }

    /**
     * 设置标题文字
     */
    public void setTitleText(String title) {
        if (topTextView != null) {
            topTextView.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Analytics resume calls and initAds run with mTopActivity pointing at this activity.
        MyApplication.mTopActivity = this;
        MobclickAgent.onResume(this); // 友盟统计页面活跃（使用顶层activity）
        TCAgent.onResume(this); // 数据收集（使用顶层activity上报）
        initAds();
        MyApplication.mTopActivity = this; // 重置最上面的activity
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this); // 数据收集（使用顶层activity上报）
        MobclickAgent.onPause(this); // 友盟统计页面活跃（使用顶层activity）
        // Cleared only while it still points here, so an activity that has already registered
        // itself is not wiped.
        if (MyApplication.mTopActivity == this) {
            MyApplication.mTopActivity = null; // 重置最上面的activity
        }
    }

    @Override
    protected void onDestroy() {
        if (focusImageChangeTimer != null) {
            // Cancelling stops further ticks from posting image changes to a destroyed activity.
            focusImageChangeTimer.cancel(); // 停掉广告轮播
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back always finishes this activity, which runs the cleanup in finish().
        finish();
    }

    /**
     * Add the tasks which should be executed before finish.
     */
    @Override
    public void finish() {
        if(playAnimation != null){
            playAnimation.stop();
        }
        super.finish();
    }

    public void showToast(String infor) {
        // Skipped while finishing, so a closing screen raises no toast.
        if (this != null && !this.isFinishing()) {
            Toast.makeText(this, infor, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 将fragment添加到回退栈中
     *
     * @param containerViewId 容器的id
     * @param fragment        加入的fragment
     */
    public void pushFragments(Fragment fragment, int containerViewId) {
        // Adds the fragment on top of whatever the container holds and records the transaction on
        // the back stack. commitAllowingStateLoss lets this run after state is saved, but the
        // change may then be lost if the activity is restored.
        FragmentManager supportFragmentManager = getSupportFragmentManager();
        FragmentTransaction bt = supportFragmentManager.beginTransaction();
        bt.add(containerViewId, fragment);
        bt.addToBackStack(null);
        bt.commitAllowingStateLoss();
    }

    /**
     * 将fragment添加到布局中
     *
     * @param containerViewId    containerViewId view的id
     * @param fragment           fragment
     * @param animInId           打开动画
     * @param animOutId          关闭动画
     */
    protected void addFragmentToLayout(int containerViewId, Fragment fragment,
                                       int animInId, int animOutId) {
        // A null fragment is ignored.
        if (fragment != null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction bt = manager.beginTransaction();
            // Animations apply only when both ids are nonzero; the same pair serves for enter/exit
            // and pop enter/pop exit.
            if (animInId != 0 && animOutId != 0) {
                bt.setCustomAnimations(animInId, animOutId, animInId,
                        animOutId);
            }
            bt.add(containerViewId, fragment);
            bt.commitAllowingStateLoss();
        }
    }

    /**
     * 无动画添加到布局中
     *
     * @param containerViewId
     * @param fragment
     */
    protected void addFragmentToLayout(int containerViewId, Fragment fragment) {
        addFragmentToLayout(containerViewId, fragment, 0, 0);
    }

    /**
     * 展示fragment
     *
     * @param fragment
     * @param animInId
     * @param animOutId
     */
    protected void showFragment(Fragment fragment, int animInId, int animOutId) {
        // Only fragments already added are shown; others are ignored rather than added.
        if (fragment != null && fragment.isAdded()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction bt = manager.beginTransaction();
            if (animInId != 0 && animOutId != 0) {
                bt.setCustomAnimations(animInId, animOutId, animInId,
                        animOutId);
            }
            bt.show(fragment);
            bt.commitAllowingStateLoss();
        }
    }

    /**
     * 展示fragment
     *
     * @param fragment
     */
    protected void showFragment(Fragment fragment) {
        showFragment(fragment, 0, 0);
    }

    protected void hideFragment(Fragment fragment, int animInId, int animOutId) {
        // Fragments that are already hidden are skipped, so repeated calls commit nothing.
        if (fragment != null && fragment.isAdded() && !fragment.isHidden()) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction bt = manager.beginTransaction();
            if (animInId != 0 && animOutId != 0) {
                bt.setCustomAnimations(animInId, animOutId, animInId,
                        animOutId);
            }
            bt.hide(fragment);
            bt.commitAllowingStateLoss();
        }
    }

    /**
     * 隐藏fragment
     *
     * @param fragment
     */
    protected void hideFragment(Fragment fragment) {
        hideFragment(fragment, 0, 0);
    }

    /**
     * 把参数拼接成附加到链接后的GET参数串
     */
    private String encryptGetParams(HashMap<String, String> params) throws NoSuchAlgorithmException {
        // Builds the query suffix for ad links. It first adds device=android and, when the
        // application object is available, version and deviceId. It then appends key=value& for
        // each entry after a leading &. Null or blank values are dropped from both the result and
        // the caller's map. Spaces become %20 and nothing else is escaped. Key order follows
        // HashMap iteration. Example: {appid=7, device=android} gives a string such as
        // &appid=7&device=android&.
        String result = "&";
        params.put("device", "android");
        MyApplication app = (MyApplication) MyApplication.getMyApplicationContext();
        if (app != null) {
            params.put("version", app.getVersion());
            params.put("deviceId", app.getDeviceId_2());
        }
        List<String> paramValues = new ArrayList<String>();
        if (params != null) {
            Iterator<String> it = params.keySet().iterator();
            while (it.hasNext()) { // 遍历参数
                String key = it.next(); // KEY
                String value = params.get(key); // Value
                if (value == null || value.trim().equals("")) {              // 过滤掉value为空的key
                    it.remove();
                    params.remove(key);
                } else {
                    value = value.replaceAll(" ", "%20");
                    result += key + "=" + value + "&";
                    paramValues.add(value);
                }
            }
        }
        Collections.sort(paramValues);
        return result;
    }

}
