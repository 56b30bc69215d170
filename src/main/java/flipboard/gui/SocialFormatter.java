package flipboard.gui;

import android.content.Context;

import flipboard.app.R;
import flipboard.model.CommentaryResult;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;

import java.util.List;

/**
 * Builds the user-facing texts of social actions (like, share) and of social attributions.
 */
public class SocialFormatter {

    private final Context context;

    public SocialFormatter(Context context) {
        this.context = context;
    }

    /**
     * Joins the names of the people who shared something: "A", "A and B", or "A, B and 3 others".
     *
     * @param names the names to show
     * @param total how many sharers there are in all, at least {@code names.size()}
     */
    public String formatSharerNames(List<String> names, int total) {
        if (names == null || names.isEmpty()) {
            return "";
        }
        int others = total - names.size();
        StringBuilder shown = new StringBuilder();
        int last = others > 0 ? names.size() : names.size() - 1;
        for (int i = 0; i < last; i++) {
            if (i > 0) {
                shown.append(", ");
            }
            shown.append(names.get(i));
        }
        if (others > 0) {
            return context.getString(R.string.sharer_names_and_others_format, shown.toString(), others);
        } else if (names.size() == 1) {
            return names.get(0);
        } else {
            return context.getString(R.string.sharer_names_and_format, shown.toString(), names.get(names.size() - 1));
        }
    }

    /** The name of whoever shared or wrote the item, or null. */
    public static String getAttribution(FeedItem item) {
        if (item == null) {
            return null;
        }
        String name = item.getAuthorDisplayName();
        return name == null || name.trim().isEmpty() ? null : name;
    }

    /** "3 likes · 2 comments" for the item, or null when it has neither. */
    public static String formatSocialText(Context context, FeedItem item) {
        if (item == null) {
            return null;
        }
        CommentaryResult.Item commentary = item.getCommentary();
        StringBuilder text = new StringBuilder();
        if (commentary.likeCount > 0) {
            text.append(context.getResources().getQuantityString(R.plurals.social_likes_count, commentary.likeCount, commentary.likeCount));
        }
        if (commentary.commentCount > 0) {
            if (text.length() > 0) {
                text.append(" \u00b7 ");
            }
            text.append(context.getResources().getQuantityString(R.plurals.social_comments_count, commentary.commentCount, commentary.commentCount));
        }
        return text.length() == 0 ? null : text.toString();
    }

    /** The name of the like action of the service, e.g. "like". */
    public static String getLikeTitle(Context context, ConfigService service) {
        return context.getString(R.string.like);
    }

    /** Asks the user to log in to the service to like an item. */
    public static String getLikeLoginMessage(Context context, ConfigService service) {
        return context.getString(R.string.like_login_message_format, service.getName());
    }

    /** Asks the user to log in to the service to share an item. */
    public static String getShareLoginMessage(Context context, ConfigService service) {
        return context.getString(R.string.share_login_message_format, service.getName());
    }

    /** Tells that liking (or unliking) an item on the service failed. */
    public static String getLikeFailedMessage(Context context, ConfigService service, boolean isNewLike) {
        return context.getString(isNewLike ? R.string.like_failed_message_format : R.string.unlike_failed_message_format, service.getName());
    }

    /** Tells that sharing an item on the service failed. */
    public static String getShareFailureMessage(Context context, ConfigService service) {
        return context.getString(R.string.share_failed_message_format, service.getName());
    }

    /** Confirms that the item is now liked, or no longer liked. */
    public static String getLikeToastText(Context context, ConfigService service, boolean liked) {
        if (liked) {
            String serviceTitle = service != null ? service.pastTenseLikeAlertTitle() : null;
            return serviceTitle != null ? serviceTitle : context.getString(R.string.liked_on_flipboard);
        }
        return context.getString(R.string.unliked_on_flipboard);
    }

    /** Tells that changing the item to {@code liked} failed. */
    public static String getLikeErrorText(Context context, ConfigService service, boolean liked) {
        return getLikeFailedMessage(context, service, liked);
    }
}
