/*
 * Builds a horizontal page scrubber from an inflated layout: a seek bar between a current-position
 * label and a last-position label, plus a busy indicator and a trailing view, all over a
 * background. Page indices map to seek bar progress on a fixed 0 to 10000 scale through
 * numberOfPages, and user drags map back to a page index that is reported to ScrubberListener.
 * onMeasure caps the bar at one thumb width per page, and onLayout centers the labels and bar
 * between two gutters, each as wide as the trailing area. drawForPage paints the children onto an
 * outside canvas with the bar showing another page for that one draw.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLStaticTextView;
import flipboard.util.FlipboardUtil;

public class SectionScrubber extends ViewGroup implements SeekBar.OnSeekBarChangeListener {
    /**
     * Interface definition for a callback to be invoked when the position of the scrubber changes.
     */
    public interface ScrubberListener {

        /**
         * Called when the position of the scrubber has changed.
         *
         * @param position New position.
         */
        void onPositionChanged(int position);
    }

    private ScrubberListener listener;

    private FLStaticTextView leftLabel, rightLabel;
    private SeekBar seekBar;
    private FLBusyView busyView;
    private View background, trailingView;

    /**
     * Current page index, kept in step with the seek bar by setPosition and by onProgressChanged
     * for user drags.
     */
    private int position;
    /**
     * Stays at 5 until setNumberOfPages is called. Both progress mappings scale by numberOfPages
     * minus 1.
     */
    int numberOfPages = 5;
    /**
     * Tallest height gathered in the last measure pass, returned by getMeasuredChildHeight.
     */
    private int measuredChildHeight;

    public SectionScrubber(Context context) {
        super(context);

        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public SectionScrubber(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.section_scrubber_view, this);
        leftLabel = (FLStaticTextView) findViewById(R.id.scrubber_position_label);
        rightLabel = (FLStaticTextView) findViewById(R.id.scrubber_last_position_label);
        seekBar = (SeekBar) findViewById(R.id.scrubber_seekbar);
        seekBar.setOnSeekBarChangeListener(this);
        // The fine 0 to 10000 scale lets the thumb move smoothly, and page indices are derived
        // from it by rounding.
        seekBar.setMax(10000);
        busyView = (FLBusyView) findViewById(R.id.scrubber_busy_view);
        trailingView = findViewById(R.id.scrubber_trailing_view);
        background = findViewById(R.id.scrubber_background);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        measuredChildHeight = 0;

        // UNSPECIFIED lets the labels, trailing view and background report their natural sizes.
        int wrapSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        if (leftLabel.getVisibility() != GONE) {
            leftLabel.measure(wrapSpec, wrapSpec);
            rightLabel.measure(wrapSpec, wrapSpec);
        }

        if (trailingView.getVisibility() != GONE) {
            trailingView.measure(wrapSpec, wrapSpec);
        }

        // The busy indicator is measured as a square whose side equals the trailing view's
        // measured height.
        int busyWidth = trailingView.getMeasuredHeight();
        int busyViewSpec = MeasureSpec.makeMeasureSpec(busyWidth, MeasureSpec.EXACTLY);

        busyView.measure(busyViewSpec, busyViewSpec);

        // This width is reserved on both sides of the row, which keeps the centered content
        // symmetric.
        int trailingWidth = trailingView.getMeasuredWidth() + busyView.getMeasuredWidth();

        background.measure(wrapSpec, wrapSpec);

        measuredChildHeight = Math.max(busyView.getMeasuredHeight(), trailingView.getMeasuredHeight());
        measuredChildHeight = Math.max(measuredChildHeight, background.getMeasuredHeight());
        measuredChildHeight = Math.max(measuredChildHeight, rightLabel.getMeasuredHeight());

        int sidePadding = getResources().getDimensionPixelSize(R.dimen.item_space);

        // Total width available for the seekBar
        int availableWidth = width
                - leftLabel.getMeasuredWidth() - rightLabel.getMeasuredWidth()
                - 4 * sidePadding - 2 * trailingWidth
                - getResources().getDimensionPixelSize(R.dimen.scrubber_seekbar_margin);

        // The bar's height is read straight from its layout params, so the inflated layout must
        // give it a fixed pixel height.
        int seekBarHeight = seekBar.getLayoutParams().height;
        measuredChildHeight = Math.max(measuredChildHeight, seekBarHeight);
        Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.scrubber_thumb, null);
        int thumbWidth = thumb.getMinimumWidth();

        // For example, a 40 px thumb and 5 pages cap the bar at 200 px even when more room is
        // free. With many pages, the bar fills availableWidth instead.
        int maxWidth = Math.min(thumbWidth * numberOfPages, availableWidth);

        seekBar.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(seekBarHeight, MeasureSpec.EXACTLY));
        // The height is the tallest measured height among all children, including children skipped
        // in this pass, which keep their earlier measurements.
        setMeasuredDimension(width, computeMaxChildHeight());
    }

    private int computeMaxChildHeight() {
        int out = 0;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            out = Math.max(getChildAt(i).getMeasuredHeight(), out);
        }

        return out;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int height = b - t;

        int maxHeight = computeMaxChildHeight();
        int trailingWidth = trailingView.getMeasuredWidth() + busyView.getMeasuredWidth();

        int[] vertAlign = computeVerticalPosition(background, maxHeight, height);
        background.layout(l, vertAlign[0], l + background.getMeasuredWidth(), vertAlign[1]);

        int leftLabelMargin = getResources().getDimensionPixelSize(R.dimen.item_space);

        // This is the space left after the two gutters, both labels, the bar and two margins.
        // Halving it and adding the left gutter centers the row; for example, width 1000, gutter
        // 100, labels 50 each, bar 200 and margin 10 give (800 − 320) / 2 + 100 = 340.
        int offsetFromLeft = (r - l - 2 * trailingWidth) - (leftLabel.getMeasuredWidth() + seekBar.getMeasuredWidth() + rightLabel.getMeasuredWidth() + 2 * leftLabelMargin);

        offsetFromLeft = offsetFromLeft / 2 + (trailingWidth + l);

        if (leftLabel.getVisibility() != GONE) {
            vertAlign = computeVerticalPosition(leftLabel, maxHeight, height);
            leftLabel.layout(offsetFromLeft, vertAlign[0], offsetFromLeft + leftLabel.getMeasuredWidth(), vertAlign[1]);
        }
        // The offset advances past the left label even when that label is GONE, so the bar keeps
        // its place.
        offsetFromLeft += leftLabel.getMeasuredWidth() + leftLabelMargin;

        vertAlign = computeVerticalPosition(seekBar, maxHeight, height);
        seekBar.layout(offsetFromLeft, vertAlign[0], offsetFromLeft + seekBar.getMeasuredWidth(), vertAlign[1]);
        offsetFromLeft += seekBar.getMeasuredWidth() + leftLabelMargin;

        if (rightLabel.getVisibility() != GONE) {
            vertAlign = computeVerticalPosition(rightLabel, maxHeight, height);
            rightLabel.layout(offsetFromLeft, vertAlign[0], offsetFromLeft + rightLabel.getMeasuredWidth(), vertAlign[1]);
        }
        offsetFromLeft += rightLabel.getMeasuredWidth();

        // The busy view goes right after the right label and the seek bar margin, while the
        // trailing view is pinned to the right edge r.
        offsetFromLeft += getResources().getDimensionPixelSize(R.dimen.scrubber_seekbar_margin);

        vertAlign = computeVerticalPosition(busyView, maxHeight, height);
        busyView.layout(offsetFromLeft, vertAlign[0], offsetFromLeft + busyView.getMeasuredWidth(), vertAlign[1]);
        if (trailingView.getVisibility() != GONE) {
            vertAlign = computeVerticalPosition(trailingView, maxHeight, height);
            trailingView.layout(r - trailingView.getMeasuredWidth(), vertAlign[0], r, vertAlign[1]);
        }
    }

    /**
     * Centers a child within the band of the tallest child, which sits at the bottom of height.
     * For example, height 60, maxHeight 40 and a child 20 high give diff 20 and y 50, so the child
     * spans 30 to 50.
     */
    private static int[] computeVerticalPosition(View v, int maxHeight, int height) {
        int diff = maxHeight - v.getMeasuredHeight();
        int y = height - diff / 2;
        return new int[]{y - v.getMeasuredHeight(), y};
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    public void setNumberOfPages(int pageCount) {
        FlipboardUtil.checkUIThread("SectionScrubber:setNumberOfPages");
        // An unchanged count is ignored, which avoids a needless relayout.
        if (pageCount != numberOfPages) {
            numberOfPages = pageCount;
            // The new layout lets onMeasure recompute the bar's width cap for the new page count.
            seekBar.requestLayout();
            // recompute the progress for the new page count
            setPosition(position);
        }
    }

    /**
     * Set the scrubber position as a page index. This is an immediate update but
     * {@link flipboard.gui.section.SectionScrubber.ScrubberListener} will be called if position
     * changes through user interaction.
     *
     * @param position scrubber position
     * @see SectionScrubber.ScrubberListener
     */
    public void setPosition(int position) {
        FlipboardUtil.checkUIThread("SectionScrubber:setPosition");
        // For example, position 2 of 5 pages gives 2 / 4 = 0.5 and a progress of 5000.
        float relative = 1f * position / (numberOfPages - 1);
        float val = relative * seekBar.getMax();
        seekBar.setProgress(Math.round(val));
        // This progress change is not user-initiated, so onProgressChanged does not notify the
        // listener.
        this.position = position;
    }

    public void setLoading(boolean isLoading) {
        FlipboardUtil.checkUIThread("SectionScrubber:setLoading");

        if (isLoading) {
            busyView.setVisibility(VISIBLE);
        } else {
            // INVISIBLE keeps the busy view's space, so the row does not shift when loading is
            // toggled.
            busyView.setVisibility(INVISIBLE);
        }
    }

    public void setLeftLabelClick(final OnClickListener listener) {
        leftLabel.setOnClickListener(listener);
    }

    public void setRightLabelClick(final OnClickListener listener) {
        rightLabel.setOnClickListener(listener);
    }

    /**
     * Draws each child at its laid-out position on the given canvas, which lets the caller render
     * the scrubber for a page other than the current one. The busy view is not drawn here.
     */
    public final void drawForPage(Canvas c, int normalizedPagePos) {
        FlipboardUtil.checkUIThread("SectionScrubber:drawForPage");
        // The real position is saved so that the bar can show normalizedPagePos for this draw and
        // then go back.
        int oldPosition = position;
        if (background.getVisibility() == VISIBLE) {
            c.save();
            c.translate(background.getLeft(), background.getTop());
            background.draw(c);
            c.restore();
        }
        if (leftLabel.getVisibility() != GONE) {
            c.save();
            c.translate(leftLabel.getLeft(), leftLabel.getTop());
            leftLabel.draw(c);
            c.restore();
        }

        if (rightLabel.getVisibility() != GONE) {
            c.save();
            c.translate(rightLabel.getLeft(), rightLabel.getTop());
            rightLabel.draw(c);
            c.restore();
        }

        if (trailingView.getVisibility() != GONE) {
            c.save();
            c.translate(trailingView.getLeft(), trailingView.getTop());
            trailingView.draw(c);
            c.restore();
        }

        setPosition(normalizedPagePos);
        c.save();
        c.translate(seekBar.getLeft(), seekBar.getTop());
        seekBar.draw(c);
        // Restoring the position changes the progress in code, so no listener call is made.
        setPosition(oldPosition);
        c.restore();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // compute page based on progress and report if needed
            double val = 1.0 * (numberOfPages - 1) / 10000.0 * progress;
            int roundedVal = (int) Math.round(val);
            // The listener runs only when rounding reaches a different page. With no listener set,
            // position is not updated from drags.
            if (null != listener && roundedVal != position) {
                position = roundedVal;
                listener.onPositionChanged(position);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Set a listener that will be called when the position of the scrubber changes.
     *
     * @param listener The callback that will run
     */
    public void setScrubberListener(ScrubberListener listener) {
        this.listener = listener;
    }

    public int getMeasuredChildHeight() {
        return measuredChildHeight;
    }
}
