package flipboard.activities;

import flipboard.app.flipping.FlipUtil;

class FlipboardActivityClosure4 implements Runnable {
  final FlipboardActivity activity;

  FlipboardActivityClosure4(FlipboardActivity paramFlipboardActivity) {
    this.activity = paramFlipboardActivity;
  }

  @Override
  public void run() {
    FlipUtil.update(activity.getContentView(), true);
  }
}
