/*
 * Builds the description line under a smart board from its boards response. Up to three subsection
 * titles become a sources line passed through buildSubsectionSpannable. With no subsections, the
 * root topic's follower count is shown instead. The description view is hidden when there is
 * nothing to show, and link movement is enabled on it so that links in the text respond to taps.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.BoardsResponse
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.setTextOrHide
import flipboard.util.ActionSheet
import flipboard.util.FLTextUtil
import rx.functions.Action1

internal class SmartBoardDescriptionSetup(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val actionSheet: ActionSheet,
        private val topicDescriptionView: FLTextView
) : Action1<BoardsResponse> {
    /**
     * boardsResponse.results must hold at least one board, because first() throws
     * NoSuchElementException on an empty list.
     */
    override fun call(boardsResponse: BoardsResponse) {
        // Pick the first (only) result from the boards response.
        val topic = boardsResponse.results.first()

        // Read only when there are no subsections; a null root topic leaves the text null.
        val rootTopic = topic.rootTopic
        val tocSectionProfileInfoString = topic.subsections
                .take(3)
                .let {
                    // Pick 1, 2, or 3
                    if (it.isNotEmpty()) {
                        // take(3) caps the list, so its size is 1, 2 or 3 here. Three titles fill
                        // the three-source format and two fill the two-source format. A single
                        // title goes into the many-sources format.
                        val subsectionText = when (it.size) {
                            3 -> Format.format(activity.resources.getString(R.string.smart_magazine_sources_three_format), it[0].title, it[1].title, it[2].title)
                            2 -> Format.format(activity.resources.getString(R.string.smart_magazine_sources_two_format), it[0].title, it[1].title)
                            else -> Format.format(activity.resources.getString(R.string.smart_magazine_sources_many_format), it[0].title)
                        }
                        // The formatted text and the same subsections are combined with the
                        // section and action sheet into the final text.
                        buildSubsectionSpannable(activity, section, actionSheet, subsectionText, it)
                    } else {
                        rootTopic?.run {
                            when {
                                // A count of 1 uses the singular string. Above 1 the count is
                                // compacted and then formatted. A count of 0 or below yields null,
                                // which hides the view.
                                followers == 1L -> activity.resources.getString(R.string.followers_one)
                                followers > 1L -> {
                                    val followerString = ItemDisplayUtil.formatCompactNumber(followers)
                                    Format.format(activity.resources.getString(R.string.followers_format), followerString)
                                }
                                else -> null
                            }
                        }
                    }
                }

        topicDescriptionView.setTextOrHide(tocSectionProfileInfoString)
        FLTextUtil.enableLinkMovement(topicDescriptionView)
    }
}
