/*
 * Binds a thread-overflow holder. It stores the overflow count display view on the holder and
 * makes the overflow view forward taps to the holder's listener through a separate listener class.
 * The unbinder records the clicked view and clears the count field when unbound.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class ThreadOverflowHolder_ViewBinder<T extends ThreadOverflowHolder> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object target, Object source) {
    ThreadOverflowHolder holder = (ThreadOverflowHolder) target;
    InnerUnbinder unbinder = new InnerUnbinder<>(holder);
    // The lookup fails with the quoted field name if the layout lacks this view or it is not a
    // TextView.
    holder.overflowCountView = finder.<TextView>castView((View) finder.findRequiredView(source, R.id.thread_overflow_count_display, "field 'threadOverflowCountDisplay'"), R.id.thread_overflow_count_display, "field 'threadOverflowCountDisplay'", TextView.class);
    View view;
    // This view is looked up only for its click handler and is never stored on the holder.
    view = finder.findRequiredView(source, R.id.comment_thread_overflow, "method 'onClick'");
    unbinder.clickTarget = view;
    // The listener captures the holder itself, so a tap reaches whatever listener the holder has
    // at that moment.
    view.setOnClickListener(new ThreadOverflowHolder_ViewBinder$1(this, holder));
    return unbinder;
  }

  protected static class InnerUnbinder<T extends ThreadOverflowHolder> implements Unbinder {
    private T holder;

    View clickTarget;

    protected InnerUnbinder(T target) {
      this.holder = target;
    }

    @Override
    public void unbind() {
      T target = this.holder;
      // The reference is nulled at the end of the first call, so calling unbind again throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.overflowCountView = null;
      this.holder = null;
    }
  }
}
