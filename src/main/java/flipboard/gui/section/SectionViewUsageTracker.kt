package flipboard.gui.section

import android.os.SystemClock

import flipboard.toolbox.rx.RxBus

class SectionViewUsageTracker {
    /**
     * All times are SystemClock.elapsedRealtime milliseconds, unaffected by wall-clock changes.
     */
    var startTime: Long = 0
    var totalVisibleTime: Long = 0
    var viewCount: Int = 0
    var position = 0
    var lastUpdateTime: Long = 0
    var visible = false
    var visibleSince: Long = 0

    /** Pages flipped in the session */
    var flipCount = 0
    /** Items tapped in the session */
    var tapCount = 0
    /** Time spent on items opened from the section (reported through [itemUsageBus]) */
    var itemTimeSpent: Long = 0
    /** Whether the activity showing the section is paused, since [pauseStartTime] */
    var paused = false
    /**
     * Read by resume; must be set whenever paused becomes true.
     */
    var pauseStartTime: Long = 0
    /** Total time the activity was paused during the session */
    var pausedDuration: Long = 0

    /**
     * pausedDuration is not subtracted here.
     */
    val duration: Long
        get() = SystemClock.elapsedRealtime() - startTime

    /**
     * The activity is showing the section again: count the pause out of the session's time.
     */
    fun resume() {
        // Only the first resume after a pause adds time; further calls do nothing.
        if (paused) {
            pausedDuration += SystemClock.elapsedRealtime() - pauseStartTime
            paused = false
        }
    }

    /**
     * @return the time since the session started, including pauses and time spent on items
     */
    fun getLayoutTimeSpent(): Long = duration

    /**
     * Adds the span since visibleSince to totalVisibleTime; sets neither paused nor
     * pauseStartTime.
     */
    fun pause() {
        totalVisibleTime += SystemClock.elapsedRealtime() - visibleSince
        visible = false
    }

    companion object {
        @JvmField
        val itemUsageBus = RxBus<ItemUsage>()
    }
}
