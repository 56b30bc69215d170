/*
 * Serializable section offered during first run, with its images, position and whether it starts
 * out preselected.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

public class FirstRunSection extends JsonSerializable {
    public String title;
    public String remoteid;
    public String feedType;
    public String imageURL;
    public String description;
    public String position;
    public String selectedImageName;
    public String maskImageName;
    public boolean preselected;
}
