/*
 * Binds a hint's content view: its directions text, dismiss button and try-now button, plus a
 * background colour resolved from a colour resource. The unbinder clears the three view fields but
 * leaves the colour, which is a plain int on the view.
 */
package flipboard.gui.hints;

import android.content.Context;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;
import flipboard.gui.IconButton;
import android.widget.TextView;

public class HintContentView_ViewBinder<T extends HintContentView> implements ViewBinder {
  @Override
  public final Unbinder bind(final Finder finder, Object target, Object source) {
    // The target comes in as Object, and anything other than a HintContentView fails this cast.
    HintContentView view = (HintContentView) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(view);
    view.directionsTextView = finder.castView(finder.findRequiredView(source, 2131886685, "field 'directionsTextView'"), 2131886685, "field 'directionsTextView'", TextView.class);
    view.dismissButton = finder.castView(finder.findRequiredView(source, 2131886686, "field 'dismissButton'"), 2131886686, "field 'dismissButton'", IconButton.class);
    view.tryNowButton = finder.castView(finder.findRequiredView(source, 2131886687, "field 'tryNowButton'"), 2131886687, "field 'tryNowButton'", IconButton.class);
    // The context comes from the source, so the colour resolves against that source's resources
    // and theme.
    Context context = finder.getContext(source);
    view.backgroundColor = Utils.getColor(context.getResources(), context.getTheme(), 2131820570);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends HintContentView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // target is nulled after clearing, so this check makes a repeated unbind throw.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.directionsTextView = null;
      target.dismissButton = null;
      target.tryNowButton = null;
      this.target = null;
    }
  }
}
