/*
 * First-run screen that shows the configured categories as pages of tiles and keeps the user's
 * picks in the manager's shared first-run section set. When the user is done, it builds the table
 * of contents or starts a login. onCreate leaves unless this is a first launch with a loaded
 * config, preselects configured sections, may hand off to a play-store referral URL, and builds
 * the pages; onTileClicked toggles membership and the Next button's enabled state. onResume and
 * onPause submit enter and exit usage events until doneSelecting is set, and onDestroy schedules a
 * reminder while first launch is still pending. onActivityResult handles the two login request
 * codes: 1337 from the sign-in button and 1338 from finishing selection.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.gui.firstrun.FirstRunView.PageType;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.toolbox.rx.BindTransformer;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipItUtil;
import flipboard.util.Log;
import flipboard.util.TOCBuilder;

import java.util.Set;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Shows the categories on first launch so the user can choose which ones to follow.
 * <p/>
 * The "Next" button is enabled when at least {@code minSelectedCount} categories have been selected.
 */
public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {
    private FirstRunView firstRunView;

    /**
     * Cleared on every resume; onDestroy schedules the first-launch reminder only while it is
     * false.
     */
    private boolean reminderPending;

    /**
     * Set once the user finishes choosing or a later login succeeds, and it stops the enter and
     * exit usage events. A 1338 login that leaves the user without a Flipboard account clears it
     * again.
     */
    private boolean doneSelecting;

    /**
     * Static, so all instances share it. It is set when sign-in is pressed, cleared on resume, and
     * read by onPause to report success 1 or 0.
     */
    private static boolean signedIn;

    /**
     * Number of chosen categories needed to enable Next. With 1, Next turns on as soon as any tile
     * is selected.
     */
    private static int minSelectedCount = 1;

    /**
     * Navigation source and partner id taken from the launching intent; they are attached to every
     * usage event submitted here.
     */
    private String navFrom;

    private String partnerId;

    private long pendingTime = 0;

    private int pendingCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Not a first launch: the activity closes before building anything.
        if (!FlipboardManager.isFirstLaunch()) {
            finish();
            return;
        }

        final ConfigFirstLaunch config = FlipboardManager.loadFirstLaunchConfig();

        // Without the config there are no categories to show, so the activity closes.
        if (config == null) {
            Log.main.error("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }

        switchEnabled = false;

        if (!flipboardManager.getUser().hasValidUid()) {
            // Ensure we start from a clean slate
            flipboardManager.resetToGuestUser();
            FlipboardManager.resetGuestState();
        }

        // Add preselected categories by default
        for (FirstRunSection s : config.SectionsToChooseFrom) {
            // The shared collection is a set, so re-adding a preselected section on recreation
            // creates no duplicate.
            if (s.preselected) {
                FlipboardManager.INSTANCE.getFirstRunSections().add(s);
            }
        }

        Intent myIntent = getIntent();
        navFrom = myIntent.getStringExtra("flipboard_nav_from");
        partnerId = myIntent.getStringExtra("usage_partner_id");

        // If this activity is created from play store referral and the user opens Flipboard for the first time,
        // we handle the referral in a way similar to flipit referrals.
        if (myIntent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            // The referral subject is bound to this activity's lifetime, read on an io thread, and
            // delivered on the main thread.
            Observable<LengthenURLResponse> observable = ReferredHandler.lengthenedUrlSubject
                    .compose(BindTransformer.<LengthenURLResponse>bindUntilActivityDestroy(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());
            observable.subscribe(new SubscriberAdapter<LengthenURLResponse>() {
                @Override
                public void onNext(LengthenURLResponse response) {
                    // A lengthened URL that arrives within ReferredHandler.timeoutMillis of
                    // creation is opened and the picker finishes. A later one is only logged, and
                    // errors are ignored.
                    if (SystemClock.elapsedRealtime() - startTime > ReferredHandler.timeoutMillis) {
                        Log.main.info("FirstLaunchCategoryPickerActivity handle timeout");
                    } else {
                        Log.main.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                        FlipItUtil.openLengthenedUrl(FirstLaunchCategoryPickerActivity.this, response.result, "firstlaunch", null);
                        FirstLaunchCategoryPickerActivity.this.finish();
                    }
                }

                @Override
                public void onError(Throwable e) {
                }
            });
        }

        firstRunView = new FirstRunView(this);
        registerView(firstRunView);
        Set<FirstRunSection> selectedSections = FlipboardManager.INSTANCE.getFirstRunSections();
        // categories are laid out in pages of 18 tiles
        SelectCategoriesGrid grid = null;
        // Page count is rounded up. For example, 40 categories give ceil(40 / 18.0) = 3 pages
        // holding 18, 18 and 4 tiles.
        int pageCount = (int) Math.ceil(config.SectionsToChooseFrom.size() / 18.0);
        int index = 0;
        for (FirstRunSection firstRunSection : config.SectionsToChooseFrom) {
            // A new page starts at each multiple of 18, and grid then points at that page's grid
            // for the tiles that follow.
            if (index % 18 == 0) {
                View page = FirstRunView.inflate(firstRunView.getContext(), R.layout.first_launch_category_page, null);
                grid = (SelectCategoriesGrid) page.findViewById(R.id.grid);
                View moreIndicator = page.findViewById(R.id.moreIndicator);
                // index / 18 + 1 is the page number. Every page except the last shows the more
                // indicator, and the last gets the Next button. With 3 pages, index 36 gives 36 /
                // 18 + 1 = 3, which is not below 3, so that page is the last.
                if (index / 18 + 1 < pageCount) {
                    moreIndicator.setVisibility(View.VISIBLE);
                } else {
                    firstRunView.nextButton = (Button) page.findViewById(R.id.nextButton_2);
                    // The Next label is set only when no login is pending; otherwise the layout's
                    // own text stays.
                    if (FlipboardManager.INSTANCE.getPendingLogin() == null) {
                        firstRunView.nextButton.setText(R.string.next_button);
                    }
                    firstRunView.nextButton.setVisibility(View.VISIBLE);
                    firstRunView.lastPage = page;
                    firstRunView.setNextButtonEnabled(FlipboardManager.INSTANCE.getFirstRunSections().size() >= minSelectedCount);
                }
                firstRunView.appendFlippableView(page);
            }
            index++;
            boolean selected = selectedSections.contains(firstRunSection);
            View tile = SelectCategoriesGrid.inflate(grid.getContext(), R.layout.first_launch_category_tile, null);
            tile.setTag(firstRunSection);
            // When only a mask image is configured, the selected image name is derived by
            // replacing "mask" with "active" in it. The value is stored on the section, so later
            // bindings reuse it.
            if (firstRunSection.selectedImageName == null && firstRunSection.maskImageName != null) {
                firstRunSection.selectedImageName = firstRunSection.maskImageName.replace("mask", "active");
            }
            FLStaticTextView titleView = (FLStaticTextView) tile.findViewById(R.id.value_title);
            titleView.setText(firstRunSection.title);
            grid.addView(tile);
            if (grid.hideImages) {
                ((ImageView) tile.findViewById(R.id.category_tile_image)).setVisibility(View.GONE);
            }
            SelectCategoriesGrid.bindCategoryView(grid.getContext(), tile, titleView, firstRunSection, selected);
        }
        // The start page comes from the intent, and the saved flip position overrides it when the
        // activity is recreated.
        firstRunView.setCurrentViewIndex(myIntent.getIntExtra("extra_first_launch_start_page", 0));
        if (savedInstanceState != null) {
            int currentViewIndex = savedInstanceState.getInt("flip_position");
            firstRunView.setCurrentViewIndex(currentViewIndex);
        }
        setContentView(firstRunView);
        firstRunView.setNextButtonEnabled(FlipboardManager.INSTANCE.getFirstRunSections().size() >= minSelectedCount);

        if (myIntent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.trackNotificationClick();
            myIntent.removeExtra("extra_from_reminder_notification");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FirstLaunchHelper.showLaunchDialogs(this);
        // Each resume shows any launch dialogs and cancels a scheduled reminder; onDestroy may
        // schedule it again.
        FirstLaunchReminderReceiver.cancelReminder(this);

        reminderPending = false;
        // Resuming after a sign-in attempt resets the flag, so the next pause reports success 0
        // unless sign-in is pressed again.
        signedIn = false;

        boolean isGuestUser = !FlipboardManager.INSTANCE.getUser().hasValidUid();
        // Enter events are sent only until the user finishes selecting.
        if (!doneSelecting) {
            FirstRunView.PageType pageType = firstRunView.getCurrentPageType();
            // only track when on the cover for guest users or on the category selector
            if ((isGuestUser && PageType.cover == pageType) || PageType.category_selector == pageType) {
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, EventCategory.firstlaunch);
                event.set(CommonEventData.nav_from, navFrom);
                event.set(CommonEventData.partner_id, partnerId);
                event.set(CommonEventData.type, pageType);
                if (isGuestUser && FirstRunView.PageType.cover == pageType) {
                    // Guest views of the cover are counted in preferences as the stored count plus
                    // one. For example, a stored 0 gives view_count 1 and stores 1.
                    int count = prefs.getInt("app_view_count", 0) + 1;
                    prefs.edit().putInt("app_view_count", count).apply();
                    event.set(CommonEventData.view_count, count);
                }
                if (isGuestUser) {
                    event.set(CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    event.set(CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }

                event.submit();
            }
        }

        // If first launch has ended by the time the screen resumes, the regular launch screen
        // opens instead and the picker closes.
        if (!FlipboardManager.isFirstLaunch()) {
            Intent launchActivity = LaunchActivity.getLaunchIntent(FirstLaunchCategoryPickerActivity.this);
            startActivity(launchActivity);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean isGuestUser = !FlipboardManager.INSTANCE.getUser().hasValidUid();
        // Exit events are sent only for guests who have not finished selecting; success is 1 when
        // sign-in was pressed since the last resume.
        if (!doneSelecting) {
            if (isGuestUser) {
                UsageEvent event = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch);
                event.set(CommonEventData.nav_from, navFrom);
                event.set(CommonEventData.partner_id, partnerId);
                event.set(CommonEventData.type, firstRunView.getCurrentPageType());
                if (!signedIn) {
                    event.set(CommonEventData.success, 0);
                } else {
                    event.set(CommonEventData.success, 1);
                }
                event.set(CommonEventData.method, UsageEvent.MethodEventData.new_user).submit();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (reminderPending == false) {
            // The reminder is scheduled only on API 16 (Jelly Bean) or newer, and only while first
            // launch is still pending.
            if (FlipboardManager.isFirstLaunch() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                FirstLaunchReminderReceiver.scheduleReminder(this);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Stores the current page so that onCreate can reopen it.
        bundle.putInt("flip_position", firstRunView.getCurrentViewIndex());
    }

    public void onFirstLaunchClick(View v) {
    }

    public void onSignInClicked(View view) {
        // Marks the sign-in path for onPause's exit event and clears the saved bundle before
        // opening login with request code 1337.
        signedIn = true;
        FlipboardManager.INSTANCE.setSavedBundle(null);
        ActivityUtil.openLogin(this, true, true, "firstlaunch", 1337);
    }

    public void doneSelecting(View v) {
        // Reports a successful exit, then marks selection done so later pauses and resumes send no
        // events.
        UsageEvent event = UsageEvent.create(EventAction.exit, EventCategory.firstlaunch);
        event.set(CommonEventData.nav_from, navFrom);
        event.set(CommonEventData.partner_id, partnerId);
        event.set(CommonEventData.type, PageType.category_selector);
        event.set(CommonEventData.method, UsageEvent.MethodEventData.new_user);
        event.set(CommonEventData.success, 1).submit();

        doneSelecting = true;
        // Before the build day has passed, only a date dialog is shown. After it, a pending first
        // run builds the table of contents; otherwise login opens with request code 1338.
        if (!FlipboardApplication.instance.isBuildDayPassed()) {
            FirstLaunchHelper.showDateDialog(FirstLaunchCategoryPickerActivity.this);
            return;
        }

        if (FlipboardManager.INSTANCE.hasFirstRunPending()) {
            TOCBuilder.buildTOC(FirstLaunchCategoryPickerActivity.this);
        } else {
            ActivityUtil.openLogin(this, false, true, "firstlaunch", 1338);
        }
    }

    public void onTileClicked(final View tile) {
        FirstRunSection section = (FirstRunSection) tile.getTag();

        final boolean checked;
        // Toggles the section: remove returns true when it was selected, so the tile becomes
        // unchecked; otherwise the section is added. Next then follows the count, so removing the
        // only selection leaves 0 below 1 and disables it.
        if (FlipboardManager.INSTANCE.getFirstRunSections().remove(section)) {
            checked = false;
        } else {
            FlipboardManager.INSTANCE.getFirstRunSections().add(section);
            checked = true;
        }

        firstRunView.setNextButtonEnabled(FlipboardManager.INSTANCE.getFirstRunSections().size() >= minSelectedCount);
        SelectCategoriesGrid.bindCategoryView(this, tile, (FLStaticTextView) tile.findViewById(R.id.value_title), section, checked);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For the 1338 login, success without a Flipboard account lets the usage events resume;
        // otherwise the table of contents is built in a runnable posted to the manager.
        if (requestCode == 1338) {
            if (resultCode == RESULT_OK) {
                if (FlipboardManager.INSTANCE.getUser().hasNoFlipboardAccount()) {
                    doneSelecting = false;
                } else {
                    doneSelecting = true;
                    FlipboardManager.INSTANCE.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            TOCBuilder.buildTOC(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                }
            }
        } else if (requestCode == 1337) {
            // For the 1337 sign-in login, success closes the picker.
            if (resultCode == RESULT_OK) {
                finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final String getPageName() {
        // The page name used for usage is the name of the firstlaunch category.
        return UsageEvent.EventCategory.firstlaunch.name();
    }
}
