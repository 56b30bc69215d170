package flipboard.gui.board

import flipboard.io.UserDataCache
import flipboard.model.flapresponse.RecommendedBoards
import java.util.concurrent.atomic.AtomicReference
import rx.functions.Func1

internal class BoardCreatorPresenterRefreshRecommendedBoardsListClosure(internal val ref: AtomicReference<Any?>) : Func1<Any?, Any?> {
    override fun call(o: Any?): Any? {
        val boards = o as RecommendedBoards
        // Wait for the user data, then pass the recommended boards on unchanged
        return UserDataCache.favorites2().b(BoardCreatorPresenterRefreshRecommendedBoardsListClosure1x1(this)).d { boards }
    }
}
