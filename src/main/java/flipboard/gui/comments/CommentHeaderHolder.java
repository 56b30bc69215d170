/*
 * Fills a comment-list header row with a feed item's author avatar, title, caption and social
 * stats line, and sets the like toggle. bindItem takes the counts from the item's commentary,
 * while bindCommentary takes the item and counts from a CommentaryObject's result. The bound item
 * is kept so refreshStats can later redraw the stats on the main thread.
 */
package flipboard.gui.comments;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.CommentaryResult;
import flipboard.model.FeedItem;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FLTextUtil;
import flipboard.util.Load;
import flipboard.util.TimeUtil;

public class CommentHeaderHolder extends RecyclerView.ViewHolder {
	String separator;
	FLMediaView avatarView;
	TextView title;
	TextView caption;
	FLTextView socialStats;
	FLChameleonToggleButton likeToggle;

	OnLikeToggle likeListener;
	FlipboardActivity activity;

	public CommentHeaderHolder(OnLikeToggle listener, View itemView) {
		super(itemView);
		likeListener = listener;
		// ButterKnife.bind runs in the constructor, before any bind method reads the view fields.
		ButterKnife.bind(this, itemView);
		// The cast requires the view's context to resolve to a FlipboardActivity; any other
		// activity throws ClassCastException.
		activity = (FlipboardActivity) AndroidUtil.getActivity(itemView.getContext());
	}

	private FeedItem item;

	public final void bindItem(FeedItem item) {
		this.item = item;
		loadAvatar(item);
		setTitle(item);
		setCaption(item);
		// Requires the item's commentary to be non-null, since all three counts are read from it.
		setSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);
		likeToggle.setChecked(item.isLiked());
	}

	public final void bindCommentary(CommentaryObject o) {
		// A null object or a missing result leaves the previous binding on screen.
		if (o != null) {
			CommentaryResult.Item result = o.getCommentaryResultItem();
			if (result != null) {
				item = result.item;
				loadAvatar(item);
				setTitle(item);
				setCaption(item);
				setSocialStats(item, result.likeCount, result.shareCount, result.commentCount);
			}
		}
	}

	private void loadAvatar(FeedItem item) {
		// The initials drawable is built on every bind, so it is also shown while a remote avatar
		// is loading.
		Drawable placeholder = ItemDisplayUtil.createInitialsDrawable(activity, item.getAuthorDisplayName(), 40);
		// Without an author image or a usable URL, only the initials placeholder is shown.
		if (item.getAuthorImage() == null || item.getAuthorImage().getSmallestAvailableUrl() == null) {
			avatarView.setDrawable(placeholder);
		} else {
			Load.from(activity).load(item.getAuthorImage().getSmallestAvailableUrl()).circleCrop().placeholder(placeholder).into(avatarView);
		}
	}

	private void setTitle(FeedItem item) {
		title.setText(ItemDisplayUtil.getSocialCardTitle(activity, item));
		// LinkMovementMethod lets clickable spans in the title respond to taps.
		title.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private void setCaption(FeedItem item) {
		// A null item or empty text hides the caption with GONE, so it takes no space.
		if (item != null && !TextUtils.isEmpty(item.getText())) {
			caption.setVisibility(View.VISIBLE);
			caption.setText(FLTextUtil.formatSectionLinks(item.getText(), item.getSectionLinks(), null, null, "socialCard"));
		} else {
			caption.setVisibility(View.GONE);
		}
	}

	final void setSocialStats(FeedItem item, int likeCount, int shareCount, int commentCount) {
		if (item == null) {
			socialStats.setVisibility(View.GONE);
		} else {
			socialStats.setVisibility(View.VISIBLE);

			SpannableStringBuilder stats = new SpannableStringBuilder();
			// The creation time is multiplied by 1000 to convert seconds to milliseconds, and the
			// long literal makes the product a long. For example, 1,500,000,000 becomes
			// 1,500,000,000,000.
			if (item.getDateCreated() > 0) {
				stats.append(TimeUtil.formatTime(itemView.getContext(), item.getDateCreated() * 1000L, true));
			}
			// Each nonzero count is appended after the separator and zero counts are skipped. For
			// example, 3 likes, 0 shares and 1 comment give the time, separator, like text,
			// separator, comment text.
			if (likeCount > 0) {
				stats.append(separator);
				stats.append(ItemDisplayUtil.getPluralText(activity.getResources(), likeCount, R.string.like_count_singular, R.string.like_count_plural));
			}
			if (shareCount > 0) {
				stats.append(separator);
				stats.append(ItemDisplayUtil.getPluralText(activity.getResources(), shareCount, R.string.reflip_count_singular, R.string.reflip_count_plural));
			}
			if (commentCount > 0) {
				stats.append(separator);
				stats.append(ItemDisplayUtil.getPluralText(activity.getResources(), commentCount, R.string.comment_count_singular, R.string.comment_count_plural));
			}
			socialStats.setText(stats);
			likeToggle.setChecked(item.isLiked());
		}
	}

	/**
	 * Rereads the counts from the bound item's commentary and redraws the stats on the main
	 * thread, so an item must have been bound before this is called.
	 */
	public final void refreshStats() {
		FlipboardManager manager = FlipboardManager.instance;
		FlipboardManager.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				setSocialStats(item, item.getCommentary().likeCount, item.getCommentary().shareCount, item.getCommentary().commentCount);
			}
		});

	}

	public interface OnLikeToggle {
		void onLikeToggled(FlipboardActivity activity);
	}
}
