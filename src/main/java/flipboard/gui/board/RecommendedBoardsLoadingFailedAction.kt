/*
 * Error action for loading recommended boards: it hides the loading view, inflates the failure
 * view once and reuses it on later failures. It then shows either error or offline texts; the
 * holder's retry callback refreshes the list.
 */
package flipboard.gui.board

import android.view.View
import flipboard.io.NetworkManager
import rx.functions.Action1

internal class RecommendedBoardsLoadingFailedAction(private val presenter: BoardCreatorPresenter) : Action1<Any?> {
    override fun call(o: Any?) {
        presenter.loadingView.visibility = View.GONE
        // The failure view is inflated lazily, the first time loading fails
        if (presenter.loadingFailedHolder == null) {
            val view = presenter.loadingFailedStub.inflate()
            presenter.loadingFailedHolder = LoadingFailedViewHolder(view) { presenter.refreshRecommendedBoardsList() }
        }
        presenter.loadingFailedHolder?.apply {
            // With a network connection the error texts are shown, and without one the offline
            // texts.
            if (NetworkManager.instance.isConnected()) {
                titleText.text = errorTitle
                subtitleText.text = errorSubtitle
            } else {
                titleText.text = offlineTitle
                subtitleText.text = offlineSubtitle
            }
            itemView.visibility = View.VISIBLE
        }
    }
}
