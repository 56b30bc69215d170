/*
 * Renders the app's home-screen widgets. Each update broadcast or previous/next tap becomes a
 * start request to the nested update service, carrying the widget id, the concrete widget class
 * name and a selection code (0 current, 1 previous, 2 next). The service rebuilds that widget
 * class by reflection and reads the shared FlipboardWidgetManager for items and per-widget
 * positions. It then pushes item, loading or sample RemoteViews, with item images loaded through
 * an Rx chain that pushes the views when it ends. Every start request raises a pending counter and
 * every finished update lowers it, and the service stops itself when the counter reaches zero.
 */
package flipboard.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import flipboard.activities.LaunchActivity;
import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.Load;
import flipboard.util.Log;
import flipboard.widget.FlipboardWidgetManager.WidgetItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Func1;

public abstract class FlipboardWidget extends AppWidgetProvider {
    static Log log = Log.getLog("widget");

    /**
     * Builds the item layout for one widget. The service creates it once per update, fills it
     * after the item's images load, and pushes it when the image chain ends.
     */
    abstract RemoteViews createItemViews(Context context, AppWidgetManager appWidgetManager, int widgetId);

    abstract boolean usesItems();

    /**
     * Supplies the layout shown with no signed-in user or no items; createSampleViews adds the tap
     * intent and view visibility on top of it.
     */
    abstract RemoteViews createBaseSampleViews(Context context, AppWidgetManager appWidgetManager, int widgetId);

    /**
     * Supplies the loading layout; createLoadingViews adds the logo tap intent to whatever this
     * returns.
     */
    abstract RemoteViews createBaseLoadingViews(Context context, AppWidgetManager appWidgetManager, int widgetId);

    /**
     * SimpleDateFormat keeps mutable state while formatting, so formatTime locks each shared
     * instance before using it.
     */
    private static final SimpleDateFormat dayTimeFormat = new SimpleDateFormat("EEE hh:mm a");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");
    /**
     * Extra keys put on launch intents: the widget's size label and which part of the widget was
     * tapped ("sample" or "logo").
     */
    static String widgetTypeExtra = "extra_widget_type";
    static String tapTypeExtra = "extra_widget_tap_type";
    /**
     * Selection code set by onReceive just before super.onReceive dispatches to onUpdate, which
     * forwards it to the service: 0 keeps the current item, 1 goes to the previous item, 2 goes to
     * the next item.
     */
    int itemSelection;

    /**
     * Buckets chosen by getWidgetSize from the host's reported minimum width and height.
     */
    public enum FLWidgetSize {Small, Medium, MedLarge, Large}

    public FlipboardWidget() {
        log.debug("FlipboardWidget: 0x%x", hashCode());
    }

