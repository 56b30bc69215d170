/*
 * Holds a fixed catalog of section page layouts and filters it by page size. Each template lists
 * areas as fractions of the page in the order left, top, width, height. Some templates also give a
 * landscape set, and some carry flags such as canBeFirstPage, hasMainItem and statusOnly. The
 * object's init builds every template once, on first access. getTemplatesForSize then scans only
 * the templates list, so templates held in named fields but absent from that list are never
 * returned by it.
 */
package flipboard.gui.section

import flipboard.model.SectionPageTemplate

object SectionPageTemplates {

    /**
     * A single area from (0,0) with width 1 and height 1, covering the whole page. The same object
     * is also the first entry of templates.
     */
    @JvmField
    var backupTemplate: SectionPageTemplate
    /**
     * Two full-width areas: the first fills y 0 to .5 and the second fills .5 to 1. This object is
     * also the second entry of templates.
     */
    @JvmField
    var doubleTeamTemplate: SectionPageTemplate
    /**
     * A 2×5 grid of equal cells, each .5 wide and .2 high. It is not in templates, so
     * getTemplatesForSize never returns it.
     */
    @JvmField
    var nytMostEmailedTemplate: SectionPageTemplate
    /**
     * The top .6 of the page is one full-width area, and the bottom .4 is split into two .5-wide
     * areas. It is not in templates either.
     */
    @JvmField
    var homeFeedCoverSideBySideTemplate: SectionPageTemplate
    /**
     * Sixteen templates: backupTemplate, doubleTeamTemplate and fourteen inline ones. As a public
     * var it can be reassigned, and getTemplatesForSize reads whatever list it holds at call time.
     */
    @JvmField
    var templates: List<SectionPageTemplate>

