/*
 * Shows a list for choosing item density. It offers a global override kept in the user's state
 * and, when that section exists, an override for the section given by the "sid" extra or a default
 * section id. SettingsAdapter flattens the categories into one list, and each category starts with
 * a header row. A row click calls the row's onClick, which opens a single-choice dialog. A new
 * choice is saved to the section or synced into user state, and then the categories are rebuilt
 * and the adapter refreshed so subtitles show the new value. The adapter can also render checkbox
 * rows, storing their state as booleans in the "flipboard_settings" preferences.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.AndroidUtil;
import flipboard.toolbox.Format;
import flipboard.util.Load;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsDensityActivity extends FlipboardActivity implements AdapterView.OnItemClickListener {
    /**
     * Replaced as a whole by buildCategories. The adapter reads it on every call, so
     * notifyDataSetChanged must follow a rebuild.
     */
    ArrayList<Category> categories;
    SettingsAdapter adapter;
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skips all setup when the base class has already started finishing the activity.
        if (!isFinishing()) {
            setContentView(R.layout.settings_list);

            ListView listView = (ListView) findViewById(R.id.listView_2);
            // Opened before the adapter exists, because checkbox rows read it while binding.
            this.prefs = getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
            getToolbar().setTitle(getText(R.string.settings_title));
            // Must run before the adapter is attached, since getCount iterates over categories.
            buildCategories();
            this.adapter = new SettingsAdapter();
            listView.setAdapter(this.adapter);
            listView.setOnItemClickListener(this);
        }
    }

    class SettingsAdapter extends BaseAdapter {
        // Maps a flat list position onto the row of the category that contains it
        public final RowItem getRowItem(int position) {
            RowItem rv = null;
            boolean set = false;
            for (int i = 0; i < SettingsDensityActivity.this.categories.size() && !set; i++) {
                Category category = (Category) SettingsDensityActivity.this.categories.get(i);
                // Example: with categories of 2 and 3 rows, position 3 skips the first category
                // (3-2=1) and returns row 1 of the second. A position past the end returns null.
                if (category.rows.size() > position) {
                    rv = (RowItem) category.rows.get(position);
                    set = true;
                } else {
                    position -= category.rows.size();
                }
            }
            return rv;
        }

        public Object getItem(int position) {
            return getRowItem(position);
        }

        public long getItemId(int position) {
            return (long) position;
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Header rows are counted too, since each category's first row is its header.
         */
        public int getCount() {
            int nRows = 0;
            for (Category category : SettingsDensityActivity.this.categories) {
                nRows += category.rows.size();
            }
            return nRows;
        }

        /**
         * Headers and ordinary rows use different layouts, and separate view types keep a recycled
         * view from crossing between them.
         */
        public int getItemViewType(int position) {
            return getRowItem(position).isHeader ? 0 : 1;
        }

        public int getViewTypeCount() {
            return 2;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View rv;
            final RowItem row = getRowItem(position);
            if (row.isHeader) {
                // A recycled view is offered only for the same view type, so it already has the
                // header layout.
                if (convertView != null) {
                    rv = convertView;
                } else {
                    rv = SettingsDensityActivity.this.getLayoutInflater().inflate(R.layout.settings_snippet, null);
                }
                FLStaticTextView headerText = (FLStaticTextView) rv.findViewById(flipboard.app.R.id.title);
                if (headerText != null) {
                    headerText.setText(row.title.toUpperCase());
                }
            } else {
                if (convertView != null) {
                    rv = convertView;
                } else {
                    rv = SettingsDensityActivity.this.getLayoutInflater().inflate(R.layout.settings_row, null);
                }
                FLTextIntf title = (FLTextIntf) rv.findViewById(R.id.title_3);
                if (title != null) {
                    title.setText(row.title);
                    FLTextIntf subtitle = (FLTextIntf) rv.findViewById(R.id.subtitle);
                    if (subtitle != null) {
                        // Density rows override getSubtitle to compute the label from the current
                        // override. A null result hides the subtitle line.
                        String string = row.getSubtitle();
                        if (string != null) {
                            subtitle.setText(string);
                            subtitle.setVisibility(View.VISIBLE);
                        } else {
                            subtitle.setVisibility(View.GONE);
                        }
                    }
                    final CheckBox toggle2 = (CheckBox) rv.findViewById(R.id.toggle2);
                    // A recycled view may carry a listener and a visible checkbox from an earlier
                    // row, so the else branch clears both.
                    if (row.hasCheckbox) {
                        toggle2.setVisibility(View.VISIBLE);
                        // The checked state is read from preferences on every bind, falling back
                        // to the row's default.
                        toggle2.setChecked(SettingsDensityActivity.this.prefs.getBoolean(row.prefKey, row.defaultValue));
                        toggle2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                if (!FlipboardManager.isSettingsChangeBlocked()) {
                                    SettingsDensityActivity.this.prefs.edit().putBoolean(row.prefKey, toggle2.isChecked()).apply();
                                }
                            }
                        });
                    } else {
                        toggle2.setOnClickListener(null);
                        toggle2.setVisibility(View.INVISIBLE);
                    }
                    FLMediaView imageView = (FLMediaView) rv.findViewById(R.id.imageView_4);
                    if (row.imageUrl != null) {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        Load.createLoader(SettingsDensityActivity.this).load(row.imageUrl).into(imageView);
                        // 0 and 8 are View.VISIBLE and View.GONE, so the image slot collapses when
                        // a row has no image URL.
                        AndroidUtil.setVisibility(imageView, (int) 0);
                    } else {
                        AndroidUtil.setVisibility(imageView, (int) 8);
                    }
                }
            }
            return rv;
        }
    }

    /**
     * The title passed to the constructor becomes a header row, so every category has at least one
     * row.
     */
    private static class Category {
        ArrayList<RowItem> rows;

        public Category(String title) {
            this.rows = new ArrayList();
            this.rows.add(new RowItem(title, (byte) 0));
        }
    }

    /**
     * One list row. The byte constructor makes a header, and the one-argument constructor makes an
     * ordinary row through the char constructor. The second parameter only selects which
     * constructor runs. Density rows subclass it anonymously to override getSubtitle and onClick.
     */
    private static class RowItem {
        boolean defaultValue;
        boolean hasCheckbox;
        String imageUrl;
        boolean isHeader;
        String prefKey;
        String subtitle;
        String title;

        RowItem(String title, byte unused) {
            this.imageUrl = null;
            this.title = title;
            this.hasCheckbox = false;
            this.isHeader = true;
        }

        RowItem(String title) {
            this(title, (char) 0);
        }

        private RowItem(String title, char unused) {
            this.imageUrl = null;
            this.title = title;
            this.subtitle = null;
            this.prefKey = null;
            this.hasCheckbox = false;
            this.defaultValue = false;
        }

        String getSubtitle() {
            return this.subtitle;
        }

        /**
         * Does nothing by default, so clicking a header has no effect.
         */
        void onClick() {
        }
    }

    /**
     * Builds a fresh list each time instead of editing the old one, so it can safely run again
     * after every change.
     */
    final void buildCategories() {
        this.categories = new ArrayList();
        Category prefCat = new Category(getString(R.string.prominence_title));
        this.categories.add(prefCat);
        // Read once and captured by the row. A later change shows only after buildCategories runs
        // again.
        String prominenceOverrideType = FlipboardManager.INSTANCE.getUser().getUserState().state.data.prominenceOverrideType;
        RowItem overrideRow = new RowItem(FlipboardApplication.instance.getResources().getString(R.string.prominence_override)) {
            @Override
            final String getSubtitle() {
                return SettingsDensityActivity.getDensityLabel(prominenceOverrideType, true);
            }

            @Override
            public final void onClick() {
                SettingsDensityActivity.this.showDensityDialog(null, prominenceOverrideType);
            }
        };
        prefCat.rows.add(overrideRow);
        String sid = getIntent().getStringExtra("sid");
        // Without a sid extra, the cover stories section is used.
        if (sid == null) {
            sid = "auth/flipboard/coverstories";
        }
        Section section = FlipboardManager.INSTANCE.getUser().findSection(sid);
        // A section the user does not have, or one without a tocSection, gets no row, leaving only
        // the header and the global row.
        if (section != null && section.tocSection != null) {
            final Section targetSection = section;
            final String sectionOverrideType = targetSection.tocSection.getProminenceOverrideType();
            RowItem sectionRow = new RowItem(Format.format(FlipboardApplication.instance.getResources().getString(R.string.prominence_section_format), targetSection.getDisplayTitle())) {
                @Override
                final String getSubtitle() {
                    return SettingsDensityActivity.getDensityLabel(sectionOverrideType, false);
                }

                @Override
                public final void onClick() {
                    SettingsDensityActivity.this.showDensityDialog(targetSection, sectionOverrideType);
                }
            };
            prefCat.rows.add(sectionRow);
        }
    }

    final void showDensityDialog(final Section section, String selectedOption) {
        FLAlertDialogFragment densityDialog = new FLAlertDialogFragment();
        List<String> values;
        String[] items;
        String prominenceListed = FlipboardApplication.instance.getResources().getString(R.string.prominence_listed);
        String prominenceDetailed = FlipboardApplication.instance.getResources().getString(R.string.prominence_detailed);
        String prominenceDefault = FlipboardApplication.instance.getResources().getString(R.string.prominence_default);
        String prominenceSmart = FlipboardApplication.instance.getResources().getString(R.string.prominence_smart);

        if (section != null) {
            // values and items are index-aligned: choosing item i stores values.get(i). Both lists
            // start with null, which is labelled Smart for a section and Default for the global
            // setting, matching getDensityLabel.
            values = Arrays.asList(null, Section.PROMINENCE_TYPE_DEFAULT, Section.PROMINENCE_TYPE_LISTED, Section.PROMINENCE_TYPE_DETAILED);
            items = new String[]{prominenceSmart, prominenceDefault, prominenceListed, prominenceDetailed};
        } else {
            values = Arrays.asList(null, Section.PROMINENCE_TYPE_LISTED, Section.PROMINENCE_TYPE_DETAILED);
            items = new String[]{prominenceDefault, prominenceListed, prominenceDetailed};
        }
        // indexOf matches null with a null entry, so a null override selects index 0. A value not
        // in the list gives -1, which no chosen index equals.
        final int selectedIndex = values.indexOf(selectedOption);
        densityDialog.setItems(items, selectedIndex);
        densityDialog.title = FlipboardApplication.instance.getString(R.string.prominence_title);
        final List<String> finalValues = values;
        densityDialog.responseListener = new FLDialogAdapter() {
            @Override
            public final void onItemSelected(DialogFragment fragment, int index) {
                super.onItemSelected(fragment, index);
                // Picking the already selected item saves nothing, but the list is still rebuilt
                // below.
                if (index != selectedIndex) {
                    if (section != null) {
                        section.tocSection.setProminenceOverrideType((String) finalValues.get(index));
                        section.saveChanges();
                    } else {
                        final User user = FlipboardManager.INSTANCE.getUser();
                        final String overrideType = (String) finalValues.get(index);
                        // The global override lives in user state, so it is changed through a
                        // StateChanger passed to syncState rather than assigned here directly.
                        user.syncState(new User.StateChanger() {
                            @Override
                            public boolean apply() {
                                // the density of all sections that don't set their own
                                user.getUserState().state.data.prominenceOverrideType = overrideType;
                                return true;
                            }
                        });
                    }
                }

                // The rebuild rereads both override values, so the rows' subtitles show the saved
                // choice.
                SettingsDensityActivity.this.buildCategories();
                SettingsDensityActivity.this.adapter.notifyDataSetChanged();
            }
        };
        densityDialog.showIfVisible(this, "display_options");
    }

    /**
     * A null override reads as Default when showSmartSubtitle is true (the global row) and as
     * Smart when it is false (a section row). Any other value besides listed or detailed reads as
     * Default.
     */
    public static String getDensityLabel(String overrideType, boolean showSmartSubtitle) {
        String prominenceListed = FlipboardApplication.instance.getResources().getString(R.string.prominence_listed);
        String prominenceDetailed = FlipboardApplication.instance.getResources().getString(R.string.prominence_detailed);
        String prominenceDefault = FlipboardApplication.instance.getResources().getString(R.string.prominence_default);
        String prominenceSmart = FlipboardApplication.instance.getResources().getString(R.string.prominence_smart);
        if (overrideType == null) {
            return showSmartSubtitle ? prominenceDefault : prominenceSmart;
        } else {
            if (overrideType.equals(Section.PROMINENCE_TYPE_LISTED)) {
                return prominenceListed;
            } else if (overrideType.equals(Section.PROMINENCE_TYPE_DETAILED)) {
                return prominenceDetailed;
            }

            return prominenceDefault;
        }
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // position is the flat list position, which getRowItem maps to the row whose onClick runs.
        this.adapter.getRowItem(position).onClick();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result code of 10 rebuilds the list. Any other result leaves it unchanged.
        if (resultCode == 10) {
            buildCategories();
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getPageName() {
        return "settings_density";
    }

}
