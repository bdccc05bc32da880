/*
 * Lets a list sit inside a scrolling parent by always measuring it to the full height of its
 * content.
 */
package com.mireno.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView that measures all its rows, for use inside a ScrollView. */
public class TXListViewForScrollView extends ListView {

    public TXListViewForScrollView(Context context) {
        super(context);
    }

    public TXListViewForScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TXListViewForScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's height spec with AT_MOST and the largest size that fits a
        // MeasureSpec's size bits. The list therefore reports the height of every row and never
        // scrolls itself.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
