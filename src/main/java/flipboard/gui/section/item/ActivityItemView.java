/*
 * Lays out a feed activity card: an optional avatar or icon beside a title and comment, then a
 * divider, then the view of a child holder for the item this activity refers to. The child holder
 * must be attached with setChildView before the view is measured, laid out, bound or given a click
 * listener, because all of those go through it. bind decides which header pieces are visible from
 * the item's text and subtype, and tells the referred item which of its own caption and avatar to
 * hide. onMeasure and onLayout then size and place whatever is visible, giving the child the
 * height left after the header.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.app.R;

import flipboard.app.FlipboardApplication;
import flipboard.gui.FLTextView;
import flipboard.gui.FLViewGroup;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.Load;

/**
 * View representing an item with a user avatar.
 */
public class ActivityItemView extends FLViewGroup implements SectionViewHolder {
    /**
     * Shown only when the item has comment text (see updateAvatar).
     */
    ImageView avatarImageView;
    /**
     * Shown only for like items with no text; setIcon toggles its visibility together with the
     * text margins.
     */
    ImageView iconImageView;
    FLTextView titleTextView;
    FLTextView commentTextView;
    View bottomDividerView;
    /**
     * Left margins that setIcon applies to both text views, chosen by whether an icon is showing.
     */
    int textMarginWithIcon;
    int textMarginWithoutIcon;
    FeedItem item;
    /**
     * Holder for the referred item; its view is added as a child by setChildView and receives the
     * remaining space.
     */
    SectionViewHolder childViewHolder;


    public ActivityItemView(Context context) {
        super(context);
    }

    public ActivityItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivityItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    /**
     * The text views are measured first so their combined height can size the square icon. They
     * are then measured again with the icon's width subtracted.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure avatar, then text, then the icon.
        measureChild(avatarImageView, widthMeasureSpec, heightMeasureSpec);
        int widthUsed = getOuterWidth(avatarImageView);
        measureChildWithMargins(titleTextView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0);
        measureChildWithMargins(commentTextView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0);

        // For example, a 40px title and a 30px comment give a 70x70 icon. That width plus its
        // margins is then taken from the text width.
        if (iconImageView.getVisibility() != GONE) {
            // Measure the icon, give it the same height as the two text views combined.
            int iconDimens = MeasureSpec.makeMeasureSpec(titleTextView.getMeasuredHeight() + commentTextView.getMeasuredHeight(), MeasureSpec.EXACTLY);
            iconImageView.measure(iconDimens, iconDimens);


            widthUsed += getOuterWidth(iconImageView);
            measureChildWithMargins(titleTextView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0);
            measureChildWithMargins(commentTextView, widthMeasureSpec, widthUsed, heightMeasureSpec, 0);
        }

        measureChild(bottomDividerView, widthMeasureSpec, heightMeasureSpec);

        // The view always takes the full height it is offered, not the height of its content.
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        // The header is as tall as the taller of the avatar and the stacked texts, plus the
        // divider and vertical padding. That total is passed as height already used, so the child
        // is measured into what remains.
        int headerHeight = Math.max(getOuterHeight(avatarImageView), getTotalOuterHeight(titleTextView, commentTextView));
        headerHeight += getOuterHeight(bottomDividerView) + getPaddingTop() + getPaddingBottom();

        View refersToView = childViewHolder.getView();
        measureChildWithMargins(refersToView, widthMeasureSpec, 0, heightMeasureSpec, headerHeight);

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), hSize);
    }

    /**
     * Places the avatar, then the icon, left to right, advancing x past each one. The texts stack
     * from the top at that x, followed by the divider and the child, which both span the full
     * padded width.
     */
    @Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int unpaddedLeft = getPaddingLeft();
        int unpaddedRight = right - left - getPaddingRight();
        int currentHeight = getPaddingTop();

        int x = unpaddedLeft;
        int y = currentHeight;
        // Avatar to the far left.
        x += layoutHorizontal(avatarImageView, x, y, y + getOuterHeight(avatarImageView), Gravity.CENTER_VERTICAL);

        // Icon
        x += layoutHorizontal(iconImageView, x, y, y + getTotalOuterHeight(titleTextView, commentTextView), Gravity.CENTER_VERTICAL);

        currentHeight += layoutVertical(titleTextView, y, x, unpaddedRight, Gravity.LEFT);
        currentHeight += layoutVertical(commentTextView, currentHeight, x, unpaddedRight, Gravity.LEFT);

