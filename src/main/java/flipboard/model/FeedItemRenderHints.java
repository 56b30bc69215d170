/*
 * Display hints for a feed item: a subtitle, a header image, a layout style such as the two
 * constants, and a header background color initialized to "000000".
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class FeedItemRenderHints extends JsonSerializable {

    public static final String PREFERRED_LAYOUT_STYLE_CAROUSEL = "carousel";
    public static final String PREFERRED_LAYOUT_STYLE_THREE_UP_COVER = "threeUpCover";

    public String subtitle;
    public Image headerImage;
    public String preferredLayoutStyle;
    public String headerBackgroundColor = "000000";
}
