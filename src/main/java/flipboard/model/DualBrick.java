package flipboard.model;

public class DualBrick extends ConfigBrick {
    public ConfigBrick childBrick;

    /**
     * if you change any fields of ConfigBrick, the fields here must also be updated
     */
    public void setBrick(ConfigBrick brick) {
        // Copies each listed field from brick. childBrick is left as it was, as is any field not
        // listed.
        imageURL = brick.imageURL;
        largeURL = brick.largeURL;
        mediumURL = brick.mediumURL;
        smallURL = brick.smallURL;
        width = brick.width;
        height = brick.height;
        perRow = brick.perRow;
        section = brick.section;
        showAddButton = brick.showAddButton;
        showTitle = brick.showTitle;
        showAuthor = brick.showAuthor;
    }

    /**
     * Lets callers tell this brick apart from a plain ConfigBrick.
     */
    @Override
    public boolean isDualBrick() {
        return true;
    }
}
