/*
 * Blocks paging gestures while mScrollble is false. Page changes made in code are not affected,
 * because only the touch methods are overridden.
 */
package com.mireno.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/** A ViewPager whose swiping can be switched off with setScrollble(false). */
public class TXScrollabeViewPager extends ViewPager {

    private boolean mScrollble = true;

    public TXScrollabeViewPager(Context context) {
        super(context);
    }

    public TXScrollabeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollble(boolean scrollble) {
        mScrollble = scrollble;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When off, both touch methods return false, so the pager neither takes touches from its
        // children nor consumes them itself.
        return mScrollble && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mScrollble && super.onTouchEvent(ev);
    }
}
