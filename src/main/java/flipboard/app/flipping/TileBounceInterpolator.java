package flipboard.app.flipping;

import android.view.animation.Interpolator;

/**
 * Drives a tile flip: the old tile turns from lying flat (1) over to uncover the new one (0), with a small bounce as
 * it lands.
 */
class TileBounceInterpolator implements Interpolator {
    /** Share of the animation spent turning, the rest is the bounce */
    private static final float TURN = 0.75f;
    /** Height of the bounce, as a share of the full turn */
    private static final float BOUNCE = 0.08f;

    @Override
    public float getInterpolation(float input) {
        if (input < TURN) {
            float t = input / TURN;
            // accelerate into the turn like a falling leaf
            return 1f - t * t;
        }
        float t = (input - TURN) / (1f - TURN);
        return (float) (BOUNCE * Math.sin(Math.PI * t));
    }
}
