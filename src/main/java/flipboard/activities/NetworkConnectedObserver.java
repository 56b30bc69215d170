package flipboard.activities;

import flipboard.toolbox.Observer;

class NetworkConnectedObserver implements Observer {
  final FlipboardActivity activity;

  NetworkConnectedObserver(FlipboardActivity paramFlipboardActivity) {
    this.activity = paramFlipboardActivity;
  }

  @Override
  public final void onEvent(Object paramObject1, Object paramObject2, Object paramObject3) {
    if (((Boolean)paramObject2).booleanValue())
      this.activity.onStateActivated();
  }
}
