/*
 * Tells whether a profile metric type is enabled: the following type always is, and any other type
 * only when the user has a Flipboard account.
 */
package flipboard.gui.board

import flipboard.model.Metric
import flipboard.service.FlipboardManager

internal object ProfileMetricEnabledPredicate : (String) -> Boolean {
    override fun invoke(type: String): Boolean {
        return type == Metric.TYPE_FOLLOWING ||
                !FlipboardManager.INSTANCE.user.hasNoFlipboardAccount()
    }
}
