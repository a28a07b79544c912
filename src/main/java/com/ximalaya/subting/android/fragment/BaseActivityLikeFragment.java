/*
 * Runs a screen as a fragment that acts like its own activity inside MainTabActivity. initCommon,
 * which BaseFragment.onActivityCreated calls, records the creation time and wires the top bar.
 * Back goes to MainTabActivity.onBack, or finishes any other host. Home clears the managed
 * fragments and refreshes the bottom bar. finish asks MainTabActivity to remove this fragment, and
 * the play-button methods forward to it; in other hosts these calls do nothing.
 */
package com.ximalaya.subting.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ximalaya.subting.android.R;
import com.ximalaya.subting.android.activity.MainTabActivity;

/**
 * Activity风格的Fragment，兼容于ActivityLike风格
 */
public class BaseActivityLikeFragment extends BaseFragment
{
    /**
     * Set by initCommon; getAnimationLeftTime measures the entrance animation from this moment.
     */
    public long createTime;

    /**
     * These four fields hide the same-named fields of BaseFragment rather than sharing them. Only
     * this class's initCommon fills them, and it does not call the superclass version.
     */
    public View retButton;
    public ImageView nextButton;
    public View homeButton;
    public TextView topTextView;
    public View top_bar;

    //当前activity动画执行时间
    private final int totalTime = 600;

    public BaseActivityLikeFragment()
    {
        super();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Milliseconds left of the 600 ms animation window, negative once it has passed: created at
     * 1000 and asked at 1250 gives 1000 + 600 - 1250 = 350.
     */
    public long getAnimationLeftTime() {
        return createTime + totalTime - System.currentTimeMillis();
    }

    @Override
    protected void initCommon()
    {
        createTime = System.currentTimeMillis();

        retButton = findViewById(R.id.back_img);
        if (retButton != null) {
            retButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // A click after the fragment is detached is ignored, since getActivity() would
                    // then be null.
                    if (isAdded()) {
                        if (getActivity() instanceof MainTabActivity) {
                            ((MainTabActivity) getActivity()).onBack();
                        } else {
                            getActivity().finish();
                        }
                    }
                }
            });
        }

        topTextView = (TextView) findViewById(R.id.top_tv);
        top_bar = findViewById(R.id.rl_top_bar);

        // The home button exists only in some layouts; without it homeButton stays null and gets
        // no listener.
        if (findViewById(R.id.home_img) != null) {
            homeButton = findViewById(R.id.home_img);
            homeButton.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    if (isAdded() && getActivity() instanceof MainTabActivity) {
                        ((MainTabActivity) getActivity()).clearAllFramentFromManageFragment();
                        ((MainTabActivity) getActivity()).updateButtomLayout();
                    }

                }
            });
        }
    }

    @Override
    public void setTitleText(String title)
    {
        if (topTextView != null) {
            // A null or empty title shows a placeholder instead of leaving the bar blank.
            if (TextUtils.isEmpty(title))
                topTextView.setText("无标题");
            else
                topTextView.setText(title);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        mCon = null;
        super.onDestroy();
    }

    /**
     * 结束当前界面
     */
    public void finish()
    {
        // Outside MainTabActivity, or once detached, nothing is removed or closed.
        if (isAdded() && getActivity() instanceof MainTabActivity) {
            ((MainTabActivity) getActivity()).removeFramentFromManageFragment(this);
        }

    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode)
    {
        if (getActivity() != null) {
            getActivity().startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void showToast(String msg)
    {
        if (isAdded()) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void onRefresh()
    {
    }

    @Override
    public void hidePlayButton()
    {
        if(getActivity() != null && getActivity() instanceof MainTabActivity){
            ((MainTabActivity)getActivity()).hidePlayButton();
        }
    }

    public void showPlayButton()
    {
        if(getActivity() != null && getActivity() instanceof MainTabActivity){
            ((MainTabActivity)getActivity()).showPlayButton();
        }
    }

    /**
     * True only while the fragment is added, not being removed and not detached; callers can check
     * it before touching the activity or its views.
     */
    public boolean canGoon() {
        return isAdded() && !isRemoving() && !isDetached();
    }

    @Override
    public boolean onBackPressed()
    {
        // Always returns false, so BaseFragment's child back-stack popping and bottom-layout
        // refresh never run for these screens.
        return false;
    }
}
