/*
 * Renders the prompt row where the signed-in user comments or replies, showing their avatar and a
 * label chosen by row position and social service. The constructor loads the avatar once from the
 * account. bind picks the label text and wires a click that points the shared mention edit text at
 * the item, focuses it and raises the soft keyboard. ReplyToThreadButtonObject carries the item,
 * index and author-name flag that bind needs.
 */
package flipboard.gui.comments.viewholders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.Commentary;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Format;

public class ReplyToThreadButtonHolder extends RecyclerView.ViewHolder {
    private final Account account;

    FLMediaView avatarView;
    FLTextView labelView;

    int avatarSize;

    public ReplyToThreadButtonHolder(Context context, View itemView) {
        super(itemView);
        // Looked up once per holder; when the account is null, the else branch loads an avatar
        // with no name or icon.
        account = FlipboardManager.INSTANCE.getUser().getAccount("flipboard");
        ButterKnife.bind(this, itemView);
        if (account != null) {
            ItemDisplayUtil.loadAvatar(context, account.userService.screenname, account.getIcon(), avatarView, avatarSize, 0);
        } else {
            ItemDisplayUtil.loadAvatar(context, null, null, avatarView, avatarSize, 0);
        }
    }

    /**
     * An index of 0 means the top-level prompt: a twitter item gets a label naming the service,
     * and any other item gets the plain add-comment text. For other indices the label names the
     * item's author, unless placeAuthorNameLast is set, item is null or the author name is empty.
     */
    public final void bind(final FeedItem item, final FLMentionEditText editText, int index, boolean placeAuthorNameLast) {
        if (index == 0) {
            String socialServiceName = item.socialServiceName();
            if (socialServiceName != null && socialServiceName.equals("twitter")) {
                // Capitalizes the service name for display, so twitter becomes Twitter.
                String socialServiceName2 = socialServiceName.substring(0, 1).toUpperCase() +
                        socialServiceName.substring(1).toLowerCase();
                labelView.setText(Format.format(itemView.getContext().getString(R.string.comment_on_method), socialServiceName2));
            } else {
                labelView.setText(R.string.add_comment);
            }
        } else {
            if (placeAuthorNameLast || item == null || TextUtils.isEmpty(item.getAuthorDisplayName())) {
                labelView.setText(R.string.reply_to_comment);
            } else {
                labelView.setText(Format.format(itemView.getContext().getString(R.string.comment_on_flipped_by_method), item.getAuthorDisplayName()));

            }
        }
        // Replaced on every bind, so a recycled view always replies to the item it currently
        // shows.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText.setItemReplyingTo(item);
                editText.requestFocus();
                ((InputMethodManager) itemView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    public static class ReplyToThreadButtonObject implements CommentaryObject {
        public FeedItem item;
        public int index;
        public boolean suppressAuthorName;

        public ReplyToThreadButtonObject(FeedItem item, int index, boolean suppressAuthorName) {
            this.item = item;
            this.index = index;
            this.suppressAuthorName = suppressAuthorName;
        }

        @Override
        public int getCommentaryType() {
            return 5;
        }

        @Override
        public CommentaryResult.Item getCommentaryResultItem() {
            return null;
        }

        @Override
        public Commentary getComment() {
            return null;
        }
    }
}
