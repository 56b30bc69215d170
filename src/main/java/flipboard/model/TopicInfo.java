/*
 * A selectable topic or section. It is built empty or from a FeedSectionLink or TocSection,
 * copying service, title, remote id and feed type. It can hold nested subsections and children of
 * the same type.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.List;

public class TopicInfo extends JsonSerializable {

    public String service;
    public String title;
    public String remoteid;

    /**
     * Selection state, marked transient so it stays out of Java serialization.
     */
    public transient boolean isSelected;

    public String feedType;

    public boolean preselect;

    public static final String CUSTOMIZATION_TYPE_NONE = "none";
    public String customizationType;

    public List<TopicInfo> subsections;
    public List<TopicInfo> children;

    /**
     * Holds -1 until a count is set, which tells it apart from a real count of zero.
     */
    public long followers = -1;

    public TopicInfo() {
    }

    public TopicInfo(FeedSectionLink link) {
        this.service = link.service;
        this.title = link.title;
        this.remoteid = link.remoteid;
        this.feedType = link.feedType;
    }

    public TopicInfo(TocSection link) {
        this.service = link.getService();
        this.title = link.getSectionTitle();
        this.remoteid = link.getRemoteid();
        this.feedType = link.getFeedType();
    }

    /**
     * A "topic" feed whose remoteid is "flipboard/search" counts as a quasi topic, not a topic.
     */
    public boolean isTopic() {
        return "topic".equals(feedType)
                && !isQuasiTopic();
    }

    public boolean isQuasiTopic() {
        return "flipboard/search".equals(this.remoteid);
    }
}
