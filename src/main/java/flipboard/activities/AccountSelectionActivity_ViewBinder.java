/*
 * Binds AccountSelectionActivity to its views. bind looks up each required view by numeric id
 * through the Finder and stores it on the activity. Each clickable view gets one of the numbered
 * DebouncingOnClickListener classes, built with this binder and the activity. After the views,
 * bind reads two theme-aware colors and an integer from the source's resources into the activity.
 * The returned InnerUnbinder holds the eight views that got listeners, so unbind can detach them
 * while it nulls the fourteen view fields on the activity.
 */
package flipboard.activities;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewFlipper;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.Utils;
import butterknife.internal.ViewBinder;

import flipboard.gui.FLEditText;
import flipboard.gui.IconButton;

public class AccountSelectionActivity_ViewBinder<T extends AccountSelectionActivity> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(Finder finder, T target, Object source) {
    T t = target;
    InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
    // Each lookup fails through the Finder when the id is absent, so the layout must contain every
    // one of these views. The quoted text only labels that failure.
    View view = (View)finder.findRequiredView(source, 2131886263, "field 'viewFlipper'");
    t.viewFlipper = finder.castView(view, 2131886263, "field 'viewFlipper'", ViewFlipper.class);
    view = (View)finder.findRequiredView(source, 2131886264, "field 'titleTextView'");
    t.titleTextView = finder.castView(view, 2131886264, "field 'titleTextView'", TextView.class);
    view = (View)finder.findRequiredView(source, 2131886265, "field 'subtitleTextView'");
    t.subtitleTextView = finder.castView(view, 2131886265, "field 'subtitleTextView'", TextView.class);
    // The numbered listeners follow the order of the views: $1 email, $2 phone, $3 google, $4
    // facebook, $5 twitter, $6 samsung, $7 help link, $8 next. Each receives the activity and
    // reads its state only when tapped.
    view = (View)finder.findRequiredView(source, 2131886266, "field 'emailButton' and method 'onClickEmailButton'");
    // A view that has both a field and a click method is cast for the field. The unbinder keeps it
    // uncast, since it only needs setOnClickListener.
    t.emailButton = finder.castView(view, 2131886266, "field 'emailButton'", IconButton.class);
    (unbinder.emailButtonView = view).setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$1(this, t));
    view = (View)finder.findRequiredView(source, 2131886267, "field 'phoneButton' and method 'onClickPhoneButton'");
    // The phone and single sign-on buttons are stored with no castView, as plain View, so any view
    // type at these ids is accepted.
    t.phoneButton = view;
    unbinder.phoneButtonView = view;
    view.setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$2(this, t));
    view = (View)finder.findRequiredView(source, 2131886268, "field 'googleSsoButton' and method 'onClickGoogleSsoButton'");
    t.googleSsoButton = view;
    unbinder.googleSsoButtonView = view;
    view.setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$3(this, t));
    view = (View)finder.findRequiredView(source, 2131886269, "field 'facebookSsoButton' and method 'onClickFacebookSsoButton'");
    t.facebookSsoButton = view;
    unbinder.facebookSsoButtonView = view;
    view.setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$4(this, t));
    view = (View)finder.findRequiredView(source, 2131886270, "field 'twitterSsoButton' and method 'onClickTwitterSsoButton'");
    t.twitterSsoButton = view;
    unbinder.twitterSsoButtonView = view;
    view.setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$5(this, t));
    view = (View)finder.findRequiredView(source, 2131886271, "field 'samsungSsoButton' and method 'onClickSamsungSsoButton'");
    t.samsungSsoButton = view;
    unbinder.samsungSsoButtonView = view;
    view.setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$6(this, t));
    view = (View)finder.findRequiredView(source, 2131886272, "field 'usernameOrEmailEditText'");
    t.usernameOrEmailEditText = finder.castView(view, 2131886272, "field 'usernameOrEmailEditText'", FLEditText.class);
    view = (View)finder.findRequiredView(source, 2131886273, "field 'fullNameEditText'");
    t.fullNameEditText = finder.castView(view, 2131886273, "field 'fullNameEditText'", FLEditText.class);
    view = (View)finder.findRequiredView(source, 2131886274, "field 'passwordEditText'");
    t.passwordEditText = finder.castView(view, 2131886274, "field 'passwordEditText'", FLEditText.class);
    view = (View)finder.findRequiredView(source, 2131886275, "field 'helpLinkTextView' and method 'onClickHelpLink'");
    t.helpLinkTextView = finder.castView(view, 2131886275, "field 'helpLinkTextView'", TextView.class);
    (unbinder.helpLinkView = view).setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$7(this, t));
    view = (View)finder.findRequiredView(source, 2131886276, "field 'nextButton' and method 'onClickNext'");
    t.nextButton = finder.castView(view, 2131886276, "field 'nextButton'", IconButton.class);
    (unbinder.nextButtonView = view).setOnClickListener(new flipboard.activities.AccountSelectionActivity_ViewBinder$8(this, t));
    // The Context and theme come from the same source the views were found in. The theme lets
    // Utils.getColor resolve both colors for the current theme.
    Context context = finder.getContext(source);
    Resources resources = context.getResources();
    Resources.Theme theme = context.getTheme();
    t.enabledTextColor = Utils.getColor(resources, theme, 2131820883);
    t.disabledTextColor = Utils.getColor(resources, theme, 2131820884);
    // The full-name length limit comes from an integer resource, so changing it needs no code
    // change.
    t.maxFullNameLength = resources.getInteger(2131492886);
    return unbinder;
  }
  
  /**
   * Keeps the target plus each view that was given a click listener. The target is cleared at the
   * end of unbind, so a second unbind throws.
   */
  protected static class InnerUnbinder<T extends AccountSelectionActivity> implements Unbinder {
    View emailButtonView;
    
    View facebookSsoButtonView;
    
    View googleSsoButtonView;
    
    View helpLinkView;
    
    private T target;
    
    View nextButtonView;
    
    View phoneButtonView;
    
    View samsungSsoButtonView;
    
    View twitterSsoButtonView;
    
    protected InnerUnbinder(T target) {
      this.target = target;
    }
  
    @Override
    public void unbind() {
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      // The activity's view fields are cleared first, then the listeners, and target is dropped
      // last, so a repeated call hits the check above.
      target.viewFlipper = null;
      target.titleTextView = null;
      target.subtitleTextView = null;
      target.emailButton = null;
      target.phoneButton = null;
      target.googleSsoButton = null;
      target.facebookSsoButton = null;
      target.twitterSsoButton = null;
      target.samsungSsoButton = null;
      target.usernameOrEmailEditText = null;
      target.fullNameEditText = null;
      target.passwordEditText = null;
      target.helpLinkTextView = null;
      target.nextButton = null;
      // Each listener view is null-checked, detached and forgotten. Afterwards no view still holds
      // a listener, and through it the activity.
      if (emailButtonView != null) {
        emailButtonView.setOnClickListener(null);
        emailButtonView = null;
      }
      if (facebookSsoButtonView != null) {
        facebookSsoButtonView.setOnClickListener(null);
        facebookSsoButtonView = null;
      }
      if (googleSsoButtonView != null) {
        googleSsoButtonView.setOnClickListener(null);
        googleSsoButtonView = null;
      }
      if (helpLinkView != null) {
        helpLinkView.setOnClickListener(null);
        helpLinkView = null;
      }
      if (nextButtonView != null) {
        nextButtonView.setOnClickListener(null);
        nextButtonView = null;
      }
      if (phoneButtonView != null) {
        phoneButtonView.setOnClickListener(null);
        phoneButtonView = null;
      }
      if (samsungSsoButtonView != null) {
        samsungSsoButtonView.setOnClickListener(null);
        samsungSsoButtonView = null;
      }
      if (twitterSsoButtonView != null) {
        twitterSsoButtonView.setOnClickListener(null);
        twitterSsoButtonView = null;
      }
      target = null;
    }
  }
}
