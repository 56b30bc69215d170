/*
 * Opens a source picker for a board inside the flipper. The presenter's view is added as child 1,
 * and the presenter can push a search screen as child 2. Either way, a picked source first resets
 * the flipper to child 0 and is then added to the board through the add action, with the same
 * adapter.
 */
package flipboard.gui.board

import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.bag_board.BagBoardSourcesPresenter
import flipboard.gui.ContentGuideBagBoardAdapter
import flipboard.gui.FLSearchView
import flipboard.model.TopicInfo
import java.util.concurrent.atomic.AtomicReference
import rx.functions.Action1

class BagBoardSourcePickerAction(private val activity: FlipboardActivity, private val resetFlipper: BagBoardFlipperResetAction, private val addSource: BagBoardAddSectionAction, private val topicsRef: AtomicReference<List<TopicInfo>?>, private val flipper: ViewFlipper) : Function1<ContentGuideBagBoardAdapter, Unit> {

    override fun invoke(adapter: ContentGuideBagBoardAdapter) {
        val presenter = BagBoardSourcesPresenter(activity,
                { results ->
                    resetFlipper()
                    // Only the first of the picked results is added.
                    addSource(results.first().remoteId, adapter)
                    Unit
                },
                // whether the section is already one of the board's topics
                { section ->
                    topicsRef.get()!!.any { it.remoteid == section.tocSection.remoteid }
                },
                { presenter ->
                    val sourceSearch = activity.layoutInflater.inflate(R.layout.search_activity, flipper, false)
                    val searchView = sourceSearch.findViewById<FLSearchView>(R.id.searchView)!!
                    searchView.sectionListener = Action1 { section ->
                        resetFlipper()
                        addSource(section.tocSection.remoteid, adapter)
                        Unit
                    }
                    searchView.onSearchClicked()
                    flipper.addView(sourceSearch)
                    // Index 2 is the search screen because the presenter view was added as child 1
                    // just before; a pick removes both through the reset action.
                    flipper.displayedChild = 2
                    Unit
                }
        )
        flipper.addView(presenter.view)
        flipper.displayedChild = 1
        activity.uiState.update()
    }

}
