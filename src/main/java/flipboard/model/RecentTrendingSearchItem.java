package flipboard.model;

public class RecentTrendingSearchItem {
    /**
     * Values for type, separating recent searches from trending ones.
     */
    public static String TYPE_RECENT = "recent_search_item";
    public static String TYPE_TRENDING = "trending_search_item";

    public String type;
    public String itemText;
    // Differentiates a header title from the list items.
    public boolean isHeaderTitle = false;
}
