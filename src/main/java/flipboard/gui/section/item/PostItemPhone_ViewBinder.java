/*
 * Fills the view fields of a PostItemPhone from its layout and returns an unbinder that clears
 * them again. bind looks up seven views by resource id, casts six of them to their widget types,
 * and reads one dimension into two int fields. The returned InnerUnbinder holds the target until
 * unbind nulls the seven view fields. unbind must follow bind and may run only once per bind,
 * since a second call throws.
 */
package flipboard.gui.section.item;

import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.TopicTagView;

public class PostItemPhone_ViewBinder<T extends PostItemPhone> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    // findRequiredView rejects a view missing from source, and castView rejects a view of another
    // class; the quoted field name goes into their error messages.
    target.titleView = finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'titleView'"), R.id.title, "field 'titleView'", FLStaticTextView.class);
    target.excerptView = finder.castView((View) finder.findRequiredView(source, R.id.excerpt, "field 'excerptView'"), R.id.excerpt, "field 'excerptView'", FLStaticTextView.class);
    target.mediaView = finder.castView((View) finder.findRequiredView(source, R.id.image, "field 'mediaView'"), R.id.image, "field 'mediaView'", FLMediaViewGroup.class);
    target.imageAttributionView = finder.castView((View) finder.findRequiredView(source, R.id.image_attribution, "field 'imageAttributionView'"), R.id.image_attribution, "field 'imageAttributionView'", FLStaticTextView.class);
    // The shadow view is stored as a plain View, so it needs no cast.
    target.gradientView = (View) finder.findRequiredView(source, R.id.shadow_view, "field 'gradientView'");
    target.topicTagView = finder.castView((View) finder.findRequiredView(source, R.id.topicTagView, "field 'topicTagView'"), R.id.topicTagView, "field 'topicTagView'", TopicTagView.class);
    target.videoIndicator = finder.castView((View) finder.findRequiredView(source, R.id.video_indicator, "field 'videoIndicator'"), R.id.video_indicator, "field 'videoIndicator'", ImageView.class);
    Resources res = finder.getContext(source).getResources();
    // spacing and topicGap both read the same item_space dimension, converted to whole pixels.
    target.spacing = res.getDimensionPixelSize(R.dimen.item_space);
    target.topicGap = res.getDimensionPixelSize(R.dimen.item_space);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends PostItemPhone> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // A second call is refused because the first one leaves target null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Only the view fields are reset; spacing and topicGap keep their pixel values.
      target.titleView = null;
      target.excerptView = null;
      target.mediaView = null;
      target.imageAttributionView = null;
      target.gradientView = null;
      target.topicTagView = null;
      target.videoIndicator = null;
      target = null;
    }
  }
}
