/*
 * Lets several touch listeners compete for one gesture. While no owner exists, each event is
 * offered to the listeners in order, and the first to return true owns the rest of the gesture
 * while every other listener gets a cancel. ACTION_DOWN clears the owner, so each gesture starts a
 * new contest. The handler reports the event as consumed only once an owner exists.
 */
package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;

public class CompositeTouchHandler implements View.OnTouchListener {
    private View.OnTouchListener[] listeners;
    private View.OnTouchListener activeListener;

    public CompositeTouchHandler(View.OnTouchListener... listeners) {
        this.listeners = listeners;
    }

    @Override
    public boolean onTouch(View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.activeListener = null;
        }
        if (this.activeListener == null) {
            for (View.OnTouchListener listener : this.listeners) {
                if (listener.onTouch(v, event)) {
                    this.activeListener = listener;

                    // Cancel the event so that any other listeners don't get it or respond to it in any way
                    final MotionEvent cancelledEvent = MotionEvent.obtain(event);
                    cancelledEvent.setAction(MotionEvent.ACTION_CANCEL);
                    for (View.OnTouchListener childListener : this.listeners) {
                        if (childListener != this.activeListener) {
                            childListener.onTouch(v, cancelledEvent);
                        }
                    }
                    cancelledEvent.recycle();
                    break;
                }
            }
        } else {
            this.activeListener.onTouch(v, event);
        }
        return this.activeListener != null;
    }

}
