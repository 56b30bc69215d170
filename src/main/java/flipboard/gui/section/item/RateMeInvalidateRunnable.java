/*
 * Runnable that redraws its RateMeItemView by invalidating it when run.
 */
package flipboard.gui.section.item;

class RateMeInvalidateRunnable implements Runnable {
  final RateMeItemView itemView;

  RateMeInvalidateRunnable(RateMeItemView itemView) {
    this.itemView = itemView;
  }

  @Override
  public void run() {
    itemView.invalidate();
  }
}
