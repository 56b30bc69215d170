/*
 * Shows a smart board's content guide. A response with no groups hides the RecyclerView; otherwise
 * the groups get a new adapter in a vertical list and the view is made visible.
 */
package flipboard.gui.board

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.ContentGuideAdapter
import flipboard.model.flapresponse.ContentGuideResponse
import rx.functions.Action1

internal class SmartBoardContentGuideListSetup(
        private val recyclerView: RecyclerView,
        private val activity: FlipboardActivity
) : Action1<ContentGuideResponse> {
    override fun call(response: ContentGuideResponse) {
        // Hiding the view here also clears a list that an earlier call made visible.
        if (response.groups.size == 0) {
            recyclerView.visibility = View.GONE
        } else {
            val adapter = ContentGuideAdapter(activity, response.groups)
            recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayout.VERTICAL, false)
            recyclerView.adapter = adapter
            recyclerView.visibility = View.VISIBLE
        }
    }
}
