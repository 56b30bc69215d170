/*
 * Ties each profile hint to the content page it needs, the view it anchors to, its text resource,
 * and a usage event type.
 */
package flipboard.gui.board

import flipboard.app.R
import flipboard.model.HintType
import flipboard.toolbox.usage.UsageEvent

/**
 * The hintType strings are annotated as HintType ids, so each constant carries one.
 */
internal enum class Hint(
        @HintType.Id val hintType: String,
        val requiredContentPage: ProfileContentPage,
        val anchorViewId: Int,
        val hintStringResId: Int,
        val usageType: UsageEvent.EventDataType
) {
    /**
     * The topic-tile hint anchors to the footer action button.
     */
    TOC_TILE_OPTIONS(
            hintType = "hint_profile_toc_tile_options",
            requiredContentPage = ProfileContentPage.TOC,
            anchorViewId = R.id.button_footer_action,
            hintStringResId = R.string.board_profile_tile_hint_topic,
            usageType = UsageEvent.EventDataType.tap_profile_overflow_button_follow
    ),

    /**
     * The magazine hint anchors to the title text instead.
     */
    MAGAZINE_TILE_OPTIONS(
            hintType = "hint_profile_toc_magazine_options",
            requiredContentPage = ProfileContentPage.MAGAZINES,
            anchorViewId = R.id.text_title,
            hintStringResId = R.string.board_profile_tile_hint_magazine,
            usageType = UsageEvent.EventDataType.tap_profile_overflow_button_magazine
    )
}
