/*
 * Applies a contributors response only when success is true. The list is replaced before
 * ContributorsUpdated is posted, so listeners read the new list; failures change nothing.
 */
package flipboard.service

import flipboard.model.flapresponse.ContributorsResponse
import flipboard.toolbox.rx.ObserverAdapter

// ObserverAdapter<ContributorsResponse>: stores the contributors and announces the update
class ContributorsUpdateObserver(private val section: Section) : ObserverAdapter<ContributorsResponse>() {
    override fun onNext(response: ContributorsResponse) {
        if (response.success) {
            section.contributors = response.contributors
            section.events.post(Section.SectionEvent.ContributorsUpdated(section))
        }
    }
}
