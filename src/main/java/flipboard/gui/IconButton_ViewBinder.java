/*
 * Binds the icon, label and loading views of an IconButton from the source into its fields by
 * numeric view id, and returns an unbinder that nulls all five. Because of the raw ViewBinder
 * signature, bind receives plain Objects: it casts the first to IconButton and searches the
 * second.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public class IconButton_ViewBinder<T extends IconButton> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object o, Object o1) {
        IconButton target = (IconButton) o;
        Unbinder unbinder = new InnerUnbinder<>(target);
        View view;
        view = (View) finder.findRequiredView(o1, 2131886854, "field 'iconImageView'");
        target.iconView = (ImageView) finder.castView(view, 2131886854, "field 'iconImageView'", ImageView.class);

        view = (View) finder.findRequiredView(o1, 2131886853, "field 'textView'");
        target.textView = (TextView) finder.castView(view, 2131886853, "field 'textView'", TextView.class);

        view = (View) finder.findRequiredView(o1, 2131886855, "field 'loadingViewGroup'");
        // loadingViewGroup is stored as found, without castView, so any View type with this id is
        // accepted.
        target.loadingViewGroup = view;

        // The indicator must be a ProgressBar; otherwise castView fails with the described field.
        view = (View) finder.findRequiredView(o1, 2131886856, "field 'loadingIndicatorView'");
        target.loadingIndicatorView = (ProgressBar) finder.castView(view, 2131886856, "field 'loadingIndicatorView'", ProgressBar.class);

        view = (View) finder.findRequiredView(o1, 2131886857, "field 'loadingTextView'");
        target.loadingTextView = (TextView) finder.castView(view, 2131886857, "field 'loadingTextView'", TextView.class);

        return unbinder;
    }

    protected static class InnerUnbinder<T extends IconButton> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // The target reference is dropped at the end, so a second unbind throws here.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.iconView = null;
          target.textView = null;
          target.loadingViewGroup = null;
          target.loadingIndicatorView = null;
          target.loadingTextView = null;
          this.target = null;
        }
    }
}
