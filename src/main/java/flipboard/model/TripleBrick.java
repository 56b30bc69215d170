/*
 * A config brick that also holds a second and a third column brick. setBrick copies another
 * brick's display settings into this one.
 */
package flipboard.model;

public class TripleBrick extends ConfigBrick {
    public ConfigBrick secondColumn;
    public ConfigBrick thirdColumn;

    /**
     * Copies the image URLs, size, per-row count, section and show flags one field at a time.
     * Other fields, including secondColumn and thirdColumn, stay as they are. Object fields such
     * as section are shared, not cloned.
     */
    public void setBrick(ConfigBrick otherBrick) {
        this.imageURL = otherBrick.imageURL;
        this.largeURL = otherBrick.largeURL;
        this.mediumURL = otherBrick.mediumURL;
        this.smallURL = otherBrick.smallURL;
        this.width = otherBrick.width;
        this.height = otherBrick.height;
        this.perRow = otherBrick.perRow;
        this.section = otherBrick.section;
        this.showAuthor = otherBrick.showAuthor;
        this.showTitle = otherBrick.showTitle;
        this.showAddButton = otherBrick.showAddButton;
    }

    @Override
    public boolean isTripleBrick() {
        return true;
    }
}
