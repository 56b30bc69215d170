/*
 * Handles an authorization URI, either passed in through the fragment arguments or read from a
 * barcode scan result. If the URI has the expected scheme and host and the network is connected,
 * its token query parameter is sent to FlapClient's authorizeToken, and a success or failure
 * dialog is shown on the main thread. newInstance stores the URI, onCreate reads it, and
 * onCreateView consumes it once. Scan results arrive later through onActivityResult and go through
 * the same handleUri path. One subscription field holds the latest request so that onDestroy can
 * cancel it.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.io.NetworkManager;
import flipboard.model.FlapObjectResult;
import flipboard.service.FlapClient;
import flipboard.toolbox.JavaUtil;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Confirm a token scanned from a barcode.
 */
public class FlipboardAuthenticatorFragment extends FlipboardFragment {
    /**
     * URI still waiting to be handled; it is set to null once handled so the same token is not
     * submitted twice.
     */
    private Uri tokenUri;
    /**
     * Latest authorization request; each handleUri call replaces it, and onDestroy unsubscribes
     * it.
     */
    private Subscription authorizeSubscription;

    public static FlipboardAuthenticatorFragment newInstance(Uri tokenUri) {
        FlipboardAuthenticatorFragment fragment = new FlipboardAuthenticatorFragment();
        Bundle args = new Bundle();
        // onCreate reads the URI back under this key, so fragments must be built here for the
        // arguments to exist.
        args.putParcelable("extra_token_uri", tokenUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was not built through newInstance, and this
        // line would then throw.
        tokenUri = (Uri) getArguments().get("extra_token_uri");
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.flipboard_authenticator, container, false);
        ButterKnife.bind(this, rootView);

        // Clearing both the field and the arguments bundle stops a recreated view or a restored
        // fragment from handling the same token again, since arguments outlive the view.
        if (tokenUri != null) {
            handleUri(getActivity(), tokenUri);
            tokenUri = null;
            getArguments().clear();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        if (authorizeSubscription != null) {
            authorizeSubscription.unsubscribe();
            authorizeSubscription = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // parseActivityResult returns null for request codes that do not belong to the scanner
        // integration; empty contents, as from a cancelled scan, are ignored.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null && !JavaUtil.isEmpty(result.getContents())) {
            Uri resultUri = Uri.parse(result.getContents());
            handleUri(getActivity(), resultUri);
            tokenUri = null;
        }
    }

    private void handleUri(final Context context, final Uri uri) {
        if (!"flipboard".equals(uri.getScheme()) || !"authorize".equals(uri.getHost())) {
            new FLAlertDialog.Builder(context).setTitle(R.string.scan_qr_not_installed_title).setMessage(R.string.scan_qr_not_installed_message).setPositiveButton(R.string.ok_button, null).show();
        } else if (!NetworkManager.instance.isConnected()) {
            new FLAlertDialog.Builder(context).setTitle(R.string.scan_qr_failed_title).setMessage(R.string.generic_error_message).setPositiveButton(R.string.ok_button, null).show();
        } else {
            // getQueryParameter returns null when there is no token parameter, and that null is
            // passed on unchanged.
            String token = uri.getQueryParameter("token");
            // The request runs on the io scheduler and its result is delivered on the main thread;
            // any error is turned into an empty FlapObjectResult, so the subscriber below handles
            // it like a normal response instead of the stream failing.
            authorizeSubscription = FlapClient.getNetwork().authorizeToken(token).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).onErrorReturn(new Func1() {
                @Override
                public final Object call(Object throwable) {
                    return new FlapObjectResult<>();
                }
            }).subscribe(new Action1() {
                @Override
                public final void call(Object response) {
                    FlapObjectResult result = (FlapObjectResult) response;
                    // The success flag alone decides which dialog appears; the response carries no
                    // other detail to the user.
                    if (result.success) {
                        new FLAlertDialog.Builder(context).setTitle(R.string.scan_qr_success_title).setPositiveButton(R.string.ok_button, null).show();
                    } else {
                        new FLAlertDialog.Builder(context).setTitle(R.string.scan_qr_failed_title).setMessage(R.string.scan_qr_failed_message).setPositiveButton(R.string.ok_button, null).show();
                    }
                }
            });
        }
    }
}
