/*
 * Keeps each board section's root topic in step with a boards response. A board with a null or
 * empty remoteid or boardId is reported as a crash, with its JSON attached, and skipped. For the
 * others, the user's existing section is used, or a new board Section is built. The meta is
 * written and saved only when the root topic changed; for example, a board whose rootTopic is now
 * absent clears a stored id to null.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.BoardsResponse
import flipboard.util.FlipboardUtil
import rx.functions.Action1

object BoardsRootTopicSyncAction : Action1<BoardsResponse> {

    override fun call(boardsResponse: BoardsResponse) {
        for (boardInfo in boardsResponse.results) {
            if (boardInfo.remoteid.isNullOrEmpty() || boardInfo.boardId.isNullOrEmpty()) {
                FlipboardUtil.reportCrash(IllegalStateException("board remoteid or boardId should not be null or empty"), JsonSerializationWrapper.toJson(boardInfo))
                continue
            }
            val user = FlipboardManager.user
            var section = user.findSectionById(boardInfo.remoteid)
            if (section == null) {
                section = Section(boardInfo.remoteid, Section.boardFeedType, boardInfo.title, boardInfo.service, null, false)
            }
            val meta = section.meta2 as Section.Meta
            val rootTopicId = boardInfo.rootTopic?.remoteid
            if (rootTopicId != meta.rootTopic) {
                meta.rootTopic = rootTopicId
                section.markMetaModified()
                section.saveChanges()
            }
        }
    }
}
