package flipboard.create_magazine

import flipboard.bag_board.BagBoardSourcesPresenter
import flipboard.bag_board.Source
import flipboard.model.Image
import flipboard.service.Section

import rx.functions.Action1

internal class CreateCustomMagazineActivityShowSearchClosure(private val activity: CreateCustomMagazineActivity, private val presenter: BagBoardSourcesPresenter) : Action1<Any> {
    override fun call(s: Any) {
        val sections = listOf(s as Section)
        presenter.sources = sections.map { section ->
            Source(
                    section.tocSection.remoteid,
                    section.displayTitle ?: "Unknown",
                    section.authorName,
                    section.tocItem?.availableImage ?: section.meta2.topicImage ?: section.tocSection.imageUrl?.let { Image(it) },
                    !section.isMagazine,
                    true
            )
        } + presenter.sources

        presenter.adapter.notifyDataSetChanged()
        // sync select ones
        presenter.onSourcesUpdated((presenter.sources.filter { it.selected }))
        activity.navigateBack()
    }
}
