/*
 * Card that asks the user to rate the app. ButterKnife binds its child views after inflation. bind
 * only records the item and paints the background brand red. The child view fields are
 * package-visible so that runnables in this package can swap texts and visibility after the user
 * answers. The card offers no action views and applies no top padding.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A View for making the user rate the app.
 */
public class RateMeItemView extends FrameLayout implements SectionViewHolder {
    View yesButton;
    View noButton;
    View messageView;
    TextView afterTopTextView;
    TextView afterBottomTextView;
    FLTextView supportText;

    private FeedItem item;

    public RateMeItemView(Context context) {
        super(context);
    }

    public RateMeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RateMeItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // ORs the underline flag into the existing paint flags, so the support text keeps its
        // other flags and is drawn underlined.
        supportText.setPaintFlags(supportText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    @Override
    public final void bind(Section section, FeedItem item1) {
        // The section argument is not used. Only the item is kept, for getItem.
        this.item = item1;
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.brand_red));
    }

    @Override
    public FeedItem getItem() {
        return this.item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int actionTag) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionTag, View.OnClickListener listener) {
        // no-op
    }

    @Override
    public final boolean setContentTopPadding(int topPadding) {
        // Returning false signals that the card ignores topPadding.
        return false;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }
}
