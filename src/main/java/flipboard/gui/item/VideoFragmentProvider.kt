/*
 * Each invocation returns a new video dialog fragment, wired to a VideoFragmentResponse for this
 * provider.
 */
package flipboard.gui.item

import flipboard.gui.dialog.FLVideoDialogFragment

internal class VideoFragmentProvider(internal val rssDetailView: RssDetailView) : Function0<Any> {

    override fun invoke(): Any {
        val dialog = FLVideoDialogFragment()
        dialog.setDialogResponse(VideoFragmentResponse(this))
        return dialog
    }
}
