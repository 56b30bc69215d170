/*
 * Rx action for a section picked in search: turns it into a source placed ahead of the presenter's
 * current sources, refreshes the list, reports the selected sources and leaves the search.
 */
package flipboard.create_magazine

import flipboard.bag_board.BagBoardSourcesPresenter
import flipboard.bag_board.Source
import flipboard.model.Image
import flipboard.service.Section

import rx.functions.Action1

internal class SearchedSectionAddSourceAction(private val activity: CreateCustomMagazineActivity, private val presenter: BagBoardSourcesPresenter) : Action1<Section> {
    override fun call(s: Section) {
        val sections = listOf(s)
        // The image falls back from the toc item's image to the topic image to the toc section's
        // image URL, and a missing title becomes Unknown.
        presenter.sources = sections.map { section ->
            Source(
                    section.tocSection.remoteid,
                    section.displayTitle ?: "Unknown",
                    section.getAuthorName(),
                    section.tocItem?.availableImage ?: section.meta.topicImage ?: section.tocSection.imageUrl?.let { Image(it) },
                    !section.isMagazine,
                    true
            )
        } + presenter.sources

        presenter.adapter.notifyDataSetChanged()
        // sync select ones
        presenter.sourcesUpdated((presenter.sources.filter { it.selected }))
        activity.navigateBack()
    }
}
