/*
 * Applies XML styling to a CarouselView. When attributes are given, it reads the string at
 * styleable index 3 into indicatorStyle and leaves the field untouched if absent. Every target it
 * handles goes into a weak set, so hasStyled can tell later.
 */
package flipboard.gui;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class CarouselView$$Barbershop<T extends CarouselView> implements Barber.IBarbershop<T> {
  protected WeakHashSet lastStyledTargets = new WeakHashSet();
  @Override
  public void style(final T injectionTarget, AttributeSet attrs, int[] styleable, int defStyleAttr, int defStyleRes) {
    lastStyledTargets.add(injectionTarget);
    if (attrs != null) {
      TypedArray a = injectionTarget.getContext().obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes);
      if (a.hasValue(3)) {
        injectionTarget.indicatorStyle = a.getString(3);
      }
      a.recycle();
    }
  }

  protected boolean hasStyled(T injectionTarget) {
    return lastStyledTargets.contains(injectionTarget);
  }

}
