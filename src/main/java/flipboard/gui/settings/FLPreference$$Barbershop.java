/*
 * Applies XML attributes to an FLPreference. Each target is recorded in a weak set. The attribute
 * at index 0 is copied into helpUrl and the one at index 1 into titleColor, each only when
 * present.
 */
package flipboard.gui.settings;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class FLPreference$$Barbershop<T extends FLPreference> implements Barber.IBarbershop<T> {
  protected WeakHashSet lastStyledTargets = new WeakHashSet();

  @Override
  public void style(T target, AttributeSet attrs, int[] defStyleAttrs, int defStyleAttr, int defStyleRes) {
    lastStyledTargets.add(target);
    if (attrs == null){ return; }

    TypedArray ta = target.getContext().obtainStyledAttributes(attrs, defStyleAttrs, defStyleAttr, defStyleRes);
    if (ta.hasValue(0 /* helpUrl */)) target.helpUrl = ta.getString(0);
    // -1 is the default here and also the value FLPreference treats as "no title color".
    if (ta.hasValue(1 /* titleColor */)) target.titleColor = ta.getColor(1, -1);
    ta.recycle();
  }

  protected boolean hasStyled(T target) {
    return lastStyledTargets.contains(target);
  }
}
