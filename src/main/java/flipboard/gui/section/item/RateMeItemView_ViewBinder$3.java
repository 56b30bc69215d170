/*
 * Click listener for the support text of a RateMeItemView; a debounced tap calls
 * HelpshiftHelper.openSupport with the view's context.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.util.HelpshiftHelper;

class RateMeItemView_ViewBinder$3 extends DebouncingOnClickListener {
  final RateMeItemView_ViewBinder binder;

  final RateMeItemView itemView;

  RateMeItemView_ViewBinder$3(RateMeItemView_ViewBinder binder, RateMeItemView itemView) {
    this.binder = binder;
    this.itemView = itemView;
  }

  @Override
  public final void doClick(View view) {
    // The item view's context must be an Activity, or this cast throws.
    HelpshiftHelper.openSupport((Activity) itemView.getContext(), "layout");
  }
}
