/*
 * Result observer for reserving a share URL for an image in the compose screen. On success, on the
 * main thread, it stores the returned URL and an ImageToUpload pairing it with the local url. It
 * then refreshes the reference view, hides its progress indicator and, for twitter, appends the
 * URL to the draft. On failure it hides the progress indicator and shows an error dialog, but only
 * while the hosting activity is resumed.
 */
package flipboard.activities;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.JavaUtil;
import flipboard.util.ImageToUpload;

import java.util.Map;

/* Receives the reserved share URL for an image. */
class ReserveImageUrlObserver implements Flap.TypedResultObserver {
    final ComposeFragment composeFragment;
    final String url;

    ReserveImageUrlObserver(ComposeFragment composeFragment, String url) {
        this.composeFragment = composeFragment;
        this.url = url;
    }

    @Override
    public final void notifySuccess(Object data) {
        // The raw data is read as a Map, and the URL is taken from its "result" key.
        final Map map = (Map) data;
        ComposeFragment.log.info("reserve url successful: %s", map);
        FlipboardManager flipboardManager = this.composeFragment.flipboardManager;
        // Fragment fields and views change only inside the runnable, so they are touched on the
        // main thread whatever thread delivered the result.
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                composeFragment.shareUrl = JavaUtil.getString(map, "result");
                composeFragment.imageToUpload = new ImageToUpload(composeFragment.shareUrl, url);
                View view = composeFragment.getView();
                // With no view, the share URL and image are still stored; only the UI updates are
                // skipped.
                if (view != null) {
                    composeFragment.updateReferenceView(view);
                    view.findViewById(R.id.compose_reference_progress).setVisibility(View.GONE);
                    TextView editView = (TextView) view.findViewById(R.id.compose_draftText);
                    // Only the twitter service gets the URL written into the draft text, after a
                    // space.
                    if ("twitter".equals(composeFragment.serviceName)) {
                        editView.append(" " + composeFragment.shareUrl);
                    }
                }
            }
        });
    }

    @Override
    public final void notifyFailure(String errorMessage) {
        ComposeFragment.log.warn("reserve url failed: %s", errorMessage);
        FlipboardActivity flipboardActivity = (FlipboardActivity) this.composeFragment.getActivity();
        // This check runs on the callback's thread before posting. A failure while the activity is
        // paused shows nothing and leaves the progress indicator as it is.
        if (flipboardActivity != null && flipboardActivity.resumed) {
            FlipboardManager flipboardManager = this.composeFragment.flipboardManager;
            FlipboardManager.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    View view = composeFragment.getView();
                    if (view != null) {
                        view.findViewById(R.id.compose_reference_progress).setVisibility(View.GONE);
                    }
                    FLAlertDialogFragment errorDialog = new FLAlertDialogFragment();
                    errorDialog.setTitle(R.string.compose_reference_error_title);
                    errorDialog.setMessage(R.string.compose_reference_error);
                    errorDialog.setNeutralText(R.string.ok);
                    FragmentManager fragmentManagerImpl = composeFragment.getFragmentManager();
                    // A null fragment manager means the fragment is detached, and the dialog is
                    // not shown.
                    if (fragmentManagerImpl != null) {
                        errorDialog.show(fragmentManagerImpl, "error");
                    }
                }
            });
        }
    }
}
