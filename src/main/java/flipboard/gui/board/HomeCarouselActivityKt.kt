@file:JvmName("HomeCarouselActivityKt")

package flipboard.gui.board

/**
 * The request codes 1337, 1338 and 1339 must stay distinct so their results can be told apart.
 */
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

/**
 * 15 × 60 × 1000 = 900,000 ms, i.e. fifteen minutes.
 */
internal val staleThresholdMillis = 15.times(60).times(1000)

/**
 * Starts at 0 until a board creation time is recorded.
 */
internal var lastNewBoardTimeMillis = 0L

/** Duration of the carousel's onboarding scrolls. **/
internal const val CAROUSEL_SCROLL_DURATION_MILLISECONDS = 1500

/** Delay before an onboarding edu, while the carousel fades in. **/
internal const val CAROUSEL_FADE_DURATION_MILLISECONDS = 1000L

/** Request code of the login started to create a board. **/
internal const val LOGIN_REQUEST_ADD_BOARD = 1339

/** Page of the first favourite section, after the profile and the cover stories. **/
internal val firstSectionPosition = defaultPageCount + 1
