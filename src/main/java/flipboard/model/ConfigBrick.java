/*
 * Describes a tile for a section, with its size, per-row count and display flags.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class ConfigBrick extends JsonSerializable {
    public ConfigSection section;
    public int perRow;
    public int width;
    public int height;
    public boolean showTitle;
    public boolean showAuthor;
    public boolean showAddButton;

    public String smallURL;
    public String mediumURL;
    public String largeURL;

    @Deprecated
    public String imageURL;

    /**
     * Prefers the largest URL: large, then medium, then small, then the deprecated imageURL, which
     * may also be null.
     */
    public String getImageURL() {
        if (largeURL != null) {
            return largeURL;
        } else if (mediumURL != null) {
            return mediumURL;
        } else if (smallURL != null) {
            return smallURL;
        } else {
            return imageURL;
        }
    }

    public boolean isDualBrick() {
        return false;
    }

    public boolean isTripleBrick() {
        return false;
    }
}
