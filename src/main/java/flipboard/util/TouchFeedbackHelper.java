/*
 * Gives a view a press effect: on touch down it scales the view to 95% over 100 ms, and on up or
 * cancel it scales back to full size. If the release arrives while the press animation is still
 * running, it is deferred until that animation ends. The view thus finishes shrinking before it
 * grows back.
 */
package flipboard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

public class TouchFeedbackHelper {
    private final long animDuration;
    private final float pressedScale;
    boolean animating = false;
    private final View view;
    boolean releasePending = false;

    public TouchFeedbackHelper(View view) {
        this.view = view;
        this.pressedScale = 0.95f;
        this.animDuration = 100;
    }

    public final void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            // ACTION_DOWN: start shrinking and mark the animation as running until its end
            // callback.
            case 0:
                this.animating = true;
                this.view.animate().scaleX(this.pressedScale).scaleY(this.pressedScale).setDuration(this.animDuration).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animating = false;
                        if (releasePending) {
                            releasePending = false;
                            restoreScale();
                        }
                    }
                });
                return;
            // ACTION_UP and ACTION_CANCEL both restore the scale.
            case 1:
            case 3:
                // Let the press animation finish before scaling back
                if (this.animating) {
                    this.releasePending = true;
                    break;
                }
                restoreScale();
                return;
        }
    }

    final void restoreScale() {
        this.view.animate().scaleX(1.0f).scaleY(1.0f).setDuration(this.animDuration);
    }
}
