/*
 * A RelativeLayout that removes a child's absolute left/right rule when the child also carries the
 * matching start/end rule. This happens only on API level 17 and only when the default locale's
 * language starts with "ar". Both add paths, addView and addViewInLayout, pass the params through
 * removeConflictingRules before the superclass stores them, so the caller's params object is
 * edited in place.
 */
package flipboard.gui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Locale;

public class FLRelativeLayout extends RelativeLayout{

    /**
     * Read once when the class loads, so a locale change while the process is running is not
     * picked up.
     */
    static boolean isArabicLocale = Locale.getDefault().getLanguage().startsWith("ar");

    public FLRelativeLayout(Context context) {
        super(context);
    }

    public FLRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FLRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Pruning happens before super.addView, so the child is laid out only with the rules that
        // remain.
        removeConflictingRules(params);
        super.addView(child, index, params);
    }

    @Override
    protected boolean addViewInLayout(View child, int index, ViewGroup.LayoutParams params, boolean preventRequestLayout) {
        removeConflictingRules(params);
        return super.addViewInLayout(child, index, params, preventRequestLayout);
    }

    // On API 17 with an Arabic locale, drop left/right rules that are doubled by start/end rules.
    private static void removeConflictingRules(ViewGroup.LayoutParams params) {
        if (params instanceof RelativeLayout.LayoutParams &&
                Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 && isArabicLocale) {
            RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams)params;
            // A nonzero entry at a verb's index means that rule is set. Only the left/right member
            // of each pair is removed and the start/end member is kept. For example,
            // ALIGN_PARENT_LEFT plus ALIGN_PARENT_START leaves only ALIGN_PARENT_START. Each check
            // reads a different pair of indices, so the order of the six checks does not matter.
            int[] rules = relativeParams.getRules();
            if (rules[RelativeLayout.ALIGN_PARENT_LEFT] != 0 && rules[RelativeLayout.ALIGN_PARENT_START] != 0) {
                relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            if (rules[RelativeLayout.ALIGN_PARENT_RIGHT] != 0 && rules[RelativeLayout.ALIGN_PARENT_END] != 0) {
                relativeParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            if (rules[RelativeLayout.LEFT_OF] != 0 && rules[RelativeLayout.START_OF] != 0) {
                relativeParams.removeRule(RelativeLayout.LEFT_OF);
            }
            if (rules[RelativeLayout.RIGHT_OF] != 0 && rules[RelativeLayout.END_OF] != 0) {
                relativeParams.removeRule(RelativeLayout.RIGHT_OF);
            }
            if (rules[RelativeLayout.ALIGN_LEFT] != 0 && rules[RelativeLayout.ALIGN_START] != 0) {
                relativeParams.removeRule(RelativeLayout.ALIGN_LEFT);
            }
            if (rules[RelativeLayout.ALIGN_RIGHT] != 0 && rules[RelativeLayout.ALIGN_END] != 0) {
                relativeParams.removeRule(RelativeLayout.ALIGN_RIGHT);
            }
        }
    }
}
