/*
 * Handles the "yes" answer of the rate-me item: it stores the reply, opens the app rating page,
 * logs the choice and shows thanks a second later.
 */
package flipboard.gui.section.item;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

class RateMeItemView_ViewBinder$1 extends DebouncingOnClickListener {
  final RateMeItemView_ViewBinder binder;

  final RateMeItemView itemView;

  RateMeItemView_ViewBinder$1(RateMeItemView_ViewBinder binder, RateMeItemView itemView) {
    this.binder = binder;
    this.itemView = itemView;
  }

  @Override
  public final void doClick(View view) {
    // The reply is kept both in shared preferences and on the user.
    FlipboardManager.getSharedPrefs().edit().putString("rate_state", "yes").apply();
    FlipboardManager.INSTANCE.getUser().setRateMeReply("yes");
    Uri uri = Uri.parse(FlipboardManager.INSTANCE.getConfig().AppRatingURL);
    itemView.getContext().startActivity(new Intent("android.intent.action.VIEW", uri));
    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
    event.set(UsageEvent.CommonEventData.type, "rate_app");
    event.set(UsageEvent.CommonEventData.target_id, "rate clicked");
    // The event reports how often the prompt was shown, or 0 if no count was ever stored.
    int shownCount = FlipboardManager.getSharedPrefs().getInt("rate_me_shown_count", 0);
    event.set(UsageEvent.CommonEventData.number_items, Integer.valueOf(shownCount));
    event.submit();
    // The thank-you runnable is posted to run 1000 ms after the click.
    itemView.postDelayed(new RateMeThankYouRunnable(itemView), 1000L);
  }
}
