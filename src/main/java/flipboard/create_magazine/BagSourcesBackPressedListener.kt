/*
 * Back-press handler for the sources view. It removes the presenter's view from the activity's
 * ViewFlipper with a left-in, right-out slide, sets the create button's text and enables it, then
 * puts the activity back in BAG mode.
 */
package flipboard.create_magazine

import android.view.animation.AnimationUtils
import android.widget.ViewFlipper

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.bag_board.BagBoardSourcesPresenter

internal class BagSourcesBackPressedListener(private val activity: CreateCustomMagazineActivity, private val presenter: BagBoardSourcesPresenter) : FlipboardActivity.OnBackPressedListener {
    override fun onBackPressed(): Boolean {
        val viewFlipper = activity.viewFlipper
        viewFlipper.inAnimation = AnimationUtils.loadAnimation(activity, R.anim.fl_slide_in_left)
        viewFlipper.outAnimation = AnimationUtils.loadAnimation(activity, R.anim.fl_slide_out_right)
        viewFlipper.removeView(presenter.view)
        activity.createButton.setText(R.string.magazine_create_button_text)
        activity.setCreateButtonEnabled(true)
        activity.setMode(CreateCustomMagazineActivity.Mode.BAG())
        // Returns true on every back press while this listener is set.
        return true
    }
}
