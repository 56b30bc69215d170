/*
 * Holds one user's local data: followed sections, linked service accounts, magazines and a synced
 * state object. It keeps that data in step with database tables through DatabaseHandler queries,
 * and with the server through Flap requests. Most edits go through syncState, which applies a
 * StateChanger under stateLock, copies the section list into pendingState and schedules a delayed
 * upload. sync and syncWithObserver pull the server copy, and syncUserState merges it back into
 * the section list. Changes are announced on eventBus, to registered observers and on
 * sectionsChanged. The constructor loads the userstate row, then accounts, then sections, because
 * section loading consults the accounts.
 */
package flipboard.service;

import android.content.ContentValues;
import android.content.SharedPreferences;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.io.SectionDataCache;
import flipboard.io.UserDataCache;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.ConfigService;
import flipboard.model.DefaultSectionInfo;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.FirstRunSection;
import flipboard.model.FlapObjectResult;
import flipboard.model.Magazine;
import flipboard.model.MagazineListResult;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.model.UserService;
import flipboard.model.UserState;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.UnreadNotificationsResponse;
import flipboard.toolbox.Format;
import flipboard.toolbox.Observable;
import flipboard.toolbox.Observer;
import flipboard.toolbox.RecycleBin;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.rx.RxBus;
import flipboard.toolbox.rx.RxBusOld;
import flipboard.toolbox.rx.SubscriberAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.FlipboardUsageManager;
import flipboard.util.Callback;
import flipboard.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;
import retrofit2.Response;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * The uid "0" marks a logged-out user everywhere in this class. Database rows are keyed by uid, so
 * setUid moves existing section rows to the new uid. The preference listener reacts only to the
 * show_status_updates key.
 */
