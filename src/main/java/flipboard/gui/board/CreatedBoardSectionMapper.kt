package flipboard.gui.board

import flipboard.model.BoardsResponse
import flipboard.service.Section
import rx.functions.Func1

internal object CreatedBoardSectionMapper : Func1<BoardsResponse, Section> {
    override fun call(response: BoardsResponse): Section {
        // Wraps the first result; empty results throw NoSuchElementException.
        return Section(response.results.first())
    }
}
