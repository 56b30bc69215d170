package flipboard.gui.comments.viewholders;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

class ThreadOverflowHolder$$ViewBinder$1 extends DebouncingOnClickListener {
  final ThreadOverflowHolder$$ViewBinder binder;
  final ThreadOverflowHolder holder;

  ThreadOverflowHolder$$ViewBinder$1(ThreadOverflowHolder$$ViewBinder unbinder, ThreadOverflowHolder holder) {
    super();
    this.binder = unbinder;
    this.holder = holder;
  }

  @Override
  public final void doClick(View v) {
        if (holder.listener != null) {
          holder.listener.onOverflowClick();
        }
      }
}
