/*
 * Fills a tablet social bar for one feed item. bindItem writes a reposter row, author row, post
 * preview, timestamp line and comment/like summary into the given view, using the public fields
 * containerItem, sourceItem, commentaryItem, serviceConfig and section, which must be set first.
 * Commentary changes re-run bindItem on this view, and detaching removes this view as observer of
 * the commentary and source items. setToolbarVisible switches draw between the normal content and
 * the toolbar alone. A click on either row opens the comments for containerItem.
 */
package flipboard.gui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.HttpUtil;
import flipboard.toolbox.JavaUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.SocialHelper;
import flipboard.util.TimeUtil;

public class SocialBarTablet extends LinearLayout implements View.OnClickListener, FeedItem.CommentaryChangedObserver {
    public FeedItem containerItem;
    public FeedItem commentaryItem;
    public FeedItem sourceItem;
    public ConfigService serviceConfig;
    public Section section;
    public FLToolbar toolbar;
    public boolean toolbarVisible;

    public SocialBarTablet(Context context) {
        super(context);
    }

    public SocialBarTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressLint("NewApi")
    public SocialBarTablet(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Lookups go through the passed view, so the caller can bind a separate layout root;
     * onCommentaryChanged passes this.
     */
    public final void bindItem(View view) {
        FeedItem containerSourceItem = containerItem.getPrimaryItem();
        // The reposter row appears only when the primary item differs from its original and comes
        // from the flipboard service. It shows the reposter's avatar (or a fallback drawable),
        // name, service icon and magazine title; otherwise the row's visibility is left as it was.
        if (containerSourceItem != containerSourceItem.findOriginal() && containerSourceItem.getService().equals("flipboard")) {
            View fromRow = view.findViewById(R.id.social_bar_tablet_reposted_row);
            AndroidUtil.setVisibility(fromRow, VISIBLE);
            FLMediaView avatar = (FLMediaView) fromRow.findViewById(R.id.attribution_author_image);
            FLTextView authorName = (FLTextView) fromRow.findViewById(R.id.attribution_author_name);
            FLMediaView sourceService = (FLMediaView) fromRow.findViewById(R.id.attribution_source_service_image);
            FLTextView serviceName = (FLTextView) fromRow.findViewById(R.id.attribution_source_service_name);

            if (containerSourceItem.getAuthorImage() == null || containerSourceItem.getAuthorImage().getImage() == null) {
                avatar.setBitmap(R.drawable.profile_fallback_black);
            } else {
                Load.createLoader(avatar.getContext()).load(containerSourceItem.getAuthorImage().getImage()).into(avatar);
            }

            authorName.setText(containerSourceItem.getAuthorDisplayName());

            ConfigService service = FlipboardManager.INSTANCE.getConfigService(containerSourceItem.getService());
            if (service != null && service.icon16URL != null) {
                Load.createLoader(sourceService.getContext()).load(service.icon16URL).into(sourceService);
            }

            FeedSectionLink authorSectionLink = containerSourceItem.getMagazineSectionLink();
            // The magazine title fills the service name text only when a section link with a title
            // exists.
            if (authorSectionLink != null && authorSectionLink.title != null) {
                serviceName.setText(authorSectionLink.title);
            }

            fromRow.setTag(containerSourceItem);
            fromRow.setOnClickListener(this);
        }

        // The author row always describes the original item, even for reposts.
        FeedItem original = containerItem.getPrimaryItem().findOriginal();
        View authorRow = view.findViewById(R.id.social_bar_tablet_authored_row);
        authorRow.setTag(original);
        authorRow.setOnClickListener(this);

        FLMediaView imageView = (FLMediaView) authorRow.findViewById(R.id.attribution_author_image);

        // A social-context item shows the original author's avatar and name plus the service icon;
        // otherwise the author section link supplies the image and name.
        boolean aggregatedItem = containerItem.hasSocialContext();
        String fromText = original.getAuthorDisplayName();
        if (!aggregatedItem) {
            FeedSectionLink link = containerItem.getAuthorSectionLink();
            if (link != null && link.image != null && link.image.getImage() != null) {
                AndroidUtil.setVisibility(imageView, VISIBLE);
                Load.createLoader(getContext()).load(link.image.getImage()).into(imageView);
            } else {
                AndroidUtil.setVisibility(imageView, GONE);
            }

            // Name fallback order without a social context: link title, then the source host name,
            // then the domain of the source URL, then the original author's display name set
            // above. A non-null link with a null title leaves fromText null, and the text view is
            // then not updated.
            if (link != null) {
                fromText = link.title;
            } else {
                if (sourceItem.getHostDisplayName() != null) {
                    fromText = sourceItem.getHostDisplayName();
                } else if (sourceItem.getSourceURL() != null) {
                    fromText = HttpUtil.getDomain(sourceItem.getSourceURL());
                }
            }
        } else {
            if (original.getAuthorImage() == null || original.getAuthorImage().getImage() == null) {
                imageView.setBitmap(R.drawable.profile_fallback_black);
            } else {
                Load.createLoader(getContext()).load(original.getAuthorImage().getImage()).into(imageView);
            }
        }

        if (fromText != null) {
            FLTextIntf authorNameText = (FLTextIntf) view.findViewById(R.id.social_bar_tablet_authored_row_from_text);
            authorNameText.setText(fromText);
        }

        FLMediaView serviceIconView = (FLMediaView) view.findViewById(R.id.social_bar_tablet_authored_row_service_view);
        // The service icon shows only for social-context items whose service config has a 16px
        // icon URL.
        if (aggregatedItem) {
            AndroidUtil.setVisibility(serviceIconView, VISIBLE);
            if (serviceConfig != null && serviceConfig.icon16URL != null) {
                Load.createLoader(getContext()).load(serviceConfig.icon16URL).into(serviceIconView);
            } else {
                AndroidUtil.setVisibility(serviceIconView, GONE);
            }
        } else {
            AndroidUtil.setVisibility(serviceIconView, GONE);
        }

        // post preview
        TextView test = (TextView) view.findViewById(R.id.social_bar_tablet_post_text);
        String postText = null;
        // Only the first inline item is considered, and only if it has an audio URL.
        FeedItem inlineAudio = (containerItem.getInlineItems() != null &&
                containerItem.getInlineItems().size() > 0 &&
                containerItem.getInlineItems().get(0).getAudioURL() != null) ? containerItem.getInlineItems().get(0) : null;
        // Preview text priority: the container's own audio description, then the inline audio's
        // description, then the original's plain text.
        if (containerItem.isAudio()) {
            postText = containerItem.getDescription();
        } else if (inlineAudio != null && inlineAudio.isAudio()) {
            postText = inlineAudio.getDescription();
        } else {
            postText = original.getPlainText();
        }

        if (postText != null && postText.length() > 0) {
            // Long posts are shortened with a limit of 1000 before section links are turned into
            // tappable text.
            postText = JavaUtil.ellipsize(postText, 1000);
            if (containerItem.getSectionLinks() != null && containerItem.getSectionLinks().size() > 0) {
                test.setText(FLTextUtil.buildLinkedText(postText, containerItem.getSectionLinks(), section, containerItem.getFlintAd(), "sectionLink"));
            } else {
                test.setText(postText);
            }
        } else {
            test.setVisibility(GONE);
        }


        // dates
        StringBuilder rightSideBottomInfo = new StringBuilder();
        // Creation time is multiplied by 1000L to get milliseconds for the formatter. The long
        // literal keeps the product in long arithmetic, since seconds near 1.7e9 times 1000 exceed
        // the int range.
        rightSideBottomInfo.append(TimeUtil.formatSmartTimestamp(getContext(), original.getDateCreated() * 1000L));
        // Visibility text is appended after a separator string from resources, and only when
        // present.
        if (containerItem.getVisibilityDisplayName() != null) {
            rightSideBottomInfo.append(getResources().getString(R.string.visibility_append_text));
            rightSideBottomInfo.append(containerItem.getVisibilityDisplayName());
        }
        ((FLTextIntf) view.findViewById(R.id.social_bar_tablet_bottom_right_info)).setText(rightSideBottomInfo.toString());

        // likes and comments count
        FLTextIntf commentsText = (FLTextIntf) view.findViewById(R.id.social_bar_tablet_comments_text);
        FLChameleonImageView likeButton = (FLChameleonImageView) view.findViewById(R.id.social_bar_tablet_like_button);
        // The summary comes from commentaryItem. An empty result hides both the count and the like
        // button and clears the text.
        String socialText = SocialFormatter.formatSocialText(getContext(), commentaryItem);
        if (TextUtils.isEmpty(socialText)) {
            commentsText.setVisibility(GONE);
            likeButton.setVisibility(GONE);
            commentsText.setText(null);
        } else {
            commentsText.setText(socialText);
            commentsText.setVisibility(VISIBLE);
            // The like button is styled and shown only when a service config exists to pick its
            // icon.
            if (serviceConfig != null) {
                likeButton.setImageResource(FlipboardUtil.getLikeIconDefaultRes(serviceConfig));
                FlipboardUtil.styleChameleonImageView(likeButton, false, false);
                likeButton.setVisibility(VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Ignores which row was clicked and always opens comments for containerItem; the cast
        // requires the view to live in a FlipboardActivity.
        SocialHelper.openComments(containerItem, section, (FlipboardActivity) getContext(), "detail_button");
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        // Rebinds with this as the root, so a change in commentary refreshes the counts and
        // preview.
        bindItem(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (commentaryItem != null) {
            commentaryItem.removeObserver(this);
        }
        if (sourceItem != null) {
            sourceItem.removeObserver(this);
        }
        super.onDetachedFromWindow();
    }

    public final void setToolbarVisible(boolean visible) {
        // Redraws only on an actual change.
        if (toolbarVisible != visible) {
            toolbarVisible = visible;
            invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // With the toolbar visible, only the toolbar is drawn, translated to its own position, and
        // this view's own content and children are skipped. save and restore undo the translation.
        // toolbar must be set before this is enabled.
        if (toolbarVisible) {
            canvas.save();
            canvas.translate(toolbar.getLeft(), toolbar.getTop());
            toolbar.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }
}
