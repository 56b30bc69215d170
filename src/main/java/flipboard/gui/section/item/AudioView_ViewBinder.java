/*
 * Binds the nine child views of an AudioView by numeric resource ids. bind finds each id within
 * source, casts the view to the field's type, assigns it to target, and returns an InnerUnbinder
 * holding target. unbind on that object nulls the same nine fields and forgets target, so a second
 * call throws IllegalStateException. On each line the same number goes to the lookup and to
 * castView, so both must be changed together.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;

public class AudioView_ViewBinder<T extends AudioView> implements ViewBinder<T> {

    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        Unbinder unbinder = new InnerUnbinder(target);
        target.titleView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886356, "field 'titleView'"), 2131886356, "field 'titleView'", FLTextView.class);
        target.durationView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886357, "field 'durationView'"), 2131886357, "field 'durationView'", FLTextView.class);
        target.subtitleView = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886359, "field 'subtitleView'"), 2131886359, "field 'subtitleView'", FLTextView.class);
        target.serviceIconView = (ImageView) finder.castView((View) finder.findRequiredView(source, 2131886358, "field 'serviceIconView'"), 2131886358, "field 'serviceIconView'", ImageView.class);
        target.imageView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131886354, "field 'imageView'"), 2131886354, "field 'imageView'", FLMediaView.class);
        target.itemActionBar = (ItemActionBar) finder.castView((View) finder.findRequiredView(source, 2131886360, "field 'itemActionBar'"), 2131886360, "field 'itemActionBar'", ItemActionBar.class);
        target.playOverlay = (ImageView) finder.castView((View) finder.findRequiredView(source, 2131886355, "field 'playOverlay'"), 2131886355, "field 'playOverlay'", ImageView.class);
        // centerContainer is checked only as a ViewGroup, so any layout type with that id binds;
        // contentContainer must be a LinearLayout or the cast fails.
        target.centerContainer = (ViewGroup) finder.castView((View) finder.findRequiredView(source, 2131886353, "field 'centerContainer'"), 2131886353, "field 'centerContainer'", ViewGroup.class);
        target.contentContainer = (LinearLayout) finder.castView((View) finder.findRequiredView(source, 2131886352, "field 'contentContainer'"), 2131886352, "field 'contentContainer'", LinearLayout.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends AudioView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        /**
         * Nulls exactly the nine fields bind assigned, dropping the view's references to its
         * children.
         */
        protected void unbind(T target) {
            target.titleView = null;
            target.durationView = null;
            target.subtitleView = null;
            target.serviceIconView = null;
            target.imageView = null;
            target.itemActionBar = null;
            target.playOverlay = null;
            target.centerContainer = null;
            target.contentContainer = null;
        }

        /**
         * target is nulled only after the fields are cleared, and that null is what makes a
         * repeated call fail the check above.
         */
        @Override public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }
    }
}
