/*
 * Drawer header row that pairs a title with a GuideSwitch item and reports item type 13, apart
 * from the plain header's type 1.
 */
package flipboard.model;

public class ContentDrawerListItemHeaderWithGuideSwitcher extends ContentDrawerListItemBase {
    public GuideSwitch guideSwitcherItem;

    public ContentDrawerListItemHeaderWithGuideSwitcher(String title, GuideSwitch guideSwitcherItem) {
        this.title = title;
        this.guideSwitcherItem = guideSwitcherItem;
    }

    @Override
    public int getItemType() {
        return 13;
    }
}
