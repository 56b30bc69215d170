/*
 * Fills the view fields of a SectionActivity from its layout and returns an unbinder that clears
 * them again. bind looks up three required views by id, stores the first as a plain View and casts
 * the other two to TextView and ViewSwitcher. InnerUnbinder keeps the activity so that unbind can
 * null those same three fields.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SectionActivity_ViewBinder<T extends SectionActivity> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        Unbinder innerUnbinder = new InnerUnbinder(target);
        target.bottomBarCreateAccountView = (View) finder.findRequiredView(source, 2131887114, "field 'bottomBarCreateAccountView'");
        target.swipeHintView = finder.castView((View) finder.findRequiredView(source, 2131887113, "field 'swipeHintView'"), 2131887113, "field 'swipeHintView'", TextView.class);
        target.bottomBarViewFlipper = finder.castView((View) finder.findRequiredView(source, 2131887112, "field 'bottomBarViewFlipper'"), 2131887112, "field 'bottomBarViewFlipper'", ViewSwitcher.class);
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends SectionActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    
    @Override
    public void unbind() {
      // The target is nulled last, so a second unbind call fails here instead of silently passing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.bottomBarCreateAccountView = null;
      target.swipeHintView = null;
      target.bottomBarViewFlipper = null;
      target = null;
    }
  }
}
