/*
 * Fills the two text colours of a UsernameEditText from colour resources, resolved against the
 * theme of the context the finder gets from the source. Both are read once when the binding is
 * made.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.Resources;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class UsernameEditText_ViewBinder<T extends UsernameEditText> implements ViewBinder<T> {
  @Override 
  public final Unbinder bind(Finder finder, final T target, Object source) {
    Context context = finder.getContext(source);
    Resources resources = context.getResources();
    Resources.Theme theme = context.getTheme();
    target.validColor = Utils.getColor(resources, theme, R.color.text_color);
    target.invalidColor = Utils.getColor(resources, theme, R.color.text_color_red);
    // No views are held, so there is nothing to release when unbinding.
    return Unbinder.EMPTY;
  }
}
