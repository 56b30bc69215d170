/*
 * Back-press listener that navigates back in the activity and returns true, so the press counts as
 * handled.
 */
package flipboard.create_magazine

import flipboard.activities.FlipboardActivity

internal class SourcesSearchBackPressedListener(private val activity: CreateCustomMagazineActivity) : FlipboardActivity.OnBackPressedListener {
    override fun onBackPressed(): Boolean {
        activity.navigateBack()
        return true
    }
}
