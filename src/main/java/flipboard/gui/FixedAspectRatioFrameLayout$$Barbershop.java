/*
 * Copies aspectRatio, maxHeight and maxWidth from XML attributes and styles into a
 * FixedAspectRatioFrameLayout's fields. Each target it styles is recorded in a weak set, which
 * hasStyled checks.
 */
package flipboard.gui;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import flipboard.app.R;
import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class FixedAspectRatioFrameLayout$$Barbershop<T extends FixedAspectRatioFrameLayout> implements Barber.IBarbershop<T> {
    protected WeakHashSet lastStyledTargets = new WeakHashSet();

    @Override
    public void style(T target, AttributeSet provided, int[] attr, int defaultStyle, int defaultStyleAttr) {
        // The target is recorded before the null check, so it counts as styled even when no
        // AttributeSet was given and nothing was read.
        lastStyledTargets.add(target);

        // Retrieve the values from the TypedArray and store them into fields of the target

        if (provided != null) {
            final TypedArray values = target.getContext()
              .obtainStyledAttributes(provided, attr, defaultStyle, defaultStyleAttr);

            // Each field is written only when its attribute has a value, so absent ones keep the
            // layout's defaults; getFraction with base 1 turns "50%" into 0.5.
            if (values.hasValue(R.styleable.FixedAspectRatioFrameLayout_aspectRatio)) {
                target.aspectRatio = values.getFraction(R.styleable.FixedAspectRatioFrameLayout_aspectRatio, 1, 1, -1.0f);
            }
            if (values.hasValue(R.styleable.FixedAspectRatioFrameLayout_maxHeight)) {
                target.maxHeight = values.getDimensionPixelSize(R.styleable.FixedAspectRatioFrameLayout_maxHeight, -1);
            }
            if (values.hasValue(R.styleable.FixedAspectRatioFrameLayout_maxWidth)) {
                target.maxWidth = values.getDimensionPixelSize(R.styleable.FixedAspectRatioFrameLayout_maxWidth, -1);
            }
            // recycle() hands the TypedArray back, so values must not be read after this.
            values.recycle();

        }
    }

    protected boolean hasStyled(T target) {
        return lastStyledTargets.contains(target);
    }
}
