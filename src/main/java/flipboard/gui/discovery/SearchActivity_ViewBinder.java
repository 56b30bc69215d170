/*
 * Binds a search activity's search view, list, box and left button, and routes debounced taps on
 * the left button to onBackButtonClicked. The public bind gets its unbinder from createUnbinder
 * and hands it to the protected bind, which records the button view on it. unbind(T) reads that
 * recorded view to remove its listener, so unbinding must follow a completed bind.
 */
package flipboard.gui.discovery;

import android.support.annotation.CallSuper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;

public class SearchActivity_ViewBinder<T extends SearchActivity> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    return bind(finder, target, source, createUnbinder(target));
  }

  protected static class InnerUnbinder<T extends SearchActivity> implements Unbinder {
    /**
     * Set by bind and read by unbind(T), which removes its listener, so it has to be filled before
     * any unbind.
     */
    View leftButtonView;

    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.searchView = null;
      target.searchList = null;
      target.searchBox = null;

      // Removing the listener releases the handler that captured the activity.
      leftButtonView.setOnClickListener(null);
      leftButtonView = null;
      target.leftButton = null;
    }

    @CallSuper
    @Override
    public final void unbind() {
      T target = this.target;
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // The overridable part runs first, and the target is nulled only afterwards, so the
      // already-cleared check still sees the target if it throws.
      unbind(target);
      this.target = null;
    }
  }

  protected InnerUnbinder<T> createUnbinder(T target) {
    return new InnerUnbinder<>(target);
  }

  /**
   * target is final so the anonymous click handler can capture it.
   */
  protected Unbinder bind(Finder finder, final T target, Object source, InnerUnbinder<T> unbinder) {
    View view;

    target.searchView = (FLSearchView) finder.castView(finder.findRequiredView(source, R.id.search_view, "field 'searchView'"), R.id.search_view, "field 'searchView'", FLSearchView.class);
    target.searchList = (ListView) finder.castView(finder.findRequiredView(source, 2131887103, "field 'searchList'"), 2131887103, "field 'searchList'", ListView.class);
    target.searchBox = (FLSearchEditText) finder.castView(finder.findRequiredView(source, 2131886562, "field 'searchBox'"), 2131886562, "field 'searchBox'", FLSearchEditText.class);
    // The single lookup feeds the field, the unbinder's record and the listener.
    view = finder.findRequiredView(source, R.id.left_button, "field 'leftButton' and method 'onBackButtonClicked'");
    target.leftButton = (ImageButton) finder.castView(view, R.id.left_button, "field 'leftButton'", ImageButton.class);
    unbinder.leftButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        // The tapped view is passed to the activity's handler unchanged.
        target.onBackButtonClicked(v);
      }
    });
    return unbinder;
  }
}
