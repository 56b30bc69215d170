package flipboard.toolbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.graphics.drawable.DrawableWrapper;
import android.util.LruCache;

public class ColorFilterUtil {

    /**
     * Keyed by the packed ARGB int, so colors that differ only in alpha get separate filters. It
     * holds at most 30 and evicts the least recently used.
     */
    private static final LruCache<Integer, ColorFilter> colorFilterCache = new LruCache<>(30);

    public static int toPressedColor(int colorMain) {
        // This uses the opacity set for the icon as a baseline for the pressed state
        float pressedFade = 0.67f;
        // Only alpha changes, to 67% rounded to nearest; alpha 255 gives 0.67 * 255 + 0.5 =
        // 171.35, so 171. RGB are kept.
        return Color.argb(JavaUtil.clampInt((int) ((pressedFade * Color.alpha(colorMain)) + 0.5f), 255), Color.red(colorMain), Color.green(colorMain), Color.blue(colorMain));
    }

    /**
     * Resolves the color resource and returns the (cached) filter for it.
     *
     * @param ctx        A Context to fetch the color
     * @param colorResId resource ID
     * @return A ColorFilter for the color specified
     */
    public static ColorFilter getColorFilterForResource(Context ctx, int colorResId) {
        int color = ContextCompat.getColor(ctx, colorResId);
        return getColorFilter(color);
    }

    public static ColorFilter getColorFilter(int color) {
        // Two callers that miss at once may both build a filter; the later put wins and both
        // filters are equivalent.
        ColorFilter cf = colorFilterCache.get(color);
        if (cf == null) {
            // replace red, green and blue with the color's and scale the source alpha by the color's alpha
            int a = Color.alpha(color);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);

            // Each output channel ignores the source color: RGB become the constant color and
            // alpha is source alpha times a/255. An opaque pixel under 0x80FF0000 turns red at
            // alpha 128, and transparent pixels stay transparent.
            float[] matrix = new float[]{
                0, 0, 0, 0, r,
                0, 0, 0, 0, g,
                0, 0, 0, 0, b,
                0, 0, 0, a / 255.f, 0};

            cf = new ColorMatrixColorFilter(matrix);
            colorFilterCache.put(color, cf);
        }
        return cf;
    }

    /**
     * Convert a color in hexadecimal (RGB) into its integer value.
     *
     * @param hex A String corresponding to a hexadecimal color.
     * @return The integer color value corresponding to hex.
     */
    /** A filter that paints in the color (same as {@link #getColorFilter}). */
    public static ColorFilter createColorFilter(int color) {
        return getColorFilter(color);
    }

    /** A filter that paints in the color (same as {@link #getColorFilter}). */
    public static ColorFilter forColor(int color) {
        return getColorFilter(color);
    }

    /** The drawable tinted with the color (same as {@link #tintDrawable}). */
    public static Drawable tint(Drawable drawable, int color) {
        return tintDrawable(drawable, color);
    }

    public static int parseHexColor(String hex) {
        int color = Color.BLACK;
        try {
            // Expects hex digits without '#', as in "FF0000" or "80FF0000". Anything
            // Color.parseColor rejects, including null, yields Color.BLACK after printing the
            // trace.
            color = Color.parseColor("#" + hex);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return color;
    }

    /**
     * Apply a translucent color to a drawable to make it look like pressed.
     */

    public static Drawable applyPressedState(Drawable drawable, int pressedColor) {
        // A fully transparent pressed color returns the same drawable instance unchanged.
        if (Color.alpha(pressedColor) != 0) {
            // 5.0 and greater
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int[][] states = new int[][] {
                        new int[] {android.R.attr.state_pressed},
                };
                final int[] colors = new int[] {
                        pressedColor
                };

                ColorStateList colorStateList = new ColorStateList(states, colors);
                // The ripple uses pressedColor, draws drawable (which may be null) as its content,
                // and has no mask.
                drawable = new RippleDrawable(colorStateList, drawable, null);

                // prior to 5.0
            } else {
                // Only the pressed state has an entry, so this overlay draws nothing in other
                // states.
                StateListDrawable pressedState = new StateListDrawable();
                pressedState.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));

                // Layer the pressed state over the drawable.
                if (drawable == null) {
                    drawable = pressedState;
                } else {
                    // Layers draw in array order, so the pressed color is painted over the
                    // drawable.
                    drawable = new LayerDrawable(new Drawable[] {drawable, pressedState});
                }

            }
        }

        return drawable;
    }

    public static Drawable tintDrawable(Drawable drawable, int color) {
        // An existing wrapper is not wrapped again. wrap may return a different object, so callers
        // must use the returned drawable rather than their argument.
        if (!(drawable instanceof DrawableWrapper)) {
            drawable = DrawableCompat.wrap(drawable);
        }
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

}
