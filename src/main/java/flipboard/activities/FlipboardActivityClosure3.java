package flipboard.activities;

import flipboard.toolbox.Observer;

class FlipboardActivityClosure3 implements Observer {
  final FlipboardActivity activity;

  FlipboardActivityClosure3(FlipboardActivity paramFlipboardActivity) {
    this.activity = paramFlipboardActivity;
  }

  @Override
  public final void onEvent(Object paramObject1, Object paramObject2, Object paramObject3) {
    if (((Boolean)paramObject2).booleanValue())
      this.activity.onStateActivated();
  }
}
