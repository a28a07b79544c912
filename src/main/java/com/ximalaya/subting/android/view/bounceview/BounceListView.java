/*
 * ListView that lets the user drag past its top or bottom by a fixed distance, by handing its own
 * vertical limit to the framework's overScrollBy.
 */
package com.ximalaya.subting.android.view.bounceview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 可以稍微拉过头、松手后弹回的列表
 */
public class BounceListView extends ListView {

    /** 最大越界距离（dp） */
    private static final int MAX_OVERSCROLL_DP = 50;

    private int mMaxOverscroll;

    public BounceListView(Context context) {
        super(context);
        init();
    }

    public BounceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BounceListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Converted from dp once, so 50 dp at density 2 is 100 px.
        mMaxOverscroll = (int) (MAX_OVERSCROLL_DP * getResources().getDisplayMetrics().density);
        // 内容不满一屏时也能拉动
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    /**
     * Only the vertical limit is replaced; the horizontal limit passes through unchanged.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
            int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
            boolean isTouchEvent) {
        // 越界后由 ListView 自己回弹
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, mMaxOverscroll, isTouchEvent);
    }
}
