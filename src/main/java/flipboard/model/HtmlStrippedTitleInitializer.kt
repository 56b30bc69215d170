/*
 * Gives the item's title stripped of HTML, or null when the title is null.
 */
package flipboard.model

import flipboard.toolbox.HttpUtil

internal class HtmlStrippedTitleInitializer(private val feedItem: FeedItem) : () -> String? {
    override fun invoke() = feedItem.title?.let { HttpUtil.stripHtml(it) }
}
