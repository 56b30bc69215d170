/*
 * Shows one feed item as a status. onFinishInflate looks up the avatar, author, text and time
 * views by id, and bind fills them from the item's primary item. bind hides the time and avatar
 * when there is nothing to show. bind has to follow inflation, or the view fields are still null.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

/**
 * A status update (e.g. a tweet): the author's avatar and name, the text of the status and when it was posted.
 */
public class StatusItemView extends LinearLayout implements SectionViewHolder {
    /**
     * The item last passed to bind and returned by getItem; it is null before the first bind.
     */
    private FeedItem item;
    private ImageView avatarView;
    private TextView authorView;
    private TextView textView;
    private TextView timeView;

    public StatusItemView(Context context) {
        super(context);
    }

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.status_avatar);
        authorView = (TextView) findViewById(R.id.status_author);
        textView = (TextView) findViewById(R.id.status_text);
        timeView = (TextView) findViewById(R.id.status_time);
    }

    @Override
    public void bind(Section section, FeedItem item) {
        this.item = item;
        setTag(item);
        FeedItem status = item.getPrimaryItem();
        authorView.setText(status.getAuthorDisplayName());
        // Plain text is preferred; the item's text is used when there is none.
        String text = status.getPlainText();
        textView.setText(text != null ? text : status.getText());
        if (status.getDateCreated() > 0) {
            timeView.setVisibility(VISIBLE);
            // Multiplying by 1000L computes the millisecond value as a long. For example,
            // 3,000,000 seconds gives 3,000,000,000 ms, which is beyond the int range.
            timeView.setText(TimeUtil.formatRelativeTime(getContext(), status.getDateCreated() * 1000L, false));
        } else {
            timeView.setVisibility(GONE);
        }
        Image avatar = status.getAuthorImage();
        // The avatar is loaded only when it has a valid URL; otherwise its view is removed from
        // the layout rather than left empty.
        if (avatar != null && avatar.hasValidUrl()) {
            avatarView.setVisibility(VISIBLE);
            Load.createLoader(getContext()).loadImage(avatar).intoImageView(avatarView);
        } else {
            avatarView.setVisibility(GONE);
        }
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
        return null;
    }

    @Override
    public void setActionClickListener(int actionTag, OnClickListener listener) {
        // A status has no action buttons
    }

    @Override
    public boolean setContentTopPadding(int topPadding) {
        // Only the top padding changes, and the method returns true in every case.
        setPadding(getPaddingLeft(), topPadding, getPaddingRight(), getPaddingBottom());
        return true;
    }
}
