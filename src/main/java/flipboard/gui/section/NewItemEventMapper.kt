/*
 * Wraps each new feed item in a NEW_ITEM section item event, with its flag set to false.
 */
package flipboard.gui.section

import flipboard.model.FeedItem
import flipboard.service.Section

import rx.functions.Func1

internal object NewItemEventMapper : Func1<FeedItem, Section.SectionItemEvent> {
    override fun call(feedItem: FeedItem): Section.SectionItemEvent = Section.SectionItemEvent(Section.SectionItemMessage.NEW_ITEM, feedItem, false)
}
