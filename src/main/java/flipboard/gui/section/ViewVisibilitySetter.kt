package flipboard.gui.section

import android.view.View

/**
 * Shows the view when the flag is set and hides it (GONE) otherwise.
 */
internal object ViewVisibilitySetter : (View, Boolean) -> Unit {
    override fun invoke(view: View, visible: Boolean) {
        applyVisibility(view, visible)
    }

    /**
     * JvmStatic lets Java callers skip INSTANCE.
     */
    @JvmStatic
    fun applyVisibility(view: View, visible: Boolean) {
        // GONE, not INVISIBLE, so hidden views take no layout space.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
