/*
 * Holds an index into a string list plus a pixel offset for the drag in progress; touch events
 * change both, and onDraw lays out rows around the selected one using the current offset. The
 * offset is kept within half a row: whenever it crosses that, selected moves one step and the
 * offset shifts back by a row, so selected always names the row nearest the centre. setData and
 * setSelected reset the offset. The listener hears only about a selection that differs between
 * finger down and finger up.
 */
package com.mireno.pinche.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of strings. The selected entry is drawn large in the middle with its
 * neighbours smaller and fainter above and below. Dragging moves the wheel; when the finger lifts
 * it settles on the nearest entry and reports it to the listener.
 */
public class PickerView extends View {

    public interface onSelectListener {
        void onSelect(String text);
    }

    /**
     * The view height is split into this many equal rows; the default measured height gives each
     * row 40dp.
     */
    private static final int VISIBLE_ROWS = 5;

    private List<String> data = new ArrayList<String>();
    /**
     * The index into data of the row at the centre, kept within the list bounds and 0 when the
     * list is empty.
     */
    private int selected;
    /**
     * The pixel shift of all rows from their rest positions, positive downward; it is 0 whenever
     * no drag is in progress.
     */
    private float offset;
    private float lastY;
    /**
     * The selection when the finger went down, compared on release to decide whether to notify.
     */
    private int downSelected;
    private onSelectListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PickerView(Context context) {
        this(context, null);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.parseColor("#333333"));
    }

    public void setData(List<String> data) {
        // A null list becomes an empty one, so the draw and touch paths only test isEmpty. A
        // shorter list pulls the selection back to its last entry.
        this.data = data == null ? new ArrayList<String>() : data;
        if (selected >= this.data.size()) {
            selected = Math.max(0, this.data.size() - 1);
        }
        offset = 0;
        invalidate();
    }

    public void setSelected(int index) {
        if (index >= 0 && index < data.size()) {
            selected = index;
            offset = 0;
            invalidate();
        }
    }

    public void setOnSelectListener(onSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Derived from the current height, so this is 0 before layout; onDraw and the drag loops check
     * for that.
     */
    private float rowHeight() {
        return getHeight() / (float) VISIBLE_ROWS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // Asks for 60dp wide and five 40dp rows high, but resolveSize lets an exact or smaller
        // parent spec win.
        setMeasuredDimension(resolveSize((int) (60 * density), widthMeasureSpec),
                resolveSize((int) (40 * density * VISIBLE_ROWS), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float row = rowHeight();
        if (row <= 0 || data.isEmpty()) {
            return;
        }
        float centerY = getHeight() / 2f;
        // The centre text is 60% of a row tall, but a narrow view caps it at 40% of the width.
        float maxText = Math.min(row * 0.6f, getWidth() * 0.4f);
        // Three rows are drawn on each side (5 / 2 + 1), one more than fit, so a row sliding in
        // from the edge during a drag is already painted.
        int half = VISIBLE_ROWS / 2 + 1;
        for (int i = -half; i <= half; i++) {
            int index = selected + i;
            if (index < 0 || index >= data.size()) {
                continue;
            }
            float y = centerY + i * row + offset;
            // Distance is 0 at the centre and reaches 1 at two and a half rows away. A row one
            // full row off gets 0.4, which gives a text size factor of 0.82 and an alpha of 255 *
            // 0.7 = 178.
            float distance = Math.min(1f, Math.abs(y - centerY) / (row * (VISIBLE_ROWS / 2f)));
            paint.setTextSize(maxText * (1f - 0.45f * distance));
            paint.setAlpha((int) (255 * (1f - 0.75f * distance)));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Shifting by half of ascent plus descent centres the glyphs vertically on y, instead
            // of putting the baseline there.
            canvas.drawText(data.get(index), getWidth() / 2f, y - (fm.ascent + fm.descent) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        float row = rowHeight();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            downSelected = selected;
            if (getParent() != null) {
                // Stops a scrolling parent from taking over the gesture once the wheel has it.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // The offset follows the finger; dragging down (positive) brings earlier entries
            // toward the centre.
            offset += event.getY() - lastY;
            lastY = event.getY();
            // With a 100px row, an offset of 130 steps selected back once and leaves 30. The loops
            // repeat, so a fast move spanning several rows steps several times.
            while (row > 0 && offset > row / 2 && selected > 0) {
                selected--;
                offset -= row;
            }
            while (row > 0 && offset < -row / 2 && selected < data.size() - 1) {
                selected++;
                offset += row;
            }
            // At either end of the list the wheel cannot be pulled past the first or last entry,
            // so the leftover offset is dropped.
            if ((selected == 0 && offset > 0) || (selected == data.size() - 1 && offset < 0)) {
                offset = 0;
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Release snaps to the current row with no animation. Only a changed selection is
            // reported, so a tap without a move calls nothing.
            offset = 0;
            invalidate();
            if (selected != downSelected && listener != null) {
                listener.onSelect(data.get(selected));
            }
            break;
        default:
            break;
        }
        return true;
    }
}
