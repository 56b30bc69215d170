/*
 * Ignores its input and maps it to the current items of the section given at construction.
 */
package flipboard.activities

import flipboard.service.Section
import rx.functions.Func1

internal class SectionItemsMapper(private val observer: RelatedSectionPreloadObserver, private val section: Section) : Func1<Any?, Any?> {

    override fun call(o: Any?): Any? {
        return section.items
    }
}
