/*
 * Animation listener that, when the animation it is attached to ends, puts the stored string into
 * the text view and fades the view from fully transparent to fully opaque over 700 ms.
 */
package flipboard.activities;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import flipboard.gui.FLTextView;

/* Fades the new text in once the fade-out has finished. */
class ReferenceTitleFadeInListener implements Animation.AnimationListener {
    final ComposeFragment composeFragment;
    final FLTextView textView;
    final String toast;

    ReferenceTitleFadeInListener(ComposeFragment composeFragment, FLTextView textView, String toast) {
        this.composeFragment = composeFragment;
        this.textView = textView;
        this.toast = toast;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(700);
        fadeIn.setFillAfter(true);
        // The text is set before the fade-in starts, so the new string first appears at alpha 0;
        // fillAfter keeps the view opaque once the 700 ms are over.
        this.textView.setText(this.toast);
        this.textView.startAnimation(fadeIn);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
