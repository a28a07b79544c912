/*
 * ListView with a header the user drags down to start a refresh. The header is hidden by a
 * negative top padding equal to its height. onTouchEvent follows the drag only while the first
 * visible row, reported by onScroll, is the header; it reveals the header by half the finger
 * distance and moves between the pull, release and refreshing states. Releasing past the header
 * height calls toRefreshing and the listener. The caller must then call onRefreshComplete to hide
 * the header, and while refreshing, touches go straight to the list.
 */
package com.ximalaya.subting.android.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 下拉刷新列表：列表在顶部时下拉超过头部高度再松手即刷新
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Header states: DONE means hidden, and REFRESHING turns off pull handling until
     * onRefreshComplete.
     */
    private static final int DONE = 0;
    private static final int PULL_TO_REFRESH = 1;
    private static final int RELEASE_TO_REFRESH = 2;
    private static final int REFRESHING = 3;

    /** 手指移动距离与头部拉出距离之比 */
    private static final int RATIO = 2;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private LinearLayout mHeaderView;
    private ProgressBar mProgressBar;
    private TextView mTipsText;
    private int mHeaderHeight;

    private int mState = DONE;
    /**
     * Updated on every scroll callback; 0 means the header row is the first visible row, the only
     * place a pull can start.
     */
    private int mFirstItemIndex;
    /** 本次触摸是否从列表顶部开始记录下拉 */
    private boolean mRecording;
    private float mStartY;

    private OnRefreshListener mRefreshListener;

    public PullToRefreshListView(Context context) {
        super(context);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        float density = getResources().getDisplayMetrics().density;
        // A full header of 50 dp at density 2 is 100 px, so the finger must move 200 px to arm a
        // refresh.
        mHeaderHeight = (int) (50 * density);

        mHeaderView = new LinearLayout(context);
        mHeaderView.setGravity(Gravity.CENTER);
        mHeaderView.setLayoutParams(new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mProgressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgressBar.setVisibility(View.GONE);
        mHeaderView.addView(mProgressBar);
        mTipsText = new TextView(context);
        mTipsText.setGravity(Gravity.CENTER_VERTICAL);
        mTipsText.setTextColor(0xFF666666);
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, mHeaderHeight);
        textParams.leftMargin = (int) (8 * density);
        mHeaderView.addView(mTipsText, textParams);
        // Added as a non-selectable header with null data, so adapter items start at list position
        // 1.
        addHeaderView(mHeaderView, null, false);
        // 头部收起时不留分隔线
        setHeaderDividersEnabled(false);

        // The list is its own scroll listener; a later setOnScrollListener by a caller would
        // replace it and stop mFirstItemIndex from updating.
        setOnScrollListener(this);
        // Starts collapsed with the default tip text.
        onRefreshComplete();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mRefreshListener = listener;
    }

    /**
     * 显示正在刷新并通知刷新
     */
    public void toRefreshing() {
        // Can also be called directly to show the spinner; the listener runs at once on the
        // calling thread.
        mState = REFRESHING;
        mHeaderView.setPadding(0, 0, 0, 0);
        mProgressBar.setVisibility(View.VISIBLE);
        mTipsText.setText("正在刷新…");
        if (mRefreshListener != null) {
            mRefreshListener.onRefresh();
        }
    }

    /**
     * 刷新结束，收起头部
     */
    public void onRefreshComplete() {
        mState = DONE;
        // A negative padding of the header's own height pushes it fully above the list.
        mHeaderView.setPadding(0, -mHeaderHeight, 0, 0);
        mProgressBar.setVisibility(View.GONE);
        mTipsText.setText("下拉刷新");
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstItemIndex = firstVisibleItem;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While refreshing, pulls are ignored so the listener isn't triggered a second time.
        if (mState == REFRESHING) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that begins away from the top is not recorded, so the list scrolls
                // normally.
                mRecording = mFirstItemIndex == 0;
                mStartY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 按下时列表不在顶部（或按下被子View消费），滑到顶部后从这里开始记录
                if (!mRecording && mFirstItemIndex == 0) {
                    // The start point is reset here, so the distance counts only from the moment
                    // the top was reached.
                    mRecording = true;
                    mStartY = ev.getY();
                }
                if (mRecording) {
                    // A 150 px finger move gives 75; with a 100 px header, the padding becomes -25
                    // and the state stays PULL_TO_REFRESH.
                    int distance = (int) (ev.getY() - mStartY) / RATIO;
                    if (distance > 0) {
                        if (distance >= mHeaderHeight) {
                            mState = RELEASE_TO_REFRESH;
                            mTipsText.setText("松开刷新");
                        } else {
                            mState = PULL_TO_REFRESH;
                            mTipsText.setText("下拉刷新");
                        }
                        // The padding runs from -height (hidden) to 0 (fully shown) and beyond, so
                        // pulling past the threshold opens space above the header.
                        mHeaderView.setPadding(0, distance - mHeaderHeight, 0, 0);
                        // 下拉时列表本身不滚动
                        return true;
                    } else if (mState != DONE) {
                        // Dragging back above the start point collapses the header, and the move
                        // then goes to the list's normal scrolling.
                        onRefreshComplete();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Recording must be armed again by the next ACTION_DOWN, or by reaching the top
                // during a move.
                mRecording = false;
                if (mState != DONE) {
                    if (mState == RELEASE_TO_REFRESH) {
                        toRefreshing();
                    } else {
                        onRefreshComplete();
                    }
                    // 下拉结束的抬起不能当作点击
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    // The list still needs an event that ends the gesture, so a copy marked
                    // ACTION_CANCEL is passed in its place and recycled afterwards.
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
        }
        // All other events, and moves that don't pull the header, get ListView's normal handling.
        return super.onTouchEvent(ev);
    }
}
