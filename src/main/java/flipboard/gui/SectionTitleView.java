package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.util.FlipboardUtil;

/**
 * Layout to display a title for a list, with an optional accessory view on the trailing edge.
 * <p/>
 * Contains given titleView and accessoryView, with an alt title that is shown
 * alongside the accessory view when the title is not visible.
 */
public class SectionTitleView extends ViewGroup {
    /**
     * Floor, in pixels, for the title text when it is shrunk to fit beside the accessory.
     */
    private final int minTextSize;
    private View titleView;
    private View altTitleView;
    private View accessoryView;

    public SectionTitleView(Context context) {
        this(context, null);
    }

    public SectionTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        minTextSize = getResources().getDimensionPixelSize(R.dimen.section_divider_min_text_size);
    }

    /**
     * onMeasure and onLayout use these three children without null checks, so the inflated layout
     * must supply all three ids.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = findViewById(R.id.title_view);
        altTitleView = findViewById(R.id.alt_title_view);
        accessoryView = findViewById(R.id.accessory_view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop();
        // Clamped at zero because padding larger than the given size would give a negative size;
        // AT_MOST lets children be shorter than the space.
        int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, availableHeight), MeasureSpec.AT_MOST);
        int requestedHeight = availableHeight;

        // The accessory is measured first so its width can be taken out of the space left for the
        // title.
        if (accessoryView.getVisibility() != GONE) {
            // calculate desired width, for the return value if width mode is unspecified
            accessoryView.measure(widthMeasureSpec, heightSpec);
        }

        boolean accessoryShown = accessoryView.getVisibility() != GONE;
        int requestedWidth = (accessoryShown ? accessoryView.getMeasuredWidth() : 0) + getPaddingLeft() + getPaddingRight();
        requestedHeight = accessoryShown ? accessoryView.getMeasuredHeight() : 0;

        // This can be negative when the accessory and padding already fill the width; the shrink
        // below then falls back to minTextSize.
        int spaceForTitle = width - requestedWidth;

        if (titleView.getVisibility() == View.VISIBLE) {
            // while unspecified, measure width to see how much we actually require
            titleView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightSpec);

            int desiredTitleWidth = titleView.getMeasuredWidth();
            if (desiredTitleWidth > spaceForTitle) {
                // shrink the text to fit, if we can manage
                FLTextIntf title = (FLTextIntf) titleView;
                // Scales the text size by the ratio of space to desired width, in floating point,
                // truncating only at the end: 30px text measuring 400px into 300px gives 30 * 300
                // / 400 = 22px.
                int newTextSize = (int) ((double) title.getTextSize() * spaceForTitle / titleView.getMeasuredWidth());
                newTextSize = Math.max(newTextSize, minTextSize);
                title.setTextSize2(TypedValue.COMPLEX_UNIT_PX, newTextSize);

                // resize to take minimum size to fit ourselves
                titleView.measure(MeasureSpec.makeMeasureSpec(spaceForTitle, MeasureSpec.AT_MOST), heightSpec);
            }

            requestedWidth += titleView.getMeasuredWidth();
            requestedHeight = Math.max(requestedHeight, titleView.getMeasuredHeight());
        } else {
            // calculate how wide the alt title wants to be, and make sure we take at least that
            altTitleView.measure(MeasureSpec.makeMeasureSpec(spaceForTitle, MeasureSpec.AT_MOST), heightSpec);
            requestedWidth += altTitleView.getMeasuredWidth();
            requestedHeight = Math.max(requestedHeight, altTitleView.getMeasuredHeight());
        }

        // Only EXACTLY specs are honoured as given; for AT_MOST and UNSPECIFIED the requested
        // sizes are reported.
        boolean widthSpecified = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY;
        boolean heightSpecified = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY;

        setMeasuredDimension(
                widthSpecified ? width : requestedWidth,
                heightSpecified ? availableHeight : requestedHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // In RTL the title is pinned to the right and leftColumn is not advanced, so the accessory
        // starts at the left padding; in LTR it follows the title.
        int leftColumn = getPaddingLeft();
        int rightColumn = right - left - getPaddingRight();
        int fullHeight = bottom - top;

        if (titleView.getVisibility() == VISIBLE) {
            // flow title
            int headTop = (fullHeight - titleView.getMeasuredHeight()) / 2;
            if (FlipboardUtil.isRtl()) {
                titleView.layout(rightColumn - titleView.getMeasuredWidth(), headTop, rightColumn, headTop + titleView.getMeasuredHeight());
            } else {
                titleView.layout(leftColumn, headTop, leftColumn + titleView.getMeasuredWidth(), headTop + titleView.getMeasuredHeight());
                leftColumn += titleView.getMeasuredWidth();
            }
        } else {
            // flow altTitle
            int headTop = (fullHeight - altTitleView.getMeasuredHeight()) / 2;
            if (FlipboardUtil.isRtl()) {
                altTitleView.layout(rightColumn - altTitleView.getMeasuredWidth(), headTop, rightColumn, headTop + altTitleView.getMeasuredHeight());
            } else {
                altTitleView.layout(leftColumn, headTop, leftColumn + altTitleView.getMeasuredWidth(), headTop + altTitleView.getMeasuredHeight());
                leftColumn += altTitleView.getMeasuredWidth();
            }
        }

        if (accessoryView.getVisibility() != GONE) {
            // flow accessory after the title
            int accessoryTop = (fullHeight - accessoryView.getMeasuredHeight()) / 2;
            accessoryView.layout(leftColumn, accessoryTop, leftColumn + accessoryView.getMeasuredWidth(), accessoryTop + accessoryView.getMeasuredHeight());
        }
    }
}
