/*
 * Click handler that the thread-overflow binder attaches to the overflow view; it forwards
 * debounced taps to the holder's listener.
 */
package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class ThreadOverflowHolder_ViewBinder$1 extends DebouncingOnClickListener {
  final ThreadOverflowHolder_ViewBinder binder;
  final ThreadOverflowHolder holder;

  ThreadOverflowHolder_ViewBinder$1(ThreadOverflowHolder_ViewBinder unbinder, ThreadOverflowHolder holder) {
    super();
    this.binder = unbinder;
    this.holder = holder;
  }

  @Override
  public final void doClick(View v) {
        // The listener is read at click time and may be null, in which case the tap does nothing.
        if (holder.listener != null) {
          holder.listener.onOverflowClick();
        }
      }
}
