/*
 * Holds first-launch topic lists: three tranches and a topic hierarchy. removeTopics drops from
 * each list, in place, every topic whose remote id matches one in the given list. checkDuplicates
 * walks all four lists and each topic's children recursively with one shared map, and throws
 * IllegalStateException at the first remote id or title seen before anywhere.
 */
package flipboard.model;

import flipboard.json.JsonSerializable;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FirstLaunchTopicInfo extends JsonSerializable {
    public List<TopicInfo> alwaysFirstTrancheTopics;
    public List<TopicInfo> secondTrancheTopics;
    public List<TopicInfo> thirdTrancheTopics;
    public List<TopicInfo> topicHierarchy;

    public void removeTopics(List<TopicInfo> topicsToRemove) {
        // Past this early return, all four lists must be non-null, because the helper calls
        // iterator() on each.
        if (topicsToRemove == null || topicsToRemove.isEmpty()) {
            return;
        }
        removeTopics(this.alwaysFirstTrancheTopics, topicsToRemove);
        removeTopics(this.secondTrancheTopics, topicsToRemove);
        removeTopics(this.thirdTrancheTopics, topicsToRemove);
        removeTopics(this.topicHierarchy, topicsToRemove);
    }

    private static void removeTopics(List<TopicInfo> tranche, List<TopicInfo> topicsToRemove) {
        // Iterator.remove drops elements during the walk without a
        // ConcurrentModificationException; the list has to support removal.
        Iterator<TopicInfo> iterator = tranche.iterator();
        while (iterator.hasNext()) {
            TopicInfo topicInfo = iterator.next();
            for (TopicInfo toRemove : topicsToRemove) {
                // Topics with a null remoteid are never removed; break moves on after the first
                // match because the element is already gone.
                if (topicInfo.remoteid != null && topicInfo.remoteid.equals(toRemove.remoteid)) {
                    iterator.remove();
                    break;
                }
            }
        }
    }

    public void checkDuplicates() {
        Map<String, String> topics = new HashMap<>();
        checkDuplicates(topics, this.alwaysFirstTrancheTopics);
        checkDuplicates(topics, this.secondTrancheTopics);
        checkDuplicates(topics, this.thirdTrancheTopics);
        checkDuplicates(topics, this.topicHierarchy);
    }

    private static void checkDuplicates(Map<String, String> topics, List<TopicInfo> tranchePiece) {
        if (tranchePiece == null || tranchePiece.isEmpty()) {
            return;
        }
        for (TopicInfo tranche : tranchePiece) {
            // containsValue scans every stored title, so a repeated title under a new id also
            // throws; ids "a" and "b" both titled "News" fail on "b".
            if (topics.containsKey(tranche.remoteid) || topics.containsValue(tranche.title)) {
                throw new IllegalStateException("Duplicate topic: " + tranche.title + " | " + tranche.remoteid);
            }
            topics.put(tranche.remoteid, tranche.title);
            // Children share the same map, so a child that repeats any earlier topic, even a
            // top-level one, throws too.
            checkDuplicates(topics, tranche.children);
        }
    }
}
