/*
 * Looks up the seven views a SectionLinkItemView shows by resource id: image, name, author,
 * description, follow button, action bar and content container. It stores them in the target's
 * fields, cast to their widget types. The returned InnerUnbinder holds the target until unbind()
 * is called once. unbind() then passes the target to the overridable unbind(T), which nulls all
 * seven fields, and forgets it.
 */
package flipboard.gui.section.item;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.section.ItemActionBar;

public class SectionLinkItemView_ViewBinder<T extends SectionLinkItemView> implements ViewBinder {
  @Override
  public final Unbinder bind(Finder finder, Object targetObject, Object source) {
    // ViewBinder is used raw here, so the target arrives as Object and must be a
    // SectionLinkItemView.
    SectionLinkItemView target = (SectionLinkItemView) targetObject;
    InnerUnbinder unbinder = new InnerUnbinder<>(target);
    // Each lookup fails when source has no view with that id or the view is not of the given
    // class, and the error names the field.
    target.image = (FLMediaView) finder.castView((View) finder.findRequiredView(source, 2131887131, "field 'image'"), 2131887131, "field 'image'", FLMediaView.class);
    target.name = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131887133, "field 'name'"), 2131887133, "field 'name'", FLTextView.class);
    target.author = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131887134, "field 'author'"), 2131887134, "field 'author'", FLTextView.class);
    target.description = (FLTextView) finder.castView((View) finder.findRequiredView(source, 2131887135, "field 'description'"), 2131887135, "field 'description'", FLTextView.class);
    target.followButton = (FollowButton) finder.castView((View) finder.findRequiredView(source, 2131886550, "field 'followButton'"), 2131886550, "field 'followButton'", FollowButton.class);
    target.itemActionBar = (ItemActionBar) finder.castView((View) finder.findRequiredView(source, 2131886360, "field 'itemActionBar'"), 2131886360, "field 'itemActionBar'", ItemActionBar.class);
    target.contentContainer = (ViewGroup) finder.castView((View) finder.findRequiredView(source, 2131887132, "field 'contentContainer'"), 2131887132, "field 'contentContainer'", ViewGroup.class);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends SectionLinkItemView> implements Unbinder {
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    protected void unbind(T target) {
      target.image = null;
      target.name = null;
      target.author = null;
      target.description = null;
      target.followButton = null;
      target.itemActionBar = null;
      target.contentContainer = null;
    }

    @Override public final void unbind() {
      // A second unbind() throws, since the first one set target to null.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
