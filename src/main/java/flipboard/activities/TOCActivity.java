/*
 * Shows the table of contents as a TOCView of pages built from the user's sections, or hands the
 * launch over to the first-launch flow. onCreate first seeds default sections when the TOC is
 * nearly empty, then either forwards the intent and finishes, or builds the view and starts the
 * network observer. onResume watches for sync failures, resets or refreshes every section through
 * postOnIoRunnable, and refreshes the pages. onPause removes that observer again. The tocView
 * field is set only on the non-first-launch path, and later callbacks depend on it.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.FLToast;
import flipboard.gui.toc.TOCPage;
import flipboard.gui.toc.TOCView;
import flipboard.io.NetworkManager;
import flipboard.model.ConfigFirstLaunch;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.Log;
import flipboard.widget.FlipboardWidgetManager;

/**
 * Activity showing the "table of contents", made of TOCPages with the
 * user's sections.
 */
public class TOCActivity extends FlipboardActivity {
    /**
     * Creates the TOC view, or hands the launch over to the first launch flow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Cleared before super.onCreate runs, so any use of it during the base class's creation
        // sees false.
        onCreateChecksEnabled = false;
        super.onCreate(savedInstanceState);

        // if the activity is being killed, we don't need to show any more views
        if (isFinishing()) {
            return;
        }

        User user = FlipboardManager.INSTANCE.getUser();
        // With no section list, or one section at most, the TOC counts as empty. Defaults are
        // added only if the user never removed a section, so a user who emptied it on purpose is
        // only tracked and logged.
        if (user.sections == null || user.sections.size() <= 1) {
            if (!User.hasRemovedSection()) {
                FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "TOC_no_sections");
                Log.main.warn("Have to load default TOC, because it's empty.");
                ConfigFirstLaunch config = FlipboardManager.INSTANCE.loadFirstLaunchConfig();
                if (config != null) {
                    // If the first-launch config can't be loaded, nothing is added and the TOC
                    // stays as it is.
                    user.addFirstRunSections(config, 0, "sstream_default");
                }
            } else {
                FlipboardUsageManager.trackEvent(UsageEvent.EventAction.unwanted, "TOC_user_removed_all");
                Log.main.warn("User removed all TOC tiles");
            }
        }

        Intent intent = getIntent();
        // start the first launch flow and forward the intent data to it
        if (FlipboardManager.INSTANCE.isFirstLaunch()) {
            Intent i = ActivityUtil.createFirstLaunchIntent(this);
            // REORDER_TO_FRONT brings an existing first-launch activity forward instead of
            // stacking a new one. Copying the extras passes the same selection path or widget data
            // on, and this activity finishes.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtras(getIntent());
            startActivity(i);
            finish();
        } else {
            // handleIntent only opens other activities or tracks usage, so it can run before
            // tocView exists.
            handleIntent(intent);
            // The page index defaults to 0 when the extra is absent, and it is applied before the
            // view is set as content.
            int currentPage = intent.getIntExtra("extra_start_page_index", 0);
            int n = user.sections.size();

            tocView = new TOCView(this);
            registerView(tocView);
            tocView.setCurrentViewIndex(currentPage);
            setContentView(tocView);
            TOCView.log.debug("Starting TOC activity: N sections = %d", n);

            // A logged-in user without user state starts a sync; passing null means nothing here
            // observes its result.
            if (user.isLoggedIn() && !user.hasUserState()) {
                user.syncWithObserver(null);
            }
            FlipboardWidgetManager.getInstance().updateWidgets();

            // Only one network observer may exist per activity; a second creation throws instead
            // of registering a duplicate.
            if (networkObserver != null) {
                throw new IllegalStateException("Network observer already created for: " + getClass());
            }
            networkObserver = new NetworkConnectedObserver(this);
            FlipboardManager.INSTANCE.showRememberedSnackbar(getContentView());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * Open a section if we have a selection_path in the intent, and track
     * launches from the widget
     */
    private void handleIntent(Intent intent) {
        // The selection path and the launch source are read from the passed intent, so intents
        // delivered through onNewIntent are handled like the launch intent.
        if (intent.getStringExtra("selection_path") != null) {
            ContentDrawerActivity.open(this, intent.getStringExtra("selection_path"));
        }
        String launchFrom = intent.getStringExtra("launch_from");
        if (launchFrom != null && launchFrom.equals("widget")) {
            FlipboardWidgetManager.trackWidgetTap(getIntent(), null, null, null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        User user = flipboardManager.getUser();

        // Without user state a sync may still fail, so an observer shows an offline toast on
        // SYNC_FAILED. onPause removes it and nulls the field, so each resume adds one observer at
        // most.
        if (!user.hasUserState()) {
            userObserver = new Observer<User, User.Message, Object>() {
                @Override
                public void onEvent(User sender, User.Message message, Object argument) {
                    // Every message other than SYNC_FAILED is ignored.
                    switch (message) {
                        case SYNC_FAILED: {
                            FLToast.showErrorToast(TOCActivity.this, getResources().getString(R.string.network_error_offline));
                            break;
                        }
                    }
                }
            };
            user.addObserver(userObserver);
        }

        flipboardManager.getUser().pendingSections.clear();

        // Posted through postOnIoRunnable: each active section is reset and each inactive one is
        // refreshed.
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                for (Section section : flipboardManager.getUser().sections) {
                    if (section.active) {
                        section.reset();
                    } else {
                        section.refresh();
                    }
                }
            }
        });

