/*
 * Builds a settings screen for one connected service account from the intent extras by reflecting
 * over the public fields of a per-service settings class. Each field except STRINGS becomes an
 * inflated row: a primitive boolean gets a checkbox, and an enum gets a subtitle plus a
 * single-choice dialog. A change is written both to the SharedPreferences for that class and back
 * into the static field, so the two stay in step. Labels come from the class's STRINGS map, keyed
 * by account id plus field or enum value name, and are resolved as string resource ids. Sign-out
 * confirms through a dialog and then removes the service.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextIntf;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.FlipboardManager;
import flipboard.settings.Settings;
import flipboard.toolbox.Format;
import flipboard.util.Load;
import flipboard.util.Log;

import java.lang.reflect.Field;
import java.util.Map;

public class ServiceSettingsActivity extends FlipboardActivity {
    /**
     * Set from the account_id extra in onCreate. lookupLabel prefixes every label key with it, so
     * it must be assigned before any row is built.
     */
    String accountId;
    private ViewGroup settingsContainer;
    /**
     * Stays null if the class lookup fails, and then every lookupLabel call falls back to its
     * placeholder text.
     */
    private Class settingsClass;
    /**
     * Both the toggle and enum listeners write here, keyed by the field's name.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stops here when the base class has already started finishing the activity.
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        // Without extras there is no account to show, so the activity closes instead of failing on
        // the lookups below.
        if (extras == null) {
            finish();
            return;
        }

        setContentView(R.layout.service_settings);

        // On these tablets the window gets a fixed width, and its height wraps its content.
        if (FlipboardApplication.instance.isTablet2()) {
            getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.service_settings_width), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        FLToolbar toolbar = getToolbar();
        setToolbar(toolbar);
        toolbar.setTitle(extras.getString("account_name"));

        ImageView imageView = (ImageView) findViewById(R.id.imageView_3);
        Load.createLoader(this).asProfileImage().load(extras.getString("account_image")).placeholder(R.drawable.avatar_default).into(imageView);

        ((FLStaticTextView) findViewById(R.id.service_settings_username)).setText(extras.getString("account_username"));

        accountId = extras.getString("account_id");
        settingsContainer = (ViewGroup) findViewById(R.id.settingsContainer);

        // Each service keeps its settings in a class named after the capitalized account id
        String settingsClassName = Format.format("flipboard.settings.%s%s", accountId.substring(0, 1).toUpperCase(), accountId.substring(1));

        // For an id of "twitter" the class name is flipboard.settings.Twitter. Any exception in
        // this block, such as a class that does not exist, is only logged, and rows added before
        // it stay on screen.
        try {
            this.settingsClass = Class.forName(settingsClassName);
            this.prefs = Settings.getPrefsFor(this.settingsClass);

            // getFields returns only public fields, including inherited ones. Each is read with a
            // null target, that is, as a static field.
            for (final Field field : this.settingsClass.getFields()) {
                String fieldName = field.getName();
                Class fieldClass = field.getType();

                // STRINGS holds the label map rather than a setting, so it gets no row.
                if (!fieldName.equals("STRINGS")) {
                    View setting = getLayoutInflater().inflate(R.layout.settings_row, null);
                    final FLTextIntf title = (FLTextIntf) setting.findViewById(R.id.title_3);
                    final FLTextIntf subtitle = (FLTextIntf) setting.findViewById(R.id.subtitle_2);
                    final CheckBox toggle = (CheckBox) setting.findViewById(R.id.toggle2);
                    // Service rows show no image, so the row's image slot is hidden.
                    setting.findViewById(R.id.imageView_4).setVisibility(View.GONE);

                    title.setText(lookupLabel(field.getName()));
                    // Boolean.TYPE is the primitive boolean class, so a Boolean wrapper field is
                    // not treated as a toggle. A field that is neither boolean nor enum still gets
                    // a row showing only its title.
                    if (fieldClass == Boolean.TYPE) {
                        toggle.setVisibility(View.VISIBLE);
                        toggle.setChecked(field.getBoolean(null));

                        toggle.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // While settings changes are blocked, the checkbox still flips on
                                // screen, but its new state is neither stored nor applied to the
                                // field.
                                if (!FlipboardManager.isSettingsChangeBlocked()) {
                                    // The value is stored under the field's name first, then put
                                    // into the static field so code reading it sees the change at
                                    // once.
                                    prefs.edit().putBoolean(fieldName, toggle.isChecked()).apply();
                                    setBooleanSetting(field, toggle.isChecked());
                                }
                            }
                        });
                    } else if (fieldClass.isEnum()) {
                        subtitle.setText(enumValueLabel(fieldClass, field.get(null)));
                        subtitle.setVisibility(View.VISIBLE);
                        setting.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                FLAlertDialog.Builder builder = new FLAlertDialog.Builder(ServiceSettingsActivity.this);
                                builder.setTitle(lookupLabel(field.getName()));

                                Object[] enumsConstants = fieldClass.getEnumConstants();
                                String[] strings = new String[enumsConstants.length];

                                // The value is read again on each click, so a choice made earlier
                                // in the dialog shows as the checked item.
                                Object value = ServiceSettingsActivity.getSettingValue(field);
                                int checked = 0;

                                final Object[] constants = enumsConstants;
                                for (int i = 0; i < constants.length; i++) {
                                    // Enum constants are singletons, so an identity check finds
                                    // the current one. If nothing matches, for example when the
                                    // read fell back to a placeholder string, the first item stays
                                    // checked.
                                    if (constants[i] == value) {
                                        checked = i;
                                    }
                                    strings[i] = ServiceSettingsActivity.this.enumValueLabel(fieldClass, constants[i]);
                                }

                                builder.setSingleChoiceItems(strings, checked, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        Object value = constants[which];
                                        // The enum is stored by its toString, which is the
                                        // constant name unless the enum overrides it.
                                        prefs.edit().putString(fieldName, value.toString()).apply();
                                        setSetting(field, value);
                                        ServiceSettingsActivity.this.dismissDialog(dialog);
                                        subtitle.setText(enumValueLabel(fieldClass, value));
                                    }
                                });

                                ServiceSettingsActivity.this.showDialog(builder);
                            }
                        });
                    }

                    settingsContainer.addView(setting);
                }
            }
        } catch (Exception e) {
            Log.main.warnException(e);
        }
    }

    /**
     * Looks up accountId_labelName in the settings class's static STRINGS map and resolves the
     * Integer found as a string resource. A missing map, a missing key (a null Integer cannot be
     * unboxed) or a null settingsClass is logged, and a placeholder is returned instead. For
     * example, a failed lookup for key twitter_autoPost returns "label: twitter_autoPost".
     */
    final String lookupLabel(String labelName) {
        String key = accountId + "_" + labelName;
        try {
            return getString(((Integer) ((Map) settingsClass.getDeclaredField("STRINGS").get(null)).get(key)));
        } catch (Exception e) {
            Log.main.warn("Error looking up label for %s", key);
            return "label: " + key;
        }
    }

    /**
     * Keeps only the text after the last '.' or '$', so a nested enum loses its outer class name.
     * Example: the constant HIGH of flipboard.settings.Twitter$Quality gives Quality_HIGH, which
     * is looked up as accountId_Quality_HIGH.
     */
    final String enumValueLabel(Class clazz, Object value) {
        String className = clazz.getName();
        String labelName = Format.format("%s_%s", className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1), value);
        return lookupLabel(labelName);
    }

    /**
     * Writes the static field. If the write throws, the failure is only logged, and the preference
     * saved just before it is left in place.
     */
    static void setBooleanSetting(Field field, boolean value) {
        try {
            field.setBoolean(null, value);
        } catch (Exception e) {
            Log.main.warn("Failed to set setting %s to %s", field, Boolean.valueOf(value));
        }
    }

    static void setSetting(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (Exception e) {
            Log.main.warn("Failed to set setting %s to %s", field, value);
        }
    }

    /**
     * On failure returns a placeholder string, which matches no enum constant, so the dialog then
     * checks its first item.
     */
    static Object getSettingValue(Field field) {
        try {
            return field.get(null);
        } catch (Exception e) {
            Log.main.warn("Failed to get setting value for %s", field);
            return "value: " + field.getName();
        }
    }

    public void onSignOutClicked(View view) {
        FlipboardManager manager = FlipboardManager.INSTANCE;
        // The service's configured display name fills both the title and the message of the
        // confirmation.
        String accountName = FlipboardManager.getConfigService(this.accountId).getName();
        FLAlertDialogFragment dialogFragment = new FLAlertDialogFragment();
        dialogFragment.setNegativeText(R.string.cancel_button);
        dialogFragment.title = Format.format(getString(R.string.sign_out_service_title_format), accountName);
        dialogFragment.setPositiveText(R.string.sign_out_button);
        dialogFragment.message = Format.format(getString(R.string.sign_out_service_message_format), accountName);
        dialogFragment.responseListener = new FLDialogAdapter() {
            @Override
            public final void onPositive(DialogFragment fragment) {
                // RESULT_OK tells the caller the account was removed. removeService runs after
                // finish, and it still uses this instance's accountId.
                ServiceSettingsActivity.this.setResult(Activity.RESULT_OK);
                ServiceSettingsActivity.this.finish();
                FlipboardManager.INSTANCE.removeService(ServiceSettingsActivity.this.accountId);
            }
        };
        dialogFragment.show(getSupportFragmentManager(), "sign_out");
    }

    @Override
    public final String getPageName() {
        return "service_settings";
    }
}
