/*
 * Wraps an Observable so that a progress dialog appears when it is subscribed and is dismissed
 * when it is unsubscribed. A new dialog is built from the activity on each subscription, with the
 * title and message copied from the stored params. Both show and dismiss are posted to the main
 * thread, so they run there whatever thread subscribes or unsubscribes.
 */
package flipboard.activities;

import flipboard.service.FlipboardManager;

import rx.Observable;
import rx.functions.Action0;

class ProgressDialogTransformer implements Observable.Transformer {
  final FlipboardActivity.ProgressDialogParams params;

  ProgressDialogTransformer(FlipboardActivity.ProgressDialogParams params) {
    this.params = params;
  }

  @Override
  public Object call(Object observable) {
    return ((Observable) observable)
      .doOnSubscribe(new Action0() {
        @Override
        public void call() {
          FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              FlipboardActivity.ProgressDialogParams dialogParams = params.activity.createProgressDialogParams();
              dialogParams.title = params.title;
              dialogParams.message = params.message;
              dialogParams.show();
            }
          });
        }
      })
      .doOnUnsubscribe(new Action0() {
        @Override
        public void call() {
          FlipboardManager.INSTANCE.runOnMainThread(new Runnable() {
            @Override
            public void run() {
              params.activity.dismissProgressDialog();
            }
          });
        }
      });
  }
}
