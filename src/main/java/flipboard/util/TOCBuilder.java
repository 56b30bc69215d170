/*
 * Builds a new user's first table of contents. buildTOC checks connectivity and maintenance state,
 * shows a progress dialog and posts buildSections to the IO thread. buildSections merges the
 * picked sections with config defaults and device-conditional sections, adds them to the user and
 * sends one update request. TOCBuilderObserver listens to the cover stories and the first sections
 * of that request. The first section to finish with items moves the app to the launch screen on
 * the main thread, while a failure without items shows a retry dialog. The static fields carry
 * state between these steps and the observer.
 */
package flipboard.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.io.NetworkManager;
import flipboard.model.ConditionalSection;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.DialogHandler;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TOCBuilder {
    /**
     * While true, the observer skips the first-launch usage event when it hands off to the launch
     * screen; it is reset to false after each hand-off.
     */
    public static boolean launching;
    /**
     * Target id reported with the first-launch usage event; cleared after the event is sent or
     * when building fails.
     */
    public static String targetId;
    /**
     * Fragment tag of the progress dialog that the observer dismisses on success.
     */
    public static String dialogTag = "dialog_building_toc";
    /**
     * Keeps the first-launch event to one per build; buildSections resets it and the observer sets
     * it just before submitting.
     */
    protected static boolean eventSubmitted;
    /** Whether the user who just signed in already had an account. */
    public static boolean isReturningUser;
    /** How the user who just signed in did so (an AccountHelper.SignInMethod name). */
    public static String signInMethod;

    /**
     * Starts the build from a UI activity. Only when connected and not suppressed does it show the
     * progress dialog and queue the work. Offline shows an error dialog and suppressed shows the
     * maintenance dialog; neither touches the stored first-run data.
     */
    public static void buildTOC(final FlipboardActivity activity) {
        // Besides clearing targetId, this override wipes the stored first-launch and first-run
        // state once the usage event has been sent.
        final TOCBuilderObserver observer = new TOCBuilderObserver(activity) {
            @Override
            public final void clearTargetId() {
                super.clearTargetId();
                FlipboardManager.INSTANCE.clearFirstLaunch();
                FlipboardManager.INSTANCE.clearFirstRunPending();
                FlipboardManager.getFirstRunSections().clear();
                FlipboardManager.INSTANCE.getSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply();
                FlipboardManager.INSTANCE.tryUploadAnonymousApps(true);
            }
        };
        if (!NetworkManager.instance.isConnected()) {
            FLAlertDialogFragment fragment = new FLAlertDialogFragment();
            fragment.setTitle(R.string.first_launch_error_title);
            fragment.message = activity.getString(R.string.generic_error_message);
            fragment.setNeutralText(R.string.ok_button);
            fragment.show(activity.getSupportFragmentManager(), "error");
            return;
        }
        if (FlipboardManager.INSTANCE.isSuppressed()) {
            DialogHandler.showMaintenanceDialog(activity);
        } else {
            activity.createProgressDialogParams().setMessage(R.string.building_your_flipboard).show();
            Runnable buildRunnable = new Runnable() {
                @Override
                public final void run() {
                    TOCBuilder.buildSections(activity, FlipboardManager.loadFirstLaunchConfig(), FlipboardManager.getFirstRunSections(), observer);
                }
            };
            // The user is marked fresh before the background build is queued.
            FlipboardManager.INSTANCE.getSharedPrefs().edit().putBoolean("fresh_user", true).apply();
            // buildSections runs on the IO thread, so anything it or the observer does to the UI
            // must be posted back to the main thread.
            FlipboardManager.INSTANCE.postOnIoRunnable(buildRunnable);
        }
    }

    /**
     * Assembles the ordered section list and adds it to the user; the set's own iteration order
     * decides where the picked sections start.
     */
    public static void buildSections(FlipboardActivity activity, ConfigFirstLaunch firstlaunch, Set<FirstRunSection> set, TOCBuilderObserver observer) {
        User user = FlipboardManager.INSTANCE.getUser();
        // Resetting here lets each build send its own first-launch event.
        eventSubmitted = false;
        ArrayList orderedSections = new ArrayList(set);
        int i = 2;
        // Tablets, or configs without a topic-picker list, use DefaultSections. Config-service
        // sections are placed one after another from index 2, clamped to the list end; others are
        // appended. Example: picked [A, B, C] with service sections S1 and S2 gives [A, B, S1, S2,
        // C]; with only [A], S1 goes to index 1.
        for (FirstRunSection section : FlipboardApplication.instance.isTablet2() || firstlaunch.TopicPickerDefaultSections == null ? firstlaunch.DefaultSections : firstlaunch.TopicPickerDefaultSections) {
            if (FlipboardManager.hasConfigService(section.remoteid)) {
                int size = orderedSections.size();
                if (i <= size) {
                    size = i;
                }
                orderedSections.add(size, section);
                i++;
            } else {
                orderedSections.add(section);
            }
        }
        List<ConditionalSection> conditionalSections = FlipboardManager.INSTANCE.getConfigSetting().ConditionalFirstLaunchSections;
        if (conditionalSections != null) {
            for (ConditionalSection conditionalSection : conditionalSections) {
                ConditionalSection.Conditions conditions = conditionalSection.conditions;
                // A section with no conditions always matches. Otherwise the device model, brand,
                // default locale string and manufacturer are tried in turn, and any single match
                // is enough. Each later check is skipped once matches is true, which also keeps a
                // null conditions object from being read.
                boolean matches = conditions == null;
                if (!matches && conditions.devices != null && Build.MODEL != null) {
                    matches = containsIgnoreCase(Build.MODEL, conditions.devices);
                }
                if (!matches && conditions.brands != null && Build.BRAND != null) {
                    matches = containsIgnoreCase(Build.BRAND, conditions.brands);
                }
                if (!matches && conditions.locales != null) {
                    matches = containsIgnoreCase(Locale.getDefault().toString(), conditions.locales);
                }
                if (!matches && conditions.manufacturers != null && Build.MANUFACTURER != null) {
                    matches = containsIgnoreCase(Build.MANUFACTURER, conditions.manufacturers);
                }
                if (matches) {
                    int index = conditionalSection.index;
                    // An index outside 0..size appends the section instead of throwing; an index
                    // equal to size is also an append.
                    if (index < 0 || index > orderedSections.size()) {
                        orderedSections.add(conditionalSection.section);
                    } else {
                        orderedSections.add(conditionalSection.index, conditionalSection.section);
                    }
                }
            }
        }
        ArrayList<Section> newSections = new ArrayList<>();
        Iterator it = orderedSections.iterator();
        while (it.hasNext()) {
            FirstRunSection firstRunSection = (FirstRunSection) it.next();
            // Entries for which hasConfigService is true are not turned into Section objects here,
            // so only the other entries are added to the user.
            if (!FlipboardManager.hasConfigService(firstRunSection.remoteid)) {
                newSections.add(new Section(firstRunSection, firstRunSection.title));
            }
        }
        int position = 0;
        for (Section newSection : newSections) {
            // The third argument is true only for the last new section: with three sections at
            // positions 0, 1 and 2, only position 2 passes true.
            user.addSection(newSection, true, position == newSections.size() - 1, "firstlaunch");
            position++;
        }
        // Updates are requested for all of the user's sections, not only the ones just added.
        requestSectionUpdates(activity, user.sections, observer);
    }

    /**
     * Sends one Flap update covering the cover stories plus the first sections, and attaches the
     * observer to each of those so it hears when they finish. The whole list is handed over as
     * sectionsToUpdate.
     */
    private static void requestSectionUpdates(final FlipboardActivity activity, List<Section> list, TOCBuilderObserver observer) {
        User user = FlipboardManager.INSTANCE.getUser();
        // Every section is marked stale so the update fetches fresh content for it.
        Iterator it = list.iterator();
        while (it.hasNext()) {
            ((Section) it.next()).stale = true;
        }
        Flap.UpdateRequest request = FlipboardManager.INSTANCE.getFlapClient().newUpdateRequest(user, false);
        if (observer != null) {
            // The observer is registered before send() is called, so it is in place for every
            // progress event of this request.
            user.coverStories.addObserver(observer);
        }
        request.add(user.coverStories, null, null);
        // Only the first few sections are fetched right away
        int min = Math.min(2, list.size() - 1);
        // min is at most 2, so indices 0 to 2 (three sections) are added. A one-section list gives
        // min 0, and an empty list gives -1, which skips the loop.
        for (int i = 0; i <= min; i++) {
            Section section = list.get(i);
            request.add(section, null, null);
            if (observer != null) {
                section.addObserver(observer);
            }
        }
        user.updateLastRefresh();
        request.sectionsToUpdate = new ArrayList(list);
        request.callback = new Callback<Object>() {
            @Override
            public final void onResult(Object result) {
                DialogHandler.showMaintenanceDialog(activity);
            }
        };
        request.send();
    }

    /**
     * Case-insensitive membership test. A null value gives false and null candidates are skipped,
     * but the collection itself must not be null, which every caller checks first.
     */
    private static boolean containsIgnoreCase(String value, Collection<String> collection) {
        if (value != null) {
            for (String candidate : collection) {
                if (candidate != null && value.equalsIgnoreCase(candidate)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Listens to the sections of the build's update request. exception holds the first error
     * reported, finished becomes true once any section completes with items, and handled, when
     * set, stops the observer from reacting.
     */
    public static class TOCBuilderObserver implements Observer {
        FlipboardActivity activity;
        Exception exception;
        boolean finished;
        public boolean handled;

        public TOCBuilderObserver(FlipboardActivity flipboardActivity) {
            this.activity = flipboardActivity;
        }

        @Override // flipboard.toolbox.Observer
        public final void onEvent(Object sender, Object msg, Object data) {
            Section section = (Section) sender;
            final Section.Message message = (Section.Message) msg;
            switch (message) {
                case EXCEPTION:
                    // Only the first exception is kept; later ones are ignored.
                    if (this.exception == null) {
                        this.exception = (Exception) data;
                        return;
                    }
                    return;
                case IN_PROGRESS:
                    // A false IN_PROGRESS means this section's update ended. The observer detaches
                    // from it so each section is handled once.
                    if (!((Boolean) data).booleanValue()) {
                        section.removeObserver(this);
                        if (!this.finished) {
                            // Success is judged per section: the first section that ends with
                            // items finishes the build, and once finished is true, later sections
                            // are ignored.
                            this.finished = section.hasItems();
                            if (!this.handled) {
                                // An error clears targetId before the event can be sent, even if
                                // this section still has items.
                                if (this.exception != null) {
                                    TOCBuilder.targetId = null;
                                }
                                if (this.finished) {
                                    // The hand-off runs on the main thread because this event may
                                    // arrive on a background thread.
                                    FlipboardManager.runOnMainThread(new Runnable() {
                                        @Override // java.lang.Runnable
                                        public void run() {
                                            DialogHandler.dismissDialog(TOCBuilderObserver.this.activity, TOCBuilder.dialogTag);
                                            FlipboardManager.INSTANCE.clearFirstLaunch();
                                            Intent createLaunchIntent = LaunchActivity.getLaunchIntent(TOCBuilderObserver.this.activity);
                                            if (FlipboardApplication.instance.isTablet2()) {
                                                createLaunchIntent.putExtra("extra_start_page_index", 1);
                                            }
                                            // Clearing the task means the onboarding screens are
                                            // not left in the back stack.
                                            createLaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            TOCBuilderObserver.this.activity.finish();
                                            TOCBuilderObserver.this.activity.startActivity(createLaunchIntent);
                                            FlipboardManager.INSTANCE.sectionsProxy.notifyObservers(FlipboardManager.SectionsAndAccountMessage.TOC_SECTIONS_CREATED, FlipboardManager.INSTANCE.getUser().sections);
                                            // The usage event is skipped while launching is set
                                            // and is sent at most once per build. Only after it is
                                            // sent does clearTargetId run, which in the buildTOC
                                            // observer also clears the stored first-run data.
                                            if (!TOCBuilder.launching && !TOCBuilder.eventSubmitted) {
                                                TOCBuilder.eventSubmitted = true;
                                                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch);
                                                event.set(UsageEvent.CommonEventData.target_id, TOCBuilder.targetId);
                                                event.submit();
                                                TOCBuilderObserver.this.clearTargetId();
                                            }
                                            TOCBuilder.launching = false;
                                        }
                                    });
                                    return;
                                } else if (!(this.exception instanceof Flap.ServiceDownForMaintenanceException)) {
                                    FlipboardManager.runOnMainThread(new Runnable() {
                                        @Override
                                        public final void run() {
                                            TOCBuilderObserver.this.activity.showDialog(new FLAlertDialog.Builder(TOCBuilderObserver.this.activity).setTitle(R.string.first_launch_error_title).setTitle(R.string.first_launch_error_title).setMessage(R.string.please_try_again).setPositiveButton(R.string.ok_button, null).setNeutralButton(R.string.help_button, new DialogInterface.OnClickListener() {
                                                @Override // android.content.DialogInterface.OnClickListener
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    HelpshiftHelper.showHelpCenter(TOCBuilderObserver.this.activity);
                                                }
                                            }));
                                        }
                                    });
                                    TOCBuilder.targetId = null;
                                    return;
                                } else {
                                    return;
                                }
                            }
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }

        /**
         * Subclasses may extend this to clear more state; the base version only drops targetId.
         */
        public void clearTargetId() {
            TOCBuilder.targetId = null;
        }
    }
}
