package flipboard.create_magazine

import flipboard.bag_board.Source

internal class CreateCustomMagazineActivityShowBagSourcesPresenterClosure(private val activity: CreateCustomMagazineActivity) : (List<Source>) -> Unit {
    override fun invoke(sources: List<Source>) {
        activity.updateCreateButton(sources.isNotEmpty())
        activity.setSelectedSources(sources.map { it.remoteId })
    }
}
