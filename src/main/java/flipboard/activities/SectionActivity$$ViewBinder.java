package flipboard.activities;

import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class SectionActivity$$ViewBinder<T extends SectionActivity> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        Unbinder innerUnbinder = new InnerUnbinder(target);
        target.bottomBarCreateAccountView = (View) finder.findRequiredView(source, 2131887114, "field 'bottomBarCreateAccountView'");
        target.swipeHintView = (TextView) finder.castView((View) finder.findRequiredView(source, 2131887113, "field 'swipeHintView'"), 2131887113, "field 'swipeHintView'");
        target.bottomBarViewFlipper = (ViewSwitcher) finder.castView((View) finder.findRequiredView(source, 2131887112, "field 'bottomBarViewFlipper'"), 2131887112, "field 'bottomBarViewFlipper'");
        return innerUnbinder;
    }

    protected static class InnerUnbinder<T extends SectionActivity> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }
    }
}
