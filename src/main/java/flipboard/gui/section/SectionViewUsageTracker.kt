package flipboard.gui.section

import android.os.SystemClock

import flipboard.toolbox.rx.RxBus

class SectionViewUsageTracker {
    var startTime: Long = 0
    var totalVisibleTime: Long = 0
    var viewCount: Int = 0
    var position = 0
    var lastUpdateTime: Long = 0
    var visible = false
    var visibleSince: Long = 0

    val duration: Long
        get() = SystemClock.elapsedRealtime() - startTime

    fun pause() {
        totalVisibleTime += SystemClock.elapsedRealtime() - visibleSince
        visible = false
    }

    companion object {
        val itemUsageBus = RxBus<ItemUsage>()
    }
}
