package flipboard.app.flipping;

import android.graphics.Typeface;

/**
 * The bookend page before the first page: over-flipping it far enough and letting go refreshes.
 */
public class TextPageRefresh extends TextPage {
    /**
     * Flip angle (radians) past which releasing a backwards over-flip on the first page refreshes. Over-flips at the
     * start stop at about 1.43 rad, so this is reached a little before that.
     */
    public static float threshold = 1.2f;

    public TextPageRefresh(FlipTransitionBase transition, OpenGLTransitionRenderer renderer, String text, String title,
                           int style, Typeface typeface) {
        super(transition, renderer, text, title, style, typeface);
    }

    public final void setRefreshEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