    @Override
    public void onEnabled(Context context) {
        log.debug("onEnabled");
        super.onEnabled(context);

        // Recounts widgets in the shared manager when the first widget of this provider is placed.
        FlipboardWidgetManager.getInstance().updateWidgetCount();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // One service start per widget id; the service counts each start and stops only after all
        // of them finish.
        for (int i = 0; i < appWidgetIds.length; i++) {
            int id = appWidgetIds[i];
            log.debug("onUpdate, i=%d/%d, id=%d", i, appWidgetIds.length, id);
            Intent intent = new Intent(context, UpdateService.class);
            intent.putExtra("id", id);
            // The class name lets the service recreate this same subclass with newInstance, which
            // needs an accessible no-argument constructor.
            intent.putExtra("widget", getClass().getName());
            intent.putExtra("item_selection", itemSelection);
            context.startService(intent);
            log.debug("onUpdated %d", id);
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
        int id = appWidgetId;
        log.debug("onUpdateOptions, id=%d", id);
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("id", id);
        intent.putExtra("widget", getClass().getName());
        // A resize or options change always redraws with selection 0, keeping the current item
        // while the layout may change size bucket.
        intent.putExtra("item_selection", 0);
        context.startService(intent);
        log.debug("onUpdated %d", id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceived, %s", intent);

        String action = intent.getAction();
        // Rewriting the pagination actions to the standard update action makes super.onReceive
        // route them to onUpdate, which AppWidgetProvider does only when the intent carries the
        // widget ids extra.
        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action) || "action_next_item".equals(action) || "action_previous_item".equals(action)) {
            // Handle all of these as a regular widget update
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            switch (action) {
                case "action_next_item":
                    itemSelection = 2; //next
                    break;
                case "action_previous_item":
                    itemSelection = 1; //previous
                    break;
                default:
                    itemSelection = 0; //current
                    break;
            }
            // Only previous/next taps reach this. The interval call runs only while widgets exist
            // and the prefs hold no "widget_updates" entry.
            if(itemSelection != 0) {
                FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
                FlipboardWidgetManager.log.debug("trySetWidgetRefreshInterval");
                if (FlipboardWidgetManager.hasWidgets() && !manager.prefs.contains("widget_updates")) {
                    ActivityUtil.setWidgetUpdateInterval(manager.context, 0, "pref_widget_updates");
                }
            }
        }
        // Dispatches to onUpdate, onDeleted, onEnabled and the other callbacks according to the
        // (possibly rewritten) action.
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
        log.debug("onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        log.debug("onDeleted, n=%d", appWidgetIds.length);
        for (int i = 0; i < appWidgetIds.length; i++) {
            log.debug("appWidgetIds[%d]=%d", i, appWidgetIds[i]);
        }
        super.onDeleted(context, appWidgetIds);

        // Recounts after removal so the manager's count matches the widgets still placed.
        FlipboardWidgetManager.getInstance().updateWidgetCount();
    }

    /**
     * Collects up to five uppercased author names from the section's primary items, skipping items
     * with no primary item or no author name. It joins at most four with newlines and adds the
     * "plus more" string when a fifth was found. For example, names A,B,C give "A\nB\nC", while
     * seven named items give "A\nB\nC\nD\n" plus the more-string. An empty section gives "".
     */
    static String authorNames(Section section, Context context) {
        final int maxNames = 5;
        List<String> authorNames = new ArrayList<>();
        section.loadItems();
        for (FeedItem item : section.items) {
            FeedItem i = item.getPrimaryItem();
            if (i != null && i.getAuthorDisplayName() != null) {
                authorNames.add(i.getAuthorDisplayName().toUpperCase());
            }

            // Stopping at five is enough: the fifth name is never printed, it only decides whether
            // the "plus more" line appears.
            if (authorNames.size() == maxNames) {
                break;
            }
        }

        StringBuilder names = new StringBuilder();
        // n is min(4, size), so with 5 names collected only indexes 0..3 are printed.
        for (int i = 0, n = Math.min(maxNames - 1, authorNames.size()); i < n; i++) {
            if (i > 0) {
                names.append('\n');
            }
            names.append(authorNames.get(i));
        }
        // True only when all five names were collected.
        if (authorNames.size() > maxNames - 1) {
            names.append('\n');
            names.append(context.getResources().getString(R.string.sample_plus_more));
        }
        return names.toString();
    }

    /**
     * Picks a size bucket from the options bundle, whose min width/height are in dp, and falls
     * back to Medium when the bundle is null. Traces: 400x450 gives Large; 400x300 fails Large
     * (300 is not over 420) and gives MedLarge; 250x100 gives Small; 250x150 gives Medium. Missing
     * keys read as 0, which yields Small.
     */
    public static FLWidgetSize getWidgetSize(AppWidgetManager appWidgetManager, int appWidgetId) {
        FLWidgetSize widgetSize = FLWidgetSize.Medium;
        Bundle bundle = appWidgetManager.getAppWidgetOptions(appWidgetId);
        if (bundle != null) {
            int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String model = Build.MODEL.toLowerCase();
            // This override is checked first, so these models get MedLarge whatever their reported
            // dimensions.
            if(manufacturer != null && manufacturer.equals("sony") && model != null && (model.startsWith("c660") || model.startsWith("c650"))) {
                // Always use MedLarge on these Sony models
                widgetSize = FLWidgetSize.MedLarge;
            } else if (minWidth > 380 && minHeight > 420) {
                widgetSize = FLWidgetSize.Large;
            } else if (minWidth > 300 && minHeight > 200) {
                widgetSize = FLWidgetSize.MedLarge;
            } else if(minHeight < 130) {
                widgetSize = FLWidgetSize.Small;
            } else {
                widgetSize = FLWidgetSize.Medium;
            }
        }
        return widgetSize;
    }

    /**
     * Compares day-of-month of now and of the item time. When they differ, the weekday is
     * prepended, e.g. "Tue 03:15 PM"; otherwise the result is just "03:15 PM". Weekday and AM/PM
     * text follow the default locale.
     */
    static String formatTime(long time) {
        String timeString;
        Date newDate = new Date();
        Date itemDate = new Date(time);
        // if dates are not the same, use day of week time stamp
        if (newDate.getDate() != itemDate.getDate()) {
            synchronized (dayTimeFormat) {
                timeString = dayTimeFormat.format(itemDate);
            }
        } else {
            synchronized (timeFormat) {
                timeString = timeFormat.format(itemDate);
            }
        }
        return timeString;

    }

    /**
     * Final so every subclass gets the same tap behaviour: the subclass layout is wrapped so a tap
     * anywhere on main_view opens LaunchActivity tagged as a sample tap with the widget's size
     * label.
     */
    final RemoteViews createSampleViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = createBaseSampleViews(context, appWidgetManager, appWidgetId);

        // open the app when the widget is tapped
        Intent intent = new Intent(context, LaunchActivity.class);
        // A unique action per call keeps this PendingIntent from matching an earlier one.
        // PendingIntent matching ignores extras, so with request code 0 and no flags an older
        // intent with stale extras would be reused.
        intent.setAction("launch" + System.currentTimeMillis());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        intent.putExtra("launch_from", "widget");
        FLWidgetSize widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        // Only three labels exist: MedLarge is reported as "medium", the same as Medium.
        String widgetSizeString = widgetSize == FLWidgetSize.Small ? "small" : widgetSize == FLWidgetSize.Large ? "large" : "medium";
        intent.putExtra(widgetTypeExtra, widgetSizeString);
        intent.putExtra(tapTypeExtra, "sample");
        views.setOnClickPendingIntent(R.id.main_view, PendingIntent.getActivity(context, 0, intent, 0));

        // show sign in and content views
        views.setViewVisibility(R.id.sign_in_view, View.VISIBLE);
        views.setViewVisibility(R.id.content_view, View.VISIBLE);

        return views;
    }

