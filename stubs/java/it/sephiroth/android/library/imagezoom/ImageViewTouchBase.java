// Stand-in for it.sephiroth.android.library.imagezoom (ImageViewTouch by Alessandro Crugnola), which no
// registry here serves. A plain ImageView: the display type picks how the image is fitted; no zooming.
package it.sephiroth.android.library.imagezoom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public abstract class ImageViewTouchBase extends ImageView {

    public enum DisplayType {
        /** The image is shown at its own size, centred. */
        NONE,
        /** The image is scaled to fit the view. */
        FIT_TO_SCREEN,
        /** The image is scaled down to fit the view only when it is bigger than the view. */
        FIT_IF_BIGGER
    }

    private DisplayType displayType = DisplayType.FIT_TO_SCREEN;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDisplayType(displayType);
    }

    public void setDisplayType(DisplayType type) {
        displayType = type;
        switch (type) {
            case NONE:
                setScaleType(ScaleType.CENTER);
                break;
            case FIT_IF_BIGGER:
                setScaleType(ScaleType.CENTER_INSIDE);
                break;
            default:
                setScaleType(ScaleType.FIT_CENTER);
                break;
        }
    }

    public DisplayType getDisplayType() {
        return displayType;
    }
}
