package flipboard.gui.board

import flipboard.service.Section

import rx.functions.Action1

internal class BoardCreatorPresenterRefreshRecommendedBoardsListClosure1x1(private val closure: BoardCreatorPresenterRefreshRecommendedBoardsListClosure) : Action1<List<Section>> {
    override fun call(boards: List<Section>) {
        closure.ref.set(boards)
    }
}
