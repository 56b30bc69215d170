package flipboard.gui.board

import flipboard.io.UserDataCache
import flipboard.service.Section
import rx.functions.Action1

internal object BoardAddedEventPostAction : Action1<Section> {
    override fun call(section: Section) {
        // Announces the new board's remote id on the UserDataCache event bus.
        UserDataCache.eventBus.post(UserDataCache.UserDataCacheEvent.BoardAddedEvent(section.tocSection.remoteid))
    }
}
