/*
 * Clips the image drawing to a rounded rectangle covering the whole view. The clip is rebuilt on
 * every draw so it follows size changes.
 */
package com.mireno.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView with corners rounded by a sixth of its shorter side. */
public class TXRoundedImageView extends ImageView {

    private final Path mClip = new Path();
    private final RectF mRect = new RectF();

    public TXRoundedImageView(Context context) {
        super(context);
    }

    public TXRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TXRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Example: a 120x90 view gets a 15px corner radius, and a square 60px view gets 10px.
        float radius = Math.min(getWidth(), getHeight()) / 6f;
        mRect.set(0, 0, getWidth(), getHeight());
        mClip.reset();
        mClip.addRoundRect(mRect, radius, radius, Path.Direction.CW);
        // The save and restoreToCount pair limits the clip to this view's own image drawing.
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
