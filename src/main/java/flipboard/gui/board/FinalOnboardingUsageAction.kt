package flipboard.gui.board

import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

/**
 * Log a usage event for the maybe later button.
 */
internal class FinalOnboardingUsageAction(
    private val onDone: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Always tagged as new_user, whichever flow shows the button; onDone still runs after
        // logging.
        UsageHelper.logEduTapped(UsageEvent.EventDataType.add_another_magazine, UsageEvent.MethodEventData.new_user)
        onDone.invoke()
    }
}
