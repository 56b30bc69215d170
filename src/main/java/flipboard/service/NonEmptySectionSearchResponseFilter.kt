/*
 * Passes a section search response only when it is non-null and its search result item list is
 * non-null with at least one entry.
 */
package flipboard.service

import flipboard.model.flapresponse.SectionSearchResponse
import rx.functions.Func1

object NonEmptySectionSearchResponseFilter : Func1<SectionSearchResponse?, Boolean> {

    override fun call(sectionSearchResponse: SectionSearchResponse?): Boolean {
        return sectionSearchResponse != null && sectionSearchResponse.searchResultItems != null
                && !sectionSearchResponse.searchResultItems.isEmpty()
    }
}
