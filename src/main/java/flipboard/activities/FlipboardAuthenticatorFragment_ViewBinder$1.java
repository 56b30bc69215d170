/*
 * Click handler for the scan button of FlipboardAuthenticatorFragment: each tap starts a QR code
 * scan through ZXing's IntentIntegrator, built from the fragment's host activity.
 */
package flipboard.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import com.google.zxing.integration.android.IntentIntegrator;


class FlipboardAuthenticatorFragment_ViewBinder$1 extends DebouncingOnClickListener {
    final /* synthetic */ FlipboardAuthenticatorFragment_ViewBinder this$0;
    final /* synthetic */ FlipboardAuthenticatorFragment val$target;

    FlipboardAuthenticatorFragment_ViewBinder$1(FlipboardAuthenticatorFragment_ViewBinder this$0, FlipboardAuthenticatorFragment val$target) {
        this.this$0 = this$0;
        this.val$target = val$target;
    }

    @Override
    public final void doClick(View view) {
        FlipboardAuthenticatorFragment fragment = this.val$target;
        // getActivity() is read at tap time, so the fragment must still be attached. The scan
        // result is delivered to that activity's onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(fragment.getActivity());
        // asks a barcode scanner app for the QR code (or offers to install one)
        integrator.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }
}
