/*
 * Fades the activity's chrome in or out over 150 ms as the image popup shows or starts dismissing,
 * and once it is dismissed removes the popup and finishes the activity.
 */
package flipboard.activities

import android.view.View
import flipboard.activities.ImagePopupActivity.PopupViewContainer.State

internal class ImagePopupDismissListener(val activity: ImagePopupActivity) : (View, State) -> Unit {
    override fun invoke(container: View, state: State) {
        when (state) {
            State.SHOWING -> {
                activity.chrome.animate().setDuration(150).alpha(1f)
            }
            State.WILL_DISMISS -> {
                activity.chrome.animate().setDuration(150).alpha(0f)
            }
            State.DISMISSED -> {
                activity.root.removeView(container)
                activity.clearPopupContainer()
                activity.finish()
                // Zero for both animations suppresses the default exit transition.
                activity.overridePendingTransition(0, 0)
            }
        }
    }
}
