/*
 * Copies attribute values from a view's XML into an IconButton's fields, with each index of the
 * res array feeding one field, so res must list the attributes in that order. Text color,
 * background tint and filter color fall back to resource colors when missing, while the other
 * fields keep what they had. Every target passed in is recorded in a weak set, which hasStyled
 * checks.
 */
package flipboard.gui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

import flipboard.app.R;

public class IconButton$$Barbershop<T extends IconButton> implements Barber.IBarbershop<T> {
    protected WeakHashSet lastStyledTargets = new WeakHashSet();

    @Override
    public void style(T target, AttributeSet attributeSet, int[] res, int defStyleAttr, int defStyleRes) {
        lastStyledTargets.add(target);
        // With no AttributeSet the target is still recorded as styled, but none of its fields are
        // set, fallbacks included.
        if (attributeSet != null) {
            Resources resources = target.getContext().getResources();
            TypedArray attrs = target.getContext().obtainStyledAttributes(attributeSet, res, defStyleAttr, defStyleRes);
            if (attrs.hasValue(0)) {
                target.textSize = attrs.getDimensionPixelSize(0, -1);
            }

            if (attrs.hasValue(1)) {
                target.textColor = attrs.getColor(1, -1);
            } else {
                target.textColor = resources.getColor(R.color.white);
            }

            if (attrs.hasValue(2)) {
                target.icon = attrs.getDrawable(2);
            }

            if (attrs.hasValue(3)) {
                target.text = attrs.getString(3);
            }

            if (attrs.hasValue(4)) {
                target.textAllCaps = attrs.getBoolean(4, false);
            }

            if (attrs.hasValue(5)) {
                target.fontName = attrs.getString(5);
            }

            if (attrs.hasValue(6)) {
                target.backgroundTint = attrs.getColor(6, -1);
            } else {
                // Transparent is 0, which IconButton treats as no tint.
                target.backgroundTint = resources.getColor(android.R.color.transparent);
            }

            if (attrs.hasValue(7)) {
                target.centerIconAndText = attrs.getBoolean(7, false);
            }

            if (attrs.hasValue(8)) {
                target.filterColor = attrs.getColor(8, -1);
            } else {
                target.filterColor = resources.getColor(R.color.icon_button_filter);
            }

            // Recycling returns the TypedArray for reuse, so no value may be read from attrs after
            // this.
            attrs.recycle();
        }
    }

    protected boolean hasStyled(T target) {
        return lastStyledTargets.contains(target);
    }
}
