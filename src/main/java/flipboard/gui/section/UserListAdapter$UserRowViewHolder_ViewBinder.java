/*
 * Binds the five views of a UserRowViewHolder: the username title, description, image, button
 * container and follow button. Each view is required and cast to the field's type, and the
 * InnerUnbinder is created only after all lookups succeed. That unbinder nulls the same five
 * fields, once.
 */
package flipboard.gui.section;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;

public class UserListAdapter$UserRowViewHolder_ViewBinder<T extends UserListAdapter.UserRowViewHolder> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    // The title is looked up by R.id.title while the rest use literal ids; findRequiredView treats
    // both the same way, and the first absent view throws before the later ones are tried.
    target.title = (UsernameTextView) finder.castView((View) finder.findRequiredView(source, R.id.title, "field 'title'"), R.id.title, "field 'title'", UsernameTextView.class);
    target.description = (TextView) finder.castView((View) finder.findRequiredView(source, 2131886955, "field 'description'"), 2131886955, "field 'description'", TextView.class);
    target.image = (ImageView) finder.castView((View) finder.findRequiredView(source, 2131886954, "field 'image'"), 2131886954, "field 'image'", ImageView.class);
    target.buttonContainer = (ViewGroup) finder.castView((View) finder.findRequiredView(source, 2131887278, "field 'buttonContainer'"), 2131887278, "field 'buttonContainer'", ViewGroup.class);
    target.followButton = (FollowButton) finder.castView((View) finder.findRequiredView(source, 2131886550, "field 'followButton'"), 2131886550, "field 'followButton'", FollowButton.class);
    return new InnerUnbinder<T>(target);
  }

  protected static class InnerUnbinder<T extends UserListAdapter.UserRowViewHolder> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // Calling unbind again throws, as target is null after the first call.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.title = null;
      target.description = null;
      target.image = null;
      target.buttonContainer = null;
      target.followButton = null;

      target = null;
    }
  }
}
