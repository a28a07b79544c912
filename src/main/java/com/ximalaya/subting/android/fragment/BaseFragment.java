/*
 * Gives every screen fragment a shared setup step, navigation helpers and an ad banner.
 * onActivityCreated caches the application context and then calls initCommon, which finds top-bar
 * views through findViewById: the container view if one is set, otherwise the activity. initAds
 * reads the ad type and shows nothing for 0, a Google AdView for 1, or, for 3, local banners
 * fetched in an AsyncTask and rotated by a Timer. The banner path shares adView, adsType,
 * position, focusImageChangeTimer and adviewContainer across initAds, the fetch, the timer ticks
 * and onDestroy, and all view changes are kept on the UI thread.
 */
package com.ximalaya.subting.android.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.ximalaya.subting.android.AppConstants;
import com.ximalaya.subting.android.MyApplication;
import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;
import com.ximalaya.subting.android.model.ad.FeedAd;
import com.ximalaya.subting.android.modelmanage.AppDataModelManage;
import com.ximalaya.subting.android.util.HttpUtil;
import com.ximalaya.subting.android.util.ImageManager2;
import com.ximalaya.subting.android.util.Logger;
import com.ximalaya.subting.android.util.ToolUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseFragment extends Fragment
{

    public Context mCon;
    public ListView mListView;

    public static enum FooterView
    {
        MORE,
        LOADING,
        NO_CONNECTION,
        HIDE_ALL,
        NO_DATA
    };

    private static final String TAG = BaseFragment.class.getSimpleName();
    public ImageView retButton;
    public ImageView nextButton;
    public ImageView homeButton;
    public TextView topTextView;

    /**
     * When set, findViewById searches only inside this view; while it is null the whole activity
     * is searched.
     */
    public View fragmentBaseContainerView = null;

    private AnimationDrawable playAnimation;

    /**
     * Current banner, either an AdView or an ImageView. While it is null, initAds builds a new
     * one; initLocalAds refuses to add a second one while it is set.
     */
    private View adView;

    private final int timerInterval = 10000;

    private Timer focusImageChangeTimer;
    
    /**
     * Index of the next local banner image the timer will show; clicks read the entry before it.
     */
    private int position = 0;

    private RelativeLayout adviewContainer;

    private boolean isHidePlayButton = true;

    // 0: 无广告, 1: Google广告, 3: 本地广告
    private int adsType = 0;

    public BaseFragment()
    {
        super();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // 存一份快捷变量而已，无类型转换
        mCon = getActivity().getApplicationContext();
        // Runs after super, so the activity's views exist; subclasses override this to wire their
        // own bars.
        initCommon();
    }

    public void hidePlayButton() {
        isHidePlayButton = true;
    }

    protected void initCommon()
    {
        // The resource must be an animation list or the cast throws.
        playAnimation = (AnimationDrawable) getResources().getDrawable(
                R.anim.play_anim);

        View v = findViewById(R.id.next_img);
        if (v != null) {
            nextButton = (ImageView) v;
        }

        v = findViewById(R.id.back_img);
        if (v != null) {
            retButton = (ImageView) v;
            retButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Back finishes the whole host activity, not just this fragment.
                    getActivity().finish();
                }
            });
        }

        v = findViewById(R.id.top_tv);
        if (v != null) {
            topTextView = (TextView) v;
        }

        homeButton = (ImageView) findViewById(R.id.home_img);
        if (homeButton != null) {
            homeButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Home starts MainTabActivity through a fresh intent.
                    Intent intent = new Intent(getActivity(),
                            MainTabActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    public void setTitleText(String title)
    {
        if (topTextView != null)
        {
            topTextView.setText(title);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onDestroy()
    {
        mCon = null;
        if (focusImageChangeTimer != null)
        {
            focusImageChangeTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        }
    }
    
    /**
     * Without a container view the fragment must be attached, because getActivity() is
     * dereferenced.
     */
    protected View findViewById(int id)
    {
        if(fragmentBaseContainerView != null){
            return fragmentBaseContainerView.findViewById(id);
        }
        return getActivity().findViewById(id);
    }

    public void showToast(String msg)
    {
        if (isAdded()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Adds rather than replaces, so the earlier fragment stays underneath. The back-stack entry is
     * unnamed. commitAllowingStateLoss lets the commit happen after the state is saved, at the
     * cost of losing it if the state is restored.
     */
    public void pushFragments(
            Fragment fragment,
            FragmentManager fragmentmanager,
            int contentId)
    {
        FragmentTransaction transaction = fragmentmanager.beginTransaction();
        transaction.add(contentId, fragment);
        transaction.addToBackStack(null);
        transaction.commitAllowingStateLoss();
    }

    public void onRefresh()
    {
    }

    /**
     * With more than one child entry, pops the top one inclusively and reports the press handled.
     * For example, with 3 entries the entry at index 2 is popped and 2 remain. With 1 or 0 entries
     * it refreshes the bottom bar and returns false. Here the host must be MainTabActivity,
     * because the cast is not checked.
     */
    public boolean onBackPressed()
    {
        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            getChildFragmentManager().popBackStack(
                    getChildFragmentManager().getBackStackEntryAt(
                            getChildFragmentManager().getBackStackEntryCount() - 1).getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return true;
        } else {
            if (getActivity() != null) {
                ((MainTabActivity) getActivity()).updateButtomLayout();
            }
            return false;
        }
    }

    /**
     * In any other host nothing starts and nothing is logged.
     */
    public void startFragment(Class<?> cls, Bundle params)
    {
        if (getActivity() != null && getActivity() instanceof MainTabActivity)
        {
            ((MainTabActivity) getActivity()).startFragment(cls, params);
            Logger.e(TAG, "start fragment " + cls.getSimpleName());
        }
    }

    /**
     * Safe to call repeatedly. If the type is unchanged and a banner exists, it only sets
     * visibility. For example, a change from 1 to 3 removes the AdView, clears adView, records 3
     * and starts the local fetch.
     */
    public void initAds()
    {
        int curAdsType = AppDataModelManage.getInstance().getAdsType();
        if (adviewContainer != null)
        {
            // Re-shows the container on every call while ads are on, undoing the GONE set after a
            // failed Google load; type 0 hides it.
            adviewContainer.setVisibility(curAdsType == 0 ? View.GONE : View.VISIBLE);
        }
        // A changed type stops the old banners' timer; local ads start a new one with their new list.
        if (curAdsType != adsType && focusImageChangeTimer != null)
        {
            focusImageChangeTimer.cancel();
            focusImageChangeTimer = null;
        }
        // Type 0 removes the view but keeps the adView reference. A later switch to another type
        // clears it, because the types then differ.
        if (curAdsType == 0)
        {
            if (adView != null && adviewContainer != null)
            {
                adviewContainer.removeView(adView);
            }
            adsType = curAdsType;
        }
        else
        {
            if (curAdsType != this.adsType)
            {
                if (adView != null && adviewContainer != null)
                {
                    adviewContainer.removeView(adView);
                }
                adView = null;
                adsType = curAdsType;
            }
            if (adView == null)
            {
                // Looked up once and cached; if the layout has no container, no banner is built
                // and the lookup is tried again on the next call.
                if (adviewContainer == null)
                    adviewContainer = (RelativeLayout) findViewById(R.id.adview_container);

                if (adviewContainer != null) {
                    if (adsType == 1) {
                        initGoogleAds();
                    }
                    else if (adsType == 3)
                    {
                        initLocalAdsData();
                    }
                }
            }
        }
    }

    /**
     * Fetches the banner list off the UI thread with a GET carrying the app id and name=banner.
     * Only a reply whose "ret" is "0" yields a list from its "data" array. A null reply or any
     * parse error gives null, and then nothing is shown.
     */
    private void initLocalAdsData()
    {
        new AsyncTask<Void, Void, List<FeedAd>>()
        {

            @Override
            protected List<FeedAd> doInBackground(Void... params)
            {
                List<FeedAd> adlist = null;
                String url = AppConstants.SERVER_NET_UPDATA_AD;
                HashMap<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("appid", "" + AppDataModelManage.getInstance().getId());
                paramsMap.put("name", "banner");
                String result = new HttpUtil(
                        MyApplication.getMyApplicationContext()).executeGet(url, paramsMap);
                if (result != null)
                {
                    try
                    {
                        JSONObject object = JSON.parseObject(result);
                        if ("0".equals(object.getString("ret")))
                        {
                            adlist = JSON.parseArray(object.getString("data"), FeedAd.class);
                        }
                    }
                    catch (Exception e)
                    {
                    }
                }

                return adlist;
            }

            @Override
            protected void onPostExecute(List<FeedAd> adlist)
            {
                // Runs on the UI thread, so initLocalAds may add views directly.
                if (adlist != null)
                    initLocalAds(adlist);
            }

        }.execute();
    }

    private void initLocalAds(final List<FeedAd> adInfo)
    {
        // Skipped when the list is empty, the fragment is not visible or another request's banner
        // is already up. In the first two cases the list is not retried until initAds rebuilds.
        if (adInfo.size() == 0 || !isVisible() || adView != null)
        {
            return;
        }

        // The banner spans the screen width and is 50 dp tall, with the image center-cropped.
        WindowManager windowManager = ((WindowManager) getActivity()
                .getSystemService(Context.WINDOW_SERVICE));
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();

        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        ImageView adLocalImg = new ImageView(getActivity());
        adView = adLocalImg;
        adviewContainer.addView(adLocalImg, frameParams);

        adLocalImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adLocalImg
                .getLayoutParams();
        layoutParams.width = screenWidth;
        layoutParams.height = ToolUtil.dp2px(getActivity(), 50);

        adLocalImg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // position已指向下一张，当前显示的是前一张
                String link = "";
                // Position 0 means no tick has run yet, so the first image is shown. For example,
                // with 3 ads the ticks show indexes 0, 1 and 2 and leave position at 3, so a click
                // opens index 2.
                if (position == 0) {
                    link = adInfo.get(position).link;
                }else{
                    link = adInfo.get(position-1).link;
                }

                // Appends the query string to the link. Any exception in this block leaves the
                // link without parameters.
                try{
                    String nativeDeviceId = ((TelephonyManager)getActivity().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    String androidId = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); 
                    
                    HashMap<String, String> pMap = new HashMap<String, String>();
                    pMap.put("appid", "" + AppDataModelManage.getInstance().getId());
                    if (nativeDeviceId != null) {
                        pMap.put("native_device_id", nativeDeviceId);
                    }
                    if (androidId != null) {
                        pMap.put("android_id", androidId);
                    }
                    
                    link = link + encryptGetParams(pMap);
                }catch (Exception e) {
                    
                }

                Uri uri = Uri.parse(link);
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }

        });
        // Shows index 0 at once without moving position. The first tick, 10 s later, shows index 0
        // again and sets position to 1, so the first image stays up for about 20 s.
        position = 0;
        ImageManager2.from(getActivity()).displayImage(adLocalImg, adInfo.get(position).cover, -1);

        // Only a call with no timer creates one (initAds cancels it when the ad type changes,
        // onDestroy when the fragment goes). It ticks on its own thread every 10 000 ms,
        // starting 10 s after scheduling, so each image change is posted to the UI thread.
        if (focusImageChangeTimer == null)
        {
            focusImageChangeTimer = new Timer();
            focusImageChangeTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Ticks after detach are skipped, but the timer keeps running until it is
                    // cancelled.
                    if (adInfo != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                // Skips the update once initAds has removed the banner or an
                                // AdView has replaced it. Position wraps to 0 when it reaches the
                                // list size, before the index is read.
                                if (adView != null && adView instanceof ImageView) {
                                    if (position == adInfo.size())
                                        position = 0;
                                    ImageManager2.from(getActivity()).displayImage(
                                            (ImageView) adView, adInfo.get(position).cover, -1);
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
     * Sets the container to 50 dp, adds a full-width AdView centered in it, then loads a request.
     * A failed load hides the container until initAds shows it again.
     */
    private void initGoogleAds()
    {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adviewContainer.getLayoutParams();
        layoutParams.height = ToolUtil.dp2px(getActivity(), 50);
        adviewContainer.setLayoutParams(layoutParams);

        adView = new AdView(getActivity(), AdSize.BANNER,
                AppDataModelManage.getInstance().getGoogleadKey());
        adviewContainer.setBackgroundResource(R.color.ad_color);
        RelativeLayout.LayoutParams frameParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        frameParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adviewContainer.addView(adView, frameParams);
        ((AdView) adView).loadAd(new AdRequest());
        ((AdView) adView).setAdListener(new AdListener()
        {

            @Override
            public void onPresentScreen(Ad ad)
            {
            }

            @Override
            public void onLeaveApplication(Ad ad)
            {
            }

            @Override
            public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
            {
                adviewContainer.setVisibility(View.GONE);
            }

            @Override
            public void onDismissScreen(Ad ad)
            {
            }

            @Override
            public void onReceiveAd(Ad ad)
            {
            }
        });
    }

    /**
     * Builds a plain query string; nothing is encrypted or hashed. It first adds device, plus
     * version and deviceId when the application object exists. Null or blank values are dropped,
     * and the order follows the HashMap's iteration order. For example, appid=7 and device=android
     * give "&appid=7&device=android&" in some order. The passed map is modified.
     */
    private String encryptGetParams(HashMap<String, String> params) throws NoSuchAlgorithmException
    {
        params.put("device", "android");
        MyApplication myApp = (MyApplication) MyApplication.getMyApplicationContext();
        if (myApp != null)
        {
            params.put("version", myApp.getVersion());
            params.put("deviceId", myApp.getDeviceId_2());
        }

        List<String> paramValues = new ArrayList<String>();
        String paramsStr = "&";
        if (params != null)
        {
            for (Iterator<String> iterator = params.keySet().iterator(); iterator.hasNext();)
            {
                String key = iterator.next();
                String value = params.get(key);
                if (value == null || value.trim().equals(""))
                {
                    iterator.remove();
                    params.remove(key);
                }
                else
                {
                    // Only spaces are escaped, as %20.
                    value = value.replaceAll(" ", "%20");
                    paramsStr = paramsStr + key + "=" + value + "&";
                    paramValues.add(value);
                }
            }
        }

        Collections.sort(paramValues);

        // The result starts and ends with "&", so it can be appended to a link that already has a
        // query.
        return paramsStr;
    }

}
