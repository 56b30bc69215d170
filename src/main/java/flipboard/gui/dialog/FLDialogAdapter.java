/*
 * Implements every FLDialogResponse callback as a no-op, so a listener overrides only the events
 * it needs.
 */
package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

public abstract class FLDialogAdapter implements FLDialogResponse {
    @Override
    public void onPositive(DialogFragment dialogFragment) {
    }

    @Override
    public void onNegative(DialogFragment dialogFragment) {
    }

    @Override
    public void onNeutral() {
    }

    @Override
    public void onItemSelected(DialogFragment dialogFragment, int which) {
    }

    @Override
    public void onCancel(DialogFragment dialogFragment) {
    }

    @Override
    public void onDismiss(DialogFragment dialogFragment) {
    }
}
