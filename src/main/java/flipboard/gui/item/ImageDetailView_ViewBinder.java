/*
 * Binds an image detail view's zoomable image, title, album item title and album item button to
 * its layout, using one local view for each lookup in turn. The returned unbinder clears those
 * four fields once and throws if it is asked again.
 */
package flipboard.gui.item;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import android.widget.Button;
import flipboard.gui.FLTextView;
import it.sephiroth.android.library.imagezoom.ImageViewTouch;

public class ImageDetailView_ViewBinder<T extends ImageDetailView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    View view;
    // The image must be an ImageViewTouch, and castView fails if a different view type sits at
    // that id.
    view = finder.findRequiredView(source, R.id.image, "field 'image'");
    target.imageView = finder.castView(view, R.id.image, "field 'image'", ImageViewTouch.class);
    view = finder.findRequiredView(source, R.id.title, "field 'titleView'");
    target.titleView = finder.castView(view, R.id.title, "field 'titleView'", FLTextView.class);
    // As with the image, a missing view or one of the wrong type here stops bind with an error
    // naming the field.
    view = finder.findRequiredView(source, 2131886620, "field 'albumItemTitle'");
    target.albumItemTitle = finder.castView(view, 2131886620, "field 'albumItemTitle'", FLTextView.class);
    view = finder.findRequiredView(source, 2131886621, "field 'albumItemButton'");
    target.albumItemButton = finder.castView(view, 2131886621, "field 'albumItemButton'", Button.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ImageDetailView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // The check reads the field before the local copy is taken, so it sees whether an earlier
      // call already cleared it.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      T target = this.target;
      target.imageView = null;
      target.titleView = null;
      target.albumItemTitle = null;
      target.albumItemButton = null;
      this.target = null;
    }
  }
}
