package flipboard.activities;

import android.widget.TextView;

/* Clears the draft text and the shared reference. */
class ComposeFragmentClosure8 implements Runnable {
    final ComposeFragment composeFragment;
    final TextView editText;

    ComposeFragmentClosure8(ComposeFragment composeFragment, TextView editText) {
        this.composeFragment = composeFragment;
        this.editText = editText;
    }

    @Override
    public void run() {
        this.editText.setText("");
        this.composeFragment.userEdited = false;
        this.composeFragment.referenceLink = null;
        this.composeFragment.shareUrl = null;
        this.composeFragment.updateReferenceView(this.composeFragment.getView());
    }
}
