package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import flipboard.toolbox.AndroidUtil;

/**
 * A row of dots under a pager, one for each page, the dot of the current page highlighted. It follows the
 * pager's scrolling: the highlight moves from one dot to the next by the scroll offset.
 * The style names the colour scheme: "light" draws white dots (for dark backgrounds), anything else gray ones.
 */
public class PagerIndicatorStrip extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotRadius;
    private final int dotSpacing;
    private final int inactiveColor;
    private final int activeColor;
    private int indicatorCount;
    private int position;
    private float positionOffset;

    public PagerIndicatorStrip(Context context, String style) {
        super(context);
        dotRadius = AndroidUtil.dpToPixels(3, context);
        dotSpacing = AndroidUtil.dpToPixels(8, context);
        if ("light".equals(style)) {
            activeColor = Color.WHITE;
            inactiveColor = Color.argb(0x66, 0xff, 0xff, 0xff);
        } else {
            activeColor = Color.DKGRAY;
            inactiveColor = Color.LTGRAY;
        }
        int padding = AndroidUtil.dpToPixels(6, context);
        setPadding(padding, padding, padding, padding);
    }

    public void setIndicatorCount(int count) {
        if (count != indicatorCount) {
            indicatorCount = count;
            requestLayout();
            invalidate();
        }
    }

    /** The page shown and how far (0..1) the pager has scrolled towards the next one. */
    public void updatePosition(int position, float positionOffset) {
        this.position = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dots = Math.max(indicatorCount, 0);
        int width = getPaddingLeft() + getPaddingRight() + dots * dotRadius * 2 + Math.max(dots - 1, 0) * dotSpacing;
        int height = getPaddingTop() + getPaddingBottom() + dotRadius * 2;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (indicatorCount <= 1) {
            return;
        }
        int contentWidth = indicatorCount * dotRadius * 2 + (indicatorCount - 1) * dotSpacing;
        float left = (getWidth() - contentWidth) / 2f + dotRadius;
        float cy = getPaddingTop() + dotRadius;
        float step = dotRadius * 2 + dotSpacing;
        paint.setColor(inactiveColor);
        for (int i = 0; i < indicatorCount; i++) {
            canvas.drawCircle(left + i * step, cy, dotRadius, paint);
        }
        paint.setColor(activeColor);
        float activeX = left + (position + positionOffset) * step;
        canvas.drawCircle(activeX, cy, dotRadius, paint);
    }
}
