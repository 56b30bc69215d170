package flipboard.activities;

class FlipboardActivityClosure15 implements Runnable {
  final FlipboardActivity activity;

  FlipboardActivityClosure15(FlipboardActivity paramFlipboardActivity) {
    this.activity = paramFlipboardActivity;
  }

  @Override
  public void run() {
    if ((this.activity.progressDialog != null) && (this.activity.resumed)) {
      this.activity.progressDialog.show(this.activity.getSupportFragmentManager(), "loading");
    }
  }
}
