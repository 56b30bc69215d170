/*
 * Hosts a ComposeFragment under a toolbar and routes the send, back and exit actions to it, asking
 * the user to confirm before text they edited is discarded. The fragment is created with the
 * intent's extras on a fresh start and found again by its "compose" tag after recreation. On
 * finish, the time spent on the screen is reported for the fragment's section and the result is
 * set to OK.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.gui.section.ItemUsage;
import flipboard.gui.section.SectionViewUsageTracker;

public class ComposeActivity extends FlipboardActivity {
    ComposeFragment composeFragment;
    FLToolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup is skipped when the activity is already on its way out
        if (!isFinishing() && !this.skipCreate) {
            super.onCreate(savedInstanceState);
            getWindow().setBackgroundDrawableResource(R.color.background_light);
            setContentView(R.layout.fragment_container_compose);
            ButterKnife.bind(this);
            setToolbar(this.toolbar);
            this.toolbar.setDividerEnabled(true);
            if (savedInstanceState == null) {
                // Only a fresh start adds the fragment; after recreation the fragment manager
                // restores it, so it is looked up by tag rather than added a second time.
                this.composeFragment = new ComposeFragment();
                this.composeFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, this.composeFragment, "compose").commit();
            } else {
                this.composeFragment = (ComposeFragment) getSupportFragmentManager().findFragmentByTag("compose");
            }
        } else {
            // The base onCreate still runs, without the saved state, when setup is skipped.
            super.onCreate(null);
        }
    }

    public void send(View view) {
        if (this.composeFragment != null) {
            this.composeFragment.send();
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves at once unless the fragment reports edited text, in which case it waits for
        // the user to confirm the loss.
        if (this.composeFragment == null || !this.composeFragment.hasEditedText()) {
            super.onBackPressed();
        } else {
            showDataLossDialog(new Runnable() {
                @Override
                public void run() {
                    ComposeActivity.super.onBackPressed();
                }
            });
        }
    }

    @Override
    public final String getPageName() {
        return "compose";
    }

    /**
     * Goes back as usual when opened inside the app; otherwise it starts the launch activity with
     * the flags set below. Either way, edited text must first be confirmed as discarded.
     */
    public final void confirmDiscardAndExit() {
        Runnable exitAction = new Runnable() {
            @Override
            public void run() {
                if (ComposeActivity.this.openedInApp) {
                    ComposeActivity.super.onBackPressed();
                    return;
                }
                Intent createLaunchIntent = LaunchActivity.getLaunchIntent(ComposeActivity.this);
                createLaunchIntent.setFlags(603979776);
                ComposeActivity.this.startActivity(createLaunchIntent);
            }
        };
        if (this.composeFragment == null || !this.composeFragment.hasEditedText()) {
            exitAction.run();
        } else {
            showDataLossDialog(exitAction);
        }
    }

    /**
     * The given action runs only on the positive button; cancelling leaves the screen as it is.
     */
    final void showDataLossDialog(final Runnable action) {
        FLAlertDialogFragment fLAlertDialogFragment = new FLAlertDialogFragment();
        fLAlertDialogFragment.setTitle(R.string.compose_discard_title);
        fLAlertDialogFragment.setMessage(R.string.compose_attachment_warning);
        fLAlertDialogFragment.setNegativeText(R.string.cancel_button);
        fLAlertDialogFragment.setPositiveText(R.string.ok_button);
        fLAlertDialogFragment.responseListener = new FLDialogAdapter() {
            @Override
            public final void onPositive(DialogFragment dialog) {
                action.run();
            }
        };
        fLAlertDialogFragment.show(getSupportFragmentManager(), "data_loss");
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Total time is the accumulated timeSpent plus, when resumeTime is set, the time since the
        // last resume; for example, 4000 ms spent and a resume 1500 ms ago give 5500 ms.
        long totalTimeSpent = this.timeSpent;
        if (this.resumeTime > 0) {
            totalTimeSpent += System.currentTimeMillis() - this.resumeTime;
        }
        if (this.composeFragment.section != null) {
            SectionViewUsageTracker.itemUsageBus.post(new ItemUsage(this.composeFragment.section, totalTimeSpent));
        }
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }
}
