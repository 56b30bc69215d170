/*
 * Ties each profile content page to a fixed index, a Metric type string and a UsageEvent action.
 */
package flipboard.gui.board

import flipboard.model.Metric
import flipboard.toolbox.usage.UsageEvent

enum class ProfileContentPage(val index: Int, val metricType: String, val usageType: UsageEvent.EventAction) {
    /**
     * Indexes run 0 to 3 in declaration order, so each one equals its constant's ordinal;
     * reordering the constants would break that match.
     */
    ARTICLES(0, Metric.TYPE_ARTICLES, UsageEvent.EventAction.tap_adds),
    LIKES(1, Metric.TYPE_FAVORITE, UsageEvent.EventAction.tap_likes),
    MAGAZINES(2, Metric.TYPE_MAGAZINE_COUNT, UsageEvent.EventAction.tap_magazines),
    TOC(3, Metric.TYPE_FOLLOWING, UsageEvent.EventAction.tap_following)
}
