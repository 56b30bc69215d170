/*
 * Orders sections by display title; compareValues puts null titles first.
 */
package flipboard.gui.personal

import flipboard.service.Section

class SectionTitleComparator : Comparator<Section> {

  override fun compare(s1: Section, s2: Section): Int = compareValues(s1.displayTitle, s2.displayTitle)
}
