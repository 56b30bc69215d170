/*
 * Shows a section page whose single item view is a no-content view, shown while a section loads or
 * when it has nothing to show. The base page gets a LOADING group built from the first available
 * template and a placeholder item of unknown type. setLoading and setNoContent toggle the view's
 * loading state inside FlipboardManager.runOnMainThreadFunction, so they work from any thread.
 */
package flipboard.gui.section

import flipboard.app.R
import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.app.FlipboardApplication
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

class LoadingPage(context: Context, section: Section, navFrom: String) : SectionPage(context, Group(null, FlipboardApplication.getInstance().availableTemplates[0], FeedItem(FeedItem.TYPE_UNKNOWN), Group.Type.LOADING), section, navFrom) {
    var noContentView: NoContentView

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_magazine_group))
        this.noContentView = View.inflate(context, R.layout.no_content_layout, null) as NoContentView
        this.noContentView.setSection(section)
        // The no-content view is bound to the section before it is added as an item view.
        addItemViewHolder(this.noContentView)
    }

    fun setLoading() {
        FlipboardManager.runOnMainThreadFunction {
            noContentView.setLoading(true)
        }
    }

    fun setNoContent() {
        FlipboardManager.runOnMainThreadFunction {
            noContentView.setLoading(false)
        }
    }

    /**
     * Always false, so a loading page never offers refresh.
     */
    fun isRefreshable(): Boolean {
        return false
    }
}
