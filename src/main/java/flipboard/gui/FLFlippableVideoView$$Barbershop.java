/*
 * Copies styled XML attributes into a FLFlippableVideoView's four playback flags and records which
 * views it has styled.
 */
package flipboard.gui;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class FLFlippableVideoView$$Barbershop<T extends FLFlippableVideoView> implements Barber.IBarbershop<T> {

  protected WeakHashSet lastStyledTargets = new WeakHashSet();

  @Override
  public void style(T target, AttributeSet attrs, int[] styleable, int attributeSet, int styleRes) {
    // The target is recorded even when attrs is null, so hasStyled is true after any style call.
    lastStyledTargets.add(target);
    if (attrs != null) {
      TypedArray a = target.getContext().obtainStyledAttributes(attrs, styleable, attributeSet, styleRes);
      // Indices 0 to 3 are read in the order of cropToFit, autoPlay, looping and muted; only
      // attributes present in XML overwrite the field defaults.
      if (a.hasValue(0)) {
        target.cropToFit = a.getBoolean(0, false);
      }
      if (a.hasValue(1)) {
        target.autoPlay = a.getBoolean(1, false);
      }
      if (a.hasValue(2)) {
        target.looping = a.getBoolean(2, false);
      }
      if (a.hasValue(3)) {
        target.muted = a.getBoolean(3, false);
      }
      a.recycle();
    }
  }

  protected boolean hasStyled(T target) {
    return lastStyledTargets.contains(target);
  }
}