        flipboardManager.checkUpdateAndRating((Activity) this);
        FirstLaunchHelper.scheduleLaunchDialogs(this, 1500L);

        if (firstResume) {
            refreshPages();
            firstResume = false;
        } else {
            refreshPages();
        }
        // Connectivity is read once and passed to every page, so all pages show the same
        // no-internet state.
        boolean connected = NetworkManager.instance.isConnected();
        for (TOCPage page : tocView.getPages()) {
            page.updateNoInternetView(connected);
        }
    }

    /**
     * When the network allows it, refreshes the user info if needed, then
     * either refreshes the user from the server (when at least 10 minutes
     * have passed since the last refresh) or refreshes the TOC view.
     */
    private void refreshPages() {
        // When requests can't be made, nothing happens, and the view is not refreshed either.
        if (NetworkManager.instance.canMakeRequests()) {
            final User user = flipboardManager.getUser();
            final long now = System.currentTimeMillis();
            boolean shouldRefresh = user.shouldRefresh(now);
            // When shouldRefresh(now) holds, the view refresh waits for refreshUserInfo to
            // succeed. A failure is ignored and leaves the view as it is.
            if (shouldRefresh) {
                user.refreshUserInfo(new Flap.TypedResultObserver() {
                    @Override
                    public void notifyFailure(String errorMessage) {

                    }

                    @Override
                    public void notifySuccess(Object result) {
                        // now is captured before the request. For example, a lastRefreshTime
                        // 700000 ms before now leads to a server refresh, while 300000 ms leads
                        // only to a view refresh. A throttled network also falls back to the view
                        // refresh.
                        if (!NetworkManager.instance.isThrottled() && now - user.lastRefreshTime >= 600000L) {
                            user.refreshFromServer(false);
                        } else if (tocView != null) {
                            tocView.refresh(false);
                        }
                    }
                });
            } else {
                if (tocView != null) {
                    tocView.refresh(false);
                }
            }
        }
    }

    private boolean firstResume = true;
    /**
     * Non-null only between a resume that found no user state and the next onPause.
     */
    private Observer<User, User.Message, Object> userObserver;
    /**
     * Created only on onCreate's non-first-launch path; the methods below that use it without a
     * null check rely on that path having run.
     */
    public TOCView tocView;

    @Override
    protected void onPause() {
        // An open overlay is closed before pausing, so it isn't still showing on return.
        if (tocView != null && tocView.isOverlayShown()) {
            tocView.hideOverlay();
        }

        if (userObserver != null) {
            flipboardManager.getUser().removeObserver(userObserver);
            userObserver = null;
        }

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the current page index under flip_position; onRestoreInstanceState puts it back
        // on the view built in onCreate.
        outState.putInt("flip_position", tocView.getCurrentViewIndex());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The index is restored only when the key was saved.
        if (savedInstanceState.containsKey("flip_position")) {
            tocView.setCurrentViewIndex(savedInstanceState.getInt("flip_position"));
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Checks network connection and reloads the user if possible
     */
    public final void refreshUser() {
        User user = flipboardManager.getUser();
        if (NetworkManager.instance.isConnected()) {
            // Passes true here, while refreshPages passes false.
            user.refreshFromServer(true);
        } else {
            FLToast.showErrorToast(this, getResources().getString(R.string.network_error));
        }

        // The overlay closes whether the reload started or a toast was shown.
        if (tocView.isOverlayShown()) {
            tocView.hideOverlay();
        }
    }

    /**
     * Event when the search button is pressed
     */
    @Override
    public boolean onSearchRequested() {
        Intent i = new Intent(this, SearchTabletActivity.class);
        startActivity(i);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open overlay, and only a press with no overlay showing leaves the
        // activity.
        if (tocView.isOverlayShown()) {
            tocView.hideOverlay();
        } else {
            super.onBackPressed();
        }
    }

    public void onPageClicked(View v) {
        if (tocView.isOverlayShown()) {
            tocView.hideOverlay();
        }
    }

    /**
     * Final wrapper that lets callers trigger refreshPages without overriding it.
     */
    protected final void refreshContent() {
        this.refreshPages();
    }

    /**
     * Opens the content drawer with no category; onAccountClicked opens it at the favorites
     * category instead.
     */
    public void openContentDrawer(View v) {
        ContentDrawerTabletActivity.startWithCategory(this, null);
    }

    public void onAccountClicked(View v) {
        ContentDrawerTabletActivity.startWithCategory(this, "content_drawer_category_favorites");
    }

    @Override
    public final String getPageName() {
        return "toc";
    }

}
