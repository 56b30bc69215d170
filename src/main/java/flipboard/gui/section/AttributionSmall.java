/*
 * Measures and lays out a small attribution by hand. The first row holds the avatar and author
 * name, with the flip button aligned to the right, and a reason text of up to two lines sits below
 * it. bind fills the views from the item's primary item and hides any view without data; onMeasure
 * and onLayout then size and place only the visible children. avatar, authorText, shareButton,
 * spacing and inverted are inherited from AttributionBase.
 */
package flipboard.gui.section;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A compact attribution for small item views: the author's avatar and name on one row, the reason the item is shown
 * (e.g. "flipped by ...") on a second row when there is one, and a flip button.
 */
public class AttributionSmall extends AttributionBase {
    /** Whether the attribution shows its second (reason) row */
    public boolean expanded;
    /**
     * The second-row text, limited to two lines and ellipsized at the end.
     */
    private final FLTextView reasonText;
    /**
     * The avatar's edge in pixels: 24dp converted through the display metrics, so 48 px at density
     * 2.
     */
    private final int avatarSize;

    public AttributionSmall(Context context) {
        this(context, null);
    }

    public AttributionSmall(Context context, AttributeSet attrs) {
        super(context, attrs);
        // activity stays null when the context is not a FlipboardActivity, and flip taps then do
        // nothing.
        activity = context instanceof FlipboardActivity ? (FlipboardActivity) context : null;
        avatarSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());

        avatar = new ImageView(context);
        avatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Children are added in the order avatar, author, reason, button, but onLayout positions
        // each one explicitly, so this order does not decide placement.
        addView(avatar, new LayoutParams(avatarSize, avatarSize));

