/*
 * Updates a page's header title when its section finishes updating. onEvent treats the sender as a
 * Section and the message as a Section.Message. It acts only when the message is END_UPDATE, the
 * section's tocSection remoteid matches the page's own section, and the display title is non-null
 * and differs from the text already shown.
 */
package flipboard.gui.section

import android.view.View
import flipboard.gui.FLTextIntf
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Observer
import java.util.concurrent.atomic.AtomicReference

internal class SectionPageApplyHeaderInlinedApplyLambda1<E, M, A>(private val headerText: FLTextIntf,
                                                                   private val page: SectionPage,
                                                                   private val clickListener: View.OnClickListener,
                                                                   private val changedFlag: AtomicReference<Boolean?>,
                                                                   private val clickedFlag: AtomicReference<Boolean?>,
                                                                   private val flag: Boolean,
                                                                   private val user: User) : Observer<E, M, A> {

    override fun onEvent(sender: E, message: M, arg: A) {
        // A sender that is not a Section makes this cast throw ClassCastException.
        val section = sender as Section
        val isEndUpdate = (message as Section.Message?) == Section.Message.END_UPDATE
        // Observers can see updates for other sections, so matching on remoteid stops a foreign
        // title from overwriting this page's header.
        val sameSection = section.tocSection.remoteid == page.section.tocSection.remoteid
        val title = section.displayTitle
        // A null title, or one equal to the current text, skips the redraw.
        val titleChanged = title != null && title != headerText.text
        if (isEndUpdate && sameSection && titleChanged) {
            page.mgr
            // The checks run on the calling thread, and only the setText call is passed to
            // runOnMainThreadFunction.
            FlipboardManager.runOnMainThreadFunction {
                headerText.setText(title)
            }
        }
    }
}
