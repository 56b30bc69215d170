package flipboard.app.flipping;

import android.graphics.Typeface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A bookend page at the start or end of a {@link FlipTransitionViews}, drawn with the renderer's shared background
 * texture rather than a screenshot. It is what the user sees when over-flipping past the first or last page.
 */
public class TextPage extends SinglePage {
    /** Texture coordinates shared by all text pages, which all draw the same background texture */
    static final FloatBuffer sharedFrontTexCoordBuffer = createTexCoordBuffer();
    static final FloatBuffer sharedBackTexCoordBuffer = createTexCoordBuffer();

    final String text;
    final String title;
    final int style;
    final Typeface typeface;
    /** Whether over-flipping this page triggers its action (refresh or load more) */
    boolean enabled;

    public TextPage(FlipTransitionBase transition, OpenGLTransitionRenderer renderer, String text, String title, int style,
                    Typeface typeface) {
        super(transition, renderer);
        this.text = text;
        this.title = title;
        this.style = style;
        this.typeface = typeface;
        textPage = true;
    }

    private static FloatBuffer createTexCoordBuffer() {
        ByteBuffer buffer = ByteBuffer.allocateDirect(8 * 4);
        buffer.order(ByteOrder.nativeOrder());
        return buffer.asFloatBuffer();
    }
}
