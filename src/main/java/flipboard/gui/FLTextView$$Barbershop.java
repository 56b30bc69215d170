/*
 * A Barber styling hook for FLTextView. It copies the typeface name (index 0 of the given
 * styleable) and the raw android:textStyle value from XML into the view's package-private fields.
 * Each styled target is recorded in a weak set so that hasStyled can report it.
 */
package flipboard.gui;

import android.content.res.TypedArray;
import android.util.AttributeSet;

import io.sweers.barber.Barber;
import io.sweers.barber.WeakHashSet;

public class FLTextView$$Barbershop<T extends FLTextView> implements Barber.IBarbershop<T> {

	protected WeakHashSet lastStyledTargets = new WeakHashSet();

	@Override
	public void style(T target, AttributeSet attributeSet, int[] attributeStylesList, int defStyleAttr, int defStyleRes) {
		lastStyledTargets.add(target);
		TypedArray styles;
		if (attributeSet != null) {
			styles = target.getContext().obtainStyledAttributes(attributeSet, attributeStylesList, defStyleAttr, defStyleRes);
			// Writes only when the attribute is set, so the view's default of "normal" survives.
			if (styles.hasValue(0)) {
				target.typefaceStyle = styles.getString(0);
			}
			styles.recycle();
			target.textStyleAttr = attributeSet.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
		}
	}

	protected boolean hasStyled(T target) {
		return lastStyledTargets.contains(target);
	}
}
