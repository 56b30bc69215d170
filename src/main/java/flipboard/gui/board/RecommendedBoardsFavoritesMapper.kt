/*
 * Flat-map step that holds the recommended boards until the user's favorites emit. Each favorites
 * list is stored into the shared reference through the store action, and the same boards response
 * is emitted again, unchanged.
 */
package flipboard.gui.board

import flipboard.io.UserDataCache
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.Section
import java.util.concurrent.atomic.AtomicReference
import rx.Observable
import rx.functions.Func1

internal class RecommendedBoardsFavoritesMapper(internal val ref: AtomicReference<List<Section>?>) : Func1<RecommendedBoards, Observable<RecommendedBoards>> {
    override fun call(o: RecommendedBoards): Observable<RecommendedBoards> {
        // Captured so that every favorites emission maps back to this one response.
        val boards = o
        // Wait for the user data, then pass the recommended boards on unchanged
        return UserDataCache.favorites.doOnNext(RecommendedBoardsFavoritesStoreAction(this)).map { boards }
    }
}
