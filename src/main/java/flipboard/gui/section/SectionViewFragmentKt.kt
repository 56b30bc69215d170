/*
 * Declares the Bundle keys that SectionViewFragment uses for its arguments.
 */
@file:JvmName("SectionViewFragmentKt")

package flipboard.gui.section

var navFromKey = "nav_from"

var showToolbarKey = "show_toolbar"

var sectionIdKey = "sid"
