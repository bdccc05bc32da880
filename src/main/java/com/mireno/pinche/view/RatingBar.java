/*
 * Keeps a single float score clamped to 0..5. Drawing splits the padded width into five equal
 * cells and centres a star in each; every star is painted with emptyPaint, then a fillPaint copy
 * is clipped to the fraction of that star the score covers. Touch maps the x position to the cell
 * under the finger, rounds up to whole stars and, when that differs from the score, stores it and
 * calls the listener. One Path is reused and rebuilt before each star is drawn.
 */
package com.mireno.pinche.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Five stars showing a score (fractions fill part of a star). With a listener set and the view
 * enabled, a touch picks a whole number of stars; setEnabled(false) makes it read-only.
 */
public class RatingBar extends View {

    public interface OnRatingChangeListener {
        void onRatingChange(int ratingCount);
    }

    private static final int STAR_COUNT = 5;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private float star;
    private OnRatingChangeListener listener;

    public RatingBar(Context context) {
        this(context, null);
    }

    public RatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint.setColor(Color.parseColor("#FFB400"));
        emptyPaint.setColor(Color.parseColor("#DDDDDD"));
    }

    public void setStar(float star) {
        // Values outside 0..5 are clamped, so setStar(7) shows five full stars and a negative
        // value shows none.
        this.star = Math.max(0, Math.min(STAR_COUNT, star));
        invalidate();
    }

    public void setOnRatingChangeListener(OnRatingChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (18 * density);
        int gap = (int) (4 * density);
        // The default size is five 18dp stars with 4dp gaps plus padding. At density 2 that is
        // 5*36 + 4*8 = 212px wide and 36px high, before padding.
        int w = getPaddingLeft() + getPaddingRight() + STAR_COUNT * size + (STAR_COUNT - 1) * gap;
        int h = getPaddingTop() + getPaddingBottom() + size;
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    private float cellWidth() {
        // Each star owns a fifth of the width inside the padding. Touch uses the same cells, so a
        // tap matches the star drawn there.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STAR_COUNT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = cellWidth();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // A star takes 82% of its cell, which leaves the gap between stars, unless the height is
        // smaller.
        float size = Math.min(cell * 0.82f, height);
        if (size <= 0) {
            return;
        }
        float cy = getPaddingTop() + height / 2;
        for (int i = 0; i < STAR_COUNT; i++) {
            float left = getPaddingLeft() + i * cell + (cell - size) / 2;
            buildStar(left + size / 2, cy, size / 2);
            canvas.drawPath(starPath, emptyPaint);
            // This is how much of star i is filled. A score of 3.4 gives 1 for stars 0 to 2, 0.4
            // for star 3 and 0 for star 4.
            float part = Math.max(0, Math.min(1, star - i));
            if (part > 0) {
                canvas.save();
                // The clip keeps the left part of the star's bounding square, so the fill grows
                // from the left by that fraction.
                canvas.clipRect(left, cy - size / 2, left + size * part, cy + size / 2);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
        }
    }

    private void buildStar(float cx, float cy, float r) {
        starPath.reset();
        // Ten points, 36 degrees apart, alternate between the outer radius and 45% of it, starting
        // straight up at -90 degrees; this traces a five-pointed star.
        for (int i = 0; i < 10; i++) {
            double angle = Math.PI / 5 * i - Math.PI / 2;
            float radius = i % 2 == 0 ? r : r * 0.45f;
            float x = cx + (float) (radius * Math.cos(angle));
            // Every point moves down by a tenth of the radius. The top point reaches r above the
            // centre while the lowest points reach only about 0.81r below, so the shift roughly
            // centres the shape.
            float y = cy + (float) (radius * Math.sin(angle)) + r * 0.1f;
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The bar is read-only unless it is enabled and has a listener; otherwise the default View
        // handling applies.
        if (!isEnabled() || listener == null) {
            return super.onTouchEvent(event);
        }
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            float cell = cellWidth();
            // ceil makes a touch anywhere in a cell count that star; with 40px cells and no
            // padding, x=41 gives ceil(1.025) = 2. Touches left of the first cell or past the
            // last, and a zero width, are clamped to 1 or 5.
            int count = cell <= 0 ? 0 : (int) Math.ceil((event.getX() - getPaddingLeft()) / cell);
            count = Math.max(1, Math.min(STAR_COUNT, count));
            // Comparing first keeps a drag inside one cell from calling the listener on every
            // move.
            if (star != count) {
                setStar(count);
                listener.onRatingChange(count);
            }
            if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        return true;
    }
}
