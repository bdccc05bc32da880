/*
 * Draws one dot per adapter page of the attached ViewPager and colours the dot at mCurrent.
 * setViewPager registers this view as the pager's page listener and reads the current item, and
 * onPageSelected then moves mCurrent and redraws. Every callback is passed on to the optional
 * mListener, so callers set that instead of adding their own listener to the pager. Size and
 * position come from the adapter's count, read at measure and draw time.
 */
package com.mireno.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots for a ViewPager, the current page highlighted. It listens on the pager given to
 * setViewPager and forwards every page event to the listener set with setOnPageChangeListener.
 */
public class TXPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final int COLOR_NORMAL = 0xFFCCCCCC;
    private static final int COLOR_SELECTED = 0xFF0EC560;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mGap;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrent;

    public TXPageIndicator(Context context) {
        this(context, null);
    }

    /**
     * Radius 4dp and gap 10dp in pixels; at density 2 that is 8px and 20px.
     */
    public TXPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mGap = 10 * density;
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        // Unregisters from the previous pager so that only the current one moves the dots.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = pager;
        pager.addOnPageChangeListener(this);
        mCurrent = pager.getCurrentItem();
        // Remeasures because the new pager's dot count, and so the width, may differ.
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Example: 3 pages at density 2 give 3*16 + 2*20 = 88px plus horizontal padding, and no
        // pages give just the padding.
        int width = (int) (count * 2 * mRadius + Math.max(0, count - 1) * mGap) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * mRadius) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        float total = count * 2 * mRadius + (count - 1) * mGap;
        // Centres the row inside the padded area; x starts at the first dot's centre, one radius
        // in from the row's left edge.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - total) / 2 + mRadius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mCurrent ? COLOR_SELECTED : COLOR_NORMAL);
            canvas.drawCircle(x, y, mRadius, mPaint);
            x += 2 * mRadius + mGap;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrent = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
