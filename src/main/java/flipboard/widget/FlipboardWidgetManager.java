/*
 * Keeps the app's home-screen widgets supplied with pictures from the user's cover-stories section
 * and refreshed on a repeating alarm. Section events and the initial item load call loadItems,
 * which flattens and filters feed items into a shuffled list of WidgetItem, and then
 * updateWidgets, which broadcasts an update to every placed small and medium widget. AlarmReceiver
 * fires on the alarm or at boot, may submit a network refresh of the section, and re-arms the
 * alarm. The singleton holds the observed section, the item list and the widget count, and
 * persists the count and timing values in the "widget_state" preferences.
 */
package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import flipboard.app.FlipboardApplication;
import flipboard.io.NetworkManager;
import flipboard.model.FeedItem;
import flipboard.service.Flap;
import flipboard.service.FlipboardManager;
import flipboard.service.ItemUtil;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.Load;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;
import rx.internal.operators.OperatorSingle;

/**
 * Created lazily as a process-wide singleton through getInstance; it observes the current section,
 * section resets and network changes.
 */
public class FlipboardWidgetManager implements Observer {
    static final Log log = Log.getLog("widget");
    public static FlipboardWidgetManager instance;
    final Context context;
    final SharedPreferences prefs;
    Section section;
    ArrayList<WidgetItem> widgetItems;
    /**
     * Cleared together with widgetItems on each loadItems call.
     */
    SparseIntArray itemCounts;
    /**
     * Number of placed widgets; -1 means not yet counted, both on first start and after a stored
     * count of zero was removed.
     */
    int widgetCount = -1;
    /**
     * Set when the section reports an exception, so the next end-of-update keeps the old items
     * instead of reloading.
     */
    boolean sectionError;
    /**
     * When true, the next network event that finds a connection clears it and pushes a widget
     * update.
     */
    boolean pendingNetworkUpdate;

    /**
     * One displayable feed item with the image and avatar URLs chosen once at construction;
     * loadCount is how many of those two URLs are present, from 0 to 2.
     */
    static class WidgetItem {

        final FeedItem item;
        final FeedItem referrerItem;
        final String imageUrl;
        final String avatarUrl;
        int loadCount;

        WidgetItem(FeedItem item) {
            this.item = item;
            // Only the first referring item is kept, and only as a fallback source for the avatar.
            this.referrerItem = item.getReferredByItems() != null && !item.getReferredByItems().isEmpty() ? item.getReferredByItems().get(0) : null;
            String url = item.getImageUrl();
            if (url != null) {
                this.imageUrl = url;
                ++this.loadCount;
            } else {
                this.imageUrl = null;
            }
            // The item's own author avatar wins only when a display name and an image are both
            // present; otherwise the referrer's avatar is tried.
            if (item.getAuthorDisplayName() != null && item.getAuthorImage() != null) {
                this.avatarUrl = item.getAuthorImage().getSmallestUrl();
                ++this.loadCount;
            } else if (this.referrerItem != null && this.referrerItem.getAuthorImage() != null) {
                this.avatarUrl = referrerItem.getAuthorImage().getSmallestUrl();
                ++loadCount;
            } else {
                this.avatarUrl = null;
            }
        }

