/*
 * Adds a source to a board when invoked with its remote id and the board's adapter. It shows a
 * progress dialog and sends the add, with the adapter's version, on the IO scheduler. Back on the
 * main thread it updates the adapter and the shared topics reference from the server's reply, logs
 * the edit and shows a toast. The dialog is dismissed whether the call succeeds or fails.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ContentGuideBagBoardAdapter
import flipboard.gui.FLToast
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.model.BoardsResponse
import flipboard.model.TopicInfo
import flipboard.service.FlapClient
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import java.util.concurrent.atomic.AtomicReference
import rx.functions.Action0
import rx.functions.Action1

class BagBoardAddSectionAction(private val activity: FlipboardActivity, private val section: Section, private val methodEventData: UsageEvent.MethodEventData, private val navFrom: String, private val topicsRef: AtomicReference<List<TopicInfo>?>): Function2<String, ContentGuideBagBoardAdapter, Unit> {

    override fun invoke(remoteId: String, adapter: ContentGuideBagBoardAdapter) {
        val progressDialog = FLProgressDialogFragment()
        progressDialog.setMessage(R.string.favorite_adding)
        progressDialog.showIfVisible(activity, "adding_source")

        // The adapter's version goes with the request, and the reply's version then replaces it,
        // so the next edit sends the one from the reply.
        FlapClient.network.updateBoardAddSection(section.getBoardId(), remoteId, adapter.version)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext(Action1<BoardsResponse> { response ->
                    trackMagazineEdit(section, UsageEvent.EventDataType.edit_sources, methodEventData, navFrom, 1)
                    // first() throws on an empty result list, which sends the stream to the error
                    // branch below.
                    val tocSection = response.results.first()
                    adapter.topics = tocSection.subsections
                    topicsRef.set(tocSection.subsections)
                    adapter.version = tocSection.version
                    FLToast.showSuccessToast(activity, activity.getString(R.string.favorite_added))
                }).doOnError(Action1<Throwable> {
                    trackMagazineEdit(section, UsageEvent.EventDataType.edit_sources, methodEventData, navFrom, 0)
                    FLToast.showErrorToast(activity, activity.getString(R.string.favorite_add_failed))
                }).doAfterTerminate(Action0 { progressDialog.dismiss() })
                .subscribe(ObserverAdapter<BoardsResponse>())
    }

}
