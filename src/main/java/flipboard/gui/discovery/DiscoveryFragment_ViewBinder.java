/*
 * Binds a discovery fragment's search list and search box. The public bind gets an unbinder from
 * createUnbinder and passes it to the protected bind, so a subclass can override either step.
 * unbind checks the state, hands field clearing to the overridable unbind(T), and then drops the
 * target.
 */
package flipboard.gui.discovery;

import android.support.annotation.CallSuper;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLTextView;

public class DiscoveryFragment_ViewBinder<T extends DiscoveryFragment> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    // The unbinder is built before any lookup, so an overriding createUnbinder controls what the
    // caller receives.
    return bind(finder, target, source, createUnbinder(target));
  }

  protected static class InnerUnbinder<T extends DiscoveryFragment> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.searchList = null;
      target.searchBox = null;
    }

    @CallSuper
    @Override
    public final void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // Subclasses extend clearing by overriding unbind(T), while the final unbind keeps the
      // already-cleared check and the nulling in one place.
      unbind(target);
      this.target = null;
    }
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * Returns the unbinder it was given, so the public bind passes the same object back to its
   * caller.
   */
  protected Unbinder bind(Finder finder, T target, Object source, InnerUnbinder<T> unbinder) {
    target.searchList = (ListView) finder.castView(finder.findRequiredView(source, 2131886678, "field 'searchList'"), 2131886678, "field 'searchList'", ListView.class);
    target.searchBox = (FLTextView) finder.castView(finder.findRequiredView(source, 2131886677, "field 'searchBox'"), 2131886677, "field 'searchBox'", FLTextView.class);
    return unbinder;
  }
}
