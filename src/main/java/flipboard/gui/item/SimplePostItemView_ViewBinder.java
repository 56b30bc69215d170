/*
 * Binds a SimplePostItemView to its child views and sets two click actions: the flip button flips
 * the view's item, and a click on the whole view opens that item. bind looks up each child by id
 * in source, casts it to the field's type and stores it on the target. It then returns an
 * InnerUnbinder that remembers the two views that carry listeners. Calling unbind on that unbinder
 * clears the fields and both listeners; it must follow bind and may run only once.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.abtest.ExperimentFlags;
import flipboard.activities.FlipboardActivity;
import flipboard.service.FlipboardManager;
import flipboard.util.ActivityUtil;
import flipboard.util.SocialHelper;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;

public class SimplePostItemView_ViewBinder<T extends SimplePostItemView> implements ViewBinder<T> {
  @Override
  public final Unbinder bind(final Finder finder, final T target, Object source) {
    InnerUnbinder<T> unbinder = new InnerUnbinder<T>(target);
    View view;
    view = finder.findRequiredView(source, 2131887172, "field 'imageView'");
    target.imageView = finder.castView(view, 2131887172, "field 'imageView'", FLMediaView.class);
    view = finder.findRequiredView(source, 2131887173, "field 'titleTextView'");
    target.titleTextView = finder.castView(view, 2131887173, "field 'titleTextView'", FLStaticTextView.class);
    view = finder.findRequiredView(source, 2131887174, "field 'publisher'");
    target.publisherView = finder.castView(view, 2131887174, "field 'publisher'", FLStaticTextView.class);
    view = finder.findRequiredView(source, 2131887176, "field 'commentaryIcon'");
    target.commentaryIcon = finder.castView(view, 2131887176, "field 'commentaryIcon'", FLChameleonImageView.class);
    view = finder.findRequiredView(source, 2131887177, "field 'commentaryCount'");
    target.commentaryCount = finder.castView(view, 2131887177, "field 'commentaryCount'", FLStaticTextView.class);
    view = finder.findRequiredView(source, 2131887175, "field 'commentarySeparator'");
    target.commentarySeparator = finder.castView(view, 2131887175, "field 'commentarySeparator'", FLStaticTextView.class);
    view = finder.findRequiredView(source, 2131887178, "field 'flipButtonView' and method 'onFlipClicked'");
    target.flipButtonView = finder.castView(view, 2131887178, "field 'flipButtonView'", FLChameleonImageView.class);
    // Kept on the unbinder because unbind nulls target.flipButtonView before it removes this
    // listener.
    unbinder.flipButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        // The context is cast to FlipboardActivity, so the view must be hosted in one or the click
        // throws ClassCastException; target.item is read at click time, so the item bound when the
        // button is pressed is the one flipped.
        SocialHelper.flipItem((FlipboardActivity) target.getContext(), target, null, target.item, "partner_end_card");
      }
    });
    view = finder.findRequiredView(source, 2131887179, "field 'touchFeedbackView'");
    target.touchFeedbackView = view;
    // The target itself gets the open-item listener, so it is recorded as rootView for unbind to
    // clear.
    unbinder.rootView = target;
    target.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        // Both conditions must hold to go to the main screen; otherwise the item is opened through
        // openItem with the view's section and from values.
        if (FlipboardManager.canReturnToMain() && ExperimentFlags.returnToMainEnabled) {
          // The item and section go to FlipboardManager rather than into the intent, which carries
          // only the two extras below.
          FlipboardManager.setPendingItem(target.item, target.section);
          Intent intent = ActivityUtil.buildMainIntent(target.getContext());
          intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("flipboard_nav_from", "partner_end_card");
          intent.putExtra("usage_partner_id", target.partnerId);
          // The current activity is finished right after, so the context must be an Activity; once
          // finished it is no longer on the back stack.
          target.getContext().startActivity(intent);
          ((Activity) target.getContext()).finish();
        } else {
          ActivityUtil.openItem(target.getContext(), target.item, target.section, target.from);
        }
      }
    });
    return unbinder;
  }

  protected static class InnerUnbinder<T extends SimplePostItemView> implements Unbinder {
    View flipButton;
    View rootView;
    private T target;

    protected InnerUnbinder(T target) {
      this.target = target;
    }

    @Override
    public void unbind() {
      // A second unbind throws, since target is null after the first.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");
      T target = this.target;
      target.imageView = null;
      target.titleTextView = null;
      target.publisherView = null;
      target.commentaryIcon = null;
      target.commentaryCount = null;
      target.commentarySeparator = null;
      target.flipButtonView = null;
      target.touchFeedbackView = null;
      this.target = null;
      // The listeners are removed so that the views no longer hold callbacks that reference
      // target.
      flipButton.setOnClickListener(null);
      flipButton = null;
      rootView.setOnClickListener(null);
      rootView = null;
    }
  }
}
