package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format

internal class SocialHelperClosure27(val item: FeedItem, val service: ConfigService, val activity: FlipboardActivity, val displayName: String?, val serviceName: String?) : Flap.TypedResultObserver {
    override fun notifySuccess(result: Any?) {
        FlipboardManager.runOnMainThread(ReadLaterRunnable(item, service, activity, displayName))
    }

    override fun notifyFailure(message: String?) {
        SocialHelper.log.error("failed to save item to %s [%s]: %s", serviceName, item.sourceURL, message)
        FlipboardManager.runOnMainThread(Runnable {
            val msg = Format.format(activity.getString(R.string.alert_error_saving_to), displayName)
            activity.getToast().showWithIcon(0, msg)
        })
    }
}
