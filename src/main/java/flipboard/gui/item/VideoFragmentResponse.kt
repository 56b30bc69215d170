package flipboard.gui.item

import android.support.v4.app.DialogFragment
import flipboard.gui.dialog.FLDialogAdapter

/**
 * The response of the full-screen video dialog of an [RssDetailView]: once it is dismissed, the web view's custom
 * (video) view is hidden and the dialog goes away.
 */
internal class VideoFragmentResponse(private val provider: VideoFragmentProvider) : FLDialogAdapter() {

    override fun onDismiss(dialogFragment: DialogFragment) {
        val videoFragment = provider.rssDetailView.videoFragment
        videoFragment.hideCustomView()
        videoFragment.dismiss()
    }
}