    /**
     * backupTemplate and doubleTeamTemplate are assigned before templates is built, because the
     * list holds those same two objects.
     */
    init {
        backupTemplate = SectionPageTemplate("Backup", "Backup 1up layout", listOf("1up"),
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 1f, true, true)), canBeFirstPage = true, hasMainItem = true)
        doubleTeamTemplate = SectionPageTemplate("Double Team", "2up layout", listOf("2up, halves"),
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .5f),
                        SectionPageTemplate.Area(0f, .5f, 1f, .5f)), canBeFirstPage = true)
        homeFeedCoverSideBySideTemplate = SectionPageTemplate("Home Feed Cover Side By Side", "1 huge item with two side-by-side items", listOf("3up"),
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .6f), SectionPageTemplate.Area(0f, .6f, .5f, .4f),
                        SectionPageTemplate.Area(.5f, .6f, .5f, .4f)))
        // The areas go down the left column first (x 0, y .0 to .8), then the right column (x .5).
        // In each column the five .2-high rows sum to 1.
        nytMostEmailedTemplate = SectionPageTemplate("NYTMostEmailed", "10 up 2x5 partitioned equally", listOf("10up"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, .5f, .2f), SectionPageTemplate.Area(0f, .2f, .5f, .2f),
                        SectionPageTemplate.Area(0f, .4f, .5f, .2f), SectionPageTemplate.Area(0f, .6f, .5f, .2f),
                        SectionPageTemplate.Area(0f, .8f, .5f, .2f), SectionPageTemplate.Area(.5f, 0f, .5f, .2f),
                        SectionPageTemplate.Area(.5f, .2f, .5f, .2f), SectionPageTemplate.Area(.5f, .4f, .5f, .2f),
                        SectionPageTemplate.Area(.5f, .6f, .5f, .2f), SectionPageTemplate.Area(.5f, .8f, .5f, .2f)))

        // In every template the areas tile the page. For Winning, the first area spans y 0 to .55
        // and the second starts at .55 with height .45, giving 1. The values 0.33333334f and
        // 0.6666667f are 1/3 and 2/3 as floats, so three equal rows or columns sum to 1. Where
        // landscapeAreas is given, it is a separate layout whose areas set isLandscape = true.
        // Trio, for example, uses three stacked full-width rows in portrait, but in landscape uses
        // a .4-wide left column beside two stacked .6-wide areas. Tweetie is the only template
        // with statusOnly.
        templates = listOf(backupTemplate, doubleTeamTemplate, SectionPageTemplate("Winning", "2up layout", listOf("2up"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .55f, true), SectionPageTemplate.Area(0f, .55f, 1f, .45f))),
                SectionPageTemplate("Uneven team", "2up layout", listOf("2up"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .65f, true), SectionPageTemplate.Area(0f, .65f, 1f, .35f))),
                SectionPageTemplate("Narrow team", "2up layout for portrait items", listOf("narrow"), 550, minAspectRatio = .25f,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, .5f, 1f), SectionPageTemplate.Area(.5f, 0f, .5f, 1f))),
                SectionPageTemplate("Head", "3up with main item", listOf("3up, halves"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .5f, true), SectionPageTemplate.Area(0f, .5f, .5f, .5f),
                        SectionPageTemplate.Area(.5f, .5f, .5f, .5f)), canBeFirstPage = true, hasMainItem = true),
                SectionPageTemplate("Party of 3", "3up even split", listOf("3up, halves"), areas = listOf(
                        SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f),
                        SectionPageTemplate.Area(0f, 0.33333334f, 1f, 0.33333334f),
                        SectionPageTemplate.Area(0f, 0.6666667f, 1f, 0.33333334f)),
                        canBeFirstPage = true),
                SectionPageTemplate("Power picture", "3up", listOf("hugeLeft"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .7f, true), SectionPageTemplate.Area(0f, .7f, .5f, .3f),
                        SectionPageTemplate.Area(.5f, .7f, .5f, .3f)), canBeFirstPage = true, hasMainItem = true), SectionPageTemplate("Power picture, right", "3up", listOf("3up"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .6f, true), SectionPageTemplate.Area(0f, .6f, .6f, .4f),
                        SectionPageTemplate.Area(.6f, .6f, .4f, .4f)), canBeFirstPage = true, hasMainItem = true),
                SectionPageTemplate("Trio", "3up, one bigger two smaller", listOf("3up, thirds"), 320,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .5f), SectionPageTemplate.Area(0f, .5f, 1f, .25f),
                        SectionPageTemplate.Area(0f, .75f, 1f, .25f)),
                landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, .4f, 1f, isLandscape = true), SectionPageTemplate.Area(.4f, 0f, .6f, .5f, isLandscape = true),
                        SectionPageTemplate.Area(.4f, .5f, .6f, .5f, isLandscape = true)),
                canBeFirstPage = true),
                SectionPageTemplate("Trio alt", "3up, 1 landscape 2 portrait split in portrait", listOf("3up"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, .4f, true), SectionPageTemplate.Area(0f, .4f, .5f, .6f),
                        SectionPageTemplate.Area(.5f, .4f, .5f, .6f)),
                landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, 0.33333334f, 1f, isLandscape = true), SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, isLandscape = true),
                        SectionPageTemplate.Area(0.6666667f, 0f, 0.33333334f, 1f, isLandscape = true))),
                SectionPageTemplate("Tempo", "4up layout, 2 square", listOf("4up"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, .5f, 0.6666667f), SectionPageTemplate.Area(.5f, 0f, .5f, .6f),
                        SectionPageTemplate.Area(0f, 0.6666667f, .5f, 0.33333334f), SectionPageTemplate.Area(.5f, .6f, .5f, .4f)),
                landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, 0.33333334f, 1f, isLandscape = true), SectionPageTemplate.Area(0.33333334f, 0f, 0.33333334f, 1f, isLandscape = true),
                        SectionPageTemplate.Area(0.6666667f, 0f, 0.33333334f, .5f, isLandscape = true), SectionPageTemplate.Area(0.6666667f, .5f, 0.33333334f, .5f, isLandscape = true))),
                SectionPageTemplate("Pillars", "4up layout, all portrait", listOf("4up"), 550, minAspectRatio = 0.25f,
                        areas = listOf(SectionPageTemplate.Area(0f, 0f, .5f, .5f), SectionPageTemplate.Area(.5f, 0f, .5f, .5f),
                                SectionPageTemplate.Area(0f, .5f, .5f, .5f), SectionPageTemplate.Area(.5f, .5f, .5f, .5f)),
                        landscapeAreas = listOf(SectionPageTemplate.Area(0f, 0f, .25f, 1f, isLandscape = true), SectionPageTemplate.Area(.25f, 0f, .25f, 1f, isLandscape = true),
                                SectionPageTemplate.Area(.5f, 0f, .25f, 1f, isLandscape = true), SectionPageTemplate.Area(.75f, 0f, .25f, 1f, isLandscape = true))),
                SectionPageTemplate("ZigZag", "4up layout", listOf("4up"), 550,
                areas = listOf(SectionPageTemplate.Area(0f, 0f, .6f, .5f), SectionPageTemplate.Area(.6f, 0f, .4f, .5f),
                        SectionPageTemplate.Area(0f, .5f, .4f, .5f), SectionPageTemplate.Area(.4f, .5f, .6f, .5f))),
                SectionPageTemplate("Tweetie", "status item layout", listOf("status"), 550,
                areas = listOf(SectionPageTemplate.Area(.5f, 0f, .5f, .7f), SectionPageTemplate.Area(0f, 0f, .5f, .35f),
                        SectionPageTemplate.Area(0f, .35f, .5f, .35f), SectionPageTemplate.Area(0f, .7f, 1f, .3f)),
                landscapeAreas = listOf(SectionPageTemplate.Area(.65f, 0f, .35f, 1f, isLandscape = true), SectionPageTemplate.Area(0f, 0f, .65f, 0.33333334f, isLandscape = true),
                        SectionPageTemplate.Area(0f, 0.33333334f, .65f, 0.33333334f, isLandscape = true), SectionPageTemplate.Area(0f, 0.6666667f, .65f, 0.33333334f, isLandscape = true)),
                canBeFirstPage = true, statusOnly = true),
                SectionPageTemplate("Adagio", "5up layout, 4 square", listOf("5up"), 550,
                        areas = listOf(SectionPageTemplate.Area(0f, 0f, 1f, 0.33333334f), SectionPageTemplate.Area(0f, 0.33333334f, .5f, 0.33333334f),
                                SectionPageTemplate.Area(.5f, 0.33333334f, .5f, 0.33333334f), SectionPageTemplate.Area(0f, 0.6666667f, .5f, 0.33333334f),
                                SectionPageTemplate.Area(.5f, 0.6666667f, .5f, 0.33333334f))))
    }

    // Templates whose size bounds strictly contain the given dimensions.
    @JvmStatic
    fun getTemplatesForSize(width: Int, height: Int): List<SectionPageTemplate> {
        // A new list is built on each call. If no template matches, the result is empty rather
        // than null.
        val templates = ArrayList<SectionPageTemplate>()
        // The object name is needed here because the local list shadows the templates field.
        for (template in SectionPageTemplates.templates) {
            // Every bound is strict, so a width equal to minWidthDp or maxWidthDp rejects the
            // template. The same holds for height.
            if (width > template.minWidthDp && width < template.maxWidthDp && height > template.minHeightDp && height < template.maxHeightDp) {
                templates.add(template)
            }
        }
        // Matches keep the order they have in templates, so backupTemplate comes first whenever it
        // fits.
        return templates
    }
}
