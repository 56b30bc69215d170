/*
 * Binds the first-launch cover screen's views and click handlers onto the activity's fields. bind
 * looks up each view, fails if one is absent and stores it in a field of the target. It keeps each
 * clicked view in the unbinder, so unbind can detach that view's listener. The continue button
 * leads either to building the TOC or to the login screen; the sign-in text always leads to login.
 */
package flipboard.activities;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.gui.FLFlippableVideoView;
import flipboard.gui.IconButton;
import flipboard.service.FlipboardManager;
import flipboard.util.TOCBuilder;

public class FirstLaunchCoverActivity_ViewBinder<T extends FirstLaunchCoverActivity>
    implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    // findRequiredView throws when the layout lacks the id, and castView throws when the view has
    // the wrong type; the description strings name the field in that error.
    target.coverVideoView =
        finder.castView(finder.findRequiredView(source, R.id.cover_video_view, "field 'coverVideoView'"), R.id.cover_video_view, "field 'coverVideoView'", FLFlippableVideoView.class);
    View view;
    view = finder.findRequiredView(source, R.id.continue_button, "field 'continueButton' and method 'onClickContinue'");
    target.continueButton = finder.castView(view, R.id.continue_button, "field 'continueButton'", IconButton.class);
    unbinder.view2131886652 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueClicked = true;
        // needsLogin is true for an anonymous user. For a signed-in user it takes the
        // pref_pending_account_details flag, which is false when unset.
        boolean needsLogin = true;
        if ((!FlipboardManager.INSTANCE.getUser().isAnonymous())) {
          needsLogin = FlipboardManager.INSTANCE.getSharedPrefs().getBoolean("pref_pending_account_details", false);
        } else {
          needsLogin = true;
        }
        // Building the TOC wins whenever a first run is pending, even if login is needed. For
        // example, an anonymous user with no first run pending goes to login instead.
        if ((FlipboardManager.INSTANCE.hasFirstRunPending()) || (!needsLogin)) {
          TOCBuilder.buildTOC(target);
        } else {
          target.loginStarted = true;

          // continueClicked and loginStarted are set before the login activity starts; continue
          // passes false here, where the sign-in text passes true.
          AccountLoginActivity.startLoginForResult(target, false, "firstlaunch");
        }
      }
    });
    view = finder.findRequiredView(source, R.id.sign_in_text_view, "field 'signInTextView' and method 'onClickLogin'");
    target.signInTextView = finder.castView(view, R.id.sign_in_text_view, "field 'signInTextView'", TextView.class);
    unbinder.view2131886647 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.continueClicked = true;
        target.loginStarted = true;
        AccountLoginActivity.startLoginForResult(target, true, "firstlaunch");
      }
    });
    view = finder.findRequiredView(source, R.id.cover_view, "method 'onClickCover'");
    unbinder.view2131886649 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        FirstLaunchCoverActivity.onCoverClick();
      }
    });
    // The bottom margin is read from standard_72 as whole pixels for the current screen density.
    target.continueButtonBottomMargin = finder.getContext(source).getResources().getDimensionPixelSize(R.dimen.standard_72);
    return unbinder;
  }

  protected static class InnerUnbinder<T extends FirstLaunchCoverActivity> implements Unbinder {

    private T target;

    View view2131886652;

    View view2131886647;

    View view2131886649;

    protected InnerUnbinder(T target) {
      this.target = target;
    }
  
    @Override
    public void unbind() {
      // A second unbind throws, since the first one cleared target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      target.coverVideoView = null;
      target.continueButton = null;
      target.signInTextView = null;
      // Each listener is detached before its reference is dropped, so the views no longer call
      // into the unbound activity.
      if (view2131886652 != null) {
        view2131886652.setOnClickListener(null);
        view2131886652 = null;
      }
      if (view2131886647 != null) {
        view2131886647.setOnClickListener(null);
        view2131886647 = null;
      }
      if (view2131886649 != null) {
        view2131886649.setOnClickListener(null);
        view2131886649 = null;
      }
      target = null;
    }
  }
}