        authorText = new FLTextView(context);
        authorText.setSingleLine();
        authorText.setEllipsize(TextUtils.TruncateAt.END);
        authorText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(authorText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        reasonText = new FLTextView(context);
        reasonText.setMaxLines(2);
        reasonText.setEllipsize(TextUtils.TruncateAt.END);
        reasonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        addView(reasonText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        shareButton = (AttributionButtonWithText) View.inflate(context, R.layout.attribution_button_with_text, null);
        addView(shareButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // buttons holds just the flip button, in a mutable list.
        buttons = new ArrayList<View>(Arrays.asList((View) shareButton));
    }

    /**
     * Every child's visibility is set explicitly, so state left by an earlier item is always
     * overwritten when the view is reused.
     */
    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.section = section;
        this.feedItem = feedItem;
        setTag(feedItem);
        // The author, image, share flag and counts all come from the primary item, while the
        // reason line is built from the original feedItem.
        primaryItem = feedItem.getPrimaryItem();

        String author = primaryItem.getAuthorDisplayName();
        // An empty author name or the hide-avatar flag hides both the name and the avatar.
        if (TextUtils.isEmpty(author) || primaryItem.getHideAvatar()) {
            authorText.setVisibility(GONE);
            avatar.setVisibility(GONE);
        } else {
            authorText.setVisibility(VISIBLE);
            authorText.setText(author);
            Image authorImage = primaryItem.getAuthorImage();
            // The avatar is shown only when the author image exists and has a valid URL; otherwise
            // it stays hidden next to the name.
            if (authorImage != null && authorImage.hasValidUrl()) {
                avatar.setVisibility(VISIBLE);
                Load.createLoader(getContext()).loadImage(authorImage).intoImageView(avatar);
            } else {
                avatar.setVisibility(GONE);
            }
        }

        // The reason is built with the current inverted value; a later setInverted only recolors
        // it and does not rebuild the text.
        CharSequence reason = ItemDisplayUtil.getReasonLine(feedItem, section, "sectionLink", inverted);
        if (TextUtils.isEmpty(reason)) {
            reasonText.setVisibility(GONE);
            // expanded mirrors whether the second row is visible.
            expanded = false;
        } else {
            reasonText.setVisibility(VISIBLE);
            reasonText.setText(reason);
            expanded = true;
        }

        // A hidden button also makes getComponentView return null.
        shareButton.setVisibility(primaryItem.getCanShare() ? VISIBLE : GONE);
        shareButton.setTag(primaryItem);
        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a FlipboardActivity the tap is ignored.
                if (activity != null) {
                    SocialHelper.flipToShare(activity, AttributionSmall.this, AttributionSmall.this.section, primaryItem, "layout");
                }
            }
        });
        // Counts are refreshed from the primary item's commentary on every bind.
        updateCounts(primaryItem.getCommentary());
    }

    /**
     * @return whether there is an author or a reason to show
     */
    public final boolean hasContent() {
        // The flip button does not count, so an item with only a button reports no content.
        return authorText.getVisibility() != GONE || reasonText.getVisibility() != GONE;
    }

    /**
     * @return the view that performs the item's flip action, or null if the item can't be flipped
     */
    public final View getComponentView() {
        return shareButton.getVisibility() != GONE ? shareButton : null;
    }

    @Override
    public final void setInverted(boolean inverted) {
        this.inverted = inverted;
        updateActionState();
        // The reason text copies the author text's color as it stands after updateActionState has
        // run.
        reasonText.setTextColor(authorText.getCurrentTextColor());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given width is used whatever the spec mode, and the height is computed from the
        // visible children.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // rowWidth is the space left for the author on the first row after the avatar and button,
        // each with its spacing. For example, width 320 with padding 8+8 gives 304; taking 24+8
        // for the avatar and 60+8 for the button leaves 204.
        int rowWidth = available;
        if (avatar.getVisibility() != GONE) {
            measureExactly(avatar);
            rowWidth -= avatar.getMeasuredWidth() + spacing;
        }
        if (shareButton.getVisibility() != GONE) {
            // The button is measured at its natural size with unspecified specs.
            shareButton.measure(unspecified, unspecified);
            rowWidth -= shareButton.getMeasuredWidth() + spacing;
        }
        int firstRow = 0;
        if (authorText.getVisibility() != GONE) {
            // Clamped to 0 so that a crowded row never produces a negative spec size.
            authorText.measure(MeasureSpec.makeMeasureSpec(Math.max(0, rowWidth), MeasureSpec.AT_MOST), unspecified);
            firstRow = authorText.getMeasuredHeight();
        }
        if (avatar.getVisibility() != GONE) {
            // The first row's height is the tallest of the visible author, avatar and button.
            firstRow = Math.max(firstRow, avatar.getMeasuredHeight());
        }
        if (shareButton.getVisibility() != GONE) {
            firstRow = Math.max(firstRow, shareButton.getMeasuredHeight());
        }
        int height = getPaddingTop() + getPaddingBottom() + firstRow;
        if (reasonText.getVisibility() != GONE) {
            // The reason row gets the full inner width rather than rowWidth, because it sits below
            // the avatar and button.
            reasonText.measure(MeasureSpec.makeMeasureSpec(Math.max(0, available), MeasureSpec.AT_MOST), unspecified);
            height += reasonText.getMeasuredHeight();
        }
        // An AT_MOST height spec caps the result; an EXACTLY spec leaves the computed height in
        // place.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // The inherited layoutRow places the avatar and author from the left, and its return value
        // moves top down past that row.
        top += layoutRow(left, top, Arrays.asList(avatar, authorText));
        if (shareButton.getVisibility() != GONE) {
            // The button is right-aligned within this view's own width, r - l, at the top padding.
            int right = r - l - getPaddingRight();
            int buttonTop = getPaddingTop();
            shareButton.layout(right - shareButton.getMeasuredWidth(), buttonTop, right, buttonTop + shareButton.getMeasuredHeight());
            // The reason starts below whichever is lower, the avatar/author row or the button.
            // With top padding 4 and a returned row height of 24, top is 28, but a 32 px button
            // ends at 36, so the reason starts at 36.
            top = Math.max(top, buttonTop + shareButton.getMeasuredHeight());
        }
        if (reasonText.getVisibility() != GONE) {
            // The reason is placed at its measured size, starting from the left padding.
            reasonText.layout(left, top, left + reasonText.getMeasuredWidth(), top + reasonText.getMeasuredHeight());
        }
    }
}