public class User extends Observable<User, User.Message, Object> implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final Log log = Log.getLog("service");
    /**
     * Wall-clock millis of the last refreshUserInfo request. shouldRefresh measures its two-minute
     * gap from this value.
     */
    private long lastFetchTime;
    /**
     * Cached result of fetchRecommendedBoards. It is set only from a response that reports itself
     * valid, and clearRecommendedBoards drops it.
     */
    private RecommendedBoards recommendedBoards;
    /**
     * Created by createNotificationsSection in the constructor, in setUid or lazily in
     * getNotificationsSection. It is only handed out while the user is logged in and has the
     * account that hasNoFlipboardAccount checks for.
     */
    Section notificationsSection;
    public Section coverStories;
    /**
     * State last read from the userstate table, adopted from the server or edited locally. It
     * stays null until one of those happens, and getRevision then reports -1.
     */
    public UserState userState;
    /**
     * Snapshot waiting to be uploaded, guarded by stateLock. syncState and a failed push set it,
     * and the sync timer clears it just before calling pushUserState.
     */
    UserState pendingState;
    /**
     * Millis at which pendingState was queued, or 0 when nothing waits. It is persisted in whole
     * seconds as the syncNeeded column, so an unsent change survives a restart.
     */
    long pendingSyncTime;
    /**
     * The single scheduled upload task. A newer schedule cancels it, and the task only pushes
     * while it is still the one stored here.
     */
    TimerTask syncTimer;
    /**
     * Millis of the last server refresh, stored as seconds in the lastRefresh column. loadSections
     * compares it against a ten-minute threshold to decide staleness.
     */
    public long lastRefreshTime;
    /**
     * Null until the constructor's IO-thread load or fetchMagazines fills it. getMagazines and
     * getMagazine treat null as not yet loaded and start a fetch.
     */
    public List<Magazine> magazines;
    /**
     * Raised only by refreshUnreadCount, and only when the server reports a count above zero.
     */
    public int unreadCount;
    public List<Magazine> contributorMagazines;
    public boolean privateProfile;
    /**
     * True while syncUserState rebuilds the section list. The nested removeSection and
     * insertSection calls then skip queuing uploads of a half-merged list.
     */
    private boolean syncDisabled;
    public final FlipboardManager flipboardManager = FlipboardManager.instance;
    /**
     * Pool of reusable MutedAuthor probes for isAuthorOrUrlMuted, so checking each feed item
     * doesn't allocate a new object.
     */
    private RecycleBin<Class> mutedAuthorPool = new RecycleBin<>(1, 3);
    /**
     * Followed sections in position order, cover stories first. Copy-on-write lets the many
     * for-each loops here run while another thread edits. sortSections swaps in a whole new list,
     * so a caller holding the old reference sees a stale copy.
     */
    public List<Section> sections = new CopyOnWriteArrayList<>();
    /**
     * Sections made by getOrCreateSection but not followed. findLoadedSection searches them, so
     * repeated look-ups return the same object. It is a plain ArrayList, so it must not be edited
     * while it is being iterated.
     */
    public List<Section> pendingSections = new ArrayList<>(5);
    /**
     * Keyed by Account.getServiceAndUserId. updateServices compares these keys with
     * "service:userid" strings built from the server's list.
     */
    public final Map<String, Account> accounts = new ConcurrentHashMap<>(30);
    /**
     * Guards pendingState, pendingSyncTime and syncTimer. Java monitors are reentrant, so a
     * StateChanger may call syncState again while this lock is held.
     */
    final Object stateLock = new Object();
    /**
     * Count of outstanding magazine requests. fetchMagazines moves it from 0 to 2 and each reply
     * decrements it, so only one pair of fetches runs at a time.
     */
    final AtomicInteger magazineFetchCount = new AtomicInteger();
    private SharedPreferences prefs = FlipboardManager.getSharedPreferences();
    public final RxBusOld<UserEvent, Message> eventBus = new RxBusOld<>();
    public final RxBusOld<ItemActionEvent, ItemActionMessage> itemActionBus = new RxBusOld<>();
    public final RxBusOld<UserBusMessage, UserBusMessage.Type> userBus = new RxBusOld<>();
    /**
     * Observers passed to syncWithObserver. They are attached for one down sync and detached by
     * setSyncStatus once it succeeds or fails.
     */
    private final ArrayList<Observer<User, Message, Object>> syncObservers = new ArrayList<>();
    public String uid;
    /**
     * Attached to every section this user loads or inserts, and detached in removeSection. It
     * turns section events into user events.
     */
    final Observer<Section, Section.Message, Object> sectionObserver;
    /**
     * Mirror of the show_status_updates preference, which defaults to true. When it is false,
     * isItemMuted treats status items as muted.
     */
    private boolean showStatusUpdates;
    /**
     * Last status passed to setSyncStatus. SYNC_STARTED here keeps a second down sync from
     * starting.
     */
    private Message syncStatus;

    public User(String uid) {
        this.uid = uid;
        this.sectionObserver = new Observer<Section, Section.Message, Object>() {
            @Override
            public void onEvent(Section section, Section.Message message, Object arg) {
                // Dispatches on the ordinal of Section.Message. Ordinals 1 and 2 save the section
                // and then fall through into ordinal 3, which announces META_MODIFIED with the
                // section. Ordinal 4 announces SECTIONS_CHANGED on all three channels, and any
                // other ordinal is ignored.
                switch (message.ordinal()) {
                    case 1:
                    case 2:
                        User.this.saveSection(section);
                    case 3:
                        User.this.eventBus.post(new UserEvent(Message.META_MODIFIED, User.this, section));
                        User.this.notifyObservers(Message.META_MODIFIED, section);
                        break;
                    case 4:
                        User.this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, User.this, null));
                        User.this.notifyObservers(Message.SECTIONS_CHANGED, null);
                        User.this.sectionsChanged.post(User.this);
                }
            }
        };
        // Creates the userstate row first, so the read below and later updates keyed on uid have a
        // row to hit. For a logged-out user it does nothing.
        this.ensureUserStateRow();
        if (this.isLoggedIn()) {
            this.flipboardManager.runInTableAllowMain("userstate", true, new DatabaseHandler() {
                @Override
                public final void prepareQuery() {
                    this.query("SELECT * FROM userstate where uid = ?", User.this.uid);
                    if (this.cursor.moveToNext()) {
                        User.log.info("cursor count: %d", this.cursor.getCount());
                        // The state column holds the UserState encoded as JSON bytes. A null blob
                        // leaves userState null, which the check after this handler reports.
                        byte[] blob = this.getBlob("state");
                        if (blob != null) {
                            User.this.userState = JsonSerializationWrapper.fromBytes(blob, UserState.class);
                        }

                        // syncNeeded is stored in seconds, and multiplying by 1000 restores
                        // millis: 1,700 becomes 1,700,000. Any value above zero means an upload
                        // was still owed when the data was last written, so syncState(null) is
                        // asked to queue it again.
                        User.this.pendingSyncTime = 1000L * this.getInt("syncNeeded");
                        if (User.this.pendingSyncTime > 0L) {
                            User.this.syncState(null);
                        }

                        // Same seconds-to-millis conversion as syncNeeded. A value of 0 later
                        // makes loadSections mark every section stale.
                        User.this.lastRefreshTime = 1000L * this.getInt("lastRefresh");
                        User.log.info("last refresh: %s", new Date(User.this.lastRefreshTime));
                    }
                }
            });
            if (this.userState != null) {
                log.info("Revision %d", this.userState.getRevision());
                // Push defaults are ensured only when a stored state was found.
                flipboardManager.ensurePushDefaults(this);
            } else {
                log.info("No existing user state for: %s", uid);
            }
        }

        // Accounts must be loaded before loadSections runs, because loading drops private sections
        // whose service has no account, checked through hasAccountForService.
        this.flipboardManager.runInTableAllowMain("accounts", true, new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                this.query("SELECT * FROM ACCOUNTS where uid = ?", User.this.uid);

                while (this.cursor.moveToNext()) {
                    Account account = new Account(this);
                    // An account row already in the map under the same service-and-user key is
                    // replaced by the later row.
                    User.this.accounts.put(account.getServiceAndUserId(), account);
                }
            }
        });
        log.debug("Loaded %,d accounts from database", this.accounts.size());
        // Magazines load on the IO thread, so magazines and contributorMagazines can still be null
        // after the constructor returns. The MAGAZINES_CHANGED events at the end of the runnable
        // tell listeners when the lists are ready.
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                final ArrayList<Magazine> magasines = new ArrayList<>();
                final ArrayList<Magazine> contributorMagasines = new ArrayList<>();
                User.this.flipboardManager.runInTable("magazines", new DatabaseHandler() {
                    @Override
                    public final void prepareQuery() {
                        this.query("SELECT * FROM magazines WHERE uid = ?", User.this.uid);
                        while (this.cursor.moveToNext()) {
                            byte[] blob = this.getBlob("descriptor");
                            if (blob != null) {
                                Magazine magazine = JsonSerializationWrapper.fromBytes(blob, Magazine.class);
                                // The contributor column is the integer flag written by
                                // saveMagazines. Non-zero rows go to the contributor list, all
                                // others to the user's own magazines.
                                if (this.getInt("contributor") != 0) {
                                    contributorMagasines.add(magazine);
                                } else {
                                    magasines.add(magazine);
                                }
                            }
                        }
                    }
                });
                // The lists are assigned only after the whole read has finished, so readers never
                // see a half-filled list.
                User.this.magazines = magasines;
                User.this.contributorMagazines = contributorMagasines;
                User.log.debug("Loaded " + User.this.magazines.size() + " magazines and " + User.this.contributorMagazines.size() + " contributor magazines from database");
                User.this.eventBus.post(new UserEvent(Message.MAGAZINES_CHANGED, User.this, null));
                User.this.notifyObservers(Message.MAGAZINES_CHANGED, User.this.magazines);
            }
        });

        // Runs after the state and accounts above are loaded, because it uses lastRefreshTime for
        // staleness and the accounts to filter private sections.
        this.loadSections();
        SharedPreferences prefs = FlipboardManager.getSharedPreferences();
        this.showStatusUpdates = prefs.getBoolean("show_status_updates", true);
        prefs.registerOnSharedPreferenceChangeListener(this);
        // Without a stored state the status starts as SYNC_FAILED. That status doesn't block
        // syncWithObserver from starting a down sync.
        this.syncStatus = this.hasUserState() ? Message.SYNC_SUCCEEDED : Message.SYNC_FAILED;
        if (!this.hasNoFlipboardAccount()) {
            this.createNotificationsSection();
        }
        // One-time cleanup of item data stored in the sections table by older versions
        if (!prefs.getBoolean("has_cleared_old_item_storage", false)) {
            // The flag is written before the work is posted, so the cleanup is posted at most
            // once, even if the database update later fails.
            prefs.edit().putBoolean("has_cleared_old_item_storage", true).apply();
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    User.this.flipboardManager.runInTable("sections", new DatabaseHandler() {
                        @Override
                        public final void prepareQuery() {
                            ContentValues values = new ContentValues();
                            // Only the items column is cleared, and only for this uid's rows.
                            // Descriptor and position stay, so the sections still load afterwards.
                            values.put("items", (byte[]) null);
                            this.update(values, "uid = ?", new String[]{User.this.uid});
                        }
                    });
                }
            });
        }
    }

    /**
     * Never returns null: a null service name, a missing account, a missing userService or missing
     * links all yield an empty immutable list.
     */
    public final List<UserService.WebLink> getWebLinks(String serviceName) {
        List<UserService.WebLink> webLinks = Collections.emptyList();
        if (serviceName != null) {
            Account account = getAccountForService(serviceName);
            if (account != null && account.userService != null && account.userService.links != null) {
                webLinks = account.userService.links;
            }
        }
        return webLinks;
    }

    /**
     * Walks userState, then state, then data, checking each for null. Any missing level yields
     * null instead of throwing.
     */
    public final String getRateMeReply() {
        return this.userState != null && this.userState.state != null && this.userState.state.data != null ? this.userState.state.data.rateMeReply : null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Other keys are ignored. The stored default of true applies when the preference is
        // absent.
        if (key.equals("show_status_updates")) {
            this.showStatusUpdates = preferences.getBoolean("show_status_updates", true);
        }
    }

    /**
     * Gives a logged-out user its server uid. "0" is refused because it means logged out. A
     * logged-in user may only receive the uid it already has, and that call changes nothing.
     */
    public final void setUid(final String newUid) {
        if (newUid.equals("0")) {
            throw new IllegalArgumentException("cannot set a user's uid to 0");
        }
        if (this.isLoggedIn()) {
            if (!this.uid.equals(newUid)) {
                throw new IllegalArgumentException(Format.format("warning new uid doesn't match existing: %s vs %s", newUid, this.uid));
            }
        } else {
            this.uid = newUid;
            // Each section row is re-owned by its databaseId, so queries filtered on the new uid
            // still find it. A failed update is only logged and the loop goes on.
            this.flipboardManager.runInTableAllowMain("sections", true, new DatabaseHandler() {
                @Override
                public final void prepareQuery() {
                    ContentValues cv = new ContentValues();
                    cv.put("uid", newUid);
                    String[] ids = new String[1];
                    for (Section section : User.this.sections) {
                        ids[0] = String.valueOf(section.databaseId);
                        if (this.update(cv, "id = ?", ids)) {
                            User.log.info("update user for section %s", section.getDisplayTitle());
                        } else {
                            User.log.error("failed to update section uid: %s", newUid);
                        }
                    }
                }
            });
            // Order matters here. The manager learns the uid, the userstate row is created,
            // saveUserState writes the state into that row, and only then are notifications set
            // up. refreshUnreadCount needs getNotificationsSection, which requires a logged-in
            // user.
            this.flipboardManager.onUidAssigned(this);
            this.ensureUserStateRow();
            this.saveUserState();
            this.createNotificationsSection();
            this.refreshUnreadCount();
        }
    }

    private void createNotificationsSection() {
        this.notificationsSection = new Section("auth/flipboard/curator%2Fnotifications", null, null, "flipboard", null, false);
        this.notificationsSection.loaded = true;
    }

    /**
     * Matches on service name only; the user-id part of an account key isn't considered.
     */
    public final boolean hasNoFlipboardAccount() {
        return this.getAccountForService("flipboard") == null;
    }

    public final boolean isLoggedIn() {
        // A uid of "0" means logged out. A null uid would throw here, whereas hasValidUid
        // tolerates it.
        return !this.uid.equals("0");
    }

    public final Section getNotificationsSection() {
        // Returns null for logged-out users and for users without the account. Otherwise the
        // section is created on first request if it doesn't exist yet, so it appears after a login
        // without a restart.
        if (this.isLoggedIn() && !this.hasNoFlipboardAccount()) {
            if (this.notificationsSection == null) {
                this.createNotificationsSection();
            }
            return this.notificationsSection;
        } else {
            return null;
        }
    }

    public final void refreshUnreadCount() {
        if (this.getNotificationsSection() != null) {
            // Asks the server for unread counts on the IO scheduler. Nothing is requested when
            // getNotificationsSection returns null.
            FlapClient.getNetwork().getUnreadCount("flipboard").subscribeOn(Schedulers.io()).doOnNext(new Action1() {
                @Override
                public void call(Object response) {
                    // The response holds counts per section; this one is looked up by the
                    // notifications section's remote id.
                    int unreadCount = ((UnreadNotificationsResponse) response).getUnreadCount(User.this.notificationsSection.tocSection.getRemoteid());
                    // A count of zero or less leaves unreadCount unchanged and sends no event, so
                    // a previous positive count stays.
                    if (unreadCount > 0) {
                        User.this.unreadCount = unreadCount;
                        User.this.eventBus.post(new UserEvent(Message.UNREAD_NOTIFICATIONS_UPDATED, User.this, null));
                        User.this.notifyObservers(Message.UNREAD_NOTIFICATIONS_UPDATED, null);
                    }
                }
            }).doOnError(new Action1() {
                @Override
                public void call(Object throwable) {
                    Throwable error = (Throwable) throwable;
                    // On error the message is only logged and unreadCount keeps its old value.
                    Log.main.info("Error updating notification count: %s", error.getMessage());
                }
            }).subscribe(new ObserverAdapter());
        }
    }

    public final boolean hasUserState() {
        return this.userState != null;
    }

    public final Account getAccountForService(String serviceName) {
        // Linear scan that returns the first account whose service name matches. If several
        // accounts share a service, which one comes first depends on the map's iteration order,
        // which ConcurrentHashMap doesn't fix.
        Iterator<Account> accountIter = this.accounts.values().iterator();
        while (accountIter.hasNext()) {
            Account account = accountIter.next();
            String service = account.getService();
            if (service != null && service.equals(serviceName)) {
                return account;
            }
        }
        return null;
    }

    public final boolean hasAccountForService(String serviceName) {
        return this.getAccountForService(serviceName) != null;
    }

    public final void updateServices(List<UserService> services, List<UserService> readLaterServices) {
        // Builds the set of "service:userid" keys the server lists; a null list counts as empty.
        // For example, stored a:1 and b:2 against a server list holding only a:1 removes b:2 and
        // re-saves a:1. Two null lists remove every account.
        Set<String> networkKeys = new HashSet<>(30);
        if (services != null) {
            for (UserService service : services) {
                networkKeys.add(service.service + ":" + service.userid);
            }
        }

        if (readLaterServices != null) {
            for (UserService service : readLaterServices) {
                networkKeys.add(service.service + ":" + service.userid);
            }
        }

        // Accounts to drop are collected first and then removed by removeAccounts in one database
        // handler.
        List<Account> removedAccounts = new ArrayList<>(this.accounts.size());
        for (Map.Entry<String, Account> entry : this.accounts.entrySet()) {
            if (!networkKeys.contains(entry.getKey())) {
                removedAccounts.add(entry.getValue());
            }
        }
        this.removeAccounts(removedAccounts);

        if (services != null) {
            // Every listed service is saved. saveAccount skips the write when the stored account
            // is equal and its meta is unmodified.
            for (UserService service : services) {
                this.saveAccount(new Account(service));
            }
        }

        if (readLaterServices != null) {
            for (UserService service : readLaterServices) {
                this.saveAccount(new Account(service, true));
            }
        }
    }

    public final Section findSection(String remoteId) {
        // Tries the exact remote id among loaded sections first, then the id with the "auth/"
        // prefix toggled. For example, "auth/foo" is retried as "foo" and "foo" as "auth/foo".
        // substring(5) strips exactly the five characters of "auth/".
        if (remoteId != null) {
            String altRemoteId = null;
            Section section = this.findLoadedSection(remoteId);
            if (section == null) {
                if (remoteId.startsWith("auth/")) {
                    altRemoteId = remoteId.substring(5);
                } else {
                    altRemoteId = "auth/" + remoteId;
                }

                section = this.findLoadedSection(altRemoteId);
            }

            if (section == null) {
                // Reached only after both loaded look-ups failed, and by then altRemoteId has been
                // set, so the cache is queried with the toggled id.
                section = UserDataCache.findSectionById(altRemoteId == null ? remoteId : altRemoteId);
            }

            return section;
        } else {
            return null;
        }
    }

    private Section findLoadedSection(String remoteId) {
        // Searches the notifications section first, then pending sections, then followed sections,
        // comparing remote ids exactly. The first hit wins.
        if (remoteId != null) {
            Section notifications = this.getNotificationsSection();
            if (notifications != null && remoteId.equals(notifications.tocSection.getRemoteid())) {
                return notifications;
            }

            for (Section section : this.pendingSections) {
                if (remoteId.equals(section.tocSection.getRemoteid())) {
                    return section;
                }
            }

            for (Section section : this.sections) {
                if (remoteId.equals(section.tocSection.getRemoteid())) {
                    return section;
                }
            }
        }

        return null;
    }

    public final Section getOrCreateSection(String remoteId, String sectionId, String title, String service, String imageURL) {
        // A newly created section goes only into pendingSections and is not followed. addSection
        // must be called to follow it. Repeat calls find it through findLoadedSection and return
        // the same object.
        Section section = this.findSection(remoteId);
        if (section == null) {
            section = new Section(remoteId, sectionId, title, service, imageURL, false);
            this.addPendingSection(section);
        }

        return section;
    }

    public final Section getOrCreateSection(FeedSectionLink fsl) {
        // Same as the string overload, but the new section is built from the link itself.
        Section section = this.findSection(fsl.remoteid);
        if (section == null) {
            section = new Section(fsl);
            this.addPendingSection(section);
        }

        return section;
    }

    public final void saveAccount(final Account account) {
        // Inserts a new account or updates the stored row for an existing one, keyed by service
        // and user id in the accounts map.
        this.flipboardManager.runInTableAllowMain("accounts", true, new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                ContentValues cv = new ContentValues();
                // Looked up by service and user id, so the same service with a different user id
                // counts as a new account.
                Account existing = User.this.accounts.get(account.getServiceAndUserId());
                cv.put("uid", User.this.uid);
                cv.put("descriptor", JsonSerializationWrapper.toJsonBytes(account.userService));
                // The per-field columns are cleared. The account's data is carried by the
                // descriptor JSON of userService and by the metaData blob.
                cv.put("service", (byte[]) null);
                cv.put("serviceId", (byte[]) null);
                cv.put("name", (byte[]) null);
                cv.put("screenName", (byte[]) null);
                cv.put("email", (byte[]) null);
                cv.put("image", (byte[]) null);
                cv.put("profile", (byte[]) null);
                cv.put("metaData", JsonSerializationWrapper.toJsonBytes(account.meta));
                // An update keeps the stored row id and meta. Nothing is written when that meta is
                // unmodified and the two accounts are equal.
                if (existing != null) {
                    account.databaseId = existing.databaseId;
                    account.meta = existing.meta;
                    if (!account.meta.modified && existing.equals(account)) {
                        return;
                    }
                    this.update(cv, "id = ?", new String[]{String.valueOf(existing.databaseId)});
                    User.log.info("Updated account: %s:%s", account.getService(), existing.databaseId);
                    User.this.accounts.put(account.getServiceAndUserId(), account);
                } else {
                    // insert returns the new row id. A negative id skips the log, but the account
                    // is still kept in memory and announced.
                    account.databaseId = this.insert(cv);
                    if (account.databaseId >= 0) {
                        User.log.debug("added account: %s", account);
                    }

                    User.this.accounts.put(account.getServiceAndUserId(), account);
                    User.this.eventBus.post(new UserEvent(Message.ACCOUNT_ADDED, User.this, null));
                    User.this.notifyObservers(Message.ACCOUNT_ADDED, account);
                    // A new account marks that service's private sections stale so they are
                    // fetched again.
                    User.this.updateSectionsForAccount(account);
                }

                // Reached on both the update and the insert path, but not after the early return
                // for an unchanged account.
                account.meta.modified = false;
            }
        });
    }

    public final void removeAccounts(final List<Account> accountList) {
        // For each account, deletes its row by databaseId, drops its map entry and announces
        // ACCOUNT_REMOVED once. Sections tied to the service are left to removePrivateSections.
        this.flipboardManager.runInTableAllowMain("accounts", true, new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                String[] values = new String[1];
                for (Account account : accountList) {
                    values[0] = String.valueOf(account.databaseId);
                    User.log.info("removing account: %s", account);
                    this.deleteSingleRow("id = ?", values);
                    User.this.accounts.remove(account.getServiceAndUserId());
                    User.this.eventBus.post(new UserEvent(Message.ACCOUNT_REMOVED, User.this, null));
                    User.this.notifyObservers(Message.ACCOUNT_REMOVED, account);
                }
            }
        });
    }

    private void forEachPrivateSection(String serviceName, Callback<Section> callback) {
        // Visits followed sections first, then pending ones. A section is visited when it is
        // private and its content service name equals serviceName.
        for (Section section : this.sections) {
            if (section.tocSection.get_private() && serviceName.equals(section.getContentServiceName())) {
                callback.onResult(section);
            }
        }

        for (Section section : this.pendingSections) {
            if (section.tocSection.get_private() && serviceName.equals(section.getContentServiceName())) {
                callback.onResult(section);
            }
        }
    }

    public final void removePrivateSections(final String serviceName) {
        // Removes every private section of a service, split into pending and followed ones.
        final List<Section> nukedSections = new ArrayList<>();
        final List<Section> pending = new ArrayList<>();
        this.forEachPrivateSection(serviceName, new Callback() {
            @Override
            public final void onResult(Object result) {
                Section section = (Section) result;
                if (User.this.pendingSections.contains(section)) {
                    pending.add(section);
                } else {
                    nukedSections.add(section);
                }
            }
        });

        // Removal waits until the scan has finished, because removing from the ArrayList during
        // its for-each would throw ConcurrentModificationException. Pending sections were never
        // stored, so dropping them from the list is enough.
        for (Section section : pending) {
            this.pendingSections.remove(section);
        }

        // Followed sections go through removeSection, which deletes the row, clears cached data
        // and queues a sync.
        for (Section section : nukedSections) {
            this.removeSection(section);
        }
    }

    public final boolean syncState(StateChanger stateChanger) {
        // Returns false when logged out or when one or no section is loaded. When syncs are
        // disabled or the changer reports no change, it returns the changer's result. Otherwise an
        // upload is queued and it returns true.
        synchronized (this.stateLock) {
            // The changer runs before any other check, so a logged-out user's local edit still
            // takes effect; only the upload is skipped.
            boolean success = stateChanger == null || stateChanger.apply();

            if (!this.isLoggedIn()) {
                return false;
            }
            if (this.syncDisabled || !success) {
                return success;
            }
            // With only cover stories or nothing loaded, the uploaded list would be empty, because
            // cover stories is left out below, so the upload is refused.
            if (this.sections.size() <= 1) {
                log.warn("not sync'ng after state change: there's only %d sections on client!", this.sections.size());
                return false;
            }
            // Copies the current state and appends every section except cover stories, which never
            // goes into the uploaded list.
            this.pendingState = new UserState(this.userState);
            this.pendingSyncTime = System.currentTimeMillis();
            for (Section section : this.sections) {
                if (section != this.coverStories) {
                    this.pendingState.addSection(section.tocSection);
                }
            }

            // While offline nothing is scheduled. The pending state then waits for scheduleSync or
            // the next change.
            if (NetworkManager.instance.isConnected()) {
                this.scheduleSyncAfter(5000L);
            }
        }
        // Written outside the lock, in seconds: 1,234,567 ms stores 1,234, so a restart sees that
        // an upload is owed.
        this.flipboardManager.runInTableAllowMain("userstate", true, new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                ContentValues cv = new ContentValues();
                cv.put("syncNeeded", Long.valueOf(User.this.pendingSyncTime / 1000L));
                this.update(cv, "uid = ?", new String[]{User.this.uid});
            }
        });
        return true;
    }

    public final void scheduleSync() {
        // Uploads after 100 ms, but only when a pending state waits.
        if (this.pendingState != null) {
            this.scheduleSyncAfter(100L);
        }
    }

    private void scheduleSyncAfter(long delay) {
        // Cancels any earlier task before creating a new one, so several quick changes end in a
        // single upload of the newest snapshot.
        synchronized (this.stateLock) {
            if (this.syncTimer != null) {
                this.syncTimer.cancel();
            }

            if (this.pendingState != null) {
                this.syncTimer = new TimerTask() {
                    @Override
                    public void run() {
                        // If offline when the task fires, it does nothing and pendingState stays
                        // for a later schedule.
                        if (NetworkManager.instance.isConnected()) {
                            synchronized (User.this.stateLock) {
                                // A replaced task may still run if its cancel came too late.
                                // Comparing it with syncTimer turns such a run into a no-op.
                                if (this == User.this.syncTimer) {
                                    User.this.syncTimer = null;
                                    UserState state = User.this.pendingState;
                                    long timeAtSave = User.this.pendingSyncTime;
                                    // The pending fields are cleared before the push. If the push
                                    // fails, notifyFailure puts the state back.
                                    User.this.pendingState = null;
                                    User.this.pendingSyncTime = 0L;
                                    User.this.pushUserState(state);
                                }
                            }
                        }
                    }
                };
                FlipboardManager.getSharedTimer().schedule(this.syncTimer, delay);
            }
        }
    }

    final void pushUserState(final UserState state) {
        // Sends one state upload; the observer below only logs success and requeues on failure.
        Flap fl = FlipboardManager.instance.getFlapClient();
        Flap.TypedResultObserver<UserState> upSyncObserver = new Flap.TypedResultObserver<UserState>() {
            @Override
            public void notifySuccess(UserState result) {
                // The request can come back with success false; that case is routed to
                // notifyFailure.
                if (result.success) {
                    User.log.info("PutState succeeded: revision %d", result.getRevision());
                } else {
                    this.notifyFailure(String.valueOf(result.errormessage));
                }
            }

            @Override
            public void notifyFailure(String errorMessage) {
                User.log.info("PutState failure: %s", errorMessage);
                // Keep the state so a later sync can retry it
                synchronized (User.this.stateLock) {
                    // The state is restored only if no newer one was queued in the meantime, so
                    // this older snapshot never overwrites a later local edit.
                    if (User.this.pendingState == null) {
                        User.this.pendingState = state;
                        User.this.pendingSyncTime = System.currentTimeMillis();
                    }
                }
            }
        };
        fl.new UserStateRequest(this).putState(state, upSyncObserver);
    }

    public final void sync() {
        // Down sync without a one-shot observer.
        this.syncWithObserver(null);
    }

    public final void syncWithObserver(Observer<User, Message, Object> observer) {
        // Pulls the server state and merges it, announcing SYNC_STARTED and then SYNC_SUCCEEDED or
        // SYNC_FAILED.
        Flap fl = this.flipboardManager.getFlapClient();
        if (observer != null) {
            synchronized (this.syncObservers) {
                this.syncObservers.add(observer);
                // The observer is also recorded in syncObservers, so setSyncStatus can detach it
                // once this sync ends.
                this.addObserver(observer);
            }
        }

        // Local changes are still waiting to upload, and pulling the server copy now could replace
        // them, so the sync is reported as failed instead.
        if (this.pendingState != null) {
            this.setSyncStatus(Message.SYNC_FAILED);
        } else if (!this.isLoggedIn()) {
            this.setSyncStatus(Message.SYNC_FAILED);
        } else if (this.syncStatus == Message.SYNC_STARTED) {
            // A down sync is already running and nothing new starts. An observer added above still
            // receives that sync's outcome.
            Log.main.debug("Not doing a down sync: one is already running");
        } else {
            this.setSyncStatus(Message.SYNC_STARTED);
            // The local revision is sent with the request, or -1 when there is no state.
            int revision = this.userState == null ? -1 : this.userState.getRevision();
            Flap.TypedResultObserver downSyncObserver = new Flap.TypedResultObserver() {
                @Override
                public final void notifySuccess(Object state) {
                    UserState newUserState = (UserState) state;
                    if (newUserState.success) {
                        // An empty server state while a local one exists means the server lacks
                        // this user's data, so the local state is queued for upload.
                        if (newUserState.empty()) {
                            if (User.this.userState != null) {
                                User.this.syncState(null);
                            }
                        } else if (newUserState.getRevision() < User.this.getRevision()) {
                            // When the server is older than the local copy, the local one wins and
                            // is uploaded again. Equal or newer revisions go to syncUserState:
                            // with local revision 7, a server revision 9 is merged, while a server
                            // revision 5 is overwritten by the upload.
                            User.this.syncState(null);
                        } else {
                            User.this.syncUserState(newUserState);
                        }

                        // SYNC_SUCCEEDED is reported after any of the three outcomes above.
                        User.this.setSyncStatus(Message.SYNC_SUCCEEDED);
                    } else {
                        this.notifyFailure(String.valueOf(newUserState.errormessage));
                    }
                }

                @Override
                public final void notifyFailure(String errorMessage) {
                    User.log.info("GetState failure: %s", errorMessage);
                    User.this.setSyncStatus(Message.SYNC_FAILED);
                }
            };
            fl.new UserStateRequest(this).getState(revision, downSyncObserver);
        }
    }

    public final void uploadStateIfNeeded() {
        // On the IO thread, pushes a waiting state right away. With nothing waiting, and if this
        // object is no longer the manager's current user, its stored data is removed.
        FlipboardManager.postOnIoRunnable(new Runnable() {
            @Override
            public void run() {
                if (User.this.pendingState != null) {
                    User.this.pushUserState(User.this.pendingState);
                } else if (!User.this.uid.equals(User.this.flipboardManager.getUser().uid)) {
                    User.this.flipboardManager.removeUserData(User.this);
                }
            }
        });
    }

    public final void refreshFromServer(boolean blockingRefresh) {
        // Does nothing while offline or while feeds are frozen.
        if (!NetworkManager.instance.isConnected()) {
            log.info("network not connected");
        } else if (!FlipboardManager.isFeedsFrozen()) {
            // Marks every section stale, records the refresh time, then asks the manager to update
            // the sections that need it.
            for (Section section : this.sections) {
                section.stale = true;
            }

            this.updateLastRefresh();
            FlipboardManager.notifySomeSectionsNeedUpdating(blockingRefresh);
        }
    }

    public final void updateLastRefresh() {
        // The field keeps millis while the column stores seconds, matching how the constructor
        // reads it back.
        this.lastRefreshTime = System.currentTimeMillis();
        this.flipboardManager.runInTableAllowMain("userstate", true, new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                ContentValues cv = new ContentValues();
                cv.put("lastRefresh", Long.valueOf(User.this.lastRefreshTime / 1000L));
                this.update(cv, "uid = ?", new String[]{User.this.uid});
            }
        });
    }

    public final boolean shouldRefresh(long foregroundDelta) {
        // Requires a state, no data restriction, and at least two minutes (120,000 ms) since the
        // last fetch. For example, lastFetchTime 1,000,000 with foregroundDelta 1,100,000 is only
        // 100,000 apart, so the result is false.
        return this.hasUserState() && !NetworkManager.instance.isDataRestricted() && foregroundDelta - this.lastFetchTime >= 120000L;
    }

    public final void refreshUserInfo(final Flap.TypedResultObserver cb) {
        // While a local state waits to upload, nothing is fetched, so syncUserState can't replace
        // the unsent changes. The callback still receives success.
        if (this.pendingState != null) {
            if (cb != null) {
                cb.notifySuccess(null);
            }
        } else {
            this.lastFetchTime = System.currentTimeMillis();
            FlapClient.getNetwork().userInfo(this.getRevision()).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter() {
                @Override
                public void onNext(Object userInfoObj) {
                    UserInfo userInfo = ((UserInfo) userInfoObj).get();
                    // An empty response changes nothing but is still reported as success.
                    if (!userInfo.empty()) {
                        User.this.privateProfile = userInfo.privateProfile;
                        // Services, magazines and the state are all taken from the same response.
                        // setMagazines replaces the list only when the response's list isn't null.
                        User.this.updateServices(userInfo.myServices, userInfo.myReadLaterServices);
                        User.this.setMagazines(userInfo.magazines);
                        User.this.syncUserState(new UserState(userInfo));
                        // Statistics are saved only when they differ from the stored ones.
                        if (userInfo.userState != null && !userInfo.userState.equals(User.this.userState.statistics)) {
                            User.this.userState.statistics = userInfo.userState;
                            User.this.saveUserState();
                        }
                    }

                    if (cb != null) {
                        cb.notifySuccess(null);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    Log.main.debug("failure: %s", e.getMessage());
                    // Errors are also reported as success with null, so callers only learn that
                    // the attempt finished.
                    if (cb != null) {
                        cb.notifySuccess(null);
                    }
                }
            });
        }
    }

    final void setSyncStatus(Message msg) {
        // Observers hear every status. On SYNC_FAILED or SYNC_SUCCEEDED the one-shot sync
        // observers are detached and forgotten, so each sees only one sync's outcome.
        this.syncStatus = msg;
        this.notifyObservers(msg, null);
        if (msg == Message.SYNC_FAILED || msg == Message.SYNC_SUCCEEDED) {
            synchronized (this.syncObservers) {
                for (Observer<User, Message, Object> observer : this.syncObservers) {
                    this.removeObserver(observer);
                }

                this.syncObservers.clear();
            }
        }
    }

    private void ensureUserStateRow() {
        // Inserts a row holding just the uid when none exists yet. Logged-out users get no row.
        if (this.isLoggedIn()) {
            this.flipboardManager.runInTableAllowMain("userstate", true, new DatabaseHandler() {
                @Override
                public final void prepareQuery() {
                    this.query("select uid from userstate where uid = ?", User.this.uid);
                    if (!this.cursor.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        cv.put("uid", User.this.uid);
                        this.insert(cv);
                        User.log.info("created userstate for uid=%s", User.this.uid);
                    }
                }
            });
        }
    }

    final void saveUserState() {
        // Tries an update first, and when no row matched the uid, inserts the values with the uid
        // added. pendingSyncTime is stored alongside in seconds.
        if (this.isLoggedIn()) {
            this.flipboardManager.runInTableAllowMain("userstate", true, new DatabaseHandler() {
                @Override
                public final void prepareQuery() {
                    ContentValues cv = new ContentValues();
                    cv.put("state", JsonSerializationWrapper.toJsonBytes(User.this.userState));
                    cv.put("syncNeeded", Long.valueOf(User.this.pendingSyncTime / 1000L));
                    boolean updated = this.update(cv, "uid = ?", new String[]{User.this.uid});
                    if (updated) {
                        User.log.debug("updated user state in db");
                    } else {
                        cv.put("uid", User.this.uid);
                        this.insert(cv);
                        User.log.debug("inserted user state in db");
                    }
                }
            });
        }
    }

    final int getRevision() {
        // Returns -1 when there is no state, which is also the revision sent by a down sync.
        return this.userState == null ? -1 : this.userState.getRevision();
    }

    final void updateSectionsForAccount(Account acct) {
        // Marks sections stale and, if any changed, asks the manager once to update them.
        boolean changed = false;
        for (Section section : this.sections) {
            if (acct == null) {
                // With no account given, every section whose content service has some account is
                // marked stale.
                if (this.hasAccountForService(section.getContentServiceName())) {
                    section.stale = true;
                    changed = true;
                }
            } else if (section.tocSection.get_private() && section.getContentServiceName().equals(acct.getService())) {
                // With an account given, only private sections of that account's service are
                // marked stale.
                section.stale = true;
                changed = true;
            }
        }

        if (changed) {
            FlipboardManager.notifySomeSectionsNeedUpdating(false);
        }
    }

    final void syncUserState(UserState nn) {
        // Merges a server state into the local one, or logs an unwanted-usage event when it is
        // invalid.
        if (nn.state == null) {
            FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "invalid_state_in_syncUserState_pre");
        } else {
            int oldRevision = this.getRevision();
            // Same revision means there is nothing to merge; only sections backed by an account
            // are refreshed.
            if (nn.getRevision() == oldRevision) {
                log.info("sync not required: revision %d", oldRevision);
                this.updateSectionsForAccount(null);
            } else if (nn.state.unmodified && nn.getRevision() < oldRevision) {
                // The server said unmodified but sent a lower revision. Only that revision number
                // is adopted, and the sections stay as they are.
                log.info("sync weirdness: got back unmodified, with different revision: old %d, new %d", oldRevision, nn.getRevision());
                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "syncUserState_unmodified_but_different_revision");
                this.userState.state.revision = nn.state.revision;
            } else if (nn.state.data != null && nn.state.data.tocSections != null && !nn.state.data.tocSections.isEmpty()) {
                // A state is adopted only when it has a non-empty section list. It replaces the
                // local one and nothing is owed any more, so pendingSyncTime drops to 0 before
                // saving.
                this.userState = nn;
                this.pendingSyncTime = 0L;
                this.saveUserState();
                Set<String> newSectionIds = new HashSet<>();
                for (TocSection section : nn.state.data.tocSections) {
                    newSectionIds.add(section.getRemoteid());
                }

                log.info("sync: server sections: %s", newSectionIds);
                if (newSectionIds.size() == 0) {
                    log.warn("refusing to nuke all my sections on a user sync: %s", nn);
                } else {
                    // syncDisabled makes the nested removeSection and insertSection calls skip
                    // their uploads. The finally block resets it even if the merge throws.
                    this.syncDisabled = true;
                    FlipboardManager flipboardManager = FlipboardManager.instance;

                    try {
                        // Walks from the end so removing an index doesn't shift sections not yet
                        // visited. Library sections and sections the server still lists are kept.
                        for (int maybeDeleted = this.sections.size() - 1; maybeDeleted >= 0; --maybeDeleted) {
                            Section section = this.sections.get(maybeDeleted);
                            if (section.tocSection.isLibrarySection() || newSectionIds.contains(section.tocSection.getRemoteid()) || newSectionIds.contains(section.tocSection.getRemoteid())) {
                                log.info("keep section %s", section);
                            } else {
                                this.removeSection(section, false, false, null);
                            }
                        }

                        boolean sectionsAdded = false;
                        boolean positionsChanged = false;
                        Iterator<TocSection> sIter = nn.state.data.tocSections.iterator();

                        // Positions start at 1, because 0 belongs to cover stories. For example, a
                        // server list [A, B] with B already local at position 1 gives new A
                        // position 1, marked stale, and B position 2, saved because it moved.
                        for (int position = 1; sIter.hasNext(); ++position) {
                            TocSection ts = sIter.next();
                            Section section = new Section(ts);
                            // insertSection returns the existing section when one matches, so
                            // comparing identity with the new object tells whether it was really
                            // added. Reordering and announcing are left to the code below.
                            Section s2 = this.insertSection(section, -1, false, false, false, null);
                            boolean neededAdd = s2 == section;
                            sectionsAdded |= neededAdd;
                            if (s2.position != position) {
                                s2.position = position;
                                this.saveSection(s2);
                                positionsChanged = true;
                            }

                            if (neededAdd) {
                                s2.stale = true;
                            }
                        }

                        // A position change re-sorts the list before announcing SECTIONS_CHANGED.
                        // Additions alone announce without sorting.
                        if (positionsChanged) {
                            this.sortSections();
                            this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, this, null));
                            this.notifyObservers(Message.SECTIONS_CHANGED, this);
                            this.sectionsChanged.post(this);
                        } else if (sectionsAdded) {
                            this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, this, null));
                            this.notifyObservers(Message.SECTIONS_CHANGED, null);
                            this.sectionsChanged.post(this);
                        }

                        // New sections are fetched, and incomplete ones filled in, only when
                        // something was added.
                        if (sectionsAdded) {
                            FlipboardManager.notifySomeSectionsNeedUpdating(false);
                            FlipboardManager.updateIncompleteSections(this.sections);
                        }

                        flipboardManager.ensurePushDefaults(this);
                    } finally {
                        this.syncDisabled = false;
                    }
                }
            } else {
                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "invalid_state_in_syncUserState_post");
            }
        }
    }

    private void loadSections() {
        // Private sections whose service lacks an account are collected here and deleted after the
        // read.
        final List<Section> sectionsToRemove = new ArrayList<>();
        FlipboardManager fm = FlipboardManager.instance;
        // Sections count as stale when the last refresh is at least ten minutes (600,000 ms) old.
        // With lastRefreshTime 0 this is always the case.
        final boolean markStale = System.currentTimeMillis() - this.lastRefreshTime >= 600000L;
        fm.runInTableAllowMain("sections", true, new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                this.query("SELECT descriptor,sectionId,title,service,image,tocItem,id,pos,remoteId,private,unreadRemoteId,metaData FROM sections WHERE uid = ?", User.this.uid);

                while (this.cursor.moveToNext()) {
                    final Section section = Section.fromDatabase(this);
                    if (section != null) {
                        if (section.isCoverStories()) {
                            // Only the first cover stories row is used. Later cover stories rows
                            // are skipped entirely and are not even observed.
                            if (User.this.coverStories != null) {
                                continue;
                            }

                            User.this.coverStories = section;
                        } else if (section.tocSection.get_private() && !User.this.hasAccountForService(section.getContentServiceName())) {
                            // A private section whose service has no account is set aside for
                            // deletion and not loaded.
                            sectionsToRemove.add(section);
                            continue;
                        }

                        // Library sections are deleted from the table and not listed, but they
                        // still get the stale flag and the observer below.
                        if (section.tocSection.isLibrarySection()) {
                            FlipboardManager.instance.runInTableAllowMain("sections", true, new DatabaseHandler() {
                                @Override
                                public final void prepareQuery() {
                                    this.deleteSingleRow("id = ?", new String[]{String.valueOf(section.databaseId)});
                                }
                            });
                        } else {
                            User.this.sections.add(section);
                        }

                        section.stale = markStale;
                        section.addObserver(User.this.sectionObserver);
                    }
                }
            }
        });
        log.debug("Loaded %d sections from database: coverStories = %s", this.sections.size(), this.coverStories);
        if (this.coverStories == null) {
            // No cover stories row was stored, so one is created now and inserted through
            // addSection on the IO thread. It starts stale so it will be fetched.
            this.coverStories = new Section("auth/flipboard/coverstories", null, "Cover Stories", "flipboard", "", false);
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    User.this.addSection(User.this.coverStories, false, true, null);
                }
            });
            this.coverStories.stale = true;
        }

        this.sortSections();
        // After sorting, cover stories is forced to index 0 and positions are renumbered 0, 1, 2
        // and so on. For example, [A(1), C(2), B(3)] with C as cover stories becomes [C, A, B]
        // with positions 0, 1, 2.
        if (this.coverStories.position != 0) {
            this.sections.remove(this.coverStories);
            this.sections.add(0, this.coverStories);
            int pos = 0;

            for (Iterator<Section> sIter = this.sections.iterator(); sIter.hasNext(); ++pos) {
                Section section = sIter.next();
                section.position = pos;
            }
        }

        if (sectionsToRemove.size() > 0) {
            fm.runInTableAllowMain("sections", true, new DatabaseHandler() {
                @Override
                public final void prepareQuery() {
                    for (Section section : sectionsToRemove) {
                        this.deleteSingleRow("id = ?", new String[]{String.valueOf(section.databaseId)});
                    }
                }
            });
            // Deleting the dropped private sections changed the list, so an upload is requested.
            this.syncState(null);
        }

        // Listeners hear SECTIONS_CHANGED once the whole load has ended, even when no rows were
        // found.
        this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, this, null));
        this.notifyObservers(Message.SECTIONS_CHANGED, this);
        this.sectionsChanged.post(this);
    }

    public final void fetchFirstLaunchSections() {
        // Fetches the default section list on the IO scheduler, parses it and adds the sections on
        // the main thread.
        rx.Observable obs1 = FlapClient.fetchRemoteFlapFile("firstLaunchFeedDirect.json", null, null).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1() {
            @Override
            public void call(Object o) {
                Response httpResponse = (Response) o;
                // Any status other than 200 is turned into an error, so onError runs and no
                // section is added.
                if (httpResponse.code() != 200) {
                    throw new RuntimeException("Unexpected response from flap: " + httpResponse.message());
                }
            }
        }).map(new Func1<Response<ResponseBody>, Map>() {
            @Override
            public Map call(Response<ResponseBody> response) {
                try {
                    // The body is parsed into a map from locale codes to lists of section entries.
                    return JsonSerializationWrapper.fromBytes(response.body().bytes(), Map.class);
                } catch (IOException e) {
                    throw new RuntimeException("Parsing error", e);
                }
            }
        });
        SubscriberAdapter subscriber1 = new SubscriberAdapter() {
            @Override
            public void onNext(Object o) {
                Map result = (Map) o;
                // Looks up the full locale code first, then the language alone, then "en". For
                // example, fr_CA falls back to fr when fr_CA is absent.
                String defaultLocaleCode = Locale.getDefault().toString();
                String defaultLanguageCode = Locale.getDefault().getLanguage();
                if (!result.containsKey(defaultLocaleCode)) {
                    if (result.containsKey(defaultLanguageCode)) {
                        defaultLocaleCode = defaultLanguageCode;
                    } else {
                        defaultLocaleCode = "en";
                    }
                }

                ArrayList list = (ArrayList) result.get(defaultLocaleCode);

                for (int i = 0; i < list.size(); ++i) {
                    // Each raw map entry is encoded back to JSON and decoded as DefaultSectionInfo
                    // to get typed fields.
                    DefaultSectionInfo fdsi = JsonSerializationWrapper.fromBytes(JsonSerializationWrapper.toJsonBytes(list.get(i)), DefaultSectionInfo.class);
                    Section section1 = new Section(fdsi.remoteid, null, fdsi.title, "flipboard", fdsi.imageURL, false);
                    // Only the last entry passes true as notifyChanged. Earlier ones are added
                    // without triggering updateIncompleteSections or the announcement that follows
                    // a reorder with nothing moved.
                    boolean save = i == list.size() - 1;
                    User.this.addSection(section1, true, save, "default_toc");
                }
            }

            @Override
            public void onError(Throwable e) {
                // Any failure, including a non-200 reply, only submits an unwanted-usage event; no
                // default sections are added.
                FlipboardUsageManager.submitEvent(UsageEvent.EventAction.unwanted, "bundled_homefeed_onboarding_default_sections_not_added");
            }
        };
        obs1.subscribe(subscriber1);
    }

    final void sortSections() {
        // Sorts a copy by position and replaces the list with a new CopyOnWriteArrayList. With
        // zero or one section nothing changes. Arrays.sort on objects is stable, so sections with
        // equal positions keep their current order.
        if (this.sections.size() > 1) {
            Section[] sorted = new Section[this.sections.size()];
            this.sections.toArray(sorted);
            Arrays.sort(sorted, new Comparator() {
                @Override
                public int compare(Object one, Object two) {
                    Section o1 = (Section) one;
                    Section o2 = (Section) two;
                    return o1.position - o2.position;
                }
            });
            this.sections = new CopyOnWriteArrayList<>(sorted);
        }
    }

    public final Section getCoverStories() {
        return this.coverStories;
    }

    public final void addPendingSection(Section section) {
        this.pendingSections.add(section);
    }

    public final Section addSectionReplacing(Section sectionToPin, String navFrom) {
        // Replaces a followed section that isSameSection matches, putting the new one at the old
        // one's index.
        int pos = 0;
        Iterator<Section> sIter = this.sections.iterator();

        Section section = null;
        while (sIter.hasNext()) {
            Section candidate = sIter.next();
            if (candidate.isSameSection(sectionToPin)) {
                section = candidate;
                break;
            }
            // pos ends at the matched section's index, or at the list size when nothing matched.
            ++pos;
        }

        if (section != null) {
            // The old section is removed without reordering (saveChanges false) but with usage
            // logging.
            this.removeSection(section, false, true, navFrom);
        }

        // insertSection treats any index of 0 or less as append, and the result reorders the list
        // and announces it.
        return this.insertSection(sectionToPin, pos, true, true, true, navFrom);
    }

    /** Follows the section from a plain UI action: logs usage and notifies observers, without a navFrom. */
    public final Section addSection(Section sectionToPin) {
        return this.addSection(sectionToPin, true, true, null);
    }

    public final Section addSection(Section sectionToPin, boolean enableUsageLogging, boolean notifyChanged, String navFrom) {
        // Appends the section, reordering positions afterwards.
        return this.insertSection(sectionToPin, -1, true, enableUsageLogging, notifyChanged, navFrom);
    }

    public final void fetchSection(Section section, final String navFrom) {
        // Runs updateIncompleteSections for this one section on the IO scheduler instead of the
        // calling thread.
        rx.Observable.just(section).subscribeOn(Schedulers.io()).doOnNext(new Action1<Section>() {
            @Override
            public void call(Section targetSection) {
                FlipboardManager.updateIncompleteSections(Collections.singletonList(targetSection));
            }
        }).subscribe();
    }

    public final Section followAuthor(final Section section, boolean enableUsageLogging, boolean notifyChanged, final String navFrom) {
        // Marks a profile section as followed at once, tells the server, and adds the section
        // locally either way.
        if (section != null && section.isFlipboardProfile()) {
            final boolean formerValue = section.tocSection.isFollowingAuthor();
            // Without a user id no server call is made, but the section is still marked followed
            // and added.
            if (section.tocSection.getUserid() != null) {
                List userIds = Collections.singletonList(section.tocSection.getUserid());
                FlapClient.getNetwork().follow(userIds, section.getServiceName(), null).subscribeOn(Schedulers.io()).doOnNext(new Action1() {
                    @Override
                    public void call(Object response) {
                        if (!((FlapObjectResult) response).success) {
                            // An unsuccessful reply is turned into an error so that onError can
                            // undo the change.
                            throw new RuntimeException("Server says unsuccessful");
                        }
                    }
                }).subscribe(new ObserverAdapter<FlapObjectResult>() {
                    @Override
                    public void onCompleted() {
                        UsageEvent.create(UsageEvent.EventAction.follow, UsageEvent.EventCategory.social)
                                .set(UsageEvent.CommonEventData.section_id, section.tocSection.getRemoteid())
                                .set(UsageEvent.CommonEventData.partner_id, section.getMeta().getPartnerId())
                                .set(UsageEvent.CommonEventData.type, section.tocSection.getFeedType())
                                .set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
                    }

                    @Override
                    public void onError(Throwable error) {
                        // Restores the value from before this call and tells listeners again.
                        section.tocSection.setFollowingAuthor(formerValue);
                        User.this.eventBus.post(new UserEvent(Message.FOLLOWING_CHANGED, User.this, section));
                        User.this.notifyObservers(Message.FOLLOWING_CHANGED, section);
                    }
                });
            }

            // The flag is set right away while the request runs on the IO scheduler; only a
            // failure reverts it.
            section.tocSection.setFollowingAuthor(true);
            this.eventBus.post(new UserEvent(Message.FOLLOWING_CHANGED, this, section));
            this.notifyObservers(Message.FOLLOWING_CHANGED, section);
        }

        // The section is followed locally whatever the server replies.
        return this.addSection(section, enableUsageLogging, notifyChanged, navFrom);
    }

    private Section insertSection(final Section section, final int index, boolean reorder, final boolean enableUsageLogging, boolean notifyChanged, final String navFrom) {
        // Inserts a section into the followed list, stores its row, caches its items, attaches the
        // observer and announces it.
        log.debug("requesting addSection for section %s, for index %d", section.getDisplayTitle(), index);
        // A section already followed is returned unchanged and nothing else happens, so callers
        // compare the result with their argument to tell whether it was added.
        for (Section s : this.sections) {
            if (s.isSameSection(section)) {
                return s;
            }
        }

        // Placement: cover stories goes to 0, a positive index is used as given, and anything else
        // appends. For example, with three sections and index -1 the section goes to index 3 with
        // position 3.
        this.syncState(new StateChanger() {
            @Override
            public final boolean apply() {
                int loc;
                if (section == User.this.coverStories) {
                    loc = 0;
                } else if (index > 0) {
                    loc = index;
                } else {
                    loc = User.this.sections.size();
                }

                User.this.sections.add(loc, section);
                section.position = loc;
                return true;
            }
        });
        // Computed before the insert, to decide at the end whether the section's data is marked
        // modified.
        boolean hadItems = section.items != null && section.items.size() > 0;
        final Section finalSection = section;
        this.flipboardManager.runInTableAllowMain("sections", true, new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                ContentValues cv = new ContentValues();
                cv.put("uid", User.this.uid);
                cv.put("pos", Integer.valueOf(finalSection.position));
                cv.put("descriptor", JsonSerializationWrapper.toJsonBytes(finalSection.tocSection));
                // A negative row id means the insert failed; in that case no subscribe event is
                // logged.
                finalSection.databaseId = this.insert(cv);
                if (finalSection.databaseId >= 0) {
                    if (enableUsageLogging) {
                        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.subscribe, UsageEvent.EventCategory.section);
                        event.set(UsageEvent.CommonEventData.section_id, finalSection.tocSection.getRemoteid());
                        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                        event.set(UsageEvent.CommonEventData.type, finalSection.tocSection.getFeedType());
                        if (finalSection.getAdId() > 0) {
                            event.set(UsageEvent.CommonEventData.ad_id, Integer.valueOf(finalSection.getAdId()));
                        }

                        event.set(UsageEvent.CommonEventData.ad_type, finalSection.adType);
                        event.set(UsageEvent.CommonEventData.referring_section_id, finalSection.getReferringSectionId());
                        event.submit();
                    }

                    User.log.info("just inserted section %s gets ID: %d: %s", finalSection.tocSection.getRemoteid(), finalSection.databaseId, finalSection.getMeta());
                }
            }
        });
        // Items go to the disk cache whether or not the row insert worked.
        SectionDataCache.saveItemsToDisk(section);
        section.addObserver(this.sectionObserver);
        this.eventBus.post(new UserEvent(Message.SECTION_ADDED, this, section));
        this.notifyObservers(Message.SECTION_ADDED, section);
        // With reorder set, all positions are renumbered and changes announced. Without it,
        // notifyChanged alone decides the announcement.
        if (reorder) {
            this.reorderSections(this.sections, notifyChanged);
        } else if (notifyChanged) {
            this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, this, null));
            this.notifyObservers(Message.SECTIONS_CHANGED, null);
            this.sectionsChanged.post(this);
        }

        // markModified(false) is called only for a section that arrived with items.
        if (hadItems) {
            section.markModified(false);
        }

        // A fetch starts only for an announced add of a section that isn't already updating, isn't
        // cover stories and belongs to a user with a valid uid.
        if (notifyChanged && !section.updating.get() && !section.isCoverStories() && this.hasValidUid()) {
            FlipboardManager.updateIncompleteSections(Collections.singletonList(section));
        }

        return section;
    }

    public final void addFirstRunSections(ConfigFirstLaunch config, int numBuildInFeeds, String nv) {
        // Phones use TopicPickerDefaultSections when it is configured; tablets always use
        // DefaultSections.
        List<FirstRunSection> defaultSections = !FlipboardApplication.instance.isTablet() && config.TopicPickerDefaultSections != null ? config.TopicPickerDefaultSections : config.DefaultSections;

        for (FirstRunSection firstRunSection : config.SectionsToChooseFrom) {
            if (firstRunSection.preselected) {
                // The first numBuildInFeeds preselected entries are skipped. For example, 2 with
                // four preselected entries adds only the last two.
                if (numBuildInFeeds > 0) {
                    --numBuildInFeeds;
                } else {
                    Section section = new Section(firstRunSection, firstRunSection.title);
                    this.addSection(section, true, true, nv);
                    section.stale = true;
                }
            }
        }

        for (FirstRunSection firstRunSection : defaultSections) {
            // A default section is added unless its remote id names a configured service.
            if (!FlipboardManager.hasConfigService(firstRunSection.remoteid)) {
                Section section = new Section(firstRunSection, firstRunSection.title);
                this.addSection(section, true, true, nv);
                section.stale = true;
            }
        }
    }

    public final void removeAllSections() {
        // Clears all cached section data, then removes every followed section inside one syncState
        // call.
        SectionDataCache.clearAll();
        this.syncState(new StateChanger() {
            @Override
            public final boolean apply() {
                // Removes from the end so the indexes of unvisited sections stay valid.
                // removeSection refuses cover stories, so it stays. Each nested syncState
                // re-enters stateLock, which Java monitors allow.
                for (int i = User.this.sections.size() - 1; i >= 0; --i) {
                    User.this.removeSection(User.this.sections.get(i));
                }

                return true;
            }
        });
    }

    public final void saveSection(final Section section) {
        // Writes the section's meta to the disk cache and its descriptor and position to its row.
        final long startTime = System.currentTimeMillis();
        SectionDataCache.saveMetaToDisk(section);
        this.flipboardManager.runInTable("sections", new DatabaseHandler() {
            @Override
            public final void prepareQuery() {
                ContentValues values = new ContentValues();
                values.put("descriptor", JsonSerializationWrapper.toJsonBytes(section.tocSection));
                values.put("pos", Integer.valueOf(section.position));
                // The meta's modified flag is reset while the update values are being built.
                section.getMeta().setModified(false);
                // The other columns are cleared, so the descriptor JSON and pos are the only data
                // left in the row.
                values.put("items", (byte[]) null);
                values.put("sectionId", (byte[]) null);
                values.put("title", (byte[]) null);
                values.put("service", (byte[]) null);
                values.put("image", (byte[]) null);
                values.put("remoteId", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("private", (byte[]) null);
                values.put("unreadRemoteId", (byte[]) null);
                values.put("tocItem", (byte[]) null);
                values.put("metaData", (byte[]) null);
                boolean updated = this.update(values, "id = ?", new String[]{String.valueOf(section.databaseId)});
                // An update that matches no row, such as databaseId 0 after a removal, is silently
                // ignored.
                if (updated) {
                    User.log.info("Saved section %s, %s items: %,d ms", section.getDisplayTitle(), section.items == null ? "no" : Integer.valueOf(section.items.size()), Long.valueOf(System.currentTimeMillis() - startTime));
                }
            }
        });
    }

    public final boolean moveSection(final int fromIndex, final int toIndex) {
        // Index 0 is cover stories' slot and can be neither source nor target. The true result
        // only means the move was posted; bounds are checked later on the IO thread, where an
        // out-of-range move changes nothing.
        if (fromIndex != 0 && toIndex != 0) {
            FlipboardManager.postOnIoRunnable(new Runnable() {
                @Override
                public void run() {
                    User.this.syncState(new StateChanger() {
                        @Override
                        public final boolean apply() {
                            boolean moved;
                            if (fromIndex < User.this.sections.size() && toIndex < User.this.sections.size()) {
                                // Removes and then inserts at toIndex. For example, moving index 1
                                // to 3 in [C, A, B, D] gives [C, B, D, A], and positions are then
                                // renumbered.
                                Section section = User.this.sections.remove(fromIndex);
                                User.this.sections.add(toIndex, section);
                                User.this.reorderSections(User.this.sections, true);
                                moved = true;
                            } else {
                                moved = false;
                            }

                            return moved;
                        }
                    });
                }
            });
            return true;
        } else {
            return false;
        }
    }

    public final void reorderSections(final List<Section> sectionsToReorder, boolean shouldSave) {
        // An empty list does nothing at all.
        if (sectionsToReorder.size() != 0) {
            final List<Section> movedSections = new ArrayList<>();
            this.syncState(new StateChanger() {
                @Override
                public final boolean apply() {
                    boolean added = false;
                    // Numbering starts at 0 only when the first section is cover stories, and at 1
                    // otherwise, keeping 0 for it. For example, [C(0), A(3), B(1)] becomes
                    // positions 0, 1 and 2, and A and B are recorded as moved.
                    int minPosition = !sectionsToReorder.get(0).isCoverStories() ? 1 : 0;

                    for (Section section : sectionsToReorder) {
                        if (section.position != minPosition) {
                            section.position = minPosition;
                            movedSections.add(section);
                        }
                        ++minPosition;
                    }

                    if (movedSections.size() > 0) {
                        User.this.sortSections();
                        added = true;
                    }

                    return added;
                }
            });
            if (movedSections.size() > 0) {
                this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, this, null));
                this.notifyObservers(Message.SECTIONS_CHANGED, null);
                this.sectionsChanged.post(this);
                log.info("Syncing state: %d moved", movedSections.size());
                // Moved sections are saved one second later, each with its new position.
                FlipboardManager.scheduleRunnable(1000L, new Runnable() {
                    @Override
                    public void run() {
                        for (Section section : movedSections) {
                            User.this.saveSection(section);
                        }
                    }
                });
            } else if (shouldSave) {
                // Nothing moved, but shouldSave still announces SECTIONS_CHANGED.
                this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, this, null));
                this.notifyObservers(Message.SECTIONS_CHANGED, null);
                this.sectionsChanged.post(this);
            }
        }
    }

    public final boolean unfollowAuthor(final Section pinnedAuthorSection, String nv) {
        // The section is removed first, whatever the server call below does.
        boolean removed = this.removeSection(pinnedAuthorSection, true, true, nv);
        if (pinnedAuthorSection.isFlipboardProfile()) {
            // The same optimistic pattern as followAuthor, applied only to profile sections.
            final boolean formerlyFollowed = pinnedAuthorSection.isFollowing();
            List userIds = Collections.singletonList(pinnedAuthorSection.tocSection.getUserid());
            FlapClient.getNetwork().unfollow(userIds, "flipboard", null).subscribeOn(Schedulers.io()).doOnNext(new Action1() {
                @Override
                public void call(Object response) {
                    if (!((FlapObjectResult) response).success) {
                        throw new RuntimeException("Server says unsuccessful");
                    }
                }
            }).subscribe(new ObserverAdapter<FlapObjectResult>() {
                @Override
                public void onError(Throwable error) {
                    // A failed unfollow restores the old flag but doesn't follow the section
                    // again.
                    pinnedAuthorSection.tocSection.setFollowingAuthor(formerlyFollowed);
                    User.this.eventBus.post(new UserEvent(Message.FOLLOWING_CHANGED, User.this, pinnedAuthorSection));
                    User.this.notifyObservers(Message.FOLLOWING_CHANGED, pinnedAuthorSection);
                }
            });
            pinnedAuthorSection.tocSection.setFollowingAuthor(false);
            this.eventBus.post(new UserEvent(Message.FOLLOWING_CHANGED, this, pinnedAuthorSection));
            this.notifyObservers(Message.FOLLOWING_CHANGED, pinnedAuthorSection);
        }

        return removed;
    }

    public final boolean removeSection(Section section) {
        // Removes with reordering and usage logging, with no navFrom.
        return this.removeSection(section, true, true, null);
    }

    public final void updateMagazine(Magazine magazine) {
        int size = this.magazines.size();
        for (int i = 0; i < size; ++i) {
            Magazine current = this.magazines.get(i);
            // Matches by magazineTarget and replaces the magazine at the same index. With no match
            // the list is unchanged, but MAGAZINES_CHANGED is still sent.
            if (current.magazineTarget.equals(magazine.magazineTarget)) {
                this.magazines.remove(i);
                this.magazines.add(i, magazine);
                break;
            }
        }

        this.eventBus.post(new UserEvent(Message.MAGAZINES_CHANGED, this, null));
        this.notifyObservers(Message.MAGAZINES_CHANGED, null);
    }

    public final void editMagazine(Magazine magazine, Flap.TypedResultObserver<Map<String, Object>> observer) {
        // The local copy is updated before the request is sent, so listeners see the edit right
        // away.
        this.updateMagazine(magazine);
        FlipboardManager.getFlapClient().new EditMagazineRequest(this).submit(magazine.magazineTarget, magazine.magazineVisibility, magazine.title, magazine.description, magazine.magazineCategory, magazine.magazineContributorsCanInviteOthers, observer);
    }

    public final void addMagazine(Magazine magazine) {
        // A magazine added before the list has loaded is ignored; otherwise it goes to the front.
        if (this.magazines != null) {
            this.magazines.add(0, magazine);
            UserDataCache.eventBus.post(new UserDataCache.UserDataCacheEvent.MagazineAddedEvent(magazine.remoteid));
        }
    }

    public final boolean removeSection(final Section sectionToRemove, boolean saveChanges, final boolean enableUsageLogging, final String navFrom) {
        // Cover stories can never be removed, and the call returns false.
        if (sectionToRemove == this.coverStories) {
            return false;
        } else {
            boolean removed = this.syncState(new StateChanger() {
                @Override
                public final boolean apply() {
                    // Looks the section up with indexOf. A section that isn't followed reports
                    // false and nothing is deleted.
                    int i = User.this.sections.indexOf(sectionToRemove);
                    if (i < 0) {
                        User.log.error("failed to find section for deleting: %s", sectionToRemove.tocSection.getRemoteid());
                        return false;
                    } else {
                        User.this.sections.remove(i);
                        // Detaches the observer so later events from the removed section don't
                        // reach this user.
                        sectionToRemove.removeObserver(User.this.sectionObserver);
                        User.log.debug("removed section: %s", sectionToRemove);
                        if (enableUsageLogging) {
                            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.unsubscribe, UsageEvent.EventCategory.section);
                            event.set(UsageEvent.CommonEventData.section_id, sectionToRemove.tocSection.getRemoteid());
                            event.set(UsageEvent.CommonEventData.partner_id, sectionToRemove.getMeta().getPartnerId());
                            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                            event.set(UsageEvent.CommonEventData.type, sectionToRemove.tocSection.getFeedType());
                            if (sectionToRemove.getAdId() > 0) {
                                event.set(UsageEvent.CommonEventData.ad_id, Integer.valueOf(sectionToRemove.getAdId()));
                            }

                            event.set(UsageEvent.CommonEventData.ad_type, sectionToRemove.adType);
                            event.set(UsageEvent.CommonEventData.referring_section_id, sectionToRemove.getReferringSectionId());
                            event.submit();
                        }

                        return true;
                    }
                }
            });
            // Only after a successful removal: the row is deleted, cached data cleared, then
            // positions are reordered and saved, or the change is just announced.
            if (removed) {
                this.flipboardManager.runInTableAllowMain("sections", true, new DatabaseHandler() {
                    @Override
                    public final void prepareQuery() {
                        this.deleteSingleRow("id = ?", new String[]{String.valueOf(sectionToRemove.databaseId)});
                    }
                });
                SectionDataCache.clearSection(sectionToRemove);
                if (saveChanges) {
                    this.reorderSections(this.sections, true);
                } else {
                    this.eventBus.post(new UserEvent(Message.SECTIONS_CHANGED, this, null));
                    this.notifyObservers(Message.SECTIONS_CHANGED, null);
                    this.sectionsChanged.post(this);
                }

                // Recorded in preferences for hasRemovedSection.
                FlipboardManager.getSharedPreferences().edit().putBoolean("user_has_removed_section", true).apply();
                // databaseId 0 marks the section as no longer stored, so saveSection on it updates
                // no row.
                sectionToRemove.databaseId = 0;
                this.eventBus.post(new UserEvent(Message.SECTION_REMOVED, this, sectionToRemove));
                this.notifyObservers(Message.SECTION_REMOVED, sectionToRemove);
            }

            return removed;
        }
    }

    public final void muteAuthors(final List<UserState.MutedAuthor> mutedAuthors) {
        // Mutes the authors through syncState, then re-picks toc items and posts SourceMuted.
        this.syncState(new StateChanger() {
            @Override
            public final boolean apply() {
                boolean changed;
                if (User.this.userState != null) {
                    changed = User.this.userState.muteAuthors(mutedAuthors);
                } else {
                    Log.main.warn("Can't mute user, currentState is null");
                    changed = false;
                }

                return changed;
            }
        });
        // Runs even when nothing changed, so every section re-picks its toc item after each call.
        this.refreshAllSections();
        FlipboardManager.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The bus message is posted on the main thread.
                User.this.userBus.post(new SourceMuted());
            }
        });
    }

    public final void unmuteSourceDomains(final List<String> domainList) {
        this.syncState(new StateChanger() {
            @Override
            public final boolean apply() {
                // Reports a change whenever the state data exists, even if none of the given
                // domains were muted.
                boolean changed = User.this.userState != null && User.this.userState.state != null && User.this.userState.state.data != null;
                if (changed) {
                    User.this.userState.state.data.mutedSourceDomains.removeAll(domainList);
                }

                return changed;
            }
        });
    }

    public final boolean isItemMuted(FeedItem item) {
        boolean muted = true;

        // The loop follows getRefersTo links, and its condition is checked again for each referred
        // item. A status item is therefore muted as soon as status updates are hidden, even when
        // it is reached through a reference.
        while (this.showStatusUpdates || !item.isStatus()) {
            if (this.userState != null) {
                // An item counts as muted when its own author or URL is muted, or those of its
                // primary item or of its original.
                if (this.isAuthorOrUrlMuted(item)
                        || item.getPrimaryItem() != item && this.isAuthorOrUrlMuted(item.getPrimaryItem())
                        || item.findOriginal() != item && this.isAuthorOrUrlMuted(item.findOriginal())) {
                    return muted;
                }

                // Once an item has a source domain, the muted-domain list decides and no further
                // reference is followed.
                if (item.getSourceDomain() != null && this.userState.state != null && this.userState.state.data != null) {
                    return this.userState.state.data.mutedSourceDomains.contains(item.getSourceDomain());
                }

                if (item.getRefersTo() != null) {
                    item = item.getRefersTo();
                    continue;
                }
            }

            // No state, or no reason found and nothing left to follow, so the item is not muted.
            muted = false;
            break;
        }

        return muted;
    }

    private boolean isAuthorOrUrlMuted(FeedItem item) {
        // Borrows a probe from the pool, falling back to a new one when the pool is empty. The
        // caller must ensure userState isn't null.
        UserState.MutedAuthor ma = this.mutedAuthorPool.removeFromBin(UserState.MutedAuthor.class, UserState.MutedAuthor.class);
        if (ma == null) {
            ma = new UserState.MutedAuthor();
        }

        ma.authorID = item.getUserid();
        ma.authorUsername = item.getAuthorUsername();
        ma.authorDisplayName = item.getAuthorDisplayName();
        ma.serviceName = item.getService();
        // Muted when the author matches a muted author, or when the source URL is one of the
        // hidden URLs.
        boolean authorIsMuted = this.userState.isAuthorMuted(ma) || item.getSourceURL() != null && this.userState.isHiddenURL(item.getSourceURL());
        // The probe goes back to the pool before the result is returned.
        this.mutedAuthorPool.addToBin(UserState.MutedAuthor.class, ma);
        return authorIsMuted;
    }

    public final boolean isAuthorMuted(String authorID) {
        // Matches on authorID only; username and service aren't compared. A null id or missing
        // state data gives false.
        boolean authorMuted = authorID != null && this.userState != null && this.userState.state != null && this.userState.state.data != null;
        if (authorMuted) {
            Iterator<UserState.MutedAuthor> authorIter = this.userState.state.data.getMutedAuthors().iterator();

            UserState.MutedAuthor mutedAuthor;
            do {
                if (!authorIter.hasNext()) {
                    return false;
                }

                mutedAuthor = authorIter.next();
            } while (!authorID.equals(mutedAuthor.authorID));

            return true;
        } else {
            return false;
        }
    }

    public final void setRateMeReply(final String newRateMeReply) {
        this.syncState(new StateChanger() {
            @Override
            public final boolean apply() {
                UserState nn = User.this.userState;
                // The reply is set only when the state data exists; otherwise nothing changes and
                // no upload is queued.
                boolean modified = nn != null && nn.state != null && nn.state.data != null;
                if (modified) {
                    nn.state.data.rateMeReply = newRateMeReply;
                }

                return modified;
            }
        });
    }

    public final void refreshAllSections() {
        // Re-picks the toc item of every followed section, so mute changes show up.
        for (Section section : this.sections) {
            Section.pickTocItemFromList(section);
        }
    }

    public final UserState getStateSnapshot() {
        return new UserState(this.userState);
    }

    public final ConfigService getSubscriptionService() {
        // Returns the first configured service, in config list order, for which the user has an
        // account. Without a state it returns null.
        if (this.userState != null) {
            Iterator<ConfigService> csIter = FlipboardManager.getConfigServiceList().iterator();

            while (csIter.hasNext()) {
                ConfigService cs = csIter.next();
                if (this.getAccountForService(cs.id) != null) {
                    return cs;
                }
            }
        }

        return null;
    }

    public final String getSubscriptionServiceId() {
        ConfigService cs = this.getSubscriptionService();
        return cs == null ? null : cs.id;
    }

    public final List<String> getBugReportEmails() {
        return this.userState != null ? this.userState.state.data.emailAddressesForBugReporting : null;
    }

    public final String getSubscriptionStatus(String serviceId) {
        String status = null;
        ConfigService cs = FlipboardManager.getConfigService(serviceId);
        // Returns null unless the service came from the server and is a subscription service.
        // Otherwise the result is subscribed with full access, needsUpgrade with a subscription
        // but no full access, and needsSubscription with no subscription or no account.
        if (cs.fromServer && cs.isSubscriptionService) {
            Account acct = this.getAccountForService(cs.id);
            if (acct != null) {
                if (acct.hasSubscription()) {
                    if (acct.hasFullAccess()) {
                        status = "subscribed";
                    } else {
                        status = "needsUpgrade";
                    }
                } else {
                    status = "needsSubscription";
                }
            } else {
                status = "needsSubscription";
            }
        }

        return status;
    }

    public final String getAccountStatus(String serviceId) {
        Account account = this.getAccountForService(serviceId);
        // Checks are ordered: full access gives entitled, then a subscription gives subscribed,
        // then any account gives authenticated; no account gives unauthenticated.
        return account != null ? (account.hasFullAccess() ? "entitled" : (account.hasSubscription() ? "subscribed" : "authenticated")) : "unauthenticated";
    }

    public final String getSubscriptionLevel(String serviceId) {
        Account acct = this.getAccountForService(serviceId);
        // Null when there is no account for the service.
        return acct != null ? acct.userService.subscriptionLevel : null;
    }

    public final rx.Observable<RecommendedBoards> fetchRecommendedBoards() {
        // Serves the cached boards when present. Otherwise it fetches them, caching a response
        // only when isValid, so an invalid one is fetched again next time.
        return this.recommendedBoards == null ? FlapClient.getNetwork().getRecommendedBoards().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnNext(new Action1<RecommendedBoards>() {
            @Override
            public void call(RecommendedBoards recommendedBoards) {
                if (recommendedBoards.isValid()) {
                    User.this.recommendedBoards = recommendedBoards;
                }
            }
        }) : rx.Observable.just(this.recommendedBoards);
    }

    public final void clearRecommendedBoards() {
        // Drops the cache and announces RECOMMENDATIONS_CHANGED on eventBus only.
        this.recommendedBoards = null;
        this.eventBus.post(new UserEvent(Message.RECOMMENDATIONS_CHANGED, this, null));
    }

    public final List<Magazine> getMagazines() {
        List<Magazine> allMagazines = Collections.emptyList();
        // While the list is null and the uid is valid, a fetch starts and an empty list is
        // returned. When the list is null and the uid isn't valid, the else branch returns that
        // null.
        if (this.magazines == null && this.hasValidUid()) {
            this.fetchMagazines();
        } else {
            allMagazines = this.magazines;
        }

        return allMagazines;
    }

    public final List<Magazine> getContributorMagazines() {
        return this.contributorMagazines;
    }

    public final List<Magazine> getAllMagazines() {
        List<Magazine> allMagazines = new ArrayList<>();
        if (this.magazines != null) {
            allMagazines.addAll(this.magazines);
        }

        if (this.contributorMagazines != null) {
            allMagazines.addAll(this.contributorMagazines);
        }

        return allMagazines;
    }

    public final Magazine getMagazine(String target) {
        if (target == null) {
            return null;
        } else {
            // Returns null while magazines load, starting a fetch; otherwise matches on
            // magazineTarget.
            if (this.magazines != null) {
                for (Magazine mag : this.magazines) {
                    if (mag.magazineTarget.equals(target)) {
                        return mag;
                    }
                }
            } else {
                this.fetchMagazines();
            }

            return null;
        }
    }

    public final void setMagazines(List<Magazine> m) {
        // A null list is ignored and the current one kept.
        if (m != null) {
            this.magazines = m;
        }
    }

    public final void fetchMagazines() {
        log.debug("trying to fetch magazines, already fetching %s", this.magazineFetchCount);
        // compareAndSet(0, 2) lets only one caller start the pair of requests. It fails while any
        // reply is still outstanding.
        if (!this.hasNoFlipboardAccount() && this.magazineFetchCount.compareAndSet(0, 2)) {
            FlapClient.getNetwork().getUserMagazines(FlipboardManager.instance.getUser().uid).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter() {
                @Override
                public void onNext(Object miObj) {
                    MagazineListResult mi = (MagazineListResult) miObj;
                    User.this.magazines = mi.magazines;
                    if (User.this.magazines == null) {
                        User.this.magazines = new ArrayList<>();
                    }

                    User.this.saveMagazines(User.this.magazines, false);
                    // MAGAZINES_CHANGED is sent by whichever reply brings the count to 0. For
                    // example, a failure (2 to 1) followed by a success (1 to 0) still announces.
                    if (User.this.magazineFetchCount.decrementAndGet() == 0) {
                        User.this.eventBus.post(new UserEvent(Message.MAGAZINES_CHANGED, User.this, null));
                        User.this.notifyObservers(Message.MAGAZINES_CHANGED, User.this.magazines);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    User.this.magazineFetchCount.decrementAndGet();
                    User.log.debug("failure fetching magazines: %s", e);
                }
            });
            FlapClient.getNetwork().getContributorMagazines(FlipboardManager.instance.getUser().uid).subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter() {
                @Override
                public void onNext(Object miObj) {
                    MagazineListResult mi = (MagazineListResult) miObj;
                    User.this.contributorMagazines = mi.magazines;
                    if (User.this.contributorMagazines == null) {
                        // A missing contributor list becomes an immutable empty list, while a
                        // missing own list becomes a new ArrayList.
                        User.this.contributorMagazines = Collections.emptyList();
                    }

                    User.this.saveMagazines(User.this.contributorMagazines, true);
                    if (User.this.magazineFetchCount.decrementAndGet() == 0) {
                        User.this.eventBus.post(new UserEvent(Message.MAGAZINES_CHANGED, User.this, null));
                        User.this.notifyObservers(Message.MAGAZINES_CHANGED, User.this.magazines);
                    }
                }

                @Override
                public void onError(Throwable e) {
                    User.this.magazineFetchCount.decrementAndGet();
                    User.log.debug("failure fetching contributor magazines: %s", e);
                }
            });
        }
    }

    public final void saveMagazines(final List<Magazine> magazines, final boolean isContributor) {
        FlipboardManager.instance.runInTable("magazines", new DatabaseHandler() {
            @Override
            protected final void prepareQuery() {
                // Without the table the save is only logged.
                if (this.tableExists("magazines")) {
                    // All rows of the same kind for this uid are replaced, so the table mirrors
                    // the given list.
                    this.deleteRows("uid = ? AND contributor = ?", new String[]{User.this.uid, isContributor ? "1" : "0"});
                    int size = magazines.size();

                    for (int i = 0; i < size; ++i) {
                        Magazine magazine = magazines.get(i);
                        ContentValues cv = new ContentValues();
                        cv.put("uid", User.this.uid);
                        // The boolean flag is read back by the constructor with getInt, where
                        // non-zero means contributor.
                        cv.put("contributor", Boolean.valueOf(isContributor));
                        cv.put("descriptor", JsonSerializationWrapper.toJsonBytes(magazine));
                        this.insert(cv);
                    }
                } else {
                    User.log.error("Unable to save magazines because table doesn't exist");
                }
            }
        });
    }

    public final Map<String, Boolean> getPushNotificationSettings() {
        // Null when there is no state.
        return this.userState == null ? null : this.userState.getPushNotificationSettings();
    }

    public final void setPushNotificationSettings(final Map<String, Boolean> settings) {
        this.syncState(new StateChanger() {
            @Override
            public final boolean apply() {
                boolean changed;
                // Without a state nothing changes and no upload is queued.
                if (User.this.userState == null) {
                    changed = false;
                } else {
                    User.this.userState.setPushNotificationSettings(settings);
                    changed = true;
                }

                return changed;
            }
        });
    }

    public final boolean hasValidUid() {
        // Like isLoggedIn, but a null uid gives false instead of throwing.
        return this.uid != null && !this.uid.equals("0");
    }

    public static boolean isStandardBuild() {
        // True once the manager no longer reports a first launch.
        return !FlipboardManager.isFirstLaunch();
    }

    @Override
    public String toString() {
        return Format.format("User[uid=%s: %d sections, %d accounts]", this.uid, this.sections.size(), this.accounts.size());
    }

    public final String getServicesSummary() {
        // Joins service names with ", " in the map's iteration order, which isn't fixed. With no
        // accounts it returns an empty string.
        String services = "";
        if (this.accounts != null && !this.accounts.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            Iterator<Account> aIter = this.accounts.values().iterator();

            while (aIter.hasNext()) {
                Account account = aIter.next();
                sb.append(account.getService());
                if (aIter.hasNext()) {
                    sb.append(", ");
                }
            }

            services = sb.toString();
        }

        return services;
    }

    public static boolean hasRemovedSection() {
        // Becomes true after the first successful removeSection and stays true in preferences.
        return FlipboardManager.getSharedPreferences().getBoolean("user_has_removed_section", false);
    }

    public final boolean isMagazineContributor(String magazineId) {
        // Compares magazineTarget, not remoteid; a null contributor list gives false.
        if (this.contributorMagazines != null) {
            for (Magazine m : this.contributorMagazines) {
                if (m.magazineTarget != null && m.magazineTarget.equals(magazineId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean isContributedSection(Section section) {
        if (contributorMagazines != null) {
            // Adds the auth/ prefix when it is missing, so "foo" is compared as "auth/foo" against
            // each contributor magazine's remoteid.
            final String remoteId = section.tocSection.getRemoteid();
            final String sectionRemoteId =
                    !remoteId.startsWith("auth/") ? "auth/" + remoteId : remoteId;
            for (Magazine m : contributorMagazines) {
                if (m.remoteid.equals(sectionRemoteId)) {
                    return true;
                }
            }
        }

        return false;
    }

    public final Magazine findMagazine(String remoteId) {
        // Searches the user's own magazines first, then contributor magazines, returning the first
        // remoteid match.
        Iterator<Magazine> magIter = this.getAllMagazines().iterator();

        Magazine mag;
        do {
            if (!magIter.hasNext()) {
                return null;
            }

            mag = magIter.next();
        } while (!mag.remoteid.equals(remoteId));

        return mag;
    }

    public final void updateLocalFlipCount(boolean increment) {
        // Counter kept in preferences with no lower bound: decrementing 0 stores -1.
        // METRICS_CHANGED goes to eventBus only.
        int count = this.prefs.getInt("local_flip_count", 0);
        count = increment ? count + 1 : count - 1;
        this.prefs.edit().putInt("local_flip_count", count).apply();
        this.eventBus.post(new UserEvent(Message.METRICS_CHANGED, this, null));
    }

    public final void updateLocalLikeCount(boolean increment) {
        // Same rules as updateLocalFlipCount, applied to local_like_count.
        int count = this.prefs.getInt("local_like_count", 0);
        count = increment ? count + 1 : count - 1;
        this.prefs.edit().putInt("local_like_count", count).apply();
        this.eventBus.post(new UserEvent(Message.METRICS_CHANGED, this, null));
    }

    // ------------------------------------------------------------------------------------------------------------
    // Look-ups and state that the app's screens ask the user for

    /** Told whenever the user's list of sections changes. */
    public final RxBus<User> sectionsChanged = new RxBus<>();

    /**
     * Concurrent set, because fetchBlockedUsers fills it on the IO thread while isBlocked may read
     * it from any thread.
     */
    private final Set<String> blockedUserIds = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    /**
     * Set when the fetch starts and never reset, so a failed fetch isn't retried for this object.
     * It is volatile so other threads see the change.
     */
    private volatile boolean blockedUsersRequested;

    public final String getUserid() {
        return this.uid;
    }

    public final UserState getUserState() {
        return this.userState;
    }

    public final Account getAccount(String serviceName) {
        return this.getAccountForService(serviceName);
    }

    public final boolean hasAccount(String serviceName) {
        return this.hasAccountForService(serviceName);
    }

    /** A user without a Flipboard account: the app is used anonymously. */
    public final boolean isAnonymous() {
        return this.hasNoFlipboardAccount();
    }

    /** A user who can't post, like or comment: one without a Flipboard account. */
    public final boolean isReadOnly() {
        // True when logged out as well as when the account is missing.
        return !this.isLoggedIn() || this.hasNoFlipboardAccount();
    }

    /** A user who had used the app before this launch: logged in, or with sections of their own. */
    public final boolean isExistingUser() {
        // More than one section means something besides cover stories was loaded.
        return this.isLoggedIn() || this.sections.size() > 1;
    }

    /** Whether the table of contents is there: the user has sections besides the cover stories. */
    public final boolean isTocBuilt() {
        // True as soon as any listed section isn't cover stories.
        for (Section section : this.sections) {
            if (section != this.coverStories) {
                return true;
            }
        }
        return false;
    }

    /** Notifications (and favorites) belong to users with a Flipboard account. */
    public final boolean shouldShowNotifications() {
        return this.isLoggedIn() && !this.hasNoFlipboardAccount();
    }

    public final Section findSectionById(String remoteId) {
        // Same look-up as findSection, including the cache fallback.
        return this.findSection(remoteId);
    }

    public final Section findSectionByRemoteId(String remoteId) {
        return this.findSection(remoteId);
    }

    public final Section getSectionById(String remoteId) {
        return this.findSection(remoteId);
    }

    /** A section the user has loaded (followed or pending) with this remote id, with or without the "auth/" prefix. */
    public final Section getSidebarItemByRemoteid(String remoteId) {
        // Unlike findSection, this never consults the cache and never creates a section.
        if (remoteId == null) {
            return null;
        }
        Section section = this.findLoadedSection(remoteId);
        if (section == null) {
            section = this.findLoadedSection(remoteId.startsWith("auth/") ? remoteId.substring(5) : "auth/" + remoteId);
        }
        return section;
    }

    /** The user's section for a link: the followed one if there is one, else a new one made from the link. */
    public final Section getSection(FeedSectionLink link) {
        // May add a pending section, as getOrCreateSection does.
        return link == null ? null : this.getOrCreateSection(link);
    }

    /** The user's section with this remote id; a new (pending) one if the user has none. */
    public final Section getSection(String remoteId) {
        return remoteId == null ? null : this.getOrCreateSection(remoteId, null, null, null, null);
    }

    public final Section getSection(String remoteId, String feedType, String title, String service, String imageURL) {
        // The second argument is passed on as the section id.
        return remoteId == null ? null : this.getOrCreateSection(remoteId, feedType, title, service, imageURL);
    }

    public final Section getSectionForLink(FeedSectionLink link) {
        return this.getSection(link);
    }

    public final Section getSectionFromLink(FeedSectionLink link) {
        return this.getSection(link);
    }

    public final Section sectionForLink(FeedSectionLink link) {
        return this.getSection(link);
    }

    public final Section sectionFromLink(FeedSectionLink link) {
        return this.getSection(link);
    }

    public final Magazine getMagazineByRemoteId(String remoteId) {
        // A null id gives null instead of searching.
        return remoteId == null ? null : this.findMagazine(remoteId);
    }

    public final boolean isContributorOf(String magazineTarget) {
        return this.isMagazineContributor(magazineTarget);
    }

    public final boolean isContributorTo(String magazineTarget) {
        return this.isMagazineContributor(magazineTarget);
    }

    /** An item the user posted or flipped. */
    public final boolean isOwnItem(FeedItem item) {
        // A null item gives false.
        return item != null && item.isAuthor(this);
    }

    /** An item the user flagged (its URL is hidden). */
    public final boolean isFlagged(FeedItem item) {
        // True when the item's source URL is among the state's hidden URLs. A null item, URL or
        // state gives false.
        return item != null && item.getSourceURL() != null && this.userState != null && this.userState.isHiddenURL(item.getSourceURL());
    }

    /** An item the user flagged, or whose author or source the user muted. */
    public final boolean isItemHidden(FeedItem item) {
        return item != null && (this.isFlagged(item) || this.isItemMuted(item));
    }

    public final boolean shouldHideItem(FeedItem item) {
        return this.isItemHidden(item);
    }

    /** Whether the user blocked the Flipboard user; the blocked users are fetched from the server on first use. */
    public final boolean isBlocked(String userid) {
        // The first call by a logged-in user starts the fetch and answers from the still-empty
        // set, so early answers are false.
        if (!this.blockedUsersRequested && this.isLoggedIn()) {
            this.blockedUsersRequested = true;
            this.fetchBlockedUsers();
        }
        return userid != null && this.blockedUserIds.contains(userid);
    }

    public final boolean isUserBlocked(String userid) {
        return this.isBlocked(userid);
    }

    private void fetchBlockedUsers() {
        FlapClient.getNetwork().blocks("flipboard").subscribeOn(Schedulers.io()).subscribe(new ObserverAdapter<BlockedUsersResponse>() {
            @Override
            public void onNext(BlockedUsersResponse response) {
                // On success the set is replaced by the user ids of the listed links, skipping
                // links without an id. A failure or an unsuccessful reply leaves the set as it
                // was.
                if (response.success && response.items != null) {
                    User.this.blockedUserIds.clear();
                    for (FeedSectionLink link : response.items) {
                        if (link.userID != null) {
                            User.this.blockedUserIds.add(link.userID);
                        }
                    }
                }
            }
        });
    }

    /** The paywall status of the user's subscription to a service ("active", "expired", ...). */
    public final String getPaywallStatus(String serviceId) {
        // Returns exactly what getSubscriptionStatus returns: subscribed, needsUpgrade,
        // needsSubscription, or null when the service isn't a server-sent subscription service.
        return this.getSubscriptionStatus(serviceId);
    }

    public final String getPaywallAccessLevel(String serviceId) {
        return this.getSubscriptionLevel(serviceId);
    }

    public final void onLikeToggled(boolean liked) {
        // A like increments the local counter and an unlike decrements it.
        this.updateLocalLikeCount(liked);
    }

    public final void sendMessage(Message message, Object arg) {
        // eventBus carries arg only when it is a Section, while observers receive arg whatever its
        // type.
        this.eventBus.post(new UserEvent(message, this, arg instanceof Section ? (Section) arg : null));
        this.notifyObservers(message, arg);
    }

    public final void syncMagazines(boolean force) {
        // Without force, it fetches only when the list hasn't loaded yet.
        if (force || this.magazines == null) {
            this.fetchMagazines();
        }
    }

    public final void updateLocalMagazine(Magazine magazine) {
        this.updateMagazine(magazine);
    }

    public final boolean unfollowSection(Section section, String navFrom) {
        return this.removeSection(section, true, true, navFrom);
    }

    /** Applies the first-launch configuration: the sections a new user starts with. */
    public final void applyFirstLaunchConfig(ConfigFirstLaunch config, int numBuiltInFeeds, String navFrom) {
        this.addFirstRunSections(config, numBuiltInFeeds, navFrom);
    }

    /** Removes the accounts of every read-later service except {@code serviceId} (only one can be in use). */
    public final void dropServicesOtherThan(String serviceId) {
        // Only services listed by getReadLaterServices are considered; other accounts stay.
        List<Account> toRemove = new ArrayList<>();
        for (ConfigService service : FlipboardManager.getReadLaterServices()) {
            if (!service.id.equals(serviceId)) {
                Account account = this.getAccountForService(service.id);
                if (account != null) {
                    toRemove.add(account);
                }
            }
        }
        if (!toRemove.isEmpty()) {
            this.removeAccounts(toRemove);
        }
    }

    public final void removeAccount(String serviceId) {
        // An unknown service is ignored.
        Account account = this.getAccountForService(serviceId);
        if (account != null) {
            this.removeAccounts(Collections.singletonList(account));
        }
    }

    public final void unmuteAuthors(final List<UserState.MutedAuthor> authors) {
        this.syncState(new StateChanger() {
            @Override
            public final boolean apply() {
                // Unlike muteAuthors, no SourceMuted message is posted afterwards.
                return User.this.userState != null && User.this.userState.unmuteAuthors(authors);
            }
        });
        this.refreshAllSections();
    }

    /** Brings the user's boards (as the server lists them) into the matching sections. */
    public final void updateBoards(List<TocSection> boards) {
        if (boards != null) {
            // A null list is ignored; otherwise the boards are wrapped in a BoardsResponse and
            // passed to the shared action.
            BoardsRootTopicSyncAction.INSTANCE.call(new BoardsResponse(boards));
        }
    }

    /**
     * Posted on userBus by muteAuthors, carrying the source_muted string resource.
     */
    public static class SourceMuted extends UserBusMessage {
        public SourceMuted() {
            super(UserBusMessage.Type.SOURCE_MUTED, R.string.source_muted);
        }
    }

    /**
     * Carries the hidden item together with the string resource chosen by the poster.
     */
    public static class ItemHidden extends UserBusMessage {
        public final FeedItem item;

        public ItemHidden(FeedItem item, int resId) {
            super(UserBusMessage.Type.ITEM_HIDDEN, resId);
            this.item = item;
        }
    }

    /**
     * Base for userBus messages, pairing a Type with a string resource id that listeners receive.
     */
    @Deprecated
    public abstract static class UserBusMessage extends RxBusOld.Event<UserBusMessage.Type> {
        public final int resId;

        public UserBusMessage(Type type, int resId) {
            super(type);
            this.resId = resId;
        }

        public enum Type {
            ITEM_HIDDEN,
            SOURCE_MUTED
        }
    }

    /**
     * apply edits state while stateLock is held and returns whether anything changed. A false
     * result stops syncState from queuing an upload.
     */
    public interface StateChanger {
        boolean apply();
    }

    /**
     * Kinds of item actions, carried by ItemActionEvent on itemActionBus.
     */
    public enum ItemActionMessage {
        FLAGGED_ITEM,
        DISINTEREST,
        OFF_TOPIC,
        MUTED_ITEM,
        UNMUTED_SOURCE
    }

    public static class ItemActionEvent extends RxBusOld.Event<ItemActionMessage> {
        public final FeedItem item;

        public ItemActionEvent(ItemActionMessage message, FeedItem item) {
            super(message);
            this.item = item;
        }
    }

    /**
     * Events sent on eventBus and to observers. SYNC_STARTED, SYNC_FAILED and SYNC_SUCCEEDED also
     * serve as sync statuses through setSyncStatus.
     */
    public enum Message {
        SECTION_ADDED,
        SECTION_REMOVED,
        SECTIONS_CHANGED,
        SYNC_STARTED,
        SYNC_FAILED,
        SYNC_SUCCEEDED,
        ACCOUNT_ADDED,
        ACCOUNT_REMOVED,
        MAGAZINES_CHANGED,
        MAGAZINE_REMOVED,
        BOARD_REMOVED,
        MUTED_AUTHORS_CHANGED,
        UNREAD_NOTIFICATIONS_UPDATED,
        FOLLOWING_CHANGED,
        METRICS_CHANGED,
        RECOMMENDATIONS_CHANGED,
        META_MODIFIED
    }

    /**
     * section is filled only for section-related events; other posts pass null.
     */
    public static class UserEvent extends RxBusOld.Event<Message> {
        public final User user;
        public final Section section;

        public UserEvent(Message message, User user, Section section) {
            super(message);
            this.user = user;
            this.section = section;
        }
    }
}
