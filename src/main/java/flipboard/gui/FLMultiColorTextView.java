/*
 * Draws its text in two colours split across its width: fillColor from clipStart to clipEnd and
 * baseColor elsewhere, by drawing up to three times under different clip rectangles. The fields
 * are read at draw time, and setting them does not redraw the view by itself.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Canvas;

public class FLMultiColorTextView extends FLTextView {

    public int clipStart;
    public int clipEnd;
    public int baseColor;
    public int fillColor;

    public FLMultiColorTextView(final Context context) {
        super(context);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // One pass is enough when the fill range covers the width or is empty. Only an exact 0 to
        // width range uses fillColor, and an empty range uses baseColor.
        if (clipStart <= 0 && clipEnd >= getWidth() || clipStart == clipEnd) {
            if (clipStart == 0 && clipEnd == getWidth()) {
                setTextColor(fillColor);
            } else {
                setTextColor(baseColor);
            }
            super.onDraw(canvas);
        } else {
            // Left, middle and right strips are each drawn under their own clip. Each save is
            // restored so the next clip starts from the full canvas.
            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(0, 0, clipStart, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(fillColor);
            canvas.clipRect(clipStart, 0, clipEnd, getHeight());
            super.onDraw(canvas);
            canvas.restore();

            canvas.save();
            setTextColor(baseColor);
            canvas.clipRect(clipEnd, 0, getWidth(), getHeight());
            super.onDraw(canvas);
            canvas.restore();
        }
    }


}
