package flipboard.gui.board

import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import rx.functions.Action1

internal class MagazineEditSuccessAction internal constructor(private val section: Section, private val type: UsageEvent.EventDataType, private val data: UsageEvent.MethodEventData, private val source: String) : Action1<Any> {
    override fun call(`object`: Any) {
        trackMagazineEdit(section, type, data, source, 1)
    }
}
