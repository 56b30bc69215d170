/*
 * Handles the "no" answer of the rate-me item: it stores and logs the reply, then animates the
 * question out and the follow-up texts in.
 */
package flipboard.gui.section.item;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;

class RateMeItemView_ViewBinder$2 extends DebouncingOnClickListener {
  final RateMeItemView_ViewBinder binder;

  final RateMeItemView itemView;

  RateMeItemView_ViewBinder$2(RateMeItemView_ViewBinder binder, RateMeItemView itemView) {
    this.binder = binder;
    this.itemView = itemView;
  }

  @Override
  public final void doClick(View view) {
    // The reply goes both to shared preferences and to the user.
    FlipboardManager.getSharedPrefs().edit().putString("rate_state", "no").apply();
    FlipboardManager.INSTANCE.getUser().setRateMeReply("no");
    UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert);
    event.set(UsageEvent.CommonEventData.type, "rate_app");
    event.set(UsageEvent.CommonEventData.target_id, "rate denied");
    int shownCount = FlipboardManager.getSharedPrefs().getInt("rate_me_shown_count", 0);
    event.set(UsageEvent.CommonEventData.number_items, Integer.valueOf(shownCount));
    event.submit();

    itemView.afterTopTextView.setText(itemView.getResources().getString(2131428065));
    // Lets the children draw beyond their bounds while they slide away.
    itemView.setClipChildren(false);
    // Both buttons slide down by their own height and the message slides up by its own height, and
    // all of them fade out over 400 ms.
    itemView.yesButton.animate().translationY(itemView.yesButton.getHeight()).alpha(0.0F).setDuration(400L).start();
    itemView.noButton.animate().translationY(itemView.noButton.getHeight()).alpha(0.0F).setDuration(400L).start();
    itemView.messageView.animate().translationY(-itemView.messageView.getHeight()).alpha(0.0F).setDuration(400L).start();
    itemView.afterTopTextView.setVisibility(View.VISIBLE);
    itemView.supportText.setVisibility(View.VISIBLE);
    // The new texts start one height away from their place, the top text below and the support
    // text above, fully transparent; they then slide into place and fade in over the same 400 ms.
    itemView.afterTopTextView.setTranslationY(itemView.afterTopTextView.getHeight());
    itemView.supportText.setTranslationY(-itemView.supportText.getHeight());
    itemView.afterTopTextView.setAlpha(0.0F);
    itemView.supportText.setAlpha(0.0F);
    itemView.afterTopTextView.animate().alpha(1.0F).translationY(0.0F).setDuration(400L).start();
    itemView.supportText.animate().alpha(1.0F).translationY(0.0F).setDuration(400L).start();
    // The invalidate runnable is posted for 400 ms from now, when the animations end.
    itemView.postDelayed(new RateMeInvalidateRunnable(itemView), 400L);
  }
}
