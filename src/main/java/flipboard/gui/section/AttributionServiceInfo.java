/*
 * Detailed attribution view: an optional reason line on top, then either a face pile of referring
 * authors or an avatar with author name, service icon and subtitle, an optional caption, an
 * optional original-author row, and a row of like, comment and share buttons. bind decides which
 * parts are visible and creates the buttons; onMeasure sums the heights of the visible parts and
 * onLayout stacks them top to bottom, beside or below the avatar. Button state comes from the base
 * class's updateActionState, overridden here to hide all buttons for Flipboard items and recolor
 * the caption. The socialCard flag disables click-to-comments and the comment button and shows a
 * full linked caption.
 */
package flipboard.gui.section;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * {@link flipboard.gui.section.Attribution} view that shows author data in more-detailed line view consisting of:
 * <ul>
 *     <li> reason line (top line of view) </li>
 *     <li> FacePileView if item has several referring status items </li>
 *     <li> Line containing author info, including author name, author avatar, service icon and subtitle </li>
 *     <li> Optional caption </li>
 *     <li> Row of action buttons like, comment and share </li>
 * </ul>
 */
@Deprecated
public class AttributionServiceInfo extends AttributionBase {
    public FLTextView reasonText;
    private FLTextView subtitleText;
    private FLTextView captionText;
    private ImageView authorBadge;
    private FLStaticTextView authorNameText;
    private FacePileView facePile;

    /**
     * Set only to true, by updateActionState when the primary item is a Flipboard item; bind reads
     * it to hide the avatar in single-author sections.
     */
    private boolean flipboardItem;
    private boolean empty = true;
    /**
     * Badge and original-author name, laid out as one row by layoutRow; assigned only when an
     * original author is shown.
     */
    private List<View> authorViews;
    /**
     * Non-null once bind shows a separate original author, which also suppresses the caption.
     */
    private FeedItem authorItem;

    /**
     * Package-visible flag that switches bind and the click handlers to social-card behavior; it
     * defaults to false.
     */
    boolean socialCard;

