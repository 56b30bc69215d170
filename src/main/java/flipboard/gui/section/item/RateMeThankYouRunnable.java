package flipboard.gui.section.item;

import android.view.View;

import flipboard.app.R;

/**
 * Runs after the user has clicked the rate button: shows the follow-up texts
 * and hides the buttons and the message.
 */
class RateMeThankYouRunnable implements Runnable {
  final RateMeItemView itemView;

  RateMeThankYouRunnable(RateMeItemView itemView) {
    this.itemView = itemView;
  }

  @Override
  public void run() {
    // Posted by the rate-yes click one second after the rating page opens.
    itemView.afterTopTextView.setText(itemView.getResources().getString(R.string.rate_me_thank_you));
    itemView.afterBottomTextView.setText(itemView.getResources().getString(R.string.rate_me_feedback));

    itemView.afterTopTextView.setVisibility(View.VISIBLE);
    itemView.afterBottomTextView.setVisibility(View.VISIBLE);

    // INVISIBLE rather than GONE keeps their space, so the item's size does not change.
    itemView.yesButton.setVisibility(View.INVISIBLE);
    itemView.noButton.setVisibility(View.INVISIBLE);
    itemView.messageView.setVisibility(View.INVISIBLE);
  }
}
