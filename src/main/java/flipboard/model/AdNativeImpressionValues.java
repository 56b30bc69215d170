/*
 * Holds one impression value per native-ad event such as display, view, flip or like;
 * Ad.getMetricValues returns it.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class AdNativeImpressionValues extends JsonSerializable {

    public String display;
    public String viewed;
    public String flip;
    public String like;
    public String unfollow;
    public String comment;
    public String share;
    public String follow;

}
