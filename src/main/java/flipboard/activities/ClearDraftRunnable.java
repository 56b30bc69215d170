/*
 * Empties the compose text and marks it as not edited by the user. It then drops the reference
 * link and share URL and redraws the reference view from the fragment's root view.
 */
package flipboard.activities;

import android.widget.TextView;

/* Clears the draft text and the shared reference. */
class ClearDraftRunnable implements Runnable {
    final ComposeFragment composeFragment;
    final TextView editText;

    ClearDraftRunnable(ComposeFragment composeFragment, TextView editText) {
        this.composeFragment = composeFragment;
        this.editText = editText;
    }

    @Override
    public void run() {
        this.editText.setText("");
        this.composeFragment.userEdited = false;
        this.composeFragment.referenceLink = null;
        this.composeFragment.shareUrl = null;
        // The fields are cleared before updateReferenceView runs, so the view is drawn from the
        // emptied state.
        this.composeFragment.updateReferenceView(this.composeFragment.getView());
    }
}
