/*
 * Contract for entries in the content drawer list: each entry reports one of fourteen ITEM_TYPE
 * codes, 1 to 14, and exposes its name, icon, title, children and visibility flags.
 */
package flipboard.model;

import java.util.List;

public interface ContentDrawerListItem {
    int ITEM_TYPE_HEADER = 1;
    int ITEM_TYPE_ACCOUNT = 2;
    int ITEM_TYPE_CONFIG_FOLDER = 3;
    /**
     * The config model classes return three of these codes: ConfigSection returns 4, ConfigService
     * returns 5 and ConfigServices returns 6.
     */
    int ITEM_TYPE_CONFIG_SECTION = 4;
    int ITEM_TYPE_CONFIG_SERVICE = 5;
    int ITEM_TYPE_CONFIG_SERVICES = 6;
    int ITEM_TYPE_SEARCH_RESULT = 7;
    int ITEM_TYPE_ITEM = 8;
    int ITEM_TYPE_COLLAPSED = 9;
    int ITEM_TYPE_GUIDESWITCH = 10;
    int ITEM_TYPE_LOAD_MORE = 11;
    int ITEM_TYPE_SEARCH_RESULT_HEADER = 12;
    int ITEM_TYPE_HEADER_GUIDESWITCH = 13;
    int ITEM_TYPE_CAROUSEL_CARD = 14;

    boolean canEdit();

    List<ContentDrawerListItem> getChildren();

    String getDescription();

    String getIcon();

    int getItemType();

    String getName();

    String getService();

    String getTitle();

    String getTitleSuffix();

    int getUnreadCount();

    boolean hideImageURL();

    boolean isDisabled();

    boolean isFolder();

    boolean isInvisible();

    boolean isVerified();

    void setIsInvisible(boolean isInvisible);

    void setTitle(String title);
}
