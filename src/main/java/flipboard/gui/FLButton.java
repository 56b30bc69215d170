package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * The app's button: an {@link AppCompatButton} that takes the same text attributes as {@link FLTextView}.
 */
public class FLButton extends AppCompatButton {

    public FLButton(Context context) {
        super(context);
    }

    public FLButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
