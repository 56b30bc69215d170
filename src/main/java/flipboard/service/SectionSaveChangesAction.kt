/*
 * Saves the section carried by each section event; any other event type fails the cast.
 */
package flipboard.service

import rx.functions.Action1

// Action1<SectionEvent>: section.saveChanges()
internal object SectionSaveChangesAction : Action1<Any> {
    override fun call(event: Any) {
        (event as Section.SectionEvent).section.saveChanges()
    }
}
