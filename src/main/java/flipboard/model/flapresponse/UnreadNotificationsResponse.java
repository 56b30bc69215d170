package flipboard.model.flapresponse;

import java.util.Map;

public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public Map<String, Integer> unreadcounts;

    public int getUnreadCount(String metricType) {
        return unreadcounts.get(metricType);
    }
}
