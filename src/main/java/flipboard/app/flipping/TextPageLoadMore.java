package flipboard.app.flipping;

import android.graphics.Typeface;

/**
 * The bookend page after the last page: over-flipping it far enough and letting go asks for more pages.
 */
public class TextPageLoadMore extends TextPage {
    /**
     * Flip angle (radians) below which releasing a forward over-flip on the last page loads more. Over-flips at the end
     * stop at about 1.75 rad, so this is reached a little before that.
     */
    public static float threshold = 1.95f;

    public TextPageLoadMore(FlipTransitionBase transition, OpenGLTransitionRenderer renderer, String text, String title,
                            int style, Typeface typeface) {
        super(transition, renderer, text, title, style, typeface);
    }

    public final void setLoadMoreEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
