/*
 * A group of feed items shown as a sidebar or pagebox, read from JSON, with render hints that
 * decide its layout. getPageboxHints finds the first hint with a known pagebox type. samePage
 * compares that hint's pageIndex to tell whether two groups belong on one page. items starts as an
 * empty list, so adding and clearing work before any data arrives.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;
import flipboard.toolbox.JavaUtil;

import java.util.ArrayList;
import java.util.List;

public class SidebarGroup extends JsonSerializable {
    public static final String USAGE_TYPE_MAGAZINE = "magazines";

    public String groupId;
    public String title;
    public String description;

    public List<RenderHints> renderHints;

    /**
     * Starts empty, so clearItems and addItems work without a null check. Deserialization may
     * replace it, which is why hasItems still checks for null.
     */
    public List<FeedItem> items = new ArrayList<>(10);

    public List<Metric> metrics;

    public String service;
    public boolean showInline;
    public String type;

    public String impressionValue;

    public String usageType;

    public SidebarGroup() {
    }

    public void clearItems() {
        this.items.clear();
    }

    /**
     * Returns the first hint whose type is one of the eleven listed pagebox types, or null when
     * renderHints is null or nothing matches. Hints with SIDEBAR or any other type are skipped.
     */
    public RenderHints getPageboxHints() {
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                // A switch on a null String throws NullPointerException, so hints with no type are
                // passed over here.
                if (hints.type != null) {
                    switch (hints.type) {
                        case RenderHints.PAGEBOX_LIST:
                        case RenderHints.PAGEBOX_GRID:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_PEOPLE:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                        case RenderHints.PAGEBOX_EXPANDABLE:
                        case RenderHints.PAGEBOX_CAROUSEL:
                        case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                        case RenderHints.PAGEBOX_ADD_SERVICE:
                        case RenderHints.PAGEBOX_FIND_FRIENDS:
                        case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                            return hints;
                    }
                }
            }
        }
        return null;
    }

    public boolean hasItems() {
        return items != null && !items.isEmpty();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    /**
     * Appends to the current list; a null argument makes addAll throw NullPointerException.
     */
    public void addItems(List<FeedItem> more) {
        this.items.addAll(more);
    }

    public void setImpressionValue(String from) {
        this.impressionValue = from;
    }

    /**
     * Two groups are on the same page when both have pagebox hints with equal pageIndex, or when
     * neither has any. When only one has hints the result is false, and a null argument also gives
     * false.
     */
    public boolean samePage(SidebarGroup otherGroup) {
        if (otherGroup != null) {
            RenderHints myHints = getPageboxHints();
            RenderHints otherHints = otherGroup.getPageboxHints();
            if (myHints != null && otherHints != null) {
                // Calls getPageboxHints again; the result matches comparing myHints.pageIndex with
                // otherHints.pageIndex.
                return getPageboxHints().pageIndex == otherGroup.getPageboxHints().pageIndex;
            } else {
                // At least one side is null here, so this is true only when both are null.
                return myHints == otherHints;
            }
        }

        return false;
    }

    public boolean isMagazineUsageType() {
        return USAGE_TYPE_MAGAZINE.equals(usageType);
    }

    /**
     * Builds a navigation source tag, e.g. the key "grid" gives "pagebox_grid".
     */
    public static String getPageboxNavFrom(String key) {
        return "pagebox_" + key;
    }

    public static class RenderHints extends JsonSerializable {

        public static final String PAGEBOX_GRID = "pageboxGrid";
        public static final String PAGEBOX_LIST = "pageboxList";
        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";
        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";
        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";
        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";

        /**
         * Groups four of the pagebox types into one list.
         */
        public static final List<String> EDU_MODULES = JavaUtil.listOf(
                PAGEBOX_ADD_SERVICE, PAGEBOX_CREATE_ACCOUNT, PAGEBOX_FIND_FRIENDS, PAGEBOX_COMPLETE_PROFILE);

        public static final String PAGEBOX_SUGGESTED_FOLLOW_PEOPLE = "pageboxSuggestedFollows";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";

        public static final String SIDEBAR = "sidebar";
        /**
         * Read by samePage; it is 0 unless set.
         */
        public int pageIndex;
        public String backgroundColor;
        public String dividerColor;
        public String textColor;
        public String titleColor;
        public String highlightedColor;
        public boolean alwaysShowMore;
        public String type;
        public String style;
        public Image backgroundImage;
        public Image logoImage;
        public boolean showImages;
    }
}
