/*
 * Calls the activity's onStateActivated when a connectivity event reports the network as
 * connected, ignoring the previous state.
 */
package flipboard.activities;

import flipboard.toolbox.Observer;

class NetworkConnectedObserver implements Observer {
  final FlipboardActivity activity;

  NetworkConnectedObserver(FlipboardActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onEvent(Object sender, Object connected, Object wasConnected) {
    if (((Boolean)connected).booleanValue())
      this.activity.onStateActivated();
  }
}
