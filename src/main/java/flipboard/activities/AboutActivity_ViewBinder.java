/*
 * Wires an AboutActivity to its views: bind looks up five required views by R.id through the
 * Butter Knife Finder, casts each to FLTextView and stores it on the activity, then gives the logo
 * a debounced click handler that opens the help center. The returned InnerUnbinder keeps the
 * activity and the logo view, so unbind can clear those fields and remove the listener. It works
 * only once, because the first call drops the target.
 */
package flipboard.activities;

import flipboard.gui.FLTextView;
import flipboard.app.R;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.util.HelpshiftHelper;

@SuppressWarnings("unchecked")
public class AboutActivity_ViewBinder<T extends flipboard.activities.AboutActivity> implements ViewBinder<T> {
  @Override public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    View view;
    // findRequiredView fails when the id is not in source, and the quoted label only names the
    // member in that error. Every one of these views must therefore be in the layout.
    view = finder.findRequiredView(source, R.id.flipboard_version, "field 'flipboardVersion'");
    target.versionText = finder.castView(view, R.id.flipboard_version, "field 'flipboardVersion'", FLTextView.class);
    view = finder.findRequiredView(source, R.id.flipboard_copyright, "field 'flipboardCopyright'");
    target.copyrightText = finder.castView(view, R.id.flipboard_copyright, "field 'flipboardCopyright'", FLTextView.class);
    view = finder.findRequiredView(source, R.id.build_date, "field 'buildDate'");
    target.buildDateText = finder.castView(view, R.id.build_date, "field 'buildDate'", FLTextView.class);
    view = finder.findRequiredView(source, R.id.udid, "field 'udid'");
    target.udidText = finder.castView(view, R.id.udid, "field 'udid'", FLTextView.class);
    view = finder.findRequiredView(source, R.id.user_id, "field 'userId'");
    target.userIdText = finder.castView(view, R.id.user_id, "field 'userId'", FLTextView.class);
    view = finder.findRequiredView(source, R.id.flipboard_logo, "method 'onClickFlipboardLogo'");
    // The logo is bound only as a click target, so the unbinder holds the one reference needed to
    // remove its listener later.
    unbinder.logoView = view;
    // DebouncingOnClickListener drops rapid repeat taps before doClick runs, so a double tap opens
    // the help center once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public final void doClick(View v) {
        HelpshiftHelper.showHelpCenter(target);
      }
    });
    return unbinder;
  }

  protected static class InnerUnbinder<T extends flipboard.activities.AboutActivity> implements Unbinder {
    View logoView;

    protected InnerUnbinder(final T target) {
      this.target = target;
    }

    private T target;

    /**
     * Called by unbind() with the stored target. It clears the five view fields and detaches the
     * logo listener, so neither the activity nor the listener stays reachable from the views.
     */
    protected void unbind(T target) {
      target.versionText = null;
      target.copyrightText = null;
      target.buildDateText = null;
      target.udidText = null;
      target.userIdText = null;

      logoView.setOnClickListener(null);
      logoView = null;
    }

    @Override public final void unbind() {
      // The first call sets target to null, so any later call throws here instead of clearing
      // again.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      unbind(target);
      target = null;
    }
  }
}
