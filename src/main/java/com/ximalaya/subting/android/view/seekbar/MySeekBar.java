/*
 * A SeekBar that can be set to ignore touches. Once a format is set, it draws the formatted
 * progress text centred on the thumb, shrinking the font so that the widest sample text fits the
 * thumb's width.
 */
package com.ximalaya.subting.android.view.seekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 播放进度条：在滑块上显示当前时间，可禁止拖动
 */
public class MySeekBar extends SeekBar {

    /**
     * 进度文字的格式
     */
    public interface ProgressNubmerFormat {
        /** 最长文字的样式（如 "00:00"），用来确定字号 */
        String getFormatString(int progress, int max);

        /** 要显示的文字 */
        String format(int progress, int max);
    }

    /**
     * When false, touches are swallowed, so the user cannot drag the thumb; progress set in code
     * still shows.
     */
    private boolean mCanSeek = true;
    private ProgressNubmerFormat mFormat;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTextSize;

    public MySeekBar(Context context) {
        super(context);
        init();
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // This 10 sp size in pixels is the largest text size, and onDraw may shrink it on each
        // draw.
        mTextSize = 10 * getResources().getDisplayMetrics().scaledDensity;
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setCanSeek(boolean canSeek) {
        mCanSeek = canSeek;
    }

    public void setProgressNumberFormat(ProgressNubmerFormat format) {
        mFormat = format;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mCanSeek) {
            // Returning true consumes the gesture, so the SeekBar never sees it.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFormat == null) {
            return;
        }
        int progress = getProgress();
        int max = getMax();
        // 滑块的位置与 AbsSeekBar 画滑块时的位置一致
        Rect thumb = getThumb().getBounds();
        // The thumb's bounds are shifted by left padding minus the thumb offset to reach canvas
        // coordinates.
        float centerX = getPaddingLeft() - getThumbOffset() + thumb.exactCenterX();
        float centerY = getPaddingTop() + thumb.exactCenterY();
        // 按最长文字缩小字号，使文字放得进滑块
        mTextPaint.setTextSize(mTextSize);
        float widest = mTextPaint.measureText(mFormat.getFormatString(progress, max));
        if (widest > thumb.width()) {
            // The size is scaled in proportion: a 30 px wide sample on a 24 px thumb gets 0.8 of
            // mTextSize.
            mTextPaint.setTextSize(mTextSize * thumb.width() / widest);
        }
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // Ascent is negative, so subtracting half of ascent plus descent puts the glyphs' middle
        // on the thumb's centre.
        canvas.drawText(mFormat.format(progress, max), centerX, centerY - (fm.ascent + fm.descent) / 2, mTextPaint);
    }
}
