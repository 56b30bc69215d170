/*
 * Models a magazine, built by deserialization, from a FeedItem or a FeedSectionLink, or as a dummy
 * UI placeholder that carries a drawable id and a link map. Lists of feed items convert through
 * convertFeedItemListToMagazineList, the private FeedItem constructor's only caller in this class.
 * Stored magazines are decoded from a database row's "descriptor" blob.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.json.JsonSerializationWrapper;
import flipboard.service.DatabaseHandler;
import flipboard.service.Section;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Magazine extends JsonSerializable {
    public static final int MAX_TITLE_CHARS = 140;

    public String title;
    public String description;
    public Image image;
    public String imageURL;
    public String feedType;
    public String remoteid;
    public Section.MagazineVisibility magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public String magazineTarget;
    public Author author;
    public String service;
    public boolean magazineIsDefault;
    public String magazineCategory;

    // The following fields are used for showing dummy list entries in UI.
    public boolean isDummyMagazine;
    public Map link;
    public int defaultMagazineDrawableId;

    public Magazine() {
    }

    /**
     * Dummy entries set isDummyMagazine and leave remoteid, image and author null.
     */
    public Magazine(String title, Section.MagazineVisibility magazineVisibility, int drawableId, Map link) {
        this.title = title;
        this.magazineVisibility = magazineVisibility;
        this.defaultMagazineDrawableId = drawableId;
        this.link = link;
        this.isDummyMagazine = true;
    }

    private Magazine(FeedItem feedItem) {
        this.title = feedItem.getTitle();
        // Only the exact string "public" gives publicMagazine; null, "Public" or any other value
        // gives privateMagazine.
        this.magazineVisibility = "public".equals(feedItem.getMagazineVisibility())
                ? Section.MagazineVisibility.publicMagazine : Section.MagazineVisibility.privateMagazine;
        this.remoteid = feedItem.getRemoteid();
        this.author = new Author(feedItem);
        this.feedType = feedItem.getFeedType();
        this.image = feedItem.getImage();
    }

    /**
     * Copies only title, description, remoteid and image; magazineVisibility stays null, so
     * isMagazineVisible returns false.
     */
    public Magazine(FeedSectionLink feedSectionLink) {
        this.title = feedSectionLink.title;
        this.description = feedSectionLink.description;
        this.remoteid = feedSectionLink.remoteid;
        this.image = feedSectionLink.image;
    }

    public boolean isMagazineVisible() {
        // True only for publicMagazine; a null visibility counts as not visible.
        return magazineVisibility == Section.MagazineVisibility.publicMagazine;
    }

    public static List<Magazine> convertFeedItemListToMagazineList(List<FeedItem> feedItems) {
        // Sized to the input list; a null list throws NullPointerException at size().
        List<Magazine> magazines = new ArrayList<>(feedItems.size());
        for (FeedItem feedItem : feedItems) {
            magazines.add(new Magazine(feedItem));
        }
        return magazines;
    }

    public static Magazine magazineFromDatabaseHandler(DatabaseHandler cursor) {
        byte[] blob = cursor.getBlob("descriptor");
        // A row without a descriptor blob gives null rather than an empty Magazine.
        return blob != null ? JsonSerializationWrapper.fromBytes(blob, Magazine.class) : null;
    }

    /**
     * Gets the ID from {@link #remoteid} by stripping the prefix "auth/"
     *
     * @return the magazine's remote ID without the "auth/" prefix
     */
    public String getAuthStrippedRemoteId() {
        // 5 is the length of "auth/": "auth/abc" becomes "abc", while "abc" and null come back
        // unchanged.
        if (this.remoteid != null && this.remoteid.startsWith("auth/")) {
            return this.remoteid.substring(5);
        }
        return this.remoteid;
    }
}
