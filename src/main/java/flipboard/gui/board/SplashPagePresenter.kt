/*
 * Shows a full-screen splash view and, when its continue button is tapped, plays a staged exit
 * animation and reports a first-launch exit event. The constructor inflates the layout and looks
 * up the logo, title, subtitle and button. The caller must attach contentView to a parent and can
 * use onBackPressedListener. When the last animation stage ends, the view removes itself from its
 * parent, unregisters the back listener and runs onDismissCallback.
 */
package flipboard.gui.board

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent

internal class SplashPagePresenter(internal val activity: FlipboardActivity, private val onDismissCallback: () -> Unit) {
    val contentView: View
    private val logoView: View
    private val subtitleView: View
    private val titleView: View
    private val continueButton: View
    /**
     * Returns true after finishing the activity, so a back press on the splash closes the whole
     * screen instead of being passed on.
     */
    internal val onBackPressedListener: () -> Boolean

    init {
        this.onBackPressedListener = {
            activity.finish()
            true
        }

        // It is inflated with a null parent, so the root's layout params from XML are dropped and
        // the caller decides how the view is sized once it is attached.
        val contentView = LayoutInflater.from(activity).inflate(R.layout.splash_page, null)
        this.contentView = contentView
        this.logoView = contentView.findViewById(R.id.splash_page_logo)!!
        this.subtitleView = contentView.findViewById(R.id.splash_page_subtitle)!!
        this.titleView = contentView.findViewById(R.id.splash_page_title)!!
        this.continueButton = contentView.findViewById(R.id.splash_page_continue_button)!!

        continueButton.setOnClickListener {
            // The animation starts before the event is sent. The event's method records whether
            // the current user is anonymous or an existing account.
            animateDismiss()
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.splash_page)
                    .set(UsageEvent.CommonEventData.method, if (FlipboardManager.user.isAnonymous())
                        UsageEvent.MethodEventData.anonymous_user
                    else
                        UsageEvent.MethodEventData.existing_user)
                    .submit()
        }
    }

    private fun animateDismiss() {
        // Moves every view by the offset that centres the logo vertically in the content view,
        // using integer division. For example, height 1000, logo height 200 and logo top 100 give
        // (1000 - 200) / 2 - 100 = 300 px down.
        val destinationY = ((contentView.height - logoView.height) / 2 - logoView.top).toFloat()
        continueButton.animate()
                .translationY(destinationY)
                .alpha(0f)
                .setDuration(500)
        titleView.animate()
                .translationY(destinationY)
                .alpha(0f)
                .setDuration(500)
        subtitleView.animate()
                .translationY(destinationY)
                .alpha(0f)
                .setDuration(500)
        // Only the logo carries a listener, and it does not fade. Each stage starts from the
        // previous stage's onAnimationEnd, so the sequence is: slide for 500 ms, then shrink the
        // logo to 0.8 for 500 ms, then zoom the whole view for 1000 ms, about 2 s in total.
        logoView.animate()
                .translationY(destinationY)
                .setDuration(500)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        logoView.animate()
                                .scaleX(0.8f)
                                .scaleY(0.8f)
                                .setDuration(500)
                                .setListener(object : AnimatorListenerAdapter() {
                                    override fun onAnimationEnd(animation: Animator) {
                                        // Scaling the whole view to 12x while fading it to 0.1
                                        // alpha enlarges the centred logo past the screen edges
                                        // before the view is removed.
                                        contentView.animate()
                                                .scaleX(12f)
                                                .scaleY(12f)
                                                .alpha(0.1f)
                                                .setDuration(1000)
                                                .setListener(object : AnimatorListenerAdapter() {
                                                    override fun onAnimationEnd(animation: Animator) {
                                                        (contentView.parent as ViewGroup?)?.removeView(contentView)
                                                        activity.removeOnBackPressedListener(FlipboardActivity.OnBackPressedListener { onBackPressedListener() })
                                                        onDismissCallback()
                                                    }
                                                })
                                    }
                                })
                    }
                })
    }
}
