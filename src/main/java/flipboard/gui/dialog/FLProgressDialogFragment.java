/*
 * Wraps FLProgressDialog in a fragment, carrying over the inherited message and touch-outside
 * setting.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

public class FLProgressDialogFragment extends FLDialogFragment {
    public boolean showCloseButton;

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final FLProgressDialog dialog = new FLProgressDialog(getActivity(), this.message);
        if (this.showCloseButton) {
            dialog.closeButton.setVisibility(View.VISIBLE);
            dialog.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel() rather than dismiss(), so the fragment's onCancel runs and tells
                    // the response listener.
                    dialog.cancel();
                }
            });
        }
        dialog.setCanceledOnTouchOutside(this.cancelableOnTouchOutside);
        return dialog;
    }
}
