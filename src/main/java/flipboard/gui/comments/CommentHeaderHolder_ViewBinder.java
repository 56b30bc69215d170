/*
 * Binds a comment header holder to its layout: bind stores the avatar, title, caption, stats and
 * like toggle views on the holder, wires the like toggle's click, and reads a separator string
 * from resources. The returned unbinder later clears the view fields. Each lookup goes through the
 * Finder, which fails with the quoted field name when a required view is missing or has another
 * type. So bind has to run on a source whose layout is already inflated, and unbind may run only
 * once.
 */
package flipboard.gui.comments;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLChameleonToggleButton;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;

public class CommentHeaderHolder_ViewBinder<T extends CommentHeaderHolder> implements ViewBinder<T> {

  @Override
  public Unbinder bind(final Finder finder, final T target, Object source) {
    // The unbinder is created first so it can record the like toggle's view below; the same object
    // is returned at the end.
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    target.avatarView = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131886493, "field 'avatarView'"), 2131886493, "field 'avatarView'", FLMediaView.class);
    target.title = (TextView) finder.castView((View) finder.findRequiredView(source, 2131886495, "field 'title'"), 2131886495, "field 'title'", TextView.class);
    target.caption = (TextView) finder.castView((View) finder.findRequiredView(source, 2131886496, "field 'caption'"), 2131886496, "field 'caption'", TextView.class);
    target.socialStats = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131886497, "field 'socialStats'"), 2131886497, "field 'socialStats'", FLTextView.class);
    View view1;
    // One lookup feeds the likeToggle field, the unbinder's record and the click handler, and the
    // description names both the field and the method for the error message.
    view1 = (View) finder.findRequiredView(source, 2131886494, "field 'likeToggle' and method 'onLikeToggle'");
    target.likeToggle = (FLChameleonToggleButton) finder.castView(view1, 2131886494, "field 'likeToggle'", FLChameleonToggleButton.class);
    unbinder.view = view1;
    view1.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View view) {
        // The checked state is flipped by hand before the listener runs, so the toggle already
        // shows the new state when onLikeToggled is called with the holder's activity; an
        // unchecked toggle becomes checked, and a checked one becomes unchecked.
        boolean checked = !target.likeToggle.isChecked();
        target.likeToggle.setChecked(checked);
        target.likeListener.onLikeToggled(target.activity);
      }
    });
    // The separator is a string resource, not a view, so unbind leaves it in place.
    target.separator = finder.getContext(source).getResources().getString(2131428340);

    return unbinder;
  }

  protected static class InnerUnbinder<T extends CommentHeaderHolder> implements Unbinder {
    private T target;
    View view;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      T target = this.target;
      // target is nulled at the end of the first call, so a second unbind throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.avatarView = null;
      target.title = null;
      target.caption = null;
      target.socialStats = null;
      target.likeToggle = null;
      this.target = null;
    }
  }
}
