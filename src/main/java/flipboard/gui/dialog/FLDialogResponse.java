/*
 * Callbacks a dialog fragment sends to its owner; each passes the fragment except onNeutral, which
 * takes no argument.
 */
package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

public interface FLDialogResponse {
    void onNeutral();

    void onPositive(DialogFragment dialogFragment);

    void onItemSelected(DialogFragment dialogFragment, int which);

    void onNegative(DialogFragment dialogFragment);

    void onCancel(DialogFragment dialogFragment);

    void onDismiss(DialogFragment dialogFragment);
}
