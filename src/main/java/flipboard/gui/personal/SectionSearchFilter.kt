/*
 * Matches sections whose display title contains the query, ignoring case; sections without a title
 * never match.
 */
package flipboard.gui.personal

import flipboard.service.Section

class SectionSearchFilter(private val query: CharSequence) : (Section) -> Boolean {

    override fun invoke(section: Section): Boolean {
        val title = section.displayTitle
        return title != null && title.contains(query, true)
    }
}
