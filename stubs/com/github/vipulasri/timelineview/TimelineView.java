// Stand-in for the TimelineView library (com.github.vipulasri.timelineview), which is not served here. A vertical
// timeline cell: the marker drawable centred, with a line above it unless it is the first cell and a line below it
// unless it is the last, as getTimeLineViewType / initLine say.
package com.github.vipulasri.timelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class TimelineView extends View {
    public static class LineType {
        public static final int NORMAL = 0;
        public static final int START = 1;
        public static final int END = 2;
        public static final int ONLYONE = 3;
    }

    private final float density = getResources().getDisplayMetrics().density;
    private final int markerSize = Math.round(25 * density);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable marker;
    private boolean lineAbove = true;
    private boolean lineBelow = true;

    public TimelineView(Context context) {
        this(context, null);
    }

    /**
     * attrs is only passed to View: marker size stays 25 dp and the line grey and 2 dp wide,
     * unlike the library, which reads these from XML attributes.
     */
    public TimelineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(2 * density);
    }

    public static int getTimeLineViewType(int position, int totalSize) {
        if (totalSize == 1) {
            return LineType.ONLYONE;
        } else if (position == 0) {
            return LineType.START;
        } else if (position == totalSize - 1) {
            return LineType.END;
        }
        return LineType.NORMAL;
    }

    public void initLine(int viewType) {
        lineAbove = viewType == LineType.NORMAL || viewType == LineType.END;
        lineBelow = viewType == LineType.NORMAL || viewType == LineType.START;
        invalidate();
    }

    public void setMarker(Drawable marker) {
        this.marker = marker;
        invalidate();
    }

    public void setMarker(Drawable marker, int color) {
        marker.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        setMarker(marker);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSizeAndState(getPaddingLeft() + getPaddingRight() + markerSize, widthMeasureSpec, 0),
                resolveSizeAndState(getPaddingTop() + getPaddingBottom() + markerSize, heightMeasureSpec, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int cx = (getPaddingLeft() + getWidth() - getPaddingRight()) / 2;
        int cy = (getPaddingTop() + getHeight() - getPaddingBottom()) / 2;
        int half = markerSize / 2;
        if (lineAbove) {
            canvas.drawLine(cx, 0, cx, cy - half, linePaint);
        }
        if (lineBelow) {
            canvas.drawLine(cx, cy + half, cx, getHeight(), linePaint);
        }
        if (marker != null) {
            marker.setBounds(cx - half, cy - half, cx + half, cy + half);
            marker.draw(canvas);
        }
    }
}
