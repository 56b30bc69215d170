/*
 * Passes only MetaModified section events; input that isn't a SectionEvent fails the cast.
 */
package flipboard.service

import rx.functions.Func1

// Filter for SectionEvent.MetaModified
internal object MetaModifiedEventFilter : Func1<Any, Boolean> {
    override fun call(event: Any): Boolean {
        return (event as Section.SectionEvent) is Section.SectionEvent.MetaModified
    }
}
