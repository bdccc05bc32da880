/*
 * Clips the image drawing to a circle that is rebuilt from the current size on every draw, so the
 * clip follows layout changes.
 */
package com.mireno.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView clipped to the largest centred circle. */
public class TXCircularImageView extends ImageView {

    private final Path mClip = new Path();

    public TXCircularImageView(Context context) {
        super(context);
    }

    public TXCircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TXCircularImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mClip.reset();
        // Example: a 200x100 view gets a circle of radius 50 centred at (100, 50), and the sides
        // beyond it are cut off.
        mClip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // Restoring to the saved count removes the clip once the image is drawn.
        int save = canvas.save();
        canvas.clipPath(mClip);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
