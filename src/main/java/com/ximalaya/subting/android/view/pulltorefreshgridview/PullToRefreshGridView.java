/*
 * Supplies a GridView as the pull-to-refresh child and tells the base when the grid is fully at
 * its top or bottom, so pulls start only at the ends of the content.
 */
package com.ximalaya.subting.android.view.pulltorefreshgridview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * 可下拉刷新、上拉加载的GridView
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        // XML里的GridView属性（numColumns等）交给内部的GridView
        GridView gridView = new GridView(context, attrs);
        // id 留给外层容器
        gridView.setId(View.NO_ID);
        return gridView;
    }

    @Override
    protected boolean isReadyForPullDown() {
        GridView gridView = getRefreshableView();
        // An empty grid counts as being at both ends, so a pull still works with no items.
        if (gridView.getChildCount() == 0) {
            return true;
        }
        // The first item must be on screen with its top not above the top padding, which means it
        // is not partly scrolled off.
        return gridView.getFirstVisiblePosition() == 0
                && gridView.getChildAt(0).getTop() >= gridView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullUp() {
        GridView gridView = getRefreshableView();
        int childCount = gridView.getChildCount();
        if (childCount == 0) {
            return true;
        }
        // The last adapter item must be on screen with its bottom inside the padded bottom edge.
        return gridView.getLastVisiblePosition() == gridView.getCount() - 1
                && gridView.getChildAt(childCount - 1).getBottom()
                        <= gridView.getHeight() - gridView.getPaddingBottom();
    }
}
