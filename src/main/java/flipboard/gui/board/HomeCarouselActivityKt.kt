@file:JvmName("HomeCarouselActivityKt")

package flipboard.gui.board

internal const val navRequestCode = 1338

internal val navFromKey = "nav_from"
internal val selectedSectionKey = "selected_section"

internal val openTargetKey = "open_target"
internal val profileKey = "profile"
internal val notificationsKey = "notifications"
internal val sectionKey = "section"
internal val createBoardKey = "create_board"

internal val secondaryRequestCode = 1337

internal val scrollDurationMillis = 1500

internal val fadeDurationMillis = 1000L

internal val shortDelayMillis = 500L

internal val staleThresholdMillis = 15.times(60).times(1000)

internal var lastNewBoardTimeMillis = 0L
