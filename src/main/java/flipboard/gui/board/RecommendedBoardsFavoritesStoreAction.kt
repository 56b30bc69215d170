/*
 * Puts each emitted favorites list into the mapper's shared reference, replacing whatever value
 * was there before.
 */
package flipboard.gui.board

import flipboard.service.Section

import rx.functions.Action1

internal class RecommendedBoardsFavoritesStoreAction(private val closure: RecommendedBoardsFavoritesMapper) : Action1<List<Section>> {
    override fun call(boards: List<Section>) {
        closure.ref.set(boards)
    }
}
