package flipboard.flip;

/**
 * Math helpers shared by {@link FlipView} and {@link PageWrapper}.
 */
final class Utils {
    /** The angle of a page that has been flipped all the way over. */
    static final float MAX_ANGLE = (float) Math.PI;

    private Utils() {
    }

    static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }
}
