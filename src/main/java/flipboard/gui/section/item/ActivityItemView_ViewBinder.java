/*
 * Binds the views and dimensions of an ActivityItemView. bind looks up each required child of
 * source by id, casts it to the field's type, stores it on target, then reads two pixel sizes from
 * the source's resources. The returned InnerUnbinder holds target until unbind clears the five
 * view fields, and unbind works only once.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import android.widget.ImageView;

public class ActivityItemView_ViewBinder<T extends ActivityItemView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);

    target.avatarImageView = finder.castView(finder.findRequiredView(source, R.id.avatar, "field 'avatarImageView'"), R.id.avatar, "field 'avatarImageView'", ImageView.class);
    target.iconImageView = finder.castView(finder.findRequiredView(source, R.id.icon, "field 'iconImageView'"), R.id.icon, "field 'iconImageView'", ImageView.class);
    target.titleTextView = finder.castView(finder.findRequiredView(source, R.id.title, "field 'titleTextView'"), R.id.title, "field 'titleTextView'", FLTextView.class);
    target.commentTextView = finder.castView(finder.findRequiredView(source, R.id.comment, "field 'commentTextView'"), R.id.comment, "field 'commentTextView'", FLTextView.class);
    target.bottomDividerView = (View) finder.findRequiredView(source, R.id.bottom_divider, "field 'bottomDividerView'");
    // Dimensions are read through the source's own context, so they resolve for that context's
    // configuration, such as its screen density.
    Context context = finder.getContext(source);
    Resources res = context.getResources();
    target.textMarginWithoutIcon = res.getDimensionPixelSize(R.dimen.flip_left_margin_without_icon);
    target.textMarginWithIcon = res.getDimensionPixelSize(R.dimen.snippet_text_start_with_icon);

    return unbinder;
  }

  protected static class InnerUnbinder<T extends ActivityItemView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    /**
     * Only the view fields are reset; the two int margins keep the values bind gave them.
     */
    protected void unbind(T target) {
      target.avatarImageView = null;
      target.iconImageView = null;
      target.titleTextView = null;
      target.commentTextView = null;
      target.bottomDividerView = null;
    }

    /**
     * A second call throws, because target is set to null after the first.
     */
    @Override public final void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