    public AttributionServiceInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Outside the layout editor the context must be a FlipboardActivity, since it is cast
        // directly.
        activity = isInEditMode() ? null : (FlipboardActivity) context;
        buttons = new ArrayList<View>();
        // Tapping anywhere on the view opens the item's comments, except on social cards.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!socialCard) {
                    SocialHelper.openComments(primaryItem, section, activity, "layout_button");
                }
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        avatar = (ImageView) findViewById(R.id.avatar_2);
        authorText = (FLTextView) findViewById(R.id.authorText);
        serviceIcon = (FLMediaView) findViewById(R.id.serviceIcon);
        subtitleText = (FLTextView) findViewById(R.id.subtitleText);
        captionText = (FLTextView) findViewById(R.id.captionText_2);
        authorBadge = (ImageView) findViewById(R.id.authorBadge);
        authorNameText = (FLStaticTextView) findViewById(R.id.authorNameText);
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(final Section section, final FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;
        // primaryItem is what the buttons, counts and caption are built from; feedItem itself
        // supplies the reason line, referrers and author link.
        setTag(feedItem);
        primaryItem = feedItem.getPrimaryItem();

        final CharSequence reasonLine = ItemDisplayUtil.getReasonLine(feedItem, section, "sectionLink", inverted);
        // An empty reason line is hidden with GONE so it takes no height in onMeasure.
        if (TextUtils.isEmpty(reasonLine)) {
            reasonText.setVisibility(GONE);
        } else {
            reasonText.setVisibility(VISIBLE);
            reasonText.setText(reasonLine);
        }

        // Without a service item, and outside social cards, only the reason line is bound: the
        // avatar is hidden and no buttons, caption or subtitle are set up.
        if (!feedItem.hasServiceItem() && !socialCard) {
            avatar.setVisibility(GONE);
            return;
        }

        FeedItem original = primaryItem.findOriginal();
        ConfigService service = FlipboardManager.INSTANCE.getConfigService(primaryItem.socialServiceName());
        boolean multiple = false;
        // Counts referring status items that have an author link and a valid image URL, stopping
        // as soon as a second one is found. Example: if the first and third qualify, the loop
        // breaks at the third with count 2.
        if (feedItem.hasReferredByItems()) {
            int count = 0;
            for (int i = 0, n = feedItem.getReferredByItems().size(); i < n; i++) {
                FeedItem item = (FeedItem) feedItem.getReferredByItems().get(i);
                if (item.isStatus() && item.getAuthorSectionLink() != null && item.getAuthorImage() != null && item.getAuthorImage().hasValidUrl()) {
                    count++;
                }
                if (count > 1) {
                    multiple = true;
                    break;
                }
            }
        }

        // Two or more qualifying referrers replace the avatar with a face pile, added as a new
        // child view.
        if (multiple) {
            facePile = new FacePileView(getContext());
            facePile.setItems(feedItem.getReferredByItems());
            addView(facePile);
            avatar.setVisibility(GONE);
        } else {
            authorText.setVisibility(VISIBLE);
            FeedSectionLink authorSectionLink = feedItem.getAuthorSectionLink();
            // When the item is its own primary and has an author link, the link's title and image
            // are used and no service icon is shown.
            if (feedItem == primaryItem && authorSectionLink != null) {
                authorText.setText(authorSectionLink.title);
                if (authorSectionLink.image != null) {
                    avatar.setVisibility(VISIBLE);
                    Load.createLoader(activity).asAvatar().load(authorSectionLink.image).into(avatar);
                } else {
                    avatar.setVisibility(GONE);
                }
                serviceIcon.setVisibility(GONE);
            } else {
                boolean flipboardService = primaryItem.getService() != null && primaryItem.getService().equals("flipboard");
                // An item that wraps a different original, outside Flipboard and social cards,
                // also shows the original's author name and badge; with no name both are hidden.
                if (!socialCard && original != primaryItem && !flipboardService) {
                    authorItem = original;
                    final String authorDisplayName = authorItem.getAuthorDisplayName();
                    if (!TextUtils.isEmpty(authorDisplayName)) {
                        authorNameText.setVisibility(VISIBLE);
                        authorBadge.setVisibility(VISIBLE);
                        authorNameText.setText(authorDisplayName);
                    } else {
                        authorNameText.setVisibility(GONE);
                        authorBadge.setVisibility(GONE);
                    }
                    authorViews = Arrays.asList(authorBadge, authorNameText);
                    service = FlipboardManager.INSTANCE.getConfigService(primaryItem.socialServiceName());
                }

                // Without an author image the avatar falls back to the default drawable, which is
                // also the placeholder while loading.
                if (primaryItem.getAuthorImage() != null && primaryItem.getAuthorImage().getImage() != null) {
                    Load.createLoader(activity).asAvatar().load(primaryItem.getAuthorImage().getImage()).placeholder(R.drawable.avatar_default).into(avatar);
                } else {
                    avatar.setImageResource(R.drawable.avatar_default);
                }
                authorText.setText(primaryItem.getAuthorDisplayName());
                // The service icon is hidden for a missing, "googlereader" or "flipboard" service,
                // or when the config or its 32px icon URL is missing.
                if (primaryItem.getService() == null || primaryItem.getService().equals("googlereader") || flipboardService || service == null || service.icon32URL == null) {
                    serviceIcon.setVisibility(GONE);
                } else {
                    Load.createLoader(getContext()).load(service.icon32URL).into(serviceIcon);
                    serviceIcon.setVisibility(VISIBLE);
                }
            }
            final FeedSectionLink sectionLink = primaryItem.getAuthorSectionLink();
            // The avatar opens the author's section only when the link has a remote id.
            if (sectionLink != null && sectionLink.remoteid != null) {
                avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActivityUtil.openSectionLink(getContext(), sectionLink, "layout");
                    }
                });
            }

            // Each button is inflated and added only when the item allows that action; adding to
            // buttons in like, comment, share order is also their left-to-right order in onLayout.
            if (primaryItem.getCanLike()) {
                likeButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                likeButton.setId(R.id.likeButton);
                addView(likeButton);
                buttons.add(likeButton);
                likeButton.setTag(primaryItem);
                likeButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialHelper.likeItem(AttributionServiceInfo.this.feedItem, activity, section, "layout");
                        // Refreshes right after liking so the icon and count color reflect the new
                        // like state.
                        updateActionState();
                    }
                });
            }

            if (primaryItem.getCanReply() && !socialCard) {
                commentButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                commentButton.setId(R.id.commentButton);
                addView(commentButton);
                buttons.add(commentButton);
                commentButton.setTag(feedItem);
                commentButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialHelper.openComments(primaryItem, section, activity, "layout_button");
                    }
                });
            }

            if (primaryItem.canShare(service)) {
                shareButton = (AttributionButtonWithText) View.inflate(activity, R.layout.attribution_button_with_text, null);
                shareButton.setId(R.id.shareButton);
                addView(shareButton);
                buttons.add(shareButton);
                shareButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialHelper.shareWithService(activity, section, feedItem, socialCard ? "social_card" : "layout");
                    }
                });
            }

            // Counts are filled only when reply or like is allowed; setNumber hides any zero
            // count.
            if (primaryItem.getCanReply() || primaryItem.getCanLike()) {
                CommentaryResult.Item commentary = primaryItem.getCommentary();
                updateCounts(commentary);
            }

            String plainText = primaryItem.getPlainText();
            // A caption needs: not hidden by the item, no original-author row, and non-empty plain
            // text. Social cards get effectively unlimited lines and text with section links;
            // others get the plain text.
            if (!feedItem.getHideCaptionInAttribution() && authorItem == null && plainText != null && plainText.length() > 0) {
                if (socialCard) {
                    captionText.setMaxLines(100000);
                    captionText.setText(FLTextUtil.getLinkedText(plainText, primaryItem.getSectionLinks(), section, feedItem.getFlintAd(), "sectionLink", inverted, null));
                } else {
                    captionText.setText(plainText);
                }

                captionText.setVisibility(VISIBLE);
            } else {
                captionText.setVisibility(GONE);
            }

            final CharSequence subtitle = ItemDisplayUtil.getMagazineLine(primaryItem, section, "sectionLink", ContextCompat.getColor(getContext(), R.color.link_blue), inverted, socialCard);
            if (TextUtils.isEmpty(subtitle)) {
                subtitleText.setVisibility(GONE);
            } else {
                subtitleText.setVisibility(VISIBLE);
                subtitleText.setText(subtitle);
            }

            // Resetting initialized forces updateActionState to bind all the buttons just created,
            // which it would otherwise skip when the cached state happens to match.
            initialized = false;
            updateActionState();

            // This check must follow updateActionState, which is what sets flipboardItem. In a
            // single-author section Flipboard items hide the avatar, and also the author name when
            // no caption is shown.
            if (section.singleAuthor && !socialCard && flipboardItem) {
                avatar.setVisibility(GONE);
                if (captionText.getVisibility() == GONE) {
                    authorText.setVisibility(GONE);
                }
            } else if (subtitleText.getText().toString().startsWith(authorText.getText().toString())) {
                authorText.setVisibility(View.GONE);
            }

            // The item's hide-avatar flag overrides every earlier choice.
            if (feedItem.getHideAvatar()) {
                avatar.setVisibility(GONE);
            }
        }
    }

    @Override
    public void setInverted(boolean inverted) {
        // Colors are only reworked when the flag changes; the background is set on every call.
        if (inverted != this.inverted) {
            this.inverted = inverted;
            updateActionState();
            captionText.updateLinkColors(inverted);
            subtitleText.updateLinkColors(inverted);
            reasonText.updateLinkColors(inverted);
            if (facePile != null) {
                facePile.setInverted(inverted);
            }
        }
        setBackgroundResource(inverted ? R.drawable.attribution_background_inverted : R.drawable.attribution_background);
    }

    @Override
    protected final void updateActionState() {
        // The base class styles the buttons first; hiding them afterwards with GONE also keeps
        // them out of onMeasure and onLayout.
        super.updateActionState();

        if (primaryItem != null) {
            if (primaryItem.isFlipboardItem()) {
                for (View button : buttons) {
                    button.setVisibility(View.GONE);
                }
                flipboardItem = true;
            }

            captionText.setTextColor(ContextCompat.getColor(getContext(), inverted ? R.color.text_inverted : R.color.text_black));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        // Avatar and service icon get fixed sizes first because the text column width is derived
        // from them.
        if (avatar.getVisibility() != GONE) {
            measureExactly(avatar);
        }

        if (serviceIcon.getVisibility() != GONE) {
            measureExactly(serviceIcon);
        }

        int totalHeight = 0;

        // Text column width: the full width minus avatar, service icon, four margins and two
        // spacings. Example: width 1000, avatar 80, icon 20, margin 10, spacing 5 gives 1000 - 80
        // - 20 - 40 - 10 = 850. A GONE avatar or icon still subtracts whatever width it was last
        // measured at.
        int availableTextWidth = width - avatar.getMeasuredWidth() - serviceIcon.getMeasuredWidth() - margin * 4 - spacing * 2;
        if (facePile != null && facePile.getVisibility() != GONE) {
            facePile.measure(MeasureSpec.makeMeasureSpec(availableTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            totalHeight += facePile.getMeasuredHeight();
        }

        if (authorText.getVisibility() != GONE) {
            authorText.measure(MeasureSpec.makeMeasureSpec(availableTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            totalHeight += authorText.getMeasuredHeight();
        }

        if (subtitleText.getVisibility() != GONE) {
            subtitleText.measure(MeasureSpec.makeMeasureSpec(availableTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            totalHeight += subtitleText.getMeasuredHeight();
        }

        if (captionText.getVisibility() != GONE) {
            // With both author and subtitle shown the caption sits below the avatar at the left
            // margin and gains a spacing gap; otherwise it sits beside the avatar and is narrowed
            // by the avatar and two more margins, matching onLayout.
            int captionAvailableWidth = width - margin * 2;
            if (authorText.getVisibility() == GONE || subtitleText.getVisibility() == GONE) {
                captionAvailableWidth -= avatar.getMeasuredWidth() + margin * 2;
            } else {
                totalHeight += spacing;
            }
            captionText.measure(MeasureSpec.makeMeasureSpec(captionAvailableWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            totalHeight += captionText.getMeasuredHeight();
        }

        if (authorBadge.getVisibility() != GONE && authorNameText.getVisibility() != GONE) {
            authorBadge.measure(MeasureSpec.makeMeasureSpec(availableTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            authorNameText.measure(MeasureSpec.makeMeasureSpec(availableTextWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            totalHeight += Math.max(authorNameText.getMeasuredHeight(), authorBadge.getMeasuredHeight());
        }

        // The author block is at least as tall as the avatar beside it.
        if (avatar.getVisibility() != GONE) {
            totalHeight = Math.max(avatar.getMeasuredHeight(), totalHeight);
        }

        if (reasonText.getVisibility() != GONE) {
            empty = totalHeight == 0;
            reasonText.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            // The reason line sits above everything else, so its height plus one margin gap is
            // added.
            totalHeight += reasonText.getMeasuredHeight() + margin;
        } else {
            empty = true;
        }

        int buttonHeight = 0;
        int buttonSize = getResources().getDimensionPixelSize(R.dimen.attribution_button_size);
        // Buttons get an exact fixed height and unconstrained width; since each height is the same
        // exact size, the last visible one gives the row height.
        for (View view : buttons) {
            if (view.getVisibility() != GONE) {
                view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                        MeasureSpec.makeMeasureSpec(buttonSize, MeasureSpec.EXACTLY));
                buttonHeight = view.getMeasuredHeight();
            }
        }
        totalHeight += buttonHeight;

        // Two margins pad the view when any author-line part is showing, otherwise one.
        if (authorText.getVisibility() == VISIBLE || subtitleText.getVisibility() == VISIBLE || avatar.getVisibility() != GONE) {
            totalHeight += margin * 2;
        } else {
            totalHeight += margin;
        }

        // The width is taken from the spec's size whatever its mode.
        setMeasuredDimension(width, totalHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int avatarLeft = margin;
        int avatarTop = margin;
        int avatarRight = avatarLeft + avatar.getMeasuredHeight();
        // A visible reason line sits at the top margin and pushes every later row down by its
        // height plus a margin.
        if (reasonText.getVisibility() != GONE) {
            reasonText.layout(avatarLeft, avatarTop, avatarLeft + reasonText.getMeasuredWidth(), avatarTop + reasonText.getMeasuredHeight());
            avatarTop += reasonText.getMeasuredHeight() + margin;
        }

        if (avatar.getVisibility() != GONE) {
            avatar.layout(avatarLeft, avatarTop, avatarRight, avatarTop + avatar.getMeasuredWidth());
        }

        // The face pile takes the avatar's place at the left margin.
        if (facePile != null && facePile.getVisibility() != GONE) {
            int facePileLeft = margin;
            facePile.layout(facePileLeft, avatarTop, facePileLeft + facePile.getMeasuredWidth(), avatarTop + facePile.getMeasuredHeight());
        }

        boolean buttonsMissing = true;
        for (View view : buttons) {
            if (view.getVisibility() != GONE) {
                buttonsMissing = false;
                break;
            }
        }

        // With no buttons and no caption, center the author lines vertically against the avatar
        if (buttonsMissing && avatar.getVisibility() != GONE &&
                (authorText.getVisibility() == GONE || subtitleText.getVisibility() == GONE)
                && captionText.getVisibility() == GONE && authorBadge.getVisibility() == GONE) {
            // Example: avatar 80, author 30 and subtitle 20 tall move the text down by 40 - 15 -
            // 10 = 15 pixels.
            avatarTop += avatar.getMeasuredHeight() / 2 - authorText.getMeasuredHeight() / 2 - subtitleText.getMeasuredHeight() / 2;
        }

        // The text column starts one margin right of the avatar, or at the left margin when the
        // avatar is GONE.
        int authorLeft = avatar.getVisibility() != GONE ? avatarRight + margin : margin;
        int authorRight = authorLeft + authorText.getMeasuredWidth();
        int authorBottom = avatarTop + authorText.getMeasuredHeight();
        authorText.layout(authorLeft, avatarTop, authorRight, authorBottom);

        int rightX = authorRight + spacing;
        if (serviceIcon.getVisibility() != GONE) {
            rightX += serviceIcon.getMeasuredWidth();
        } else {
            rightX = authorRight;
        }
        // The service icon sits spacing pixels right of the author text, centered on its line.
        // Example: author 30 tall and icon 20 tall give an offset of 5.
        int iconTopOffset = (authorText.getMeasuredHeight() - serviceIcon.getMeasuredHeight()) / 2;
        serviceIcon.layout(authorRight + spacing, avatarTop + iconTopOffset, rightX, avatarTop + iconTopOffset + serviceIcon.getMeasuredHeight());

        int currentBottom = authorBottom;
        // The subtitle goes directly below the author line, and currentBottom tracks the lowest
        // row placed so far.
        if (subtitleText.getVisibility() != GONE) {
            currentBottom += subtitleText.getMeasuredHeight();
            subtitleText.layout(authorLeft, authorBottom, authorLeft + subtitleText.getMeasuredWidth(), currentBottom);
        }

        if (captionText.getVisibility() != GONE) {
            int captionLeft = authorLeft;
            int captionBottom;

            // Matching onMeasure, a caption beside the avatar starts right below the text;
            // otherwise it starts at the left margin below the lower of the avatar's bottom plus
            // spacing and the text, using the avatar position just laid out.
            if (authorText.getVisibility() == GONE || subtitleText.getVisibility() == GONE) {
                captionBottom = currentBottom;
            } else {
                captionBottom = Math.max(avatar.getBottom() + spacing, currentBottom);
                captionLeft = margin;
            }

            currentBottom = captionBottom + captionText.getMeasuredHeight();
            captionText.layout(captionLeft, captionBottom, captionLeft + captionText.getMeasuredWidth(), currentBottom);
        }

        // The original-author row goes below the caption, and its height moves currentBottom down.
        if (authorBadge.getVisibility() != GONE && authorNameText.getVisibility() != GONE) {
            currentBottom += layoutRow(authorLeft, currentBottom, authorViews);
        }

        // The button row comes last, a spacing gap below everything else; its returned height is
        // not needed.
        layoutRow(authorLeft, currentBottom + spacing, buttons);
    }
}
