/*
 * Rx success action for magazine creation: logs the chosen visibility, hands the new magazine's
 * remote id and the result-requested flag back to the caller with RESULT_OK, and finishes the
 * activity.
 */
package flipboard.create_magazine

import android.app.Activity
import android.content.Intent

import flipboard.gui.board.logMagazineVisibilityEvent
import flipboard.model.Magazine
import flipboard.service.Section

import rx.functions.Action1

internal class MagazineCreatedResultAction(private val activity: CreateCustomMagazineActivity, private val visibility: Section.MagazineVisibility) : Action1<Any> {
    override fun call(m: Any) {
        // The cast throws if anything but a Magazine is emitted.
        val magazine = m as Magazine
        logMagazineVisibilityEvent(visibility, 1, activity.navFrom, magazine.authStrippedRemoteId, magazine.title)
        val data = Intent()
        data.putExtra(magazineIdExtra, magazine.remoteid)
        data.putExtra(addToHomeExtra, activity.resultRequested)
        // Outside group mode the group extra is left out entirely.
        if (activity.currentMode is CreateCustomMagazineActivity.Mode.GROUP_MAGAZINE) {
            data.putExtra(wasGroupExtra, true)
        }
        activity.setResult(Activity.RESULT_OK, data)
        activity.finish()
    }
}
