/*
 * Makes a view follow a sideways drag. On release, the view is either animated off to one side and
 * reported through DismissCallback.onDismiss, or slid back. ACTION_DOWN starts a VelocityTracker
 * only when canDismiss() is true, and later events are ignored while that tracker is null.
 * ACTION_MOVE enables swiping once the drag passes the touch slop mostly horizontally, then moves
 * and fades the view. ACTION_UP dismisses on distance or fling speed, and both it and
 * ACTION_CANCEL reset the per-gesture fields.
 */
package flipboard.gui.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A {@link android.view.View.OnTouchListener} that makes any {@link android.view.View} dismissable when the
 * view is swiped sideways.
 * <p/>
 * <p> After you create a dismissable view, you set its {@link SwipeDismissTouchListener.DismissCallback}, which is invoked
 * once the view has been swiped away.
 * </p>
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {
    /**
     * onTouch re-reads the width while it is below 2, so a view not yet laid out (width 0) is
     * measured again on the next event.
     */
    private int viewWidth = 1; // 1 and not 0 to prevent dividing by zero
    // the view to watch
    View view;

    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    /**
     * Horizontal drag distance from the last move; it is added to each incoming event's x and
     * cleared when a gesture ends.
     */
    private float translationDelta;

    private int minFlingVelocity;
    private int maxFlingVelocity;
    private int touchSlop;
    private boolean swiping;
    /**
     * Plus or minus touchSlop, subtracted from the translation so the view starts moving from 0
     * instead of jumping by the slop.
     */
    private int slopOffset;
    DismissCallback callback;

    /**
     * The callback interface used by {@link SwipeDismissTouchListener} to inform its client
     * about a successful dismissal of the view for which it was created.
     */
    public interface DismissCallback {
        /**
         * Whether a swipe may start tracking the view.
         */
        boolean canDismiss();

        /**
         * Called once the view is dismissed.
         */
        void onDismiss(View view);
    }

    public SwipeDismissTouchListener(View view, DismissCallback callback) {
        // Min and max velocity in pixels per second.
        final ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The platform minimum fling speed is scaled by 16, e.g. 50 px/s becomes an 800 px/s
        // threshold for a fling dismissal.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.view = view;
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        motionEvent.offsetLocation(translationDelta, 0f);
        if (viewWidth < 2) {
            viewWidth = this.view.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                // When canDismiss() is false no tracker is created, so MOVE, UP and CANCEL all
                // break out until the next DOWN.
                if (callback.canDismiss()) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(motionEvent);
                }
                // Returning false lets the view handle DOWN itself, so clicks and presses still
                // work.
                return false;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float deltaX = motionEvent.getRawX() - downX;
                velocityTracker.addMovement(motionEvent);
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // Distance rule: with viewWidth 600, a drag of 320 px right exceeds 300 and
                // dismisses to the right. viewWidth / 2 is integer division, so 601 gives 300.
                if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                    // dismiss only if flinging in the same direction as dragging
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Fling rule: e.g. a drag of -40 px with velocity -900 px/s, above an 800 px/s
                    // minimum and faster than the vertical speed, dismisses to the left. The side
                    // comes from the velocity sign.
                    dismissRight = velocityTracker.getXVelocity() > 0;
                }
                if (dismiss) {
                    // dismiss
                    view.animate()
                            .translationX(dismissRight ? viewWidth : -viewWidth)
                            .alpha(0)
                            .setDuration(600)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Alpha and translation are restored before the callback, so
                                    // the view is back in its normal state if it is reused.
                                    view.setAlpha(1);
                                    view.setTranslationX(0);
                                    callback.onDismiss(view);
                                }
                            });
                } else {
                    // cancel
                    if (swiping) {
                        view.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(600)
                                .setListener(null);
                    }
                }
                // The tracker is returned to the pool and all gesture fields are cleared, so the
                // next DOWN starts fresh.
                velocityTracker.recycle();
                velocityTracker = null;
                translationDelta = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }

                velocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - downX;
                float deltaY = motionEvent.getRawY() - downY;
                // Example with touchSlop 16: dx 30, dy 10 passes (10 < 15) and starts swiping; dx
                // 30, dy 20 does not.
                if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    swiping = true;
                    slopOffset = (deltaX > 0) ? touchSlop : -touchSlop;
                    // Stops the parent from taking over the gesture, for example to scroll, once a
                    // horizontal swipe has begun.
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel child's touch gestures (i.e. long-press)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    // The CANCEL copy goes straight to the view, so its pressed or long-press
                    // state is cleared while the swipe takes over.
                    cancelEvent
                            .setAction(MotionEvent.ACTION_CANCEL | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    view.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (swiping) {
                    translationDelta = deltaX;
                    view.setTranslationX(deltaX - slopOffset);
                    // Alpha falls linearly with distance: a drag of a quarter of the width gives
                    // 0.5, and half the width or more gives 0.
                    view.setAlpha(Math.max(0f, Math.min(1f,
                            1f - 2f * Math.abs(deltaX) / viewWidth)));
                    // Consuming the move keeps the view's own touch handling from reacting while
                    // the swipe is in progress.
                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker == null) {
                    break;
                }

                // Unlike ACTION_UP, a cancel animates back even when no swipe started; the view
                // then just stays in place at full alpha.
                view.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(600)
                        .setListener(null);
                velocityTracker.recycle();
                velocityTracker = null;
                translationDelta = 0;
                downX = 0;
                downY = 0;
                swiping = false;
                break;
            }
        }
        // Unhandled cases return false so the view still receives the event.
        return false;
    }
}