        currentHeight += layoutVertical(bottomDividerView, currentHeight, unpaddedLeft, unpaddedRight, Gravity.LEFT);

        layoutVertical(childViewHolder.getView(), currentHeight, unpaddedLeft, unpaddedRight, Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Stores the holder and adds its view as a child; calling this more than once adds another
     * view.
     */
    public void setChildView(SectionViewHolder childViewHolder) {
        this.childViewHolder = childViewHolder;
        addView(childViewHolder.getView());
    }

    /**
     * Configures the view for a particular {@link flipboard.model.FeedItem}.
     */
    @Override
    public final void bind(Section section, FeedItem item) {
        // Three header cases. With empty text on a like item: no avatar, a liked icon, and the
        // author's name as the title. With empty text on any other item: no avatar or icon, and
        // the item title. With non-empty text: avatar, the author's name, and the comment.
        this.item = item;

        boolean showAvatar = false;
        String commentText = item.getPlainText();
        if (TextUtils.isEmpty(commentText)) {
            if (item.isLikeSubtype()) {
                updateAvatar(false, null);
                setIcon(ResourcesCompat.getDrawable(FlipboardApplication.instance.getResources(), R.drawable.feedicon_card_liked, null));
                titleTextView.setText(item.getAuthorDisplayName());
            } else {
                updateAvatar(false, null);
                setIcon(null);
                titleTextView.setText(item.getTitle());
            }
            commentTextView.setVisibility(GONE);
        } else {
            showAvatar = true;
            updateAvatar(true, item.getAuthorImage());
            setIcon(null);
            titleTextView.setText(item.getAuthorDisplayName());
            commentTextView.setText(commentText);
            commentTextView.setVisibility(VISIBLE);
        }

        // Tells the referred item to hide its caption when the comment is shown here, and to hide
        // its avatar when this header shows one, so neither appears twice.
        if (item.getRefersTo() != null) {
            item.getRefersTo().setHideCaptionInAttribution(commentTextView.getVisibility() != GONE);
            item.getRefersTo().setHideAvatar(showAvatar);
        }
        // Called even when getRefersTo() is null; the child holder receives that null.
        childViewHolder.bind(section, item.getRefersTo());
    }

    /**
     * If the image is missing or has no valid URL, the placeholder is set directly instead of
     * loading a circle-cropped avatar.
     */
    private void updateAvatar(boolean showAvatar, Image owner) {
        if (showAvatar) {
            if (owner != null && owner.hasValidUrl()) {
                Load.createLoader(getContext()).circleCrop().placeholder(R.drawable.avatar_placeholder_dark).load(owner).into(avatarImageView);
            } else {
                avatarImageView.setImageResource(R.drawable.avatar_placeholder_dark);
            }
            avatarImageView.setVisibility(VISIBLE);
        } else {
            avatarImageView.setVisibility(GONE);
        }
    }

    /**
     * The margins are changed on the existing layout params objects, so they take effect at the
     * next measure. Passing null hides the icon and also clears its drawable.
     */
    private void setIcon(Drawable iconDrawable) {
        MarginLayoutParams titleLayoutParams = (MarginLayoutParams)titleTextView.getLayoutParams();
        MarginLayoutParams commentLayoutParams = (MarginLayoutParams)commentTextView.getLayoutParams();
        if (iconDrawable == null) {
            titleLayoutParams.leftMargin = textMarginWithoutIcon;
            commentLayoutParams.leftMargin = textMarginWithoutIcon;
            iconImageView.setVisibility(GONE);
        } else {
            titleLayoutParams.leftMargin = textMarginWithIcon;
            commentLayoutParams.leftMargin = textMarginWithIcon;
            iconImageView.setVisibility(VISIBLE);
        }
        iconImageView.setImageDrawable(iconDrawable);
    }

    @Override public FeedItem getItem() {
        return item;
    }

    @Override public View getView() {
        return this;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    @Override
    public final boolean setContentTopPadding(int minimumItemHeight) {
        return false;
    }

    /**
     * Action views and their listeners belong to the child holder's content.
     */
    @Override
    public final View getActionView(int action) {
        return childViewHolder.getActionView(action);
    }

    @Override
    public final void setActionClickListener(int action, View.OnClickListener listener) {
        childViewHolder.setActionClickListener(action, listener);
    }

    /**
     * The same listener goes on the child view, so taps on the child reach the handler registered
     * for this card.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
        // Make sure the child view doesn't cancel this callback registered for self.
        childViewHolder.getView().setOnClickListener(l);
    }
}
