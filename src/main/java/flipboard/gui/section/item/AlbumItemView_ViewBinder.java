/*
 * Binds the eight child views an AlbumItemView needs. bind finds each by id within source, casts
 * it where the field needs a specific type, and assigns it to target; share and flipIt are stored
 * as plain Views, without a cast. The returned InnerUnbinder keeps target until unbind nulls the
 * same eight fields, then drops target, so the bindings can be cleared only once.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.section.Attribution;
import flipboard.gui.FLButton;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.TopicTagView;

public class AlbumItemView_ViewBinder<T extends AlbumItemView> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        InnerUnbinder unbinder = new InnerUnbinder<>(target);
        // view is reused for every lookup; each result is cast and stored before the next
        // findRequiredView overwrites it.
        View view;
        view = finder.findRequiredView(source, R.id.attribution, "field 'attribution'");
        target.attribution = finder.castView(view, R.id.attribution, "field 'attribution'", Attribution.class);
        view = finder.findRequiredView(source, R.id.host_mention, "field 'hostMention'");
        target.hostMention = finder.castView(view, R.id.host_mention, "field 'hostMention'", FLStaticTextView.class);
        view = finder.findRequiredView(source, R.id.image_count, "field 'imageCount'");
        target.imageCount = finder.castView(view, R.id.image_count, "field 'imageCount'", FLButton.class);
        // findRequiredView fails when no view with the id exists, so the layout must hold every id
        // here, including those of fields stored without a cast.
        target.share = finder.findRequiredView(source, R.id.share, "field 'share'");
        target.flipIt = finder.findRequiredView(source, R.id.flipit, "field 'flipIt'");
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'", FLStaticTextView.class);
        view = finder.findRequiredView(source, R.id.item_action_bar, "field 'itemActionBar'");
        target.itemActionBar = finder.castView(view, R.id.item_action_bar, "field 'itemActionBar'", ItemActionBar.class);
        view = finder.findRequiredView(source, R.id.topic_tag_view, "field 'topicTagView'");
        target.topicTagView = finder.castView(view, R.id.topic_tag_view, "field 'topicTagView'", TopicTagView.class);
        return unbinder;
    }

    protected static class InnerUnbinder<T extends AlbumItemView> implements Unbinder {
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        protected void unbind(T target) {
            target.attribution = null;
            target.hostMention = null;
            target.imageCount = null;
            target.share = null;
            target.flipIt = null;
            target.title = null;
            target.itemActionBar = null;
            target.topicTagView = null;
        }

        /**
         * Throws on a second call, since target is nulled after the first one clears the fields.
         */
        @Override public final void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            unbind(target);
            target = null;
        }
    }
}
