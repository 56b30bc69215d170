/*
 * Hops a page on the main thread: it lifts from flat (π) by up to angle degrees along a parabola
 * and is flat again after duration ms. Then the transition is set idle and told the page is done.
 */
package flipboard.app.flipping;

import flipboard.toolbox.AndroidUtil;

/**
 * Hops a page and lays it flat again once the duration has passed.
 */
class PageHopTask extends FlipTransitionViews.HopTask {
    private float currentAngle;
    final FlipTransitionViews outer;
    final float angle;
    private final float initialVelocity;
    private final float acceleration;
    final int duration;
    private long startTime;
    final SinglePage page;

    PageHopTask(FlipTransitionViews outer, float angle, int duration, SinglePage page) {
        outer.super();
        this.outer = outer;
        this.angle = angle;
        this.duration = duration;
        this.page = page;
        // v runs linearly from -sqrt(angle) to +sqrt(angle) over duration, so angle - v² peaks at
        // angle halfway. For example, angle 16 and duration 400 give v0 = -4 and a = 0.02/ms, so
        // at 200 ms v = 0 and the lift is 16 degrees.
        initialVelocity = (float) (Math.sqrt(4 * angle) / -2);
        acceleration = initialVelocity * -2 / duration;
        startTime = System.currentTimeMillis();
    }

    @Override
    public void run() {
        if (!cancelled) {
            long elapsed = System.currentTimeMillis() - startTime;
            currentAngle = initialVelocity + elapsed * acceleration;

            // Dividing by degrees per radian gives π minus the lift in radians.
            float f = (float) (Math.PI - (-1 * (Math.pow(currentAngle, 2)) + angle) / 57.295780181884766);
            page.setAngle(f);

            if (elapsed > duration && !cancelled) {
                outer.setIdle();
                page.setAngle((float) Math.PI);
                page.pending = false;
                page.animating = false;
                outer.onPageFlipDone(page);
            } else {
                // Reruns about every 10 ms until done or cancelled.
                AndroidUtil.runOnMainThreadDelayed(10, this);
            }
        }
    }
}
