/*
 * Lists the row kinds the contributor adapter can show. Because the class is sealed, every subtype
 * is declared here, and each carries only the data its row binds.
 */
package flipboard.gui

import flipboard.model.Commentary
import flipboard.model.FeedItem

sealed class ContentGuideContributorListItem {
    class EditItem: ContentGuideContributorListItem()
    class Invite: ContentGuideContributorListItem()
    class Header(val title: String) : ContentGuideContributorListItem()
    class Contributor(val commentary: Commentary): ContentGuideContributorListItem()
    class Section(val feedItem: FeedItem): ContentGuideContributorListItem()
}
