/*
 * Represents a link to a section, whose kind is one of the TYPE_ strings, built by
 * deserialization, from a live Section, or from a FeedItem. Both constructors copy remote id,
 * title, image, privacy, following state, user id, type and service. The FeedItem path also copies
 * the description and looks the section up on the current user to learn whether it is followed.
 * Type checks compare the type string exactly, while equals matches type and remote id ignoring
 * case.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.json.JsonSerializable;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class FeedSectionLink extends JsonSerializable {

    /**
     * Source-retained marker for parameters that take one of the TYPE_ strings; it has no members
     * and checks nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Type {
    }

    public static final String TYPE_AUTHOR = "author";
    public static final String TYPE_MAGAZINE = "magazine";
    public static final String TYPE_PROFILE = "profile";
    public static final String TYPE_TOPIC = "topic";
    public static final String TYPE_MORE_STORIES = "moreStories";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_TEXT_LINK = "textLink";

    public String title;
    public String description;
    public String remoteid;
    public Image image;
    public String imageURL;
    public String sourceURL;
    public String userID;
    public transient int linkColor;
    public transient boolean bold;
    public String service;
    public String username;
    public String verifiedType;
    public String feedType;
    public String type;
    @SerializedName("private")
    public boolean _private;
    public boolean isFollowingAuthor;
    public String subhead;
    public String linkType;
    public String referringText;
    public String shortSummary;

    public FeedSectionLink() {}

    public FeedSectionLink(Section section, @Type String type) {
        this.remoteid = section.tocSection.getRemoteid();
        this.title = section.getDisplayTitle();
        // Wraps the section's image URL in an Image; imageURL stays null, so getImage reads from
        // this Image.
        this.image = new Image(null, section.tocSection.getImageUrl(), null, null, null, null);
        this._private = section.tocSection.get_private();
        this.isFollowingAuthor = section.isFollowing();
        this.userID = section.tocSection.getUserid();
        this.type = type;
        this.service = section.getServiceName();
    }

    public FeedSectionLink(FeedItem feedItem) {
        this.remoteid = feedItem.getRemoteid();
        this.title = feedItem.getTitle();
        // When the item has no available image, image stays null.
        if (feedItem.getAvailableImage() != null) {
            this.image = new Image(null, feedItem.getAvailableImage().getImage(), null, null, null, null);
        }
        this._private = feedItem.get_private();
        // If the current user has no section with this remote id, isFollowingAuthor keeps its
        // default of false.
        Section section = FlipboardManager.INSTANCE.getUser().findSection(this.remoteid);
        if (section != null) {
            this.isFollowingAuthor = section.isFollowing();
        }
        this.userID = feedItem.getUserid();
        this.description = feedItem.getDescription();
        this.type = feedItem.getFeedType();
        this.service = feedItem.getService();
    }

    public boolean canShowSection(String sectionId) {
        // False when remoteid is null or equals sectionId exactly; for example, a link with
        // remoteid "a" gives false for "a" and true for "b".
        return this.remoteid != null && !remoteid.equals(sectionId);
    }

    public boolean isType(@Type String type) {
        // Case-sensitive, and a null type never matches, so isAuthor, isMagazine, isProfile and
        // isTopic all return false for untyped links.
        return this.type != null && this.type.equals(type);
    }

    public boolean isAuthor() {
        return isType(TYPE_AUTHOR);
    }

    public boolean isMagazine() {
        return isType(TYPE_MAGAZINE);
    }

    public boolean isProfile() {
        return isType(TYPE_PROFILE);
    }

    public boolean isTopic() {
        return isType(TYPE_TOPIC);
    }

    public String getImage() {
        // Prefers the plain imageURL string, then the Image object's URL, else null.
        return imageURL != null ? imageURL : image != null ? image.getImage() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof FeedSectionLink) {
            FeedSectionLink e = (FeedSectionLink) o;
            // Links with a null type or remoteid equal only themselves; a link with type "Topic"
            // and id "ABC" equals one with "topic" and "abc".
            return type != null && remoteid != null && type.equalsIgnoreCase(e.type) && remoteid.equalsIgnoreCase(e.remoteid);
        }
        return false;
    }
}
