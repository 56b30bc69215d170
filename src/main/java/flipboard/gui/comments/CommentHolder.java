/*
 * Binds one comment into a RecyclerView row, showing the author avatar and name, the body with
 * section links, the age, an optional service icon, dimming for hidden comments, vote toggles and
 * a clickable line of actions. `bindComment` fills every view from a `CommentaryObject` and
 * records the comment and context that later click handlers read. The reply and response links are
 * spans that look up `mentionEditText` and `actionClickListener` only when tapped, so those
 * setters may be called before or after binding. Taps on the avatar or name open the author's
 * section.
 */
package flipboard.gui.comments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindString;
import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.app.R;
import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.Commentary;
import flipboard.model.SearchResultItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

public class CommentHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.comment_avatar) ImageView avatarView;
    @BindView(R.id.comment_username) TextView usernameView;
    @BindView(R.id.comment_body) TextView bodyView;
    @BindView(R.id.comment_actions) TextView actionsView;
    @BindView(R.id.comment_timestamp) TextView timestampView;
    @BindView(R.id.comment_response_header) FLTextView responseHeaderView;
    @BindView(R.id.comment_action_upvote) FLChameleonToggleButton upvoteToggle;
    @BindView(R.id.comment_action_downvote) FLChameleonToggleButton downvoteToggle;
    @BindView(R.id.comment_service_icon) FLMediaView serviceIconView;
    @BindColor(R.color.text_dark) int defaultTextColor;
    @BindColor(R.color.items_selected) int selectedTextColor;
    @BindColor(R.color.comment_highlight) int highlightColor;
    @BindDimen(R.dimen.content_drawer_avatar_size) int avatarSize;
    @BindString(R.string.comments_reply_action) String replyText;
    @BindString(R.string.separator_commas) String separator;
    @BindString(R.string.toc_comment) String responseText;
    @BindString(R.string.toc_reshare_upvote) String upvoteText;
    @BindString(R.string.toc_reshare_downvote) String downvoteText;
    /**
     * Set by each `bindComment` call and null when the commentary holds no comment;
     * `openAuthorSection` checks it before use.
     */
    Commentary comment;
    /**
     * Captured in `bindComment` and read by the action spans to resolve their text color when they
     * draw.
     */
    Context context;
    FLMentionEditText mentionEditText;
    /**
     * Read at click time, so a listener set after binding still receives taps on the response
     * link.
     */
    View.OnClickListener actionClickListener;
    final OnVoteListener voteListener;

    public interface OnVoteListener {
        void onVote(Commentary comment, Commentary.CommentVote vote, String usageAction);
    }

    public CommentHolder(OnVoteListener voteListener, View itemView) {
        super(itemView);
        this.voteListener = voteListener;
        // Fills every annotated view, color, dimension and string field, so it must run before
        // `bindComment` touches them.
        ButterKnife.bind(this, itemView);
    }

    @OnClick({R.id.comment_avatar, R.id.comment_username})
    public void openAuthorSection() {
        if (comment != null && comment.findAuthorSectionLink() != null) {
            ActivityUtil.openSectionLink(itemView.getContext(), comment.findAuthorSectionLink(), "social_card");
        }
    }

    public void bindComment(CommentaryObject commentary) {
        comment = commentary.getComment();
        // With no comment, no view is updated and `comment` stays null, so author taps do nothing.
        if (comment == null) {
            return;
        }

        context = itemView.getContext();
        usernameView.setText(comment.authorDisplayName);

        // The initials drawable is shown directly when there is no image URL and serves as the
        // placeholder while a URL loads.
        Drawable avatarDrawable = ItemDisplayUtil.createInitialsDrawable(context, comment.authorDisplayName, avatarSize);

        // Clears the avatar first so a reused row does not keep showing the previous author's
        // image.
        avatarView.setImageDrawable(null);

        if (comment.authorImage == null || TextUtils.isEmpty(comment.authorImage.getImage())) {
            avatarView.setImageDrawable(avatarDrawable);
        } else {
            String imageURL = comment.authorImage.getImage();
            Load.createLoader(context)
                    .circleCrop()
                    .load(imageURL)
                    .placeholder(avatarDrawable)
                    .into(avatarView);
        }

        CharSequence body = FLTextUtil.buildSectionLinkText(comment.text, comment.sectionLinks, null, null, "sectionLink", Color.BLACK, null);
        bodyView.setText(body);

        boolean canSendActions = comment.canDelete || comment.canReport() || comment.canBlock();
        // Long-press is enabled only when at least one of delete, report or block is allowed.
        itemView.setLongClickable(canSendActions);

        // `dateCreated` is in seconds and is scaled to milliseconds, for example 1,500,000,000
        // becomes 1,500,000,000,000. The `L` suffix makes the product a long, so it cannot
        // overflow an int.
        CharSequence timestamp = TimeUtil.formatTimeAgo(context, comment.dateCreated * 1000L, true);
        timestampView.setText(timestamp);

        // No icon is shown when the service is null or is "flipboard", and in that case no icon
        // load is started.
        boolean hasServiceIcon = comment.service != null && !"flipboard".equals(comment.service);
        if (hasServiceIcon) {
            String icon = FlipboardManager.instance.getConfigService(comment.service).getIcon();
            Load.createLoader(context).load(icon).into(serviceIconView);
        }
        serviceIconView.setVisibility(hasServiceIcon ? View.VISIBLE : View.GONE);

        actionsView.setText(buildActionsText());
        // Lets the clickable spans in this view receive taps. The vote step below replaces the
        // text with the same actions plus an optional vote label.
        FLTextUtil.enableLinkClicks(actionsView);

        boolean isHidden = comment.hidden;
        // Hidden comments dim the avatar, age, name and body to 40% opacity. The actions and
        // toggles stay fully opaque.
        avatarView.setAlpha(isHidden ? 0.4f : 1f);
        timestampView.setAlpha(isHidden ? 0.4f : 1f);
        usernameView.setAlpha(isHidden ? 0.4f : 1f);
        bodyView.setAlpha(isHidden ? 0.4f : 1f);

        // At most one toggle ends up checked, and a NONE vote leaves both unchecked.
        Commentary.CommentVote vote = comment.getCommentVoteState();
        upvoteToggle.setChecked(vote == Commentary.CommentVote.UP);
        downvoteToggle.setChecked(vote == Commentary.CommentVote.DOWN);
        actionsView.setText(buildVoteText(vote));

        // Responses show a header instead of the vote toggles
        responseHeaderView.setVisibility(comment.isResponse ? View.VISIBLE : View.GONE);
        upvoteToggle.setVisibility(comment.isResponse ? View.GONE : View.VISIBLE);
        downvoteToggle.setVisibility(comment.isResponse ? View.GONE : View.VISIBLE);
    }

    public void setActionClickListener(View.OnClickListener listener) {
        actionClickListener = listener;
    }

    public void setMentionEditText(FLMentionEditText editText) {
        mentionEditText = editText;
    }

    /**
     * Builds a fresh builder on each call. A non-response gives the reply link, the separator and
     * then the response link, while a response gives only the response link.
     */
    private SpannableStringBuilder buildActionsText() {
        SpannableStringBuilder actions = new SpannableStringBuilder();

        if (!comment.isResponse) {
            actions = FLTextUtil.appendClickable(actions, replyText, new ClickableSpan() {
                @Override
                public void onClick(final View widget) {
                    // Without an attached edit box the reply tap does nothing. Otherwise it clears
                    // the box, targets this comment's item, and pre-fills a mention of the author
                    // when an author section link exists.
                    if (mentionEditText != null) {
                        mentionEditText.reset();
                        mentionEditText.setItemReplyingTo(comment.resultItem.item);
                        if (comment.findAuthorSectionLink() != null) {
                            String userID = comment.findAuthorSectionLink().userID;
                            String authorDisplayName = comment.authorDisplayName;
                            SearchResultItem mentionItem = new SearchResultItem();
                            mentionItem.searchTerm = authorDisplayName;
                            mentionItem.title = authorDisplayName;
                            mentionItem.userid = userID;
                            mentionEditText.addMention(mentionItem, authorDisplayName);
                        }
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Draws the link in the medium text color with no underline, instead of the
                    // default link style.
                    ds.setUnderlineText(false);
                    ds.setColor(ContextCompat.getColor(context, R.color.text_medium));
                }
            });
            actions.append(separator);
        }

        actions = FLTextUtil.appendClickable(actions, responseText, new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (actionClickListener != null) {
                    actionClickListener.onClick(widget);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(context, R.color.text_medium));
            }
        });

        return actions;
    }

    /**
     * Starts from a fresh actions line and, unless the vote is NONE, appends the separator and
     * then the bold upvote or downvote label, so an UP vote ends with the bold upvote text.
     */
    SpannableStringBuilder buildVoteText(Commentary.CommentVote vote) {
        SpannableStringBuilder actions = buildActionsText();

        if (vote != Commentary.CommentVote.NONE) {
            actions.append(separator);
            String voteString = vote == Commentary.CommentVote.UP ? upvoteText : downvoteText;
            actions = FLTextUtil.appendTypeface(actions, voteString, FlipboardManager.instance.getBoldTypeface());
        }

        return actions;
    }

}
