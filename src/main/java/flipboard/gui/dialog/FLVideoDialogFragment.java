package flipboard.gui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

public class FLVideoDialogFragment extends FLDialogFragment {
    ViewGroup container;
    View customView;
    WebChromeClient.CustomViewCallback customViewCallback;

    @Override
    public final void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        this.a = 2;
        if (this.a == 2 || this.a == 3) {
            this.b = android.R.style.Theme_Panel;
        }
        this.b = 2131558566;
        this.J = false;
    }

    @Override
    public final View a(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View v = inflater.inflate(2130903490, parent, true);
        this.container = (ViewGroup) v.findViewById(2131887280);
        if (this.customView != null) {
            this.container.addView(this.customView);
        }
        return v;
    }

    @Override
    public final void a(View view, Bundle savedInstanceState) {
        if (this.customView == null) {
            j().d().a().a(this).b();
        }
    }

    public final void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if (this.customView != null) {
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
            this.customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public final void e() {
        hideCustomView();
        super.e();
    }
}
