/*
 * One search result entry that can nest further entries in topicList, with float weights for its
 * category and category list. searchTerm is transient, so serializers that honor the modifier skip
 * it. The FEED_TYPE_ strings name the kinds of entry, and isTopic tests for one of them.
 */
package flipboard.model;

import java.util.List;

public class SearchResultItem {
    public String feedType;
    public String title;
    public String description;
    public String userid;
    public Object remoteid;
    public String imageURL;
    public String service;
    public String verifiedType;
    public boolean verified;
    public boolean isFavicon;
    public float categoryListWeight;
    public List<SearchResultItem> topicList;
    public String topic;
    public String metricsDisplay;

    public String categoryList;
    public String categoryTitle;
    public String category;
    public float categoryWeight;
    public String titleSuffix;
    public String magazineAuthor;
    public String customizationType;
    public String bannerColor;

    public transient String searchTerm;

    /**
     * These constants are static but not final, so any code can reassign them.
     */
    public static String FEED_TYPE_HEADER_TOP = "header_top";
    public static String FEED_TYPE_HEADER_SUB = "header_sub";
    public static String FEED_TYPE_COLLAPSED = "collapsed_item";
    public static String FEED_TYPE_TOP_RESULT = "top_result";
    public static String FEED_TYPE_TOPIC = "topic";
    public static String FEED_TYPE_MAGAZINE = "magazine";
    public static String FEED_TYPE_SOURCE = "source";
    public static String FEED_TYPE_PROFILE = "profile";
    public static String FEED_TYPE_MORE = "seemore";
    public static String FEED_TYPE_3RD_PARTY_RESULT = "3rd_party";
    public static String FEED_TYPE_LOADING = "loading";
    public static String FEED_TYPE_AUTO_SUGGEST = "auto_suggest";

    /**
     * Compares against the literal "topic" rather than FEED_TYPE_TOPIC, so reassigning that field
     * doesn't change this check; a null feedType gives false.
     */
    public boolean isTopic() {
        return "topic".equals(feedType);
    }
}
