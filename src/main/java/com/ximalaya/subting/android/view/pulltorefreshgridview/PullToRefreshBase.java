/*
 * Wraps a scrollable child between a header and a footer, and scrolls the whole container to show
 * them when the user drags past the child's top or bottom. Negative padding keeps the header and
 * footer just outside the visible area. onInterceptTouchEvent takes over a gesture once it passes
 * the touch slop in a direction the subclass's isReadyForPullDown or isReadyForPullUp allows.
 * onTouchEvent then moves the container by half the finger travel, and on release past one loading
 * height it enters REFRESHING and calls the listener. Both touch methods share mState, and while
 * it is REFRESHING the container ignores touches until onRefreshComplete resets it.
 */
package com.ximalaya.subting.android.view.pulltorefreshgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 包住一个可滚动View的容器：在顶部下拉刷新，在底部上拉加载。
 * 头部和尾部放在可见区域之外，拉动时滚动整个容器把它们露出来。
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * DONE is idle, PULL_DOWN and PULL_UP mark a captured drag, and REFRESHING lasts from a
     * release past the threshold until reset.
     */
    private static final int DONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;
    private static final int REFRESHING = 3;

    /** 手指移动距离与拉出距离之比 */
    private static final int RATIO = 2;

    private T mRefreshableView;
    private LinearLayout mHeaderView;
    private LinearLayout mFooterView;
    /**
     * This one value is the height of the header and footer, the pull needed to trigger a load,
     * and the scroll offset held while loading.
     */
    private int mLoadingHeight;
    private int mTouchSlop;

    private int mState = DONE;
    /**
     * Set at ACTION_DOWN and set again when a drag is captured, so the pull distance counts from
     * the moment of capture.
     */
    private float mStartY;
    private OnRefreshListener2<T> mRefreshListener;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The cast truncates, so at density 1.5 this gives 75 px.
        mLoadingHeight = (int) (50 * getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderView = createLoadingView(context);
        addView(mHeaderView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLoadingHeight));
        mRefreshableView = createRefreshableView(context, attrs);
        // A height of 0 with weight 1 gives the child all the space left after the header and
        // footer.
        addView(mRefreshableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mFooterView = createLoadingView(context);
        addView(mFooterView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mLoadingHeight));
        // 负的上下边距把头部和尾部移出可见区域
        setPadding(0, -mLoadingHeight, 0, -mLoadingHeight);
        // This runs only after all three views exist, because setLoadingText reads the header's
        // and footer's children.
        reset();
    }

    /** 创建被包住的可滚动View */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** 内容已在顶部，可以下拉 */
    protected abstract boolean isReadyForPullDown();

    /** 内容已在底部，可以上拉 */
    protected abstract boolean isReadyForPullUp();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mRefreshListener = listener;
    }

    /**
     * 只显示下拉刷新中，不通知：调用者自己载入（下拉松手时才通知）
     */
    public void setRefreshing() {
        mState = REFRESHING;
        setLoadingText(mHeaderView, "正在刷新…", true);
        // Scrolling up by one loading height cancels the negative top padding, which shows the
        // whole header.
        scrollTo(0, -mLoadingHeight);
    }

    public void onRefreshComplete() {
        reset();
    }

    /**
     * Called on completion, on cancel and on a release short of the threshold. It scrolls back to
     * hide both ends and restores the idle texts with the spinners hidden.
     */
    private void reset() {
        mState = DONE;
        scrollTo(0, 0);
        setLoadingText(mHeaderView, "下拉刷新", false);
        setLoadingText(mFooterView, "上拉加载更多", false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While loading nothing is intercepted, so the child scrolls normally and no new pull can
        // start.
        if (mState == REFRESHING) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mStartY = ev.getY();
                mState = DONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - mStartY;
                // With a slop of 16 px, moving 20 px down while the child is at its top captures a
                // pull down.
                if (dy > mTouchSlop && isReadyForPullDown()) {
                    mState = PULL_DOWN;
                    // Rebasing here makes the pull start at zero instead of jumping by the slop.
                    mStartY = ev.getY();
                } else if (dy < -mTouchSlop && isReadyForPullUp()) {
                    mState = PULL_UP;
                    mStartY = ev.getY();
                }
                break;
        }
        // Once this returns true, the rest of the gesture goes to onTouchEvent and the child is
        // sent a cancel.
        return mState == PULL_DOWN || mState == PULL_UP;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // 只处理 onInterceptTouchEvent 截获的拉动
        if (mState != PULL_DOWN && mState != PULL_UP) {
            return false;
        }
        // The cast applies to the difference before the integer halving, so 131.7 px of travel
        // becomes 131 / 2 = 65.
        int distance = (int) (ev.getY() - mStartY) / RATIO;
        // Clamping keeps a pull down that reverses past its start from showing the footer, and the
        // reverse for a pull up.
        distance = mState == PULL_DOWN ? Math.max(distance, 0) : Math.min(distance, 0);
        // With a loading height of 100 px, the finger must travel 200 px.
        boolean overThreshold = Math.abs(distance) >= mLoadingHeight;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                if (mState == PULL_DOWN) {
                    setLoadingText(mHeaderView, overThreshold ? "松开刷新" : "下拉刷新", false);
                } else {
                    setLoadingText(mFooterView, overThreshold ? "松开加载" : "上拉加载更多", false);
                }
                // A negative scroll shows the header and a positive scroll shows the footer.
                scrollTo(0, -distance);
                break;
            case MotionEvent.ACTION_UP:
                if (!overThreshold) {
                    reset();
                } else if (mState == PULL_DOWN) {
                    // setRefreshing holds the header open and sets REFRESHING before the listener
                    // runs.
                    setRefreshing();
                    if (mRefreshListener != null) {
                        mRefreshListener.onPullDownToRefresh(this);
                    }
                } else {
                    mState = REFRESHING;
                    setLoadingText(mFooterView, "正在加载…", true);
                    // This mirrors the header case: scrolling down by one loading height cancels
                    // the negative bottom padding.
                    scrollTo(0, mLoadingHeight);
                    if (mRefreshListener != null) {
                        mRefreshListener.onPullUpToRefresh(this);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
        }
        return true;
    }

    /**
     * Child 0 is the spinner and child 1 the text, and setLoadingText depends on this order.
     */
    private LinearLayout createLoadingView(Context context) {
        LinearLayout view = new LinearLayout(context);
        view.setGravity(Gravity.CENTER);
        view.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
        TextView text = new TextView(context);
        text.setTextColor(0xFF666666);
        text.setPadding((int) (8 * getResources().getDisplayMetrics().density), 0, 0, 0);
        view.addView(text);
        return view;
    }

    private void setLoadingText(LinearLayout loadingView, String text, boolean showProgress) {
        // GONE rather than INVISIBLE lets the text re-centre without the spinner's space.
        loadingView.getChildAt(0).setVisibility(showProgress ? View.VISIBLE : View.GONE);
        ((TextView) loadingView.getChildAt(1)).setText(text);
    }
}
