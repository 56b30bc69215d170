/*
 * Gives the item's text stripped of HTML, or null when the text is null.
 */
package flipboard.model

import flipboard.toolbox.HttpUtil

internal class HtmlStrippedTextInitializer(private val feedItem: FeedItem) : () -> String? {
    override fun invoke() = feedItem.text?.let { HttpUtil.stripHtml(it) }
}
