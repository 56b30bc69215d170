/*
 * Shows a ProfilePage as this pager fragment's view. The fragment keeps a reference only while
 * that view exists.
 */
package flipboard.activities

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import flipboard.gui.board.ProfilePage

class ProfileFragment : FlipboardPageFragment() {
    private var profilePage: ProfilePage? = null

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val page = ProfilePage(inflater.context)
        profilePage = page
        return page
    }

    override fun onDestroyView() {
        super.onDestroyView()
        profilePage = null
    }

    override fun setPageVisible(visible: Boolean) {
        super.setPageVisible(visible)

        // This runs on every visibility change, whether visible is true or false, and is skipped
        // once the view is destroyed.
        profilePage?.recordEnterEvent()
    }
}
