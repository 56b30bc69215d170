/*
 * Callback that hands the given sources presenter to the activity's showSearch and keeps no state
 * of its own.
 */
package flipboard.create_magazine

import flipboard.bag_board.BagBoardSourcesPresenter

internal class BagSourcesShowSearchHandler(private val activity: CreateCustomMagazineActivity) : (BagBoardSourcesPresenter) -> Unit {
    override fun invoke(presenter: BagBoardSourcesPresenter) {
        activity.showSearch(presenter)
    }
}
