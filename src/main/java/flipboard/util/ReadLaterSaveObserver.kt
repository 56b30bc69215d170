/*
 * Reports the result of saving an item to a read-later service. Success posts a ReadLaterRunnable
 * to the main thread. Failure logs the error and shows a toast naming displayName on the main
 * thread. With a null activity neither message appears, though the failure is still logged.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.toolbox.Format

internal class ReadLaterSaveObserver(val item: FeedItem, val service: ConfigService, val activity: FlipboardActivity?, val displayName: String?, val serviceName: String?) : Flap.TypedResultObserver<Map<String, Any>> {
    override fun notifySuccess(result: Map<String, Any>?) {
        activity?.let { FlipboardManager.runOnMainThread(ReadLaterRunnable(item, service, it, displayName)) }
    }

    override fun notifyFailure(message: String?) {
        SocialHelper.log.error("failed to save item to %s [%s]: %s", serviceName, item.sourceURL, message)
        FlipboardManager.runOnMainThread(Runnable {
            activity?.let {
                val msg = Format.format(it.getString(R.string.alert_error_saving_to), displayName)
                it.getToast().showWithIcon(0, msg)
            }
        })
    }
}
