/*
 * Displays a view handed over through WebChromeClient's custom-view mechanism inside a frameless
 * dialog styled FLVideoDialog. showCustomView stores the view and callback before the fragment's
 * view is built; onCreateView places the view in the container, and a fragment built with no view
 * removes itself. Stopping the fragment takes the view out and reports it hidden through the
 * callback.
 */
package flipboard.gui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

import flipboard.app.R;

public class FLVideoDialogFragment extends FLDialogFragment {
    ViewGroup container;
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.FLVideoDialog);
        // Overrides the base class's retained setting, so a recreated instance has no customView
        // and removes itself in onViewCreated.
        setRetainInstance(false);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_dialog, parent, true);
        this.container = (ViewGroup) v.findViewById(R.id.container_3);
        if (this.customView != null) {
            this.container.addView(this.customView);
        }
        return v;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        if (this.customView == null) {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (this.customView != null) {
            // While a view is already held, the stored callback is told its view is hidden and the
            // new view is not kept.
            this.customViewCallback.onCustomViewHidden();
            return;
        }
        this.customView = view;
        this.customViewCallback = callback;
    }

    public final void hideCustomView() {
        if (this.customView != null) {
            this.container.removeView(this.customView);
            this.customView = null;
            // The callback runs only after the view has left the container.
            this.customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final void onStop() {
        hideCustomView();
        super.onStop();
    }
}
