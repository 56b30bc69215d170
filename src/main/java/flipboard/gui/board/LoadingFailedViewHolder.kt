package flipboard.gui.board

import android.view.View
import android.widget.TextView
import butterknife.bindString
import flipboard.app.R

/**
 * Holds the views of the loading failed row.
 */
internal class LoadingFailedViewHolder(
    val itemView: View,
    onActionClick: (View) -> Unit
) {
    /** Title and subtitle text resources. **/
    internal val offlineTitle: String by itemView.bindString(R.string.text_on_loading_failure_title)
    internal val offlineSubtitle: String by itemView.bindString(R.string.text_on_loading_failure_subtitle_one)
    /**
     * Two title and subtitle pairs: one for offline, one for a server error.
     */
    internal val errorTitle: String by itemView.bindString(R.string.server_error_title)
    internal val errorSubtitle: String by itemView.bindString(R.string.server_error_title_two_lines)

    /** Loading failed view cell. **/
    val titleText = itemView.findViewById<View>(R.id.loading_failed_title) as TextView
    /**
     * The cast throws if the view with this id is not a TextView.
     */
    val subtitleText = itemView.findViewById<View>(R.id.loading_failed_text) as TextView
    /**
     * The !! throws during construction if the layout has no button with this id.
     */
    private val actionButton = itemView.findViewById<View>(R.id.loading_failed_button)!!

    init {
        // Set the listener for the button.
        actionButton.setOnClickListener { onActionClick.invoke(it) }
    }

    /** Hides the loading failed row. **/
    fun hide() {
        // GONE rather than INVISIBLE, so the hidden row takes no space.
        itemView.visibility = View.GONE
    }
}