        /**
         * Prefetches the chosen images and emits this same item once they are done, so callers can
         * wait for images before rendering.
         */
        final synchronized Observable<WidgetItem> loadImages() {
            FlipboardWidgetManager.log.debug("load %s, count=%d, timeout=%,d", this.item.getId(), this.loadCount, 60000L);
            List<Observable<Bitmap>> obs = new ArrayList<Observable<Bitmap>>(2);
            if (this.imageUrl != null) {
                DisplayMetrics displayMetrics = FlipboardApplication.instance.getResources().getDisplayMetrics();
                // The main image is requested at full screen size, the avatar below at 64 by 64
                // pixels.
                obs.add(Load.createLoader(FlipboardApplication.instance).load(this.imageUrl).asBitmap().observe(displayMetrics.widthPixels, displayMetrics.heightPixels));
            }
            if (this.avatarUrl != null) {
                obs.add(Load.createLoader(FlipboardApplication.instance).load(this.avatarUrl).asBitmap().observe(64, 64));
            }
            // With no URLs the item is emitted at once; otherwise zip waits for every loader, and
            // the 60-second timeout plus onErrorReturn turn a slow or failed load into emitting
            // the item anyway.
            return obs.isEmpty() ? Observable.just(WidgetItem.this) : Observable.zip(obs, new FuncN<WidgetItem>() {
                @Override
                public final WidgetItem call(Object... args) {
                    return WidgetItem.this;
                }
            }).timeout(60000L, TimeUnit.MILLISECONDS).onErrorReturn(new Func1<Object, WidgetItem>() {
                @Override
                public WidgetItem call(Object value) {
                    return WidgetItem.this;
                }
            });
        }
    }

    @Override
    public final void onEvent(Object sender, Object message, Object arg) {
        // Messages from sections other than the one currently observed are ignored.
        Section changedSection = (Section) sender;
        Section.Message msg = (Section.Message) message;
        log.debug("section update: %s -> %s, status=%s", changedSection, msg, sectionError);
        if (changedSection == this.section) {
            if (msg == Section.Message.EXCEPTION) {
                sectionError = true;
            } else  if (msg == Section.Message.END_UPDATE) {
                // An update that ended after an exception leaves the current items in place,
                // clears the flag, and still refreshes widgets and re-arms the alarm.
                if (this.sectionError) {
                    sectionError = false;
                } else {
                    if (changedSection.hasItems()) {
                        loadItems(changedSection);
                    }
                }
                updateWidgets();
                rescheduleAlarm();
            }
        }
    }

    public static synchronized FlipboardWidgetManager getInstance() {
        if (instance == null) {
            instance = new FlipboardWidgetManager(FlipboardApplication.instance);
        }
        return instance;
    }

