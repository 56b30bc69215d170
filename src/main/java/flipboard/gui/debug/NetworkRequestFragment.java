/*
 * Shows one logged network request as pretty-printed JSON in a view that scrolls both vertically
 * and horizontally. The caller must set logEntry before the fragment's view is created. Formatting
 * runs in a background task, and its result replaces a placeholder text when it finishes.
 */
package flipboard.gui.debug;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import flipboard.activities.FlipboardFragment;
import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.model.RequestLogEntry;
import flipboard.toolbox.JavaUtil;

public class NetworkRequestFragment extends FlipboardFragment {

    /**
     * Assigned directly by NetworkRequestListFragment before the fragment is shown, not passed
     * through arguments.
     */
    RequestLogEntry logEntry;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_normal_horizontal);
        ScrollView scrollView = new ScrollView(context);
        scrollView.setPadding(padding, padding, padding, padding);
        scrollView.setFillViewport(true);

        // Nested inside the vertical scroller so long JSON lines can be scrolled sideways.
        HorizontalScrollView horizontalScrollView = new HorizontalScrollView(context);
        scrollView.addView(horizontalScrollView);

        final FLTextView text = new FLTextView(context);
        text.setText("Parsing and formatting json...");
        horizontalScrollView.addView(text);

        // doInBackground runs off the UI thread; its result reaches onPostExecute on the UI thread
        // and is cast back to String.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return JavaUtil.prettyPrintJson(logEntry);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute((String) o);
                text.setText((String) o);
            }
        }.execute((Void) null);

        return scrollView;
    }
}
