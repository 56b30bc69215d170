package flipboard.gui.board

import flipboard.model.Metric
import flipboard.model.SidebarGroup
import rx.functions.Func1

/**
 * This function takes a list of sidebar groups and picks the first followers metric of the topic groups.
 * A single shared instance is used so we don't have to keep creating unnecessary objects every time.
 */
internal object TopicFollowersMetricMapper : Func1<List<SidebarGroup>, Metric?> {

    /**
     * The match is on "topic" anywhere in groupId. Null metrics are skipped, and the result is
     * null when no followers metric exists.
     */
    override fun call(groups: List<SidebarGroup>) =
            groups
                    .filter { it.groupId.contains("topic") && it.metrics != null }
                    .flatMap { it.metrics }
                    .filter { it != null && it.type == Metric.TYPE_FOLLOWERS }
                    .firstOrNull()
}
