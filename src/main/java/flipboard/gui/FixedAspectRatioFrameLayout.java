/*
 * Sizes a FrameLayout to a fixed width-to-height ratio, capped by optional maximum sizes, and
 * measures its children to exactly that size. The values come from XML through the Barbershop
 * styler or from setAspectRatio.
 */
package flipboard.gui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build.VERSION_CODES;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import flipboard.app.R;
import io.sweers.barber.Barber;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    /**
     * Width divided by height, so 1 gives a square; a max of -1 means no cap.
     */
    public float aspectRatio = 1f;
    int maxHeight = -1;
    int maxWidth = -1;

    /**
     * This constructor skips Barber, so it keeps ratio 1 and no caps.
     */
    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Barber.style(this, attrs, R.styleable.FixedAspectRatioFrameLayout, defStyle);
    }

    @TargetApi(VERSION_CODES.LOLLIPOP)
    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        Barber.style(this, attrs, R.styleable.FixedAspectRatioFrameLayout, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A cap also replaces the size when the spec is UNSPECIFIED, since that size sets no
        // limit.
        if (maxWidth >= 0 && (width > maxWidth || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            width = maxWidth;
        }

        if (maxHeight >= 0 && (height > maxHeight || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED)) {
            height = maxHeight;
        }

        if (width > 0) {
            if (height > 0) {
                // The side that is too long for the ratio shrinks. Example: 400x300 with ratio 1
                // gives 300x300, and with ratio 2 gives 400x200. With one side 0 it is derived
                // from the other, and with both 0 the result is 0x0.
                if (aspectRatio > ((float) width / height)) {
                    height = (int) (width / aspectRatio); // shrink height
                } else if (aspectRatio < ((float) width / height)) {
                    width = (int) (height * aspectRatio); // shrink width
                }
            } else {
                height = (int) (width / aspectRatio); // use aspect ratio to determine height
            }
        } else {
            if (height > 0) {
                width = (int) (height * aspectRatio); // use aspect ratio to determine width
            }
        }

        // Both specs are forced to EXACTLY, so an AT_MOST size is filled completely.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float ratio) {
        // Layout is requested only when the ratio actually changes.
        if (aspectRatio != ratio) {
            aspectRatio = ratio;
            requestLayout();
        }
    }
}
