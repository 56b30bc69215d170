/*
 * On each source-list update, enables the create button only for a non-empty list and stores the
 * sources' remote ids as the activity's selection.
 */
package flipboard.create_magazine

import flipboard.bag_board.Source

internal class BagSourcesUpdatedListener(private val activity: CreateCustomMagazineActivity) : (List<Source>) -> Unit {
    override fun invoke(sources: List<Source>) {
        activity.setCreateButtonEnabled(sources.isNotEmpty())
        activity.selectedSources = sources.map { it.remoteId }
    }
}
