package flipboard.gui.board

import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.functions.Action1

internal object FavoritesUpdateRequestAction : Action1<List<Section>> {
    override fun call(sections: List<Section>) {
        // All sections go into one request, submitted once; an empty list still submits.
        val request = FlipboardManager.instance.newUpdateRequest(FlipboardManager.instance.user)
        for (sec in sections) {
            request.addSection(sec)
        }
        request.submit()
    }
}
