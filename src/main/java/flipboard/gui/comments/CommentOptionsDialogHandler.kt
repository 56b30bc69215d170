/*
 * Maps the row chosen in a comment's options dialog to an action by comparing its position with
 * the flag, remove, block and copy indexes given at construction. Flagging requires the adapter's
 * section and refetches commentary once the comment is flagged. Removal asks for confirmation
 * before calling adapter.removeReply. Blocking goes to adapter.blockUser, and copying puts the
 * comment text on the clipboard.
 */
package flipboard.gui.comments

import android.support.v4.app.DialogFragment

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.util.SocialHelper
import flipboard.toolbox.AndroidUtil

class CommentOptionsDialogHandler internal constructor(private val adapter: CommentaryAdapter,
                                                                      private val flagOption: Int,
                                                                      private val holder: CommentHolder,
                                                                      private val activity: FlipboardActivity,
                                                                      private val removeOption: Int,
                                                                      private val blockOption: Int,
                                                                      private val copyOption: Int) : FLDialogAdapter() {

    override fun onItemSelected(dialog: DialogFragment, position: Int) {
        val section = adapter.section
        // Checks run in the order flag, remove, block, copy, so a position matching none of them
        // does nothing. When the section is null, the flag position falls through to the later
        // checks.
        if (position == flagOption && section != null) {
            SocialHelper.flagComment(holder.comment, section, adapter.feedItem, activity.supportFragmentManager, object : SocialHelper.OnFlagCommentListener {
                override fun onCommentFlagged() {
                    // Refetching with a null tag reloads the comments once the flag has been
                    // recorded.
                    adapter.commentsView.fetchCommentary(null)
                }
            }, adapter.commentsView)
        } else if (position == removeOption) {
            val alertDialogFragment = FLAlertDialogFragment()
            alertDialogFragment.setTitle(R.string.confirmation_title)
            alertDialogFragment.setMessage(R.string.confirmation_delete_comment)
            alertDialogFragment.setPositiveText(R.string.remove_it)
            alertDialogFragment.setNegativeText(R.string.cancel)
            alertDialogFragment.setDialogResponse(object : FLDialogAdapter() {
                override fun onPositive(dialog: DialogFragment) {
                    // Only the positive button removes the reply; the cancel button leaves it in
                    // place.
                    adapter.removeReply(activity, holder.comment)
                }
            })
            // Shown in the activity's fragment manager under the tag remove_comment.
            alertDialogFragment.show(activity.supportFragmentManager, "remove_comment")
        } else if (position == blockOption) {
            adapter.blockUser(holder.comment)
        } else if (position == copyOption) {
            val context = adapter.commentsView.context
            // The comments view's context is used here rather than the activity.
            AndroidUtil.copyToClipboard(context, holder.comment.text)
        }
    }
}
