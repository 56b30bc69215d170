/*
 * Shared base for attribution views that show an item's author and a row of like, comment and
 * share buttons. A subclass fills the protected view fields and primaryItem while binding.
 * updateActionState then restyles the buttons, re-binding icons only when the like state, the
 * presence of likes or the inverted flag has changed since the last call. While attached to a
 * window the view observes the original of the primary item, and each commentary change is posted
 * as a runnable that refreshes the counts and then the button state. layoutRow lets subclasses
 * place a horizontal row of children centered on a common line.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.util.List;

/**
 * Attribution views are used to show author data under {@link FeedItem}
 */
public abstract class AttributionBase extends ViewGroup implements Attribution, FeedItem.CommentaryChangedObserver {
    protected boolean inverted;
    protected FeedItem feedItem;
    protected Section section;
    protected ImageView avatar;
    protected FLTextView authorText;
    protected FLMediaView serviceIcon;
    protected AttributionButtonWithText likeButton;
    protected AttributionButtonWithText commentButton;
    protected AttributionButtonWithText shareButton;
    /**
     * Both values are read from dimension resources when the view is constructed; margin pads the
     * view's edges and spacing separates items within a row.
     */
    protected final int margin = getResources().getDimensionPixelSize(R.dimen.item_space);
    protected final int spacing = getResources().getDimensionPixelSize(R.dimen.attribution_spacing);
    protected List<View> buttons;
    protected FeedItem primaryItem;
    protected FlipboardActivity activity;
    /**
     * liked, hasLikes and lastInverted cache the state last applied to the buttons, so
     * updateActionState can compare against them and skip rebinding; initialized set to false
     * forces one full rebind.
     */
    protected boolean liked;
    protected boolean hasLikes;
    protected boolean lastInverted;
    protected boolean initialized;

    public AttributionBase(Context context) {
        super(context);
    }

    public AttributionBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Places the children left to right from left, each centered vertically in a row as tall as
     * the tallest child, and returns that row height. Example: heights 40 and 20 at top 100 give
     * tops 100 and 110. GONE children take no horizontal space, but their last measured height
     * still counts toward the row height.
     */
    protected final int layoutRow(int left, int top, List<View> row) {
        int rowHeight = 0;
        for (View child : row) {
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        for (View child : row) {
            if (child.getVisibility() != GONE) {
                int childTop = rowHeight / 2 + top - child.getMeasuredHeight() / 2;
                int childRight = left + child.getMeasuredWidth();
                child.layout(left, childTop, childRight, childTop + child.getMeasuredHeight());
                // The next child starts spacing pixels after this child's right edge.
                left = childRight + spacing;
            }
        }
        return rowHeight;
    }

    /**
     * Measures the view at exactly the width and height named in its layout params, ignoring the
     * parent's specs, so the view must already have layout params.
     */
    protected static void measureExactly(View view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        view.measure(MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY));
    }

    /**
     * Change state on like/comment/share buttons according to likes/comments counts, like state and inverted state.
     */
    protected void updateActionState() {
        // Nothing can be styled until a subclass has set primaryItem during bind.
        if (primaryItem == null) {
            return;
        }

        // True only when commentary exists and its like count is positive.
        boolean hasLikes = primaryItem.getCommentary() != null && primaryItem.getCommentary().likeCount > 0;
        String service = primaryItem.socialServiceName();
        // Items without a social service name fall back to the "flipboard" config, which supplies
        // the button icons.
        if (service == null) {
            service = "flipboard";
        }
        ConfigService configService = FlipboardManager.INSTANCE.getConfigService(service);
        // The like button is rebound on the first run, when the item's like state toggles, when
        // likes appear or vanish, or when inversion changes.
        if (!initialized || primaryItem.isLiked() != liked || this.hasLikes != hasLikes || this.lastInverted != inverted) {
            liked = primaryItem.isLiked();
            if (likeButton != null) {
                likeButton.bindState(configService, AttributionButtonWithText.Type.like, liked, inverted);
            }

            this.hasLikes = hasLikes;
        }

        // Comment and share icons never show a selected state, so they only need rebinding on the
        // first run or when inversion changes.
        if (!initialized || lastInverted != inverted) {
            if (commentButton != null) {
                commentButton.bindState(configService, AttributionButtonWithText.Type.comment, false, inverted);
            }

            if (shareButton != null) {
                shareButton.bindState(configService, AttributionButtonWithText.Type.share, false, inverted);
            }

            // authorText is used without a null check, so a subclass must have assigned it before
            // this runs.
            authorText.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.white : R.color.video_background));
        }

        // Record the state just applied so the next call can compare against it.
        initialized = true;
        this.lastInverted = inverted;
    }

    @Override
    public void onCommentaryChanged(final FeedItem item) {
        // The counts are read from item's commentary only when the posted runnable runs, not when
        // the change is reported.
        FlipboardManager.postRunnable(new Runnable() {
            @Override
            public void run() {
                updateCounts(item.getCommentary());
            }
        });
    }

    /**
     * Bind {@link CommentaryResult.Item} counts info to the views displayed to user.
     *
     * @param commentary new count values.
     */
    protected void updateCounts(CommentaryResult.Item commentary) {
        // A null commentary leaves the shown counts as they are, but the button state is still
        // refreshed below.
        if (commentary != null) {
            if (commentButton != null) {
                commentButton.setNumber(commentary.commentCount);
            }

            if (likeButton != null) {
                likeButton.setNumber(commentary.likeCount);
            }

            if (shareButton != null) {
                shareButton.setNumber(commentary.shareCount);
            }
        }

        updateActionState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (feedItem != null) {
            // Registration targets the original of the primary item; detach removes the observer
            // from the same chain, so the pair stays balanced as long as feedItem does not change
            // while attached.
            feedItem.getPrimaryItem().findOriginal().addObserver(this);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (feedItem != null) {
            feedItem.getPrimaryItem().findOriginal().removeObserver(this);
        }
    }
}
