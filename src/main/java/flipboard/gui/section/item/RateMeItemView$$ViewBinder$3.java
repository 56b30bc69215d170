package flipboard.gui.section.item;

import android.app.Activity;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.util.HelpshiftHelper;

class RateMeItemView$$ViewBinder$3 extends DebouncingOnClickListener {
  final RateMeItemView$$ViewBinder binder;

  final RateMeItemView itemView;

  RateMeItemView$$ViewBinder$3(RateMeItemView$$ViewBinder binder, RateMeItemView itemView) {
    this.binder = binder;
    this.itemView = itemView;
  }

  @Override
  public final void doClick(View view) {
    HelpshiftHelper.openSupport((Activity) itemView.getContext(), "layout");
  }
}
