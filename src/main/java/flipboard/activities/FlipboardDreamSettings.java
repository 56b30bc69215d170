/*
 * Settings screen with a two-row list: a header snippet and a row showing how often daydream items
 * update. Tapping the second row opens a single-choice dialog. The chosen UpdateType is stored in
 * shared preferences under "daydream_fetch_items" as its enum name, and the static getUpdateType
 * reads it back. UpdateType ordinals index updateLabelIds and also map dialog positions back to
 * constants, so the enum and the label array must keep the same order and length.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLTextIntf;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.FlipboardManager;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {

    /**
     * Declaration order matters: each ordinal picks a label in updateLabelIds, and values()[index]
     * turns a dialog position back into a constant.
     */
    public enum UpdateType {
        WIFI_ONLY,
        ALWAYS,
        NEVER,
    }

    /**
     * One label per UpdateType constant, in the same order, used both for the dialog options and
     * for the row subtitle.
     */
    final int[] updateLabelIds = new int[] {
            R.string.dream_update_hourly,
            R.string.dream_update_daily,
            R.string.dream_update_never
    };

    Adapter adapter;
    /**
     * Current choice; onCreate loads it from preferences and the dialog callback updates it.
     */
    UpdateType updateType;

    public static UpdateType getUpdateType() {
        // Falls back to WIFI_ONLY when nothing is stored; the stored string must be an exact
        // constant name, because valueOf throws IllegalArgumentException for any other value.
        return UpdateType.valueOf(FlipboardManager.getSharedPrefs().getString("daydream_fetch_items", UpdateType.WIFI_ONLY.name()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateType = getUpdateType();
        setContentView(R.layout.settings_list);
        getToolbar().setTitle(getText(R.string.dream_settings_title));
        ListView list = (ListView) findViewById(R.id.list);
        adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        // The launch source is recorded as "system_settings" only when the screen was not opened
        // from inside the app.
        if (!launchedFromApp) {
            FlipboardManager.INSTANCE.recordLaunchSource("system_settings");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is the header (view type 0) and is not clickable; taps are also ignored while
        // FlipboardManager reports a held touch.
        if (!FlipboardManager.isTouchHeld() && adapter.getItemViewType(position) != 0) { // item not held
            final FLAlertDialogFragment fragment = new FLAlertDialogFragment();
            String[] options = new String[updateLabelIds.length];
            for (int i = 0; i < options.length; i++) {
                options[i] = getResources().getString(updateLabelIds[i]);
            }
            // Preselects the current choice; for example, NEVER has ordinal 2 and checks the third
            // option.
            fragment.setItems(options, updateType.ordinal());
            fragment.responseListener = new FLDialogAdapter() {
                @Override
                public void onItemSelected(final DialogFragment dialog, int selectedItem) {
                    // Position maps directly to a constant; for example, picking index 1 gives
                    // ALWAYS.
                    updateType = UpdateType.values()[selectedItem];
                    // apply() writes asynchronously; the in-memory field is already updated, so
                    // the list refresh does not wait for the write.
                    prefs.edit().putString("daydream_fetch_items", updateType.name()).apply();
                    // Rebuilds row 1 so its subtitle shows the label for the new choice.
                    adapter.notifyDataSetChanged();
                    dialog.dismiss();
                }
            };
            fragment.show(FlipboardDreamSettings.this.getSupportFragmentManager(), "daydream_update");
        }
    }

    @Override
    public final String getPageName() {
        return "daydream_settings";
    }

    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Fixed two rows: header at position 0 and the update frequency row at position 1.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Two view types keep the header and action layouts from being recycled into each
            // other.
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                View snippetView = convertView;
                if (snippetView == null) {
                    snippetView = FlipboardDreamSettings.this.getLayoutInflater().inflate(R.layout.settings_snippet, parent, false);
                }
                FLTextIntf snippet = (FLTextIntf) snippetView.findViewById(R.id.title);
                // The snippet's title is always set to an empty string.
                snippet.setText("");
                return snippetView;
            } else if (position != 1) {
                return convertView;
            } else {
                // Row 1 inflates a fresh view on every call instead of reusing convertView.
                View actionView = FlipboardDreamSettings.this.getLayoutInflater().inflate(R.layout.settings_row, parent, false);
                FLTextIntf title = (FLTextIntf) actionView.findViewById(R.id.action_title);
                FLTextIntf subtitle = (FLTextIntf) actionView.findViewById(R.id.action_subtitle);
                title.setText(FlipboardDreamSettings.this.getResources().getString(R.string.dream_update_frequency));
                // Subtitle is the label at the current ordinal; for example, WIFI_ONLY (ordinal 0)
                // shows dream_update_hourly.
                subtitle.setText(FlipboardDreamSettings.this.getResources().getString(FlipboardDreamSettings.this.updateLabelIds[FlipboardDreamSettings.this.updateType.ordinal()]));
                subtitle.setVisibility(View.VISIBLE);
                return actionView;
            }
        }
    }
}
