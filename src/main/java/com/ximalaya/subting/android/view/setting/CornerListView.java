/*
 * Paints a white rounded background behind each visible row before the normal drawing. On each
 * press it swaps in a pressed-colour selector with the same corners, so the highlight matches the
 * row's shape. cornerRadii derives both shapes from the row's adapter position.
 */
package com.ximalaya.subting.android.view.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 圆角设置列表：第一行上边圆角、最后一行下边圆角、中间行直角、只有一行时四角都圆
 */
public class CornerListView extends ListView {

    private static final int ROW_COLOR = 0xFFFFFFFF;
    private static final int PRESSED_COLOR = 0xFFE0E0E0;

    private float mRadius;
    /**
     * This single drawable is reused for every row, with its radii and bounds set again before
     * each draw.
     */
    private final GradientDrawable mRowBackground = new GradientDrawable();

    public CornerListView(Context context) {
        super(context);
        init();
    }

    public CornerListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CornerListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mRadius = 8 * getResources().getDisplayMetrics().density;
        mRowBackground.setColor(ROW_COLOR);
    }

    /** 按行的位置取四个角的圆角半径 */
    private float[] cornerRadii(int position) {
        // In GradientDrawable's order the pairs are top-left, top-right, bottom-right and
        // bottom-left. With one row, position 0 is both first and last, so all four corners are
        // rounded. With three rows, position 1 gets all zeros.
        float top = position == 0 ? mRadius : 0;
        float bottom = position == getCount() - 1 ? mRadius : 0;
        return new float[] { top, top, top, top, bottom, bottom, bottom, bottom };
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 按下的行用与它形状相同的选中背景
            int position = pointToPosition((int) ev.getX(), (int) ev.getY());
            if (position != INVALID_POSITION) {
                GradientDrawable selector = new GradientDrawable();
                selector.setColor(PRESSED_COLOR);
                selector.setCornerRadii(cornerRadii(position));
                setSelector(selector);
            }
        }
        // Delegating keeps the list's own scrolling and interception unchanged.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // 先画每行的背景，再画选中背景、分隔线和行内容
        int first = getFirstVisiblePosition();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child i shows adapter position first + i, so the corners follow the data position. A
            // mid-list row at the top of the screen stays square.
            mRowBackground.setCornerRadii(cornerRadii(first + i));
            mRowBackground.setBounds(child.getLeft(), child.getTop(), child.getRight(), child.getBottom());
            mRowBackground.draw(canvas);
        }
        // The children are drawn after this, so they paint over these backgrounds.
        super.dispatchDraw(canvas);
    }
}
