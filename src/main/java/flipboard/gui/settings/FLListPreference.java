/*
 * A list preference that shows its choices in an FLAlertDialog single-choice list instead of the
 * platform dialog. showDialog finds the index of the current value among the entry values. It
 * builds the dialog with the title, icon and either a custom view or the dialog message. On a tap
 * it stores the chosen entry value if the change listener accepts it. onBindView applies the app
 * typeface and two-line titles.
 */
package flipboard.gui.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import flipboard.gui.dialog.FLAlertDialog;
import flipboard.service.FlipboardManager;

import java.util.Arrays;

public class FLListPreference extends ListPreference {
    /**
     * Kept so showDialog can build the FLAlertDialog with the preference's own context.
     */
    private final Context context;

    public FLListPreference(Context context) {
        super(context);
        this.context = context;
    }

    public FLListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setTypeface(FlipboardManager.getDefaultTypeface());
        title.setSingleLine(false);
        title.setMaxLines(2);
        TextView summary = (TextView) view.findViewById(android.R.id.summary);
        summary.setTypeface(FlipboardManager.getDefaultTypeface());
    }

    @Override
    protected void showDialog(Bundle state) {
        final String value = getValue();
        final CharSequence[] entryValues = getEntryValues();
        int selectedItem;
        if (entryValues != null) {
            // indexOf gives -1 when the current value, such as a null value before anything is
            // saved, is not among the entry values; with no entry values at all the index is also
            // -1.
            selectedItem = Arrays.asList(entryValues).indexOf(value);
        } else {
            selectedItem = -1;
        }

        FLAlertDialog.Builder build = new FLAlertDialog.Builder(context);
        build.setTitle(getTitle());
        Drawable icon = getDialogIcon();
        build.dialogBuilder.icon(icon);

        build.setSingleChoiceItems(getEntries(), selectedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The guard keeps a negative index or missing entry values from reaching the
                // array. The tapped position maps to the value at the same index, e.g. tapping row
                // 2 stores entryValues[2].
                if (which >= 0 && entryValues != null) {
                    String key = entryValues[which].toString();
                    // The change listener can veto the change; setValue runs only when it returns
                    // true.
                    if (callChangeListener(key)) {
                        setValue(key);
                    }
                }
            }
        });

        // onCreateDialogView returns null when no dialog layout is set, so the dialog then falls
        // back to the plain message.
        View contentView = onCreateDialogView();
        if (contentView != null) {
            onBindDialogView(contentView);
            build.setCustomView(contentView);
        } else {
            build.setMessage(getDialogMessage());
        }
        build.show();
    }
}
