/*
 * Wraps a commentary response as a list of Items. Each Item holds social counters, page keys for
 * fetching more likes, comments or shares, and the Commentary entries themselves. The mutating
 * methods on Item change the commentary list and the matching counter together so both stay in
 * step. They need a non-null commentary list, which make() provides. withActivity merges one
 * item's entries into another, and the type-keyed getters map the TYPE_ strings to counts and page
 * keys.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.model.flapresponse.CommentaryStats;
import flipboard.service.Account;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CommentaryResult extends FlapObjectResult {
    public List<Item> items;

    /** Possible comment types. */
    public enum CommentType {
        /**
         * A conversation ("comment" type) at the top of a social card.
         */
        SOCIAL_CARD_COMMENT,

        /**
         * Represents a top-level conversation at the bottom of a magazine.
         */
        MAGAZINE_CONVERSATION_THREAD,

        /**
         * Represents a comment within a conversation at the bottom of a magazine.
         */
        MAGAZINE_CONVERSATION_THREAD_COMMENT,
    }

    /**
     * Source-only marker for String parameters meant to be one of TYPE_LIKE, TYPE_COMMENT or
     * TYPE_SHARE; nothing enforces it at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface SocialMetricType {}
    public static final String TYPE_LIKE = "likes";
    public static final String TYPE_COMMENT = "comments";
    public static final String TYPE_SHARE = "shares";

    /**
     * Only the first item's profileMetrics are read, and the result is null when there are no
     * items.
     */
    public List<Metric> getProfileMetrics() {
        if (items != null && !items.isEmpty()) {
            return items.get(0).profileMetrics;
        }
        return null;
    }

    public static class Item extends JsonSerializable implements CommentaryObject {
        public String id;
        public List<String> metrics;
        public List<Commentary> commentary; // commentary mentioned in the context of this endpoint's parent
        public int likeCount; // how many likes (not necessarily captured in commentary)
        public int shareCount; // how many shares (not necessarily captured in commentary)
        public int genericCount; // the value for the genericSocial key
        public int commentCount; // how many comments (should match count of commentary having "type":"comment"
        public String likesPageKey; // pageKey for retrieving more likes
        public String commentsPageKey; // pageKey for retrieving more comments
        public String sharesPageKey; // pageKey for retrieving more shares
        public long ttl;
        public FeedItem item;
        public CommentaryStats global;
        public int subscribersCount;
        public int authorFollowerCount;
        public List<FeedItem> inReplyToChain; // reply chain to the given item
        public List<Metric> profileMetrics; // profileMetrics used in the case of profile not found

        /**
         * Starts with empty commentary and reply-chain lists so the add, remove, like and share
         * methods can run at once.
         */
        public static Item make() {
            Item ret = new CommentaryResult.Item();
            ret.commentary = new ArrayList<>();
            ret.inReplyToChain = new ArrayList<>();
            return ret;
        }

        /**
         * Appends this item's entries to original, skipping ids already there, and returns
         * original itself; counters are not changed. Example: original ids a and b plus this
         * item's b and c leave original with a, b and c. Repeated ids within this item are added
         * once, and only one entry with a null id survives.
         */
        public Item withActivity(Item original) {
            Set<String> ids = new HashSet<>(original.commentary.size());
            for (Commentary comment : original.commentary) {
                ids.add(comment.id);
            }
            for (Commentary comment : this.commentary) {
                if (ids.add(comment.id)) {
                    original.commentary.add(comment);
                }
            }
            return original;
        }

        // sync local "like" commentary to match liked state
        public boolean setLiked(boolean liked, Account account) {
            // Returns false and changes nothing when the liked state already matches. Liking puts
            // a new entry at the front and raises likeCount and global.likeCount. Unliking removes
            // only the first like by this account and lowers both counts.
            boolean likeCanged = false;
            if (liked != isLiked(account)) {
                if (liked) {
                    Commentary like = new Commentary().fromAccount(Commentary.LIKE, null, account);
                    commentary.add(0, like);
                    ++likeCount;
                    if (global != null) {
                        ++global.likeCount;
                    }

                } else {
                    Iterator<Commentary> iterator = commentary.iterator();
                    while (iterator.hasNext()) {
                        Commentary comment = iterator.next();
                        if (Commentary.LIKE.equals(comment.type) && account.isSameUser(comment.service, comment.userid)) {
                            iterator.remove();
                            --likeCount;
                            if (global != null) {
                                --global.likeCount;
                            }
                            break;
                        }
                    }
                }
                likeCanged = true;
            }
            return likeCanged;
        }

        // sync local "shares" commentary to match shared state
        public void setShared(boolean shared, Account account) {
            // Works like setLiked but leaves global untouched and returns no result.
            if (shared != isShared(account)) {
                if (shared) {
                    Commentary share = new Commentary().fromAccount(Commentary.SHARE, null, account);
                    commentary.add(0, share);
                    ++shareCount;
                } else {
                    Iterator<Commentary> iterator = commentary.iterator();
                    while (iterator.hasNext()) {
                        Commentary comment = iterator.next();
                        if (Commentary.SHARE.equals(comment.type) && account.isSameUser(comment.service, comment.userid)) {
                            iterator.remove();
                            --shareCount;
                            break;
                        }
                    }
                }
            }
        }

        /**
         * The new comment goes to the front with canDelete false, and commentCount rises by one.
         */
        public Commentary addComment(String message, Account account) {
            Commentary comment = new Commentary().fromAccount(Commentary.COMMENT, message, account);
            comment.canDelete = false;
            commentary.add(0, comment);
            ++commentCount;
            return comment;
        }

        /**
         * commentCount drops only if the entry was actually in the list, so removing it twice
         * counts once.
         */
        public void removeComment(Commentary comment) {
            if (commentary.remove(comment)) {
                --commentCount;
            }
        }

        // test for likes and shares that we want to display as pre-activated in the cards
        public boolean isLiked(Account account) {
            // A null account is never treated as having liked; the match uses Account.isSameUser
            // on the entry's service and userid.
            if (account != null) {
                for (Commentary comment : commentary) {
                    if (Commentary.LIKE.equals(comment.type) && account.isSameUser(comment.service, comment.userid)) {
                        return true;
                    }
                }
            }
            return false;
        }


        /**
         * Same matching as isLiked, applied to share entries.
         */
        public boolean isShared(Account account) {
            if (account != null) {
                for (Commentary comment : commentary) {
                    if (Commentary.SHARE.equals(comment.type) && account.isSameUser(comment.service, comment.userid)) {
                        return true;
                    }
                }
            }
            return false;
        }

        /**
         * True if the counter sum is positive or the list holds entries, even when all counters
         * are zero.
         */
        public boolean anyActivity() {
            return (commentCount + likeCount + shareCount + genericCount > 0) || commentary.size() > 0;
        }

        /**
         * Compares the counters, the metrics field and the global stats via
         * CommentaryStats.areEqual; any difference means the item changed.
         */
        public boolean hasChanged(Item item) {
            return commentCount != item.commentCount ||
                    likeCount != item.likeCount ||
                    shareCount != item.shareCount ||
                    genericCount != item.genericCount ||
                    metrics != item.metrics ||
                    !CommentaryStats.areEqual(global, item.global);
        }

        /**
         * Maps "likes", "shares" and "comments" to their counters. Example: "shares" gives
         * shareCount. An unknown string throws IllegalArgumentException, and a null one throws
         * NullPointerException from the String switch.
         */
        public int getCountForType(@SocialMetricType String type) {
            switch (type) {
                case TYPE_LIKE:
                    return likeCount;
                case TYPE_SHARE:
                    return shareCount;
                case TYPE_COMMENT:
                    return commentCount;
                default:
                    throw new IllegalArgumentException("Invalid type - " + type);
            }
        }

        /**
         * Same mapping as getCountForType, but returns the page key used to fetch more of that
         * type.
         */
        public String getPageKeyForType(@SocialMetricType String type) {
            switch (type) {
                case TYPE_LIKE:
                    return likesPageKey;
                case TYPE_SHARE:
                    return sharesPageKey;
                case TYPE_COMMENT:
                    return commentsPageKey;
                default:
                    throw new IllegalArgumentException("Invalid type - " + type);
            }
        }

        @Override
        public int getCommentaryType() {
            // 0 marks a whole result item, as opposed to 1 for a single Commentary.
            return 0;
        }

        @Override
        public Item getCommentaryResultItem() {
            return this;
        }

        @Override
        public Commentary getComment() {
            // Null because an item is not itself a single comment.
            return null;
        }
    }
}
