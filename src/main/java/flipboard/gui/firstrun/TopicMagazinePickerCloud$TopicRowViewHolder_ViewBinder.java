/*
 * Binds a topic-picker row that holds four topic tag views, one for each slot in the row layout,
 * and returns an unbinder that clears all four. The target arrives as Object and is cast to the
 * row holder first. Every lookup must find a TopicTagView, or bind fails with the quoted field
 * name, so a row layout with fewer than four tags cannot be bound.
 */
package flipboard.gui.firstrun;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.TopicTagView;

public class TopicMagazinePickerCloud$TopicRowViewHolder_ViewBinder<T extends TopicMagazinePickerCloud.TopicRowViewHolder> implements ViewBinder {
    @Override
    public final Unbinder bind(Finder finder, Object targetObject, Object source) {
        // A target of any other type fails this cast before any lookup runs.
        TopicMagazinePickerCloud.TopicRowViewHolder target = (TopicMagazinePickerCloud.TopicRowViewHolder) targetObject;
        InnerUnbinder unbinder = new InnerUnbinder<>(target);
        // Slots are bound in order from one to four, and each field is tied to its own id, so the
        // holder's slot order follows the ids rather than the order of views in the layout.
        target.topicView1 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, R.id.category_tag_row_tag_1, "field 'topicTextView1'"), R.id.category_tag_row_tag_1, "field 'topicTextView1'", TopicTagView.class);
        target.topicView2 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, R.id.category_tag_row_tag_2, "field 'topicTextView2'"), R.id.category_tag_row_tag_2, "field 'topicTextView2'", TopicTagView.class);
        target.topicView3 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, R.id.category_tag_row_tag_3, "field 'topicTextView3'"), R.id.category_tag_row_tag_3, "field 'topicTextView3'", TopicTagView.class);
        target.topicView4 = (TopicTagView) finder.castView((View) finder.findRequiredView(source, R.id.category_tag_row_tag_4, "field 'topicTextView4'"), R.id.category_tag_row_tag_4, "field 'topicTextView4'", TopicTagView.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends TopicMagazinePickerCloud.TopicRowViewHolder> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
          T target = this.target;
          // A second call throws because the target reference is gone after the first.
          if (target == null) throw new IllegalStateException("Bindings already cleared.");
          target.topicView1 = null;
          target.topicView2 = null;
          target.topicView3 = null;
          target.topicView4 = null;
          this.target = null;
        }
    }
}
