package flipboard.gui.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import flipboard.app.R;

/**
 * The search box on a TOC page: a background with the search hint in front of it. On a tap the page widens the
 * background and slides the content (see {@link TOCPage.SearchBoxOnClickListener}) before opening search.
 */
public class TOCSearchBoxContainer extends FrameLayout {

    /** The box behind the hint, stretched by the opening animation. */
    View backgroundView;
    /** The hint and icon of the box, slid by the opening animation. */
    View contentView;

    public TOCSearchBoxContainer(Context context) {
        super(context);
    }

    public TOCSearchBoxContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TOCSearchBoxContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundView = findViewById(R.id.toc_search_box_background);
        contentView = findViewById(R.id.toc_search_box_content);
        // a box inflated without its parts animates as a whole
        if (backgroundView == null) {
            backgroundView = this;
        }
        if (contentView == null) {
            contentView = this;
        }
    }
}
