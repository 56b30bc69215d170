/*
 * Turns on the flippable views under the activity's content view. FlipboardActivity posts it from
 * onResume and runs it from onStateActivated.
 */
package flipboard.activities;

import flipboard.app.flipping.FlipUtil;

class ActivateFlipViewsRunnable implements Runnable {
  final FlipboardActivity activity;

  ActivateFlipViewsRunnable(FlipboardActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    FlipUtil.update(activity.getContentView(), true);
  }
}
