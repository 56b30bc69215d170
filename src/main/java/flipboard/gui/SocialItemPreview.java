package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The strip at the top of the comments that previews the item being discussed; its content comes
 * from its layout, and tapping it opens the item.
 */
public class SocialItemPreview extends LinearLayout {

    public SocialItemPreview(Context context) {
        super(context);
    }

    public SocialItemPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
