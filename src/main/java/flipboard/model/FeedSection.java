/*
 * Data record for a feed section as received, with titles, images, privacy, author, magazine
 * settings, service and feed type. Only getImage has logic.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;

import flipboard.service.Section;

public class FeedSection {
    public String title;
    public String description;
    public Image brick;
    public String remoteid;
    public String noContentDisplayStyle;
    // since private is a keyword, use underscore with gson annotation
    @SerializedName("private")
    public boolean _private;
    public String feedType;
    public String service;
    public String contentService;
    public String magazineTarget;
    public String campaignTarget;
    public boolean shouldWaitForSidebar;
    public String ecommerceCheckoutURL;
    public Image mastheadLogoLight;
    public Image mastheadLogoDark;
    public Image image;
    public boolean showLogotypeImage;
    public String verifiedType;
    public String socialId;
    public String userid;
    public boolean enumerated;
    public String authorUsername;
    public String authorDisplayName;
    public Image authorImage;
    public boolean isBlockingAuthor;
    public String type;
    public String partnerId;
    public Section.MagazineVisibility magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public Image tileImage;
    public Author author;

    /**
     * Reads only the image field; brick, tileImage and the masthead logos are ignored, and a null
     * image gives null.
     */
    public String getImage() {
        return image != null ? image.getImage() : null;
    }
}
