/*
 * Handles the dialog that asks the user to log in before liking an item. Because liked is fixed to
 * true, every path that abandons the like sets likedItem back to not liked: cancelling, the
 * negative button, or a login screen that returns without RESULT_OK. For the flipboard service,
 * the positive button only opens the account screen and does not retry the like. For any other
 * service it opens that service's login, and a successful login repeats the like through
 * SocialHelper.
 */
package flipboard.util

import android.app.Activity
import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Section

internal class LikeLoginDialogHandler(val likedItem: FeedItem, val service: ConfigService, val activity: FlipboardActivity, val navFrom: String?, val item: FeedItem, val section: Section) : FLDialogAdapter() {
    private val liked: Boolean = true
    override fun onNegative(dialog: DialogFragment) {
        likedItem.isLiked = !liked
    }

    override fun onPositive(dialog: DialogFragment) {
        if (service.id == "flipboard") {
            ActivityUtil.openAccountScreen(activity, true, navFrom)
        } else {
            val intent = Intent(activity, ServiceLoginActivity::class.java)
            intent.putExtra("service", service.id)
            intent.putExtra("viewSectionAfterSuccess", false)
            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
            activity.startActivityForResult(intent, 201, FlipboardActivity.ActivityResultListener { resultCode, data ->
                if (resultCode == Activity.RESULT_OK) {
                    // A null navFrom is passed on as an empty string.
                    SocialHelper.likeWithService(service, item, liked, activity, section, navFrom.orEmpty())
                } else {
                    likedItem.isLiked = !liked
                }
            })
        }
    }

    override fun onCancel(dialog: DialogFragment) {
        likedItem.isLiked = !liked
    }
}
