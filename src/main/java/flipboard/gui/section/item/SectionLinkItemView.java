/*
 * Card linking to another section. bind loads the cover image and fills the title, the optional
 * author line and the description. It also points the follow button at the user's section for the
 * item's detail link and binds the inverted action bar. Top padding of the content container is
 * set either by setContentTopPadding or by setIsFullBleed, and each call replaces the value the
 * other set.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import butterknife.ButterKnife;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.Format;
import flipboard.util.Load;

/**
 * View that represents a link to another section.
 */
public class SectionLinkItemView extends FrameLayout implements SectionViewHolder {
    public FLMediaView image;
    public FLTextView name;
    public FLTextView author;
    public FLTextView description;
    public FollowButton followButton;
    public ItemActionBar itemActionBar;
    public ViewGroup contentContainer;

    private FeedItem item;

    public SectionLinkItemView(Context context) {
        super(context);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionLinkItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        this.item = item;

        // The cover image is loaded without a placeholder.
        Load.createLoader(getContext())
                .load(item.getCoverImage())
                .into(image);
        name.setText(item.getTitle());

        if (item.getAuthorDisplayName() != null) {
            // The author line is built from the by_author_format string and is shown only when a
            // display name exists.
            author.setText(Format.format(getResources().getString(R.string.by_author_format), item.getAuthorDisplayName()));
            author.setVisibility(View.VISIBLE);
        } else {
            author.setVisibility(View.GONE);
        }

        FeedSectionLink detailSectionLink = item.getDetailSectionLink();
        // The description comes from the item's section, so it is null, and the view hidden, when
        // the item has no section.
        String descriptionText = (item.getSection() == null ? null : item.getSection().description);

        if (descriptionText != null) {
            description.setText(descriptionText);
            description.setVisibility(View.VISIBLE);
        } else {
            description.setVisibility(View.GONE);
        }

        // The button is reset before it is set up again, so state from an earlier bind is cleared
        // before inverting it and giving it the section.
        followButton.reset();
        followButton.setInverted(true);
        followButton.setSection(FlipboardManager.INSTANCE.getUser().getSectionForLink(detailSectionLink));

        itemActionBar.bind(section, item);
        // Inverted after bind, so the action bar's inverted styling is applied last.
        itemActionBar.setInverted(true);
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
    public final View getActionView(int tag) {
        // Only tag 0 maps to a button, which is looked up in the action bar. Every other tag
        // returns null.
        switch (tag) {
            case 0:
                return itemActionBar.findActionButton(tag);
        }
        return null;
    }

    @Override
    public final void setActionClickListener(int tag, OnClickListener listener) {
        // Tags with no action view are ignored, so for any tag other than 0 no listener is set.
        View actionView = getActionView(tag);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    public final boolean setContentTopPadding(int topPadding) {
        // Left, right and bottom padding are forced to zero. Returning true tells the caller that
        // the padding was applied.
        contentContainer.setPadding(0, topPadding, 0, 0);
        return true;
    }

    @Override
    public final boolean isSticky() {
        return false;
    }

    public void setIsFullBleed(boolean fullBleed) {
        // Example: full-bleed on a phone gives a top padding of action_bar_height. Not full-bleed,
        // or not a phone, gives 0. This overwrites any padding set through setContentTopPadding.
        int contentPaddingTop = fullBleed && FlipboardApplication.instance.isPhone() ? getResources().getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        contentContainer.setPadding(0, contentPaddingTop, 0, 0);
    }
}
