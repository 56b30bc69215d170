/*
 * Binds a reply-to-thread button holder: it stores the avatar and label views and reads an avatar
 * size in pixels from resources. The returned unbinder clears the two view fields. avatarSize is a
 * plain int and stays set after unbinding. bind needs a source whose layout holds both views,
 * since each lookup fails otherwise.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;

public class ReplyToThreadButtonHolder_ViewBinder<T extends ReplyToThreadButtonHolder> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    // The target arrives as Object and must be this holder type, or the cast throws.
    ReplyToThreadButtonHolder holder = (ReplyToThreadButtonHolder) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(holder);
    holder.avatarView = finder.castView((View) finder.findRequiredView(source, R.id.flipmag_reply_to_thread_avatar, "field 'avatarView'"), R.id.flipmag_reply_to_thread_avatar, "field 'avatarView'", FLMediaView.class);
    holder.labelView = finder.castView((View) finder.findRequiredView(source, R.id.flipmag_reply_to_thread_label, "field 'labelView'"), R.id.flipmag_reply_to_thread_label, "field 'labelView'", FLTextView.class);
    // The size comes from a dimension resource through the source's context, converted to whole
    // pixels for the current screen density.
    holder.avatarSize =  finder.getContext(source).getResources().getDimensionPixelSize(R.dimen.feed_small_avatar_size);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ReplyToThreadButtonHolder> implements Unbinder {
    private T holder;

    protected InnerUnbinder(T target) {
      this.holder = target;
    }

    @Override
    public void unbind() {
      T target = this.holder;
      // holder is nulled below, so a repeated unbind throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.avatarView = null;
      target.labelView = null;
      this.holder = null;
    }
  }
}
