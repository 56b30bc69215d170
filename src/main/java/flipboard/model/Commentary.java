/*
 * Represents one social action on an item, typed as like, comment, share or facepile, and inherits
 * its author fields from Author. fromAccount builds an entry for an account, which
 * CommentaryResult.Item uses when adding likes, shares and comments. The section link lookups, the
 * report and block checks and the vote state all read fields filled from parsed data.
 */
package flipboard.model;

import flipboard.gui.section.ItemDisplayUtil;
import flipboard.model.flapresponse.CommentaryObject;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

import java.util.List;

public class Commentary extends Author implements CommentaryObject {
    public static final String LIKE = "like";
    public static final String COMMENT = "comment";
    public static final String SHARE = "share";
    public static final String FACEPILE = "facepile";

    public String id;
    public String type;
    public String text;
    /**
     * Seconds since the epoch, as fromAccount sets it from currentTimeMillis / 1000.
     */
    public long dateCreated;
    public String sourceURL;
    public List<FeedSectionLink> sectionLinks;
    public int commentCount;
    public boolean connection;
    public boolean hidden;
    public boolean canDelete;

    public CommentaryResult.Item resultItem;
    transient public boolean isResponse;

    /**
     * Also replaces authorImage with one built only from the profile image URL, and clears
     * sectionLinks and commentCount.
     */
    public Commentary fromAccount(String type, String text, Account account) {
        super.fromAccount(account);
        this.type = type;
        this.text = text;
        // TODO might have non-image author, need a way to show that?
        this.authorImage = new Image(account.userService.getProfileImage(), null, null, null, null, null);
        this.dateCreated = System.currentTimeMillis() / 1000;
        this.sectionLinks = null;
        this.commentCount = 0;
        return this;
    }

    /**
     * Returns the first author link, or null when there are no links or none match.
     */
    public FeedSectionLink findAuthorSectionLink() {
        if (sectionLinks == null) return null;
        for (FeedSectionLink sectionLink : sectionLinks) {
            if (sectionLink.isAuthor()) return sectionLink;
        }
        return null;
    }

    public FeedSectionLink findMagazineSectionLink() {
        if (sectionLinks == null) return null;
        for (FeedSectionLink sectionLink : sectionLinks) {
            if (sectionLink.isMagazine()) return sectionLink;
        }
        return null;
    }

    public String resolveAuthorImage() {
        return ItemDisplayUtil.getIconUrl(authorImage, service);
    }

    public boolean isLike() {
        return LIKE.equals(type);
    }

    public boolean isComment() {
        return COMMENT.equals(type);
    }

    public boolean isShare() {
        return SHARE.equals(type);
    }

    public boolean isFacepile() {
        return FACEPILE.equals(type);
    }

    private String userVoteState;

    public Commentary() {
    }

    /**
     * Reporting needs a flipboard-service entry (matched case-insensitively) with an id that the
     * current user did not write; a null userid counts as someone else's.
     */
    public boolean canReport() {
        boolean isFlipboardService = service != null && service.equalsIgnoreCase("flipboard");
        boolean isOwnComment = userid != null && userid.equals(FlipboardManager.INSTANCE.getUser().uid);
        return isFlipboardService && id != null && !isOwnComment;
    }

    public boolean canBlock() {
        // Blocking follows exactly the reporting rules.
        return canReport();
    }

    @Override
    public int getCommentaryType() {
        // 1 marks a single comment; CommentaryResult.Item returns 0.
        return 1;
    }

    @Override
    public CommentaryResult.Item getCommentaryResultItem() {
        return resultItem;
    }

    @Override
    public Commentary getComment() {
        return this;
    }

    public enum CommentVote {UP, DOWN, NONE}

    public CommentVote getCommentVoteState() {
        // Only "up" and "down" map to votes; null or any other string gives NONE.
        return "up".equals(userVoteState) ? CommentVote.UP : "down".equals(userVoteState) ? CommentVote.DOWN : CommentVote.NONE;
    }

    public void setUserVoteState(CommentVote state) {
        // Stores the lowercase enum name, so UP becomes "up", which getCommentVoteState reads
        // back.
        userVoteState = state.name().toLowerCase();
    }
}
