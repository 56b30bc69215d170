/*
 * Butter Knife view binder for FlipUIController. bind looks up five required child views in the
 * source by numeric view id, casts each one to its field's type and stores it on the target, then
 * reads two colors from the source's context resources using its theme. It returns an
 * InnerUnbinder that holds the target until unbind clears the view fields, so unbind works once
 * per bind.
 */
package flipboard.gui;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

public class FlipUIController_ViewBinder<T extends flipboard.gui.FlipUIController> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    T target1 = target;
    InnerUnbinder<T> viewBinder = new InnerUnbinder<T>(target1);
    // Each description string is what the finder reports if the view is absent or is not of the
    // class given to castView, so a layout that lacks one of these ids fails here at bind time.
    target1.commentaryEditText = ((flipboard.gui.FLMentionEditText)(finder.castView((View)(finder.findRequiredView(source, 2131886662, "field 'commentary'")), 2131886662, "field 'commentary'", flipboard.gui.FLMentionEditText.class)));
    target1.twitterShareToggle = ((flipboard.gui.FLChameleonToggleButton)(finder.castView((View)(finder.findRequiredView(source, 2131886663, "field 'twitterShareToggle'")), 2131886663, "field 'twitterShareToggle'", flipboard.gui.FLChameleonToggleButton.class)));
    target1.facebookShareToggle = ((flipboard.gui.FLChameleonToggleButton)(finder.castView((View)(finder.findRequiredView(source, 2131886664, "field 'facebookShareToggle'")), 2131886664, "field 'facebookShareToggle'", flipboard.gui.FLChameleonToggleButton.class)));
    target1.magazineGridRecyclerView = ((android.support.v7.widget.RecyclerView)(finder.castView((View)(finder.findRequiredView(source, 2131886665, "field 'magazineGridRecyclerView'")), 2131886665, "field 'magazineGridRecyclerView'", android.support.v7.widget.RecyclerView.class)));
    target1.createMagazineFab = ((android.support.design.widget.FloatingActionButton)(finder.castView((View)(finder.findRequiredView(source, 2131886666, "field 'createMagazineFab'")), 2131886666, "field 'createMagazineFab'", android.support.design.widget.FloatingActionButton.class)));
    // The two colors are plain ints copied into the target; unbind leaves them as they are and
    // clears only the view references.
    android.content.Context context = finder.getContext(source);
    android.content.res.Resources res = context.getResources();
    android.content.res.Resources.Theme theme = context.getTheme();
    target1.inactiveColor = Utils.getColor(res, theme, 2131820654);
    target1.activeColor = Utils.getColor(res, theme, 2131820647);
    return viewBinder;
  }

  protected static class InnerUnbinder<T extends flipboard.gui.FlipUIController> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // The first unbind drops the target reference, so a second unbind fails here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.commentaryEditText = null;
      target.twitterShareToggle = null;
      target.facebookShareToggle = null;
      target.magazineGridRecyclerView = null;
      target.createMagazineFab = null;
      this.target = null;
    }
  }
}
