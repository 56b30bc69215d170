/*
 * Detail-screen flip container: flip checks do nothing, four textures are requested, the cancel
 * distance is the parent's, and the user can never start a flip.
 */
package flipboard.activities

import android.content.Context
import flipboard.app.flipping.FlipTransitionViews

internal class DetailFlipTransitionViews(private val activity: DetailActivity, context: Context, params: FlipTransitionViews.Params) : FlipTransitionViews(context, params) {

    override fun onFlipCheck() {
        // do nothing
    }

    override fun getDesiredNumberOfTextures(): Int {
        return 4
    }

    /**
     * Always false, so flips do not begin from user gestures here.
     */
    override fun canStartFlip(): Boolean {
        return false
    }

    override fun getCancelDistance(): Int {
        return super.getCancelDistance()
    }
}
