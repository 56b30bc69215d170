/*
 * Copies the toolbar's styled XML attributes onto FLToolbar's protected build-time fields, which
 * FLToolbar's init reads afterwards. Each attribute is written only when it is present. Otherwise
 * the field keeps its declared initializer. The divider inset is the one exception: when it is
 * missing it falls back to a dimension resource.
 */
package flipboard.gui.actionbar;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import flipboard.app.R;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class FLToolbar$$Barbershop<T extends flipboard.gui.actionbar.FLToolbar> implements Barber.IBarbershop<T> {

    /**
     * Every target passed to style is added here, including targets styled with null attributes,
     * so hasStyled can answer later.
     */
    protected WeakHashSet lastStyledTargets = new WeakHashSet();

    @Override
    public void style(final T target, AttributeSet attrs, final int[] resouceRef,
                      int defStyleAttr, int defStyleRes) {

        lastStyledTargets.add(target);

        // With null attributes nothing is read, so dividerInset also keeps its field value rather
        // than getting the padding fallback.
        if (attrs != null) {
            Resources res = target.getContext().getResources();

            TypedArray a = target.getContext().obtainStyledAttributes(attrs, resouceRef, defStyleAttr, defStyleRes);

            if (a.hasValue(R.styleable.FLToolbar_inverted)) {
                target.inverted = a.getBoolean(R.styleable.FLToolbar_inverted, false);
            }

            if (a.hasValue(R.styleable.FLToolbar_useAccentIcons)) {
                target.useAccentIcons = a.getBoolean(R.styleable.FLToolbar_useAccentIcons, false);
            }

            if (a.hasValue(R.styleable.FLToolbar_navigationEnabled)) {
                target.navigationEnabled = a.getBoolean(R.styleable.FLToolbar_navigationEnabled, false);
            }

            if (a.hasValue(R.styleable.FLToolbar_logoEnabled)) {
                target.logoEnabled = a.getBoolean(R.styleable.FLToolbar_logoEnabled, false);
            }

            if (a.hasValue(R.styleable.FLToolbar_divider)) {
                target.dividerEnabled = a.getBoolean(R.styleable.FLToolbar_divider, false);
            }

            if (a.hasValue(R.styleable.FLToolbar_dividerColor)) {
                target.dividerColor = a.getColor(R.styleable.FLToolbar_dividerColor, -1);
            }

            if (a.hasValue(R.styleable.FLToolbar_dividerInset)) {
                target.dividerInset = a.getDimensionPixelSize(R.styleable.FLToolbar_dividerInset, -1);
            } else {
                target.dividerInset = res.getDimensionPixelSize(R.dimen.settings_view_side_padding);
            }

            if (a.hasValue(R.styleable.FLToolbar_title)) {
                target.title = a.getText(R.styleable.FLToolbar_title);
            }

            if (a.hasValue(R.styleable.FLToolbar_featureFlags)) {
                target.featureFlags = a.getInt(R.styleable.FLToolbar_featureFlags, -1);
            }

            // Returns the array to the platform for reuse; it must not be read after this line.
            a.recycle();
        }
    }

    /**
     * True once style has run for this target, whether or not attributes were supplied.
     */
    protected boolean hasStyled(T target) {
        return lastStyledTargets.contains(target);
    }
}
