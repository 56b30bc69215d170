/*
 * Rx action that takes the activity's create button out of its loading state.
 */
package flipboard.create_magazine

import rx.functions.Action0

internal class CreateButtonHideLoadingAction(private val activity: CreateCustomMagazineActivity) : Action0 {
    override fun call() {
        activity.createButton.hideLoading()
    }
}
