/*
 * A vertical, centered LinearLayout holding a busy spinner above a message, built in code.
 * setLoading switches between the spinner with a loading message and the empty message alone. It
 * also acts as a SectionViewHolder, but bind only stores the section and item without changing
 * what is shown, and it offers no action views.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.section.item.SectionViewHolder;
import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * The page shown for a section that has no items yet: a spinner while the section loads, and a
 * "no content" message once it has loaded empty.
 */
public class NoContentView extends LinearLayout implements SectionViewHolder {

    private final FLBusyView busyView;
    private final TextView messageView;
    private Section section;
    private FeedItem item;

    public NoContentView(Context context) {
        this(context, null);
    }

    public NoContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        busyView = new FLBusyView(context);
        busyView.setIndeterminate(true);
        addView(busyView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The view starts in the loading state, so a new view shows the spinner until
        // setLoading(false) is called.
        setLoading(true);
    }

    public void setSection(Section section) {
        this.section = section;
    }

    /** Shows the spinner while loading, and the empty message when not. */
    public void setLoading(boolean loading) {
        busyView.setVisibility(loading ? VISIBLE : GONE);
        messageView.setText(loading ? R.string.loading : R.string.no_content_message);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        // Storing the item lets getItem report which feed item this page stands for.
        this.section = section;
        this.item = item;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public boolean isSticky() {
        return false;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public View getActionView(int actionTag) {
        // No action views exist, so lookups return null and setActionClickListener ignores its
        // listener.
        return null;
    }

    @Override
    public void setActionClickListener(int actionTag, OnClickListener listener) {
    }

    @Override
    public boolean setContentTopPadding(int topPadding) {
        // Only the top padding changes, and returning true reports that the padding was applied.
        setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        return true;
    }
}
