/*
 * When run, shows the activity's progress dialog tagged "loading", but only if the dialog exists
 * and the activity is resumed at that moment.
 */
package flipboard.activities;

class ShowProgressDialogRunnable implements Runnable {
  final FlipboardActivity activity;

  ShowProgressDialogRunnable(FlipboardActivity activity) {
    this.activity = activity;
  }

  @Override
  public void run() {
    if ((this.activity.progressDialog != null) && (this.activity.resumed)) {
      this.activity.progressDialog.show(this.activity.getSupportFragmentManager(), "loading");
    }
  }
}