    /**
     * Final like createSampleViews; only the Flipboard icon gets a tap target here, launching the
     * app tagged as a "logo" tap.
     */
    final RemoteViews createLoadingViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = createBaseLoadingViews(context, appWidgetManager, appWidgetId);
        FLWidgetSize widgetSize = getWidgetSize(appWidgetManager, appWidgetId);
        String widgetSizeString = widgetSize == FLWidgetSize.Small ? "small" : widgetSize == FLWidgetSize.Large ? "large" : "medium";

        Intent launchIntent = LaunchActivity.getLaunchIntent(context);
        launchIntent.setAction("launch" + System.currentTimeMillis());
        launchIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId});
        launchIntent.putExtra("launch_from", "widget");
        launchIntent.putExtra(widgetTypeExtra, widgetSizeString);
        launchIntent.putExtra(tapTypeExtra, "logo");

        launchIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // on tablets, start on the second start page
        if (FlipboardApplication.instance.isTablet2()) {
            launchIntent.putExtra("extra_start_page_index", 1);
        }

        // Using the widget id as request code gives each widget its own PendingIntent;
        // FLAG_ONE_SHOT lets it fire once before it must be rebuilt.
        views.setOnClickPendingIntent(R.id.widget_flipboard_icon,
                PendingIntent.getActivity(context, appWidgetId, launchIntent, PendingIntent.FLAG_ONE_SHOT));
        return views;
    }

    /**
     * Started once per widget update request. Each request runs on its own, and the service lives
     * until every request has called finishUpdate.
     */
    public static class UpdateService extends Service {
        /**
         * Outstanding requests; read and written under the service's monitor, raised in
         * onStartCommand and lowered by finishUpdate on the IO thread.
         */
        int pendingCount;

        @Override
        public void onCreate() {
            log.debug("UpdateService.onCreate 0x%x", hashCode());
        }

        @Override
        public int onStartCommand(final Intent intent, int flags, int startId) {
            synchronized (this) {
                // Counted before any branch, because every branch below ends in finishUpdate,
                // either directly or when the Rx chain terminates, so the count returns to zero.
                pendingCount++;
            }
            // A sticky service restarted by the system receives a null intent; there is nothing to
            // render, so the request just completes.
            if(intent == null) {
                log.debug("onStartCommand got null intent");
                finishUpdate();
            } else {
                // A missing id reads as -1.
                final int id = intent.getIntExtra("id", -1);
                String widget = intent.getStringExtra("widget");
                int tempItemSelection = intent.getIntExtra("item_selection", 0);
                try {
                    // A missing class name or a failed instantiation throws here and is handled by
                    // the catch, which still completes the request.
                    Class widgetClass = Class.forName(widget);
                    final FlipboardWidget flipboardWidget = (FlipboardWidget) widgetClass.newInstance();

                    log.debug("UpdateService.onStartCommand, intent=%s, flags=%d, startId=%d, id=%d, count=%d, widget=%s",
                            intent, flags, startId, id, pendingCount, widget);

                    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);

                    final FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
                    log.debug("updating: %d, %s", id, flipboardWidget.getClass().getName());

                    // Pagination taps are recorded as a usage event with the size label and "next"
                    // or "previous" as the target.
                    if (tempItemSelection == 2 || tempItemSelection == 1) {
                        // capture the fact the user tapped a pagination button.
                        FlipboardWidget.FLWidgetSize widgetSize = getWidgetSize(appWidgetManager, id);
                        String widgetSizeString = widgetSize == FlipboardWidget.FLWidgetSize.Small ? "small" : widgetSize == FlipboardWidget.FLWidgetSize.Large ? "large" : "medium";
                        String target = tempItemSelection == 2 ? "next" : "previous";
                        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.widget).set(UsageEvent.CommonEventData.type, widgetSizeString)
                                .set(UsageEvent.CommonEventData.target_id, target).submit();
                    }

                    Observable updateObservable = null;
                    User currentUser = FlipboardManager.INSTANCE.getUser();
                    // Item content is shown only for a user with a valid uid and a Flipboard
                    // account; anyone else gets sample views.
                    if (currentUser.hasValidUid() && !currentUser.hasNoFlipboardAccount()) {
                        final Section section = manager.getSection();
                        if (section != null) {
                            int n = section.items == null ? 0 : section.items.size();
                            log.debug("section %s, items=%d", section, n);
                        }

                        // With no items in the manager, the else branch shows loading or sample
                        // views instead.
                        if (manager.hasItems()) {
                            final WidgetItem item;
                            if (manager.hasItems()) {
                                // itemCounts holds each widget's position in the shared
                                // widgetItems list; previous/next update it so every widget pages
                                // on its own.
                                int itemPosition = manager.itemCounts.get(id);
                                item = manager.widgetItems.get(itemPosition);
                                FlipboardWidgetManager.log.debug("Getting Item %d for widget-%d: %s", itemPosition, id, item.item.getTitle());
                            } else {
                                item = null;
                            }

                            int itemSelection = tempItemSelection;
                            // Use current item if we have it, otherwise allow the user to move to another we have...
                            if(item == null || itemSelection != 0) {
                                switch(itemSelection) {
                                    case 0:
                                        log.debug("onUpdateWidget wanted to use the current item when the current item was null");
                                        updateObservable = null;
                                        break;
                                    case 1: {
                                        // Previous item
                                        if (!manager.widgetItems.isEmpty()) {
                                            // Moving back from position 0 wraps to the last index;
                                            // with 5 items, 0 becomes 4.
                                            int itemPosition = manager.itemCounts.get(id) - 1;
                                            if(itemPosition < 0) {
                                                itemPosition = manager.widgetItems.size() - 1;
                                            }
                                            manager.itemCounts.put(id, itemPosition);
                                            WidgetItem i = manager.widgetItems.get(itemPosition);
                                            FlipboardWidgetManager.log.debug("Getting PREVIOUS Item at pos %d for widget-%d: %s", itemPosition, id, i.item.getTitle());
                                            updateObservable = i.loadImages();
                                        } else {
                                            // An empty observable emits nothing, so the setup step
                                            // is skipped, but the terminate hook below still
                                            // pushes the freshly built item views.
                                            updateObservable = Observable.empty();
                                        }
                                        break;
                                    }
                                    case 2: {
                                        // Next item
                                        if (!manager.widgetItems.isEmpty()) {
                                            int itemPosition = manager.itemCounts.get(id);
                                            // Moving forward wraps through the modulo; with 5
                                            // items, position 4 becomes 0.
                                            itemPosition = (itemPosition + 1) % manager.widgetItems.size();
                                            manager.itemCounts.put(id, itemPosition);
                                            // Load the new item and its images
                                            WidgetItem i = manager.widgetItems.get(itemPosition);
                                            FlipboardWidgetManager.log.debug("Getting NEXT Item at pos %d for widget-%d: %s", itemPosition, id, i.item.getTitle());
                                            updateObservable = i.loadImages();
                                        } else {
                                            updateObservable = Observable.empty();
                                        }
                                        break;
                                    }
                                    default:
                                        updateObservable = null;
                                        log.debug("onUpdateWidget:itemSelection was set to in invalid value: %d", itemSelection);
                                        break;

                                }
                            } else {
                                updateObservable = Observable.just(item);
                            }

                            if (updateObservable != null) {
                                // Built once before the chain; the mapping step fills this same
                                // object and the terminate hook pushes it.
                                final RemoteViews views = flipboardWidget.createItemViews(this, appWidgetManager, id);
                                final int remoteViewsId = id;
                                updateObservable = updateObservable.flatMap(new Func1<WidgetItem, Observable>() {
                                    @Override
                                    public Observable call(WidgetItem item) {
                                        if(UpdateService.this == null) {
                                            return Observable.empty();
                                        }
                                        FeedItem i = item.item;
                                        FeedItem referrerItem = item.referrerItem;
                                        log.debug("setItem: %s", i != null && i.getId() != null ? i.getId() : "null");
                                        DisplayMetrics m = getResources().getDisplayMetrics();
                                        // The main image is requested at full screen pixel size;
                                        // the avatar at 64x64, or a null placeholder when the item
                                        // has no avatar URL, so zip still gets two values.
                                        Observable image = Load.with(UpdateService.this).load(item.imageUrl).asBitmap().observe(m.widthPixels, m.heightPixels);
                                        Observable avatarObservable = item.avatarUrl != null ? Load.with(UpdateService.this).load(item.avatarUrl).asBitmap().observe(64, 64) : Observable.just((Object) null);
                                        // zip waits for both bitmaps. After 30 seconds the timeout
                                        // raises an error, and onErrorReturn swaps any error for
                                        // the fallback value, so the mapping step still fills the
                                        // views and the outer chain does not fail.
                                        Observable o = Observable.zip(image, avatarObservable, new WidgetBitmapsZipper(flipboardWidget))
                                                .timeout(30000L, TimeUnit.MILLISECONDS)
                                                .onErrorReturn(new WidgetBitmapsErrorFallback(flipboardWidget))
                                                .map(new WidgetItemViewsSetup(flipboardWidget, appWidgetManager, remoteViewsId, UpdateService.this, i, section, views, referrerItem, item));
                                        return o;
                                    }
                                }).doOnTerminate(new Action0() {
                                    @Override
                                    public void call() {
                                        // Runs on completion or error, so the widget is updated
                                        // whatever the image loading result.
                                        appWidgetManager.updateAppWidget(id, views);
                                    }
                                });
                            } else {
                                log.debug("no item found: network=%s", NetworkManager.instance.isConnected());
                            }

                            // With no current item, the widget shows loading views when online and
                            // sample views when offline. pendingNetworkUpdate is set to true only
                            // when offline.
                            if (item == null) {
                                final RemoteViews views;
                                if (NetworkManager.instance.isConnected()) {
                                    log.debug("creating loading views");
                                    views = flipboardWidget.createLoadingViews(this, appWidgetManager, id);
                                } else {
                                    log.debug("creating sample views");
                                    views = flipboardWidget.createSampleViews(this, appWidgetManager, id);
                                }
                                appWidgetManager.updateAppWidget(id, views);
                                manager.pendingNetworkUpdate = !NetworkManager.instance.isConnected();
                            }
                        } else {
                            log.debug("Widget updated but widget items not available");
                            final RemoteViews views;
                            // With no items at all, a pagination tap shows the loading layout and
                            // any other update shows the sample layout.
                            if(tempItemSelection == 2 || tempItemSelection == 1) {
                                log.debug("creating loading views");
                                views = flipboardWidget.createLoadingViews(this, appWidgetManager, id);
                            } else {
                                log.debug("creating sample views");
                                views = flipboardWidget.createSampleViews(this, appWidgetManager, id);
                            }
                            appWidgetManager.updateAppWidget(id, views);
                            manager.pendingNetworkUpdate = !NetworkManager.instance.isConnected();
                        }
                    } else {
                        log.debug("no user");
                        final RemoteViews views = flipboardWidget.createSampleViews(this, appWidgetManager, id);
                        appWidgetManager.updateAppWidget(id, views);
                    }

                    log.debug("updated: %d, %s", id, flipboardWidget.getClass().getName());

                    if (updateObservable == null) {
                        updateObservable = Observable.empty();
                    }
                    // Placed after observeOn, so finishUpdate runs on the "Widget images"
                    // scheduler once the chain completes or fails.
                    updateObservable = updateObservable.observeOn(NetworkManager.instance.createScheduler("Widget images")).doOnTerminate(new Action0() {
                        @Override
                        public void call() {
                            finishUpdate();
                        }
                    });
                    // Subscribing starts the chain; nothing above runs for image loading until
                    // this call.
                    updateObservable.subscribe(new SubscriberAdapter());
                } catch (Throwable t) {
                    // Any failure, including reflection errors, is logged and still counted down
                    // so the service can stop.
                    Log.main.warnException(t);
                    finishUpdate();
                }
            }
            // Asks the system to restart the service if it is killed, which produces the
            // null-intent case handled above.
            return START_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            log.debug("UpdateService.onBind: %s", intent);
            // Returning null means clients cannot bind; the service is used only through
            // startService.
            return null;
        }

        @Override
        public void onDestroy() {
            log.debug("UpdateService.onDestroy 0x%x", hashCode());
        }

        /**
         * Posts the decrement to the IO thread under the same monitor used for the increment.
         * Whichever request brings the count to zero stops the service.
         */
        final void finishUpdate() {
            log.debug("UpdateService.done, count=%d", pendingCount);
            FlipboardManager.INSTANCE.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    synchronized (UpdateService.this) {
                        --pendingCount;
                        if (pendingCount == 0) {
                            log.debug("UpdateService.done, stopping");
                            stopSelf();
                        }
                    }
                }
            });
        }
    }
}
