/*
 * Base activity that gives screens a title-less window, shared top bar wiring, analytics resume
 * and pause calls, and a banner ad. onResume registers the activity as MyApplication.mTopActivity
 * and runs initAds. initAds reads the current ad type: 0 removes any banner, 1 adds an ad library
 * view, and 3 fetches a banner list off the main thread and shows it in an ImageView that a timer
 * turns every ten seconds. Clicking a local banner opens its link with app and device parameters
 * appended. initCommon and initAds look views up in the current layout, so they work only after
 * setContentView.
 */
package com.ximalaya.subting.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.analytics.MobclickAgent;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.model.ad.FeedAd;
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
 * <p>
 * BaseActiviy
 * </p>
 * <p>
 * 具有公共行为的activity基类
 * </p>
 * 
 */
public class BaseActivity extends Activity {
    // 顶部导航栏显示文字
    public TextView topTextView;
    // 导航栏左边的按钮组
    public ImageView retButton;
    /**
     * Set only when the layout has a home image.
     */
    public ImageView homeButton;
    // 导航栏右边播放按钮
    public ImageView nextButton;
    public View top_bar;

    /**
     * Looked up lazily by initAds; in layouts without the container it stays null and no ad is
     * shown.
     */
    private RelativeLayout adviewContainer;
    /**
     * The banner now in the container, either the ad library view or the rotating ImageView; null
     * tells initAds a new one must be built.
     */
    private View adView;
    private final int timerInterval = 10000;// 轮播间隔
    private Timer focusImageChangeTimer;
    /**
     * Index of the next banner the timer will show, so once the timer has run it is one past the
     * visible banner.
     */
    private int position = 0;
    /**
     * Last applied ad type; it starts at 0, the same as ads off, so a first call with type 0 only
     * records it.
     */
    private int adsType = 0;
    private AnimationDrawable playAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, so subclasses have to call super.onCreate first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Views missing from the layout leave their fields null and get no listener.
     */
    public void initCommon() {
        if (findViewById(R.id.back_img) != null) {
            retButton = (ImageView) findViewById(R.id.back_img);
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

        // 添加主页图标的点击事件
        if (findViewById(R.id.home_img) != null) {
            homeButton = (ImageView) findViewById(R.id.home_img);
            homeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!MainTabActivity.mainTabActivity.isFinishing()) {
                        // 跳转到首页时，清空fragment栈
                        MainTabActivity.mainTabActivity.clearAllFramentFromManageFragment();
                        // 更新下面的按钮状态
                        MainTabActivity.mainTabActivity.updateButtomLayout();
                        // 把当前的activity销毁
                        finish();
                    }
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

    public void setTitleText(String title) {
        if (topTextView != null) {
            topTextView.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.mTopActivity = this;
        TCAgent.onResume(this);
        MobclickAgent.onResume(this);
        // Runs on every resume, so an ad type changed elsewhere takes effect when the user comes
        // back.
        initAds();
        MyApplication.mTopActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        TCAgent.onPause(this);
        MobclickAgent.onPause(this);
        // Clears the pointer only if it still points here, so it never unsets an activity that has
        // already resumed.
        if (MyApplication.mTopActivity == this) {
            MyApplication.mTopActivity = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the banner timer so its thread no longer posts work to this activity or holds its
        // list.
        if (focusImageChangeTimer != null) {
            focusImageChangeTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void finish() {
        if (playAnimation != null) {
            playAnimation.stop();
        }
        super.finish();
    }

    /**
     * Hiding uses GONE, so the button also gives up its layout space.
     */
    public void showOrHideNowPlayingBtn(boolean showOrHide) {
        // 显示列表的动画播放btn
        View playing_btn = findViewById(R.id.iv_now_play_btn);
        if (playing_btn != null) {
            playing_btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            if (showOrHide) {
                if (playing_btn.getVisibility() != View.VISIBLE) {
                    playing_btn.setVisibility(View.VISIBLE);
                }
            } else {
                if (playing_btn.getVisibility() == View.VISIBLE) {
                    playing_btn.setVisibility(View.GONE);
                }
            }
        }
    }

    public void showToast(String str) {
        if (this == null || isFinishing()) {
            return;
        }
        Toast.makeText(BaseActivity.this, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * Example, switching from 3 to 1: the timer is cancelled, the ImageView is removed and
     * forgotten, the new type is stored, and since adView is null an ad library view is added.
     * Nonzero types other than 1 and 3 are recorded but build nothing.
     */
    public void initAds() {
        int adsType = AppDataModelManage.getInstance().getAdsType();
        // A changed type stops the old banners' turning; local ads start it again with their new list.
        if (adsType != this.adsType && focusImageChangeTimer != null) {
            focusImageChangeTimer.cancel();
            focusImageChangeTimer = null;
        }
        if (adsType == 0) {
            // The view is detached but adView is kept; a later change to a nonzero type clears it.
            if (adView != null && adviewContainer != null) {
                adviewContainer.removeView(adView);
            }
            this.adsType = adsType;
            return;
        } else {
            if (adsType != this.adsType) {
                if (adView != null && adviewContainer != null) {
                    adviewContainer.removeView(adView);
                }
                adView = null;
                this.adsType = adsType;
            }

            // A banner for this type is already showing, so a resume neither rebuilds nor fetches
            // again.
            if (adView != null) {
                return;
            }
        }
        if (adviewContainer == null) {
            adviewContainer = (RelativeLayout) findViewById(R.id.adview_container);
        }

        if (adviewContainer == null) {
            return;
        }

        if (this.adsType == 1) {
            initGoogleAds();
        } else if (this.adsType == 3) {
            initLocalAdsData();
        }

    }

    /**
     * Fetches this app's banner list on a background thread; no response, a ret other than "0" or
     * a parse error all give null, and then nothing is shown.
     */
    private void initLocalAdsData() {
        new AsyncTask<Void, Void, List<FeedAd>>() {
            @Override
            protected List<FeedAd> doInBackground(Void... params) {
                String url = AppConstants.SERVER_NET_UPDATA_AD;
                HashMap<String, String> query = new HashMap<String, String>();

                query.put("appid", AppDataModelManage.getInstance().getId() + "");
                query.put("name", "banner");
                String result = new HttpUtil(BaseActivity.this).executeGet(url, query);
                if (result != null) {
                    try {
                        JSONObject res = JSON.parseObject(result);
                        if ("0".equals(res.getString("ret")))
                            return JSON.parseArray(res.getString("data"), FeedAd.class);
                    } catch (Exception e) {
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(List<FeedAd> adInfo) {
                if (adInfo != null)
                    initLocalAds(adInfo);
            }
        }.execute();
    }

    /**
     * Runs on the UI thread with a non-null list; it adds a screen-wide, 50 dp tall ImageView,
     * shows the first cover at once and leaves turning to the timer.
     */
    private void initLocalAds(final List<FeedAd> adInfo) {
        // An empty list adds no view and starts no timer, nor does a result that comes after another
        // request's banner is up or after the activity is finishing.
        if (adInfo.size() == 0 || adView != null || isFinishing()) {
            return;
        }
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final int width = wm.getDefaultDisplay().getWidth();

        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        ImageView imageView = new ImageView(this);
        adView = imageView;
        adviewContainer.addView(adView, layoutParam);

        ImageView focusImg = imageView;
        focusImg.setScaleType(ImageView.ScaleType.CENTER_CROP);

        layoutParam = (RelativeLayout.LayoutParams) focusImg.getLayoutParams();
        layoutParam.width = width;
        layoutParam.height = ToolUtil.dp2px(getApplicationContext(), 50);
        focusImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String link = "";
                // Example with three banners: first index 0 shows and position is 0; each tick
                // shows the item at position and then increments it, so at position 3 index 2 is
                // on screen.
                if (position == 0) {
                    link = adInfo.get(position).link;
                } else {
                    // 因为position走到当前页已经++，所以这里要position-1
                    link = adInfo.get(position - 1).link;
                }
                // Device parameters are added on a best-effort basis; any exception leaves the
                // link unchanged and it still opens.
                try {
                    TelephonyManager tm = (TelephonyManager) BaseActivity.this.getSystemService(Context.TELEPHONY_SERVICE);
                    String deviceId = tm.getDeviceId();
                    String android_id = Settings.Secure.getString(BaseActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("appid", AppDataModelManage.getInstance().getId() + "");
                    if (deviceId != null) {
                        map.put("native_device_id", deviceId);
                    }
                    if (android_id != null) {
                        map.put("android_id", android_id);
                    }
                    // The appended string starts with '&' and ends with a trailing '&'.
                    link += encryptGetParams(map);
                } catch (Exception e) {
                }

                Uri uri = Uri.parse(link);
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });

        // 为轮播事件做准备,等待回调
        position = 0;
        ImageManager2.from(this).displayImage(focusImg, adInfo.get(position).cover, -1);

        // Only one timer per activity. initAds cancels it when the ad type changes, so a new list
        // gets a timer of its own; onDestroy cancels it.
        if (focusImageChangeTimer == null) {
            focusImageChangeTimer = new Timer();
            // Timer ticks run on their own thread, so each one moves to the UI thread before
            // touching the view or position; the first tick comes after 10 s and then every 10 s.
            focusImageChangeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (adInfo != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A queued tick can still run after a type change, so it acts only
                                // while the current banner is an ImageView.
                                if (adView != null && adView instanceof ImageView) {
                                    // position reaches the list size after the last banner, and is
                                    // reset here before indexing so it stays in range.
                                    if (position == adInfo.size()) {
                                        position = 0;
                                    }
                                    ImageManager2.from(BaseActivity.this).displayImage((ImageView) adView, adInfo.get(position).cover, -1);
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
     * Makes the container wrap its content, then adds a full-width, centred standard banner keyed
     * by the app's ad key and starts loading it. As adView, it is kept on later resumes of the
     * same type.
     */
    private void initGoogleAds() {
        RelativeLayout.LayoutParams layoutParam = (RelativeLayout.LayoutParams) adviewContainer.getLayoutParams();
        layoutParam.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        adviewContainer.setLayoutParams(layoutParam);
        AdView ad = new AdView(this, AdSize.BANNER, AppDataModelManage.getInstance().getGoogleadKey());
        adView = ad;
        ad.setBackgroundResource(R.color.ad_color);
        layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adviewContainer.addView(adView, layoutParam);

        AdRequest request = new AdRequest();
        ad.loadAd(request);
    }

    /**
     * Adds device, plus version and device id when the application object is available, then joins
     * each non-blank pair as key=value& after a leading '&'. Spaces in values become %20; nothing
     * else is escaped. Keys follow HashMap order, e.g. "&appid=7&device=android&".
     */
    private String encryptGetParams(HashMap<String, String> params) throws NoSuchAlgorithmException {
        final String separator = "&";

        {
            params.put("device", "android");
            // The result is an application context, which is this app's MyApplication object; it
            // is null only when no live activity and no stored instance exist.
            MyApplication myApplication = (MyApplication) MyApplication.getMyApplicationContext();
            if (myApplication != null) {
                params.put("version", myApplication.getVersion());
                params.put("deviceId", myApplication.getDeviceId_2());
            }
        }

        // 拼出参数
        ArrayList<String> plist = new ArrayList<String>(); // 参数值列表
        String result = separator;
        if (params != null) {
            Iterator<String> iter = params.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                String value = params.get(key);
                if (value == null || value.trim().equals("")) {
                    iter.remove();
                    params.remove(key);
                    continue;
                }
                // 把参数值中的空格替换为%20
                value = value.replaceAll(" ", "%20");
                result = result + (key + "=" + value + "&");
                plist.add(value); // 放入数组准备排序
            }
        }

        Collections.sort(plist); // 对数组中的参数值排序
        return result;
    }
}
