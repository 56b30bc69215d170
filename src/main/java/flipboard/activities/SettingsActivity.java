/*
 * Hosts the settings preference screens as a stack of fragments, with navigation driven by
 * broadcasts. A "fl_settings_change" broadcast pushes a new FLPreferenceFragment built from the
 * intent's section and dialog extras, and the other registered action, "fl_settings_back", acts
 * like the back button. The receiver is registered only between onResume and onPause. Back
 * finishes the activity when one fragment remains. Otherwise it pops the top fragment and, if a
 * result is pending, hands the stored codes to the fragment now on top.
 */
package flipboard.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.usage.UsageEvent;

public class SettingsActivity extends FlipboardActivity {
    private final IntentFilter intentFilter;
    /**
     * When true, onBackPressed passes requestCode and resultCode to the fragment uncovered by the
     * pop, then clears this flag.
     */
    boolean resultPending;
    private BroadcastReceiver receiver;
    int requestCode;
    int resultCode;
    FLToolbar toolbar;

    public SettingsActivity() {
        this.resultPending = false;
        this.requestCode = -1;
        this.resultCode = -1;
        this.intentFilter = new IntentFilter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_settings);
        ButterKnife.bind(this);

        setToolbar(toolbar);
        toolbar.setTitle(R.string.settings_title);

        this.intentFilter.addAction("fl_settings_change");
        this.intentFilter.addAction("fl_settings_back");
        this.receiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                if ("fl_settings_change".equals(intent.getAction())) {
                    SettingsActivity.this.showPreferenceFragment(intent);
                } else {
                    SettingsActivity.this.onBackPressed();
                }
            }
        };
        // After a restore the fragment manager has already rebuilt the back stack, so pushing
        // again would duplicate the first screen.
        if (savedInstanceState == null) {
            showPreferenceFragment(getIntent());
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "settings").submit();
    }

    final void showPreferenceFragment(Intent intent) {
        // Without the extra the section is 0. With it, the -1 default is never used, because the
        // key is known to be present. The section number serves as both the fragment tag and the
        // back-stack name, which is how onBackPressed finds the fragment again.
        int sectionKey = 0;
        if (intent.hasExtra("pref_section_key")) {
            sectionKey = intent.getIntExtra("pref_section_key", -1);
        }

        String dialogKey = null;
        if (intent.hasExtra("pref_dialog")) {
            dialogKey = intent.getStringExtra("pref_dialog");
        }

        FLPreferenceFragment preferenceFragment = FLPreferenceFragment.newInstance(sectionKey, dialogKey);
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentContainer, preferenceFragment, String.valueOf(sectionKey))
                .addToBackStack(String.valueOf(sectionKey))
                .commit();
    }

    protected void onResume() {
        super.onResume();
        registerReceiver(this.receiver, this.intentFilter);
    }

    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.receiver);
    }

    public void onBackPressed() {
        // The root fragment is on the back stack too, so a count of 1 means popping would leave an
        // empty container.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return;
        }

        getFragmentManager().popBackStack();
        if (this.resultPending) {
            // popBackStack is asynchronous. Running pending transactions first makes the count and
            // top entry reflect the pop.
            getFragmentManager().executePendingTransactions();
            FLPreferenceFragment fg;
            if (getFragmentManager().getBackStackEntryCount() == 0) {
                fg = null;
            } else {
                // The top entry's name equals the tag given in showPreferenceFragment, so this
                // returns the fragment now visible.
                fg = (FLPreferenceFragment) getFragmentManager().findFragmentByTag(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName());
            }
            fg.onActivityResult(this.requestCode, this.resultCode, null);
            this.resultPending = false;
        }
    }

    @Override
    public final String getPageName() {
        return "settings";
    }

}
