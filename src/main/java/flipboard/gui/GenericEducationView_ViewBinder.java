/*
 * Binds the five child views of a GenericEducationView from the source into its fields by the
 * app's R.id constants, and returns an unbinder that clears them again. The binder uses the raw
 * ViewBinder type, so bind takes plain Objects: it casts the first to the target and searches the
 * second for views.
 */
package flipboard.gui;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class GenericEducationView_ViewBinder<T extends GenericEducationView> implements ViewBinder {


    @Override
    public final Unbinder bind(Finder finder, Object o, Object o1) {
        GenericEducationView target = (GenericEducationView) o;
        // The unbinder is made before the lookups; if a lookup fails, the exception propagates and
        // the unbinder is never returned.
        Unbinder unbinder = new InnerUnbinder<>(target);

        View v;

        // The finder's messages name the layout ids, which differ from several target fields: the
        // titleTextView id fills titleView and the backgroundImageView id fills backgroundView.
        v = (View) finder.findRequiredView(o1, R.id.titleTextView, "field 'titleTextView'");
        target.titleView = (FLTextView) finder.castView(v, R.id.titleTextView, "field 'titleTextView'", FLTextView.class);

        v = (View) finder.findRequiredView(o1, R.id.bodyTextView, "field 'bodyTextView'");
        target.bodyView = (FLTextView) finder.castView(v, R.id.bodyTextView, "field 'bodyTextView'", FLTextView.class);

        v = (View) finder.findRequiredView(o1, R.id.backgroundImageView, "field 'backgroundImageView'");
        target.backgroundView = (FLMediaView) finder.castView(v, R.id.backgroundImageView, "field 'backgroundImageView'", FLMediaView.class);

        v = (View) finder.findRequiredView(o1, R.id.buttonView, "field 'buttonView'");
        target.buttonView = (FLButton) finder.castView(v, R.id.buttonView, "field 'buttonView'", FLButton.class);

        v = (View) finder.findRequiredView(o1, R.id.headerIconView, "field 'headerIconView'");
        target.headerIconView = (ImageView) finder.castView(v, R.id.headerIconView, "field 'headerIconView'", ImageView.class);

        return unbinder;
    }

    protected static class InnerUnbinder<T extends GenericEducationView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // The first unbind drops the target reference, so unbinding twice throws here.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.titleView = null;
          target.bodyView = null;
          target.backgroundView = null;
          target.buttonView = null;
          target.headerIconView = null;
          this.target = null;
        }
    }
}
