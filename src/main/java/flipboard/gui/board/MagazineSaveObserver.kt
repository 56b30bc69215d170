package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.model.Magazine
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class MagazineSaveObserver internal constructor(private val section: Section, private val data: UsageEvent.MethodEventData, private val source: String, private val manager: FlipboardManager, private val magazine: Magazine, private val activity: FlipboardActivity, private val runnable: Runnable, private val progressDialog: FLProgressDialogFragment) : Flap.TypedResultObserver<Map<String, Any>> {

    override fun notifySuccess(result: Map<String, Any>) {
        trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, data, source, 1)
        FlipboardManager.runOnMainThreadFunction {
            manager.user.updateMagazine(magazine)
            dismissProgress()
            activity.toast.showSuccess(activity.getString(R.string.magazine_details_save_success_toast))
            Section.refreshSection(section, false)
        }
    }

    override fun notifyFailure(message: String) {
        trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, data, source, 0)
        FlipboardManager.runOnMainThreadFunction {
            dismissProgress()
            activity.toast.showError(activity.getString(R.string.magazine_details_save_failure_toast))
        }
    }

    // Stops the pending progress runnable and dismisses the progress dialog while the activity is running.
    fun dismissProgress() {
        FlipboardManager.removeCallbacks(runnable)
        if (activity.isActive) {
            progressDialog.dismiss()
        }
    }
}
