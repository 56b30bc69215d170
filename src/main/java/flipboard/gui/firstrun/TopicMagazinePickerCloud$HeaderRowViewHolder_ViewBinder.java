/*
 * Binds a topic-picker header row: it finds the title and subtitle text views in the row's layout,
 * stores them on the holder and returns an unbinder that clears both. bind takes the target as
 * Object and casts it, so only a header row holder may be passed, and unbinding a second time
 * throws.
 */
package flipboard.gui.firstrun;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class TopicMagazinePickerCloud$HeaderRowViewHolder_ViewBinder<T extends TopicMagazinePickerCloud.HeaderRowViewHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        // A target of any other type fails here with ClassCastException before any view is looked
        // up.
        TopicMagazinePickerCloud.HeaderRowViewHolder target = (TopicMagazinePickerCloud.HeaderRowViewHolder) targetObject;
        InnerUnbinder unbinder = new InnerUnbinder<>(target);
        // Each lookup fails with an error naming the field when the view is absent or is not a
        // TextView.
        target.titleView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.category_tag_header_row_title, "field 'titleTextView'"), R.id.category_tag_header_row_title, "field 'titleTextView'", TextView.class);
        target.subtitleView = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.category_tag_header_row_subtitle, "field 'subtitleTextView'"), R.id.category_tag_header_row_subtitle, "field 'subtitleTextView'", TextView.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends TopicMagazinePickerCloud.HeaderRowViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // target is nulled at the end of a successful call, and that is what this check detects.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.titleView = null;
          target.subtitleView = null;
          this.target = null;
        }
    }
}