    /**
     * Private so getInstance stays the only way to build the manager.
     */
    private FlipboardWidgetManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
        widgetItems = new ArrayList<WidgetItem>();
        itemCounts = new SparseIntArray();
        // Restores the last saved widget count so the alarm receiver can skip a recount.
        widgetCount = prefs.getInt("widget_count", -1);
        User user = FlipboardManager.INSTANCE.getUser();
        this.section = user.coverStories;
        if (user.isLoggedIn()) {
            this.section.addObserver(this);
            if (FlipboardManager.INSTANCE.getUser().isLoggedIn()) {
                // An empty item list starts a refresh of the section instead; its END_UPDATE event
                // then reaches onEvent, which loads the items.
                this.section.getItemsObservable().subscribe(new Action1<List<FeedItem>>() {
                    @Override
                    public void call(List<FeedItem> items) {
                        if (items.isEmpty()) {
                            Section.refreshSection(section, false);
                        } else {
                            loadItems(section);
                            updateWidgets();
                        }
                    }
                });
            }
        }
        FlipboardManager.addSectionsObserver(new Observer() {
            @Override
            public final void onEvent(Object sender, Object message, Object arg) {
                // On a section reset the observer moves from the old cover-stories section to the
                // current user's one, so later events come from the right section.
                if ((FlipboardManager.SectionsAndAccountMessage) message == FlipboardManager.SectionsAndAccountMessage.RESET_SECTIONS) {
                    FlipboardWidgetManager.this.section.removeObserver(FlipboardWidgetManager.this);
                    FlipboardWidgetManager.this.section = FlipboardManager.INSTANCE.getUser().coverStories;
                    FlipboardWidgetManager.this.section.addObserver(FlipboardWidgetManager.this);
                    FlipboardWidgetManager.log.debug("switch user/section: %s", FlipboardWidgetManager.this.section);
                    FlipboardWidgetManager.this.loadItems(FlipboardWidgetManager.this.section);
                    FlipboardWidgetManager.this.rescheduleAlarm();
                }
            }
        });
        NetworkManager.instance.addObserver(new Observer() {
            @Override
            public final void onEvent(Object sender, Object message, Object arg) {
                if (((NetworkManager) sender).isConnected() && FlipboardWidgetManager.this.pendingNetworkUpdate) {
                    FlipboardWidgetManager.this.pendingNetworkUpdate = false;
                    FlipboardWidgetManager.this.updateWidgets();
                }
            }
        });
    }

    final void updateWidgetCount() {
        int cnt = 0;
        Class<? extends FlipboardWidget>[] widgetClasses;
        // Small and medium are the two widget kinds counted, the same array updateWidgets walks.
        int widgetTypeCount = (widgetClasses = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class}).length;

        for (int widgetTypeIndex = 0; widgetTypeIndex < widgetTypeCount; widgetTypeIndex++) {
            Class<? extends FlipboardWidget> cls = widgetClasses[widgetTypeIndex];
            cnt += AppWidgetManager.getInstance(this.context).getAppWidgetIds(new ComponentName(this.context, cls)).length;
        }

        this.setWidgetCount(cnt);
    }

    private void setWidgetCount(int cnt) {
        // Negative counts are clamped to zero; preferences are written only when the count
        // changes, and a zero removes the key so the next start reads -1.
        if (cnt < 0) cnt = 0;
        if (this.widgetCount != cnt) {
            log.debug("widget count=%d", cnt);
            this.widgetCount = cnt;
            if (cnt == 0) {
                this.prefs.edit().remove("widget_count").apply();
            } else {
                this.prefs.edit().putInt("widget_count", cnt).apply();
            }
        }
    }

    /** Whether any home-screen widget of the app is placed. */
    static boolean hasWidgets() {
        // A count of -1, still unknown, counts as no widgets.
        return getInstance().widgetCount > 0;
    }

    static boolean isEnabled() {
        return FlipboardManager.INSTANCE.getUser().hasValidUid();
    }

    /**
     * Sends one APPWIDGET_UPDATE broadcast per placed widget, each carrying a one-element id
     * array, so each widget provider redraws that single widget; the number sent also becomes the
     * stored widget count.
     */
    public final int updateWidgets() {
        int widgetsUpdated = 0;
        Class<? extends FlipboardWidget>[] widgetClasses;
        int widgetTypeCount = (widgetClasses = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class}).length;

        for (int widgetTypeIndex = 0; widgetTypeIndex < widgetTypeCount; ++widgetTypeIndex) {
            Class widgetClass = widgetClasses[widgetTypeIndex];
            int[] idArray = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, widgetClass));

            for (int widgetId : idArray) {
                log.debug("update widget %s, %d", widgetClass.getName(), widgetId);
                Intent intent = new Intent(context, widgetClass);
                intent.putExtra("appWidgetIds", new int[]{widgetId});
                intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
                context.sendBroadcast(intent);
                ++widgetsUpdated;
            }
        }

        this.setWidgetCount(widgetsUpdated);
        return widgetsUpdated;
    }

    /**
     * Asks the section to load its items before handing it out.
     */
    public final synchronized Section getSection() {
        if (this.section != null) {
            this.section.loadItems();
        }

        return this.section;
    }

    /**
     * Flattens groups recursively, so a group holding two items and a third single item yields
     * three items in order.
     */
    private static void collectItems(List<FeedItem> into, List<FeedItem> items) {
        Iterator itemIterator = items.iterator();

        while (itemIterator.hasNext()) {
            FeedItem item = (FeedItem) itemIterator.next();
            if (item.isGroup()) {
                collectItems(into, item.getItems());
            } else {
                into.add(item);
            }
        }
    }

    public final boolean hasItems() {
        return !this.widgetItems.isEmpty();
    }

    /**
     * Rebuilds the widget item list from scratch. With no section items the list simply stays
     * empty.
     */
    public final synchronized void loadItems(Section section) {
        this.widgetItems.clear();
        this.itemCounts.clear();
        // Taken from the remote config; the loop stops once this many valid items are collected,
        // e.g. with 10 only the first 10 passing items in feed order are kept before shuffling.
        int maxItems = FlipboardManager.INSTANCE.getConfigSetting().maxNumberWidgetItems;
        List<FeedItem> items = new ArrayList();
        List<FeedItem> rootItems = section.items;
        if (rootItems != null) {
            collectItems(items, rootItems);
            boolean bailout = false;

            int itemCount = items.size();
            for (int itemIndex = 0; itemIndex < itemCount && !bailout; ++itemIndex) {
                FeedItem feedItem = items.get(itemIndex);
                if (ItemUtil.isValidItem(feedItem)) {
                    WidgetItem widgetItem = new WidgetItem(feedItem);
                    if (isValidWidgetItem(widgetItem)) {
                        this.widgetItems.add(widgetItem);
                        // The check runs after each add, so at least one item is kept even when
                        // the limit is zero or negative.
                        bailout = this.widgetItems.size() >= maxItems;
                    }
                }
            }
            // Shuffled so widgets do not always show the feed's top items in the same order.
            Collections.shuffle(this.widgetItems);
        }
    }

    /**
     * Rejects NSFW items, items without an available image and muted items; the rest pass if the
     * main image, or for albums the first child image, is wider than 200 pixels and an image URL
     * was chosen.
     */
    private static boolean isValidWidgetItem(WidgetItem item) {
        if (item.item.getNsfw() != 0 || item.item.getAvailableImage() == null) { return false; }
        User user = FlipboardManager.INSTANCE.getUser();
        if (user != null) {
            if (user.isItemMuted(item.item)) return false;
        }
        boolean hasGoodImage = item.item.isAlbum()
            && item.item.getItems() != null
            && !item.item.getItems().isEmpty()
            && item.item.getItems().get(0).getAvailableImage() != null
            && item.item.getItems().get(0).getAvailableImage().getOriginal_width() > 200 && item.imageUrl != null;
        hasGoodImage |= item.item.getAvailableImage().getOriginal_width() > 200 && item.imageUrl != null && item.item.getNsfw() == 0;
        return hasGoodImage;
    }

    /**
     * A missing key yields -1, which turns scheduling off. A positive stored value below 3,600,000
     * is multiplied by 1000 and written back, e.g. 900 becomes 900,000.
     */
    public final long getUpdateInterval() {
        int interval = this.prefs.getInt("widget_updates", -1);
        if (interval > 0 && interval < 3600000L) {
            interval *= 1000;
            this.prefs.edit().putInt("widget_updates", interval).apply();
        }

        return interval;
    }

    /**
     * Cancels the existing alarm and, if the interval is positive, sets an inexact repeating alarm
     * starting delay milliseconds from now; ELAPSED_REALTIME alarms do not wake a sleeping device.
     */
    public final void resetAlarm(long delay) {
        log.debug("resetAlarm at %,dms, save=%s");
        Context context = this.context;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);
        alarmIntent.setAction("widget_alarm_update");
        // A fixed request code with FLAG_UPDATE_CURRENT gives the same PendingIntent each time, so
        // cancel removes the earlier alarm and only one stays armed.
        PendingIntent alarmOp = PendingIntent.getBroadcast(context, 8276, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        long interval = this.getUpdateInterval();
        alarmManager.cancel(alarmOp);
        if (interval > 0L) {
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, interval, alarmOp);
        }
    }

    public final void rescheduleAlarm() {
        // Passing the interval as the delay makes the first alarm fire one full interval from now.
        this.resetAlarm(this.getUpdateInterval());
    }

    /**
     * Handles both the repeating alarm action and device boot.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            log.debug("FlipboardWidgetManager.onReceive: %s", intent);
            FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
            String action = intent.getAction();
            long interval = manager.getUpdateInterval();
            // A count still unknown is computed here so the checks below use real numbers.
            if (manager.widgetCount == -1) {
                manager.updateWidgetCount();
            }

            // Nothing happens, and no alarm is re-armed, unless widgets are placed and an interval
            // is set.
            boolean validInterval = manager.widgetCount > 0 && interval > 0L;
            if (validInterval && !TextUtils.isEmpty(action)) {
                boolean pastUpdate = false;
                long now;
                long last;
                // After boot, elapsed time since the last alarm decides the next step. E.g.
                // interval 3,600,000 ms and last alarm 1,000,000 ms ago: no refresh, and the alarm
                // is re-armed for the remaining 2,600,000 ms. With no saved time the elapsed time
                // is 0.
                if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
                    now = System.currentTimeMillis();
                    last = now - manager.prefs.getLong("pref_key_last_widget_alarm_update", now);
                    if (last >= interval) {
                        pastUpdate = true;
                    } else {
                        interval -= last;
                    }
                }

                if (pastUpdate || "widget_alarm_update".equals(action)) {
                    // Recording the alarm time here is what the boot branch measures against.
                    manager.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply();

                    User agent = FlipboardManager.INSTANCE.getUser();
                    boolean canRefresh = false;
                    now = System.currentTimeMillis();
                    // The user's last refresh time is checked first, so a refresh within the
                    // interval by any other path skips this one.
                    if ((now - agent.lastRefreshTime) < interval) {
                        User.log.info("not performing refresh cover stories: only %,d sec since last", Long.valueOf((now - agent.lastRefreshTime)/1000));
                    } else if (!NetworkManager.instance.isConnected()) {
                        User.log.info("network not connected");
                    } else {
                        // Refresh also needs feeds not frozen and data not restricted; the last
                        // refresh time is updated only when refreshing will happen.
                        canRefresh = !flipboard.service.FlipboardManager.isFeedsFrozen() && !NetworkManager.instance.isDataRestricted();
                        if (canRefresh) {
                            agent.updateLastRefresh();
                        }
                    }

                    if (canRefresh) {
                        Flap.UpdateRequest req = FlipboardManager.INSTANCE.createUpdateRequest(FlipboardManager.INSTANCE.getUser(), false);
                        if (req.addSection(FlipboardManager.INSTANCE.getUser().coverStories, null, null)) {
                            // Subscribes for the first FETCH_ENDED event of the section under a
                            // NetworkManager request wrapper, set up before the request is
                            // submitted.
                            manager.section.itemEvents.eventsOfType(new Section.SectionItemMessage[]{Section.SectionItemMessage.FETCH_ENDED}).take(1).lift(OperatorSingle.instance()).compose(NetworkManager.instance.forRequest("Widget updateFeed")).subscribe();
                            req.submit();
                        }
                    }

                    log.debug("updating cover stories: %s", intent);
                }

                // The same value serves as the first delay and the repeat period, so after the
                // boot branch both become the shortened remainder.
                manager.resetAlarm(interval);
            }
        }
    }

    /**
     * Records a widget tap as a usage event with widget type, tap type, section and item, and
     * marks the pending navigation as coming from the widget.
     */
    public static void trackWidgetTap(Intent intent, String sectionId, String itemId, FeedItem item) {
        FlipboardManager.setPendingNavigation("widget");
        // track tap event
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap, UsageEvent.EventCategory.widget)
                .set(UsageEvent.CommonEventData.type, intent.getStringExtra(FlipboardWidget.widgetTypeExtra))
                .set(UsageEvent.CommonEventData.method, intent.getStringExtra(FlipboardWidget.tapTypeExtra))
                .set(UsageEvent.CommonEventData.section_id, sectionId)
                .set(UsageEvent.CommonEventData.item_id, itemId);
        // Partner id and source URL are added only when the tapped item is known.
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID());
            event.set(UsageEvent.CommonEventData.url, item.getSourceURL());
        }
        event.submit();
        // remove extra info
        intent.removeExtra("launch_from");
        intent.removeExtra(FlipboardWidget.widgetTypeExtra);
        intent.removeExtra(FlipboardWidget.tapTypeExtra);
        intent.removeExtra("extra_opened_from_widget");
    }

    /**
     * Opens the same "widget_state" file the instance uses, for callers that do not have the
     * singleton at hand.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
    }
}
