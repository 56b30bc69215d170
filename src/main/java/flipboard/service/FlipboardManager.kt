/*
 * Holds the app-wide state of one process in a singleton: the current user, the remote config read
 * from watched files, the preferences, the user database, the typefaces, and helpers that post
 * work to the main thread or to one background io thread. initialize must run first. It sets the
 * application context, opens the database, starts the io thread and the timer, creates the Flap
 * client, restores the user whose uid was saved in preferences and starts watching config.json,
 * services.json and dynamicStrings.json. Config values sit in volatile fields that setters replace
 * whole, so any thread reads the latest complete value. User and account changes reach listeners
 * through notifySections, which feeds both the observer proxy and the Rx bus with the same
 * message.
 */
package flipboard.service

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.json.JsonSerializationWrapper
import flipboard.model.CommentaryResult
import flipboard.model.ConfigEdition
import flipboard.model.ConfigFirstLaunch
import flipboard.model.ConfigService
import flipboard.model.ConfigServices
import flipboard.model.ConfigSetting
import flipboard.model.ContentDrawerListItem
import flipboard.model.CrashInfo
import flipboard.model.FeedItem
import flipboard.model.FirstRunSection
import flipboard.model.UserInfo
import flipboard.io.UserDataCache
import flipboard.service.audio.FLAudioManager
import flipboard.service.audio.MediaPlayerService
import flipboard.widget.FlipboardWidgetManager
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.Observable
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.RxBusOld
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Log
import flipboard.util.TouchInfo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager
import java.io.File
import java.util.Locale
import java.util.Timer
import java.util.TreeSet
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.function.Supplier

/**
 * The central service of the app: it holds the current [User], the remote configuration
 * (config.json, services.json, dynamicStrings.json) kept up to date by [RemoteWatchedFile]s,
 * the user database, the shared preferences, the typefaces, and the main/io thread helpers.
 */
object FlipboardManager {

    /**
     * Exposes the singleton as a static field, so Java code can write FlipboardManager.instance;
     * it is the object itself.
     */
    @JvmField
    val instance: FlipboardManager = this

    /** For Kotlin code written against the Java view of this object. */
    val INSTANCE: FlipboardManager
        /**
         * JvmSynthetic keeps this getter out of Java's view, where the object's own static
         * INSTANCE field already exists; from Kotlin it returns this object.
         */
        @JvmSynthetic get() = this

    // ------------------------------------------------------------------------------------------
    // Messages

    enum class SectionsAndAccountMessage {
        /**
         * In this object ADD_ACCOUNT and REMOVE_ACCOUNT carry an Account as arg, while
         * RESET_SECTIONS and FLIPBOARD_ACCOUNT_LOGGED_IN carry the current User; each one goes
         * through notifySections to both listener channels.
         */
        SECTIONS_CHANGED, ADD_ACCOUNT, REMOVE_ACCOUNT, FLIPBOARD_ACCOUNT_CREATED, FLIPBOARD_ACCOUNT_UPDATED,
        FLIPBOARD_ACCOUNT_LOGGED_IN, RESET_SECTIONS, TOC_SECTIONS_CREATED
    }

    /**
     * Outcomes reported to the observer passed to createAccount, through
     * CreateAccountResponseObserver.
     */
    enum class CreateAccountMessage { SUCCEEDED, FAILED_WITH_MESSAGE }

    enum class UpdateAccountMessage { SUCCEEDED, FAILED, FAILED_WITH_MESSAGE }

    /**
     * Chosen by rootScreenStyle: TOC on tablets and HOME_CAROUSEL on phones, unless the
     * pref_root_screen_style preference names one of them.
     */
    enum class RootScreenStyle { HOME_CAROUSEL, TOC }

    /** Event posted on [rxBus] for every sections/account message. */
    class SectionsAndAccountEvent(message: SectionsAndAccountMessage, @JvmField val arg: Any?) :
        RxBusOld.Event<SectionsAndAccountMessage>(message)

    /** Holder of the current user. */
    class UserHolder {
        /**
         * Volatile, so a user switched on one thread is seen by readers on others. Reading before
         * the first switchUser throws UninitializedPropertyAccessException, and the isInitialized
         * helper below relies on that.
         */
        @Volatile
        lateinit var user: User
    }

    /** Remembered settings of the issue reporter. */
    class ReporterSettings(private val prefs: SharedPreferences) {
        /**
         * Copies the stored string set into a new list, so callers can change the list without
         * touching the preference; the empty TreeSet default gives an empty list when nothing is
         * stored.
         */
        val reporterEmailAddresses: List<String>
            get() = ArrayList(prefs.getStringSet("report_issue_previously_used_email_addresses", TreeSet<String>())!!)
    }

    // ------------------------------------------------------------------------------------------
    // Constants

    const val PREF_FIRST_COVER_STORIES_VISIT = "pref_first_cover_stories_visit"
    const val showInviteDialogKey = "extra_show_invite_dialog"
    /**
     * Used by tryUploadAnonymousApps as a boolean preference: once it is true, uploads that are
     * not forced are skipped.
     */
    const val appViewCountKey = "installed_apps_uploaded"
    const val anonymousAppsRandomKey = "anonymous_apps_random_id"
    /**
     * Name of the main preferences file behind getSharedPrefs and its aliases; device ids and
     * token copies live apart from it in the uid file.
     */
    private const val PREFS_NAME = "flipboard_settings"
    private const val UID_PREFS_NAME = "uid-prefs"
    /**
     * Holds the current user's uid. switchUser and onUidAssigned write it, and initialize reads it
     * with 0, the guest, as the default.
     */
    private const val KEY_UID = "uid"
    /**
     * A missing value counts as true, so a fresh install is a first launch until clearFirstLaunch
     * runs; completeSignOut sets it back to true.
     */
    private const val KEY_FIRST_LAUNCH = "first_launch"
    /**
     * Both tokens live in the main prefs; syncAccountTokens copies them into the uid prefs under
     * other keys.
     */
    private const val KEY_ACCESS_TOKEN = "flap_access_token"
    private const val KEY_REFRESH_TOKEN = "flap_refresh_token"

    @JvmField
    val log: Log = Log.getLog("flipboard")

    @JvmStatic
    fun getLog(): Log = log

    // ------------------------------------------------------------------------------------------
    // Application and device

    lateinit var app: FlipboardApplication
        /**
         * Set only by initialize, and reading it earlier throws. initialize also compares against
         * it to tell a repeated call from a new application.
         */
        @JvmName("appProperty") get

    /**
     * The application context from initialize. Every preference, asset and resource lookup in this
     * object goes through it, so all of them throw before initialize.
     */
    lateinit var appContext: Context
        @JvmName("appContextProperty") get

    @JvmStatic
    fun getAppContext(): Context = appContext

    /**
     * Throws before initialize, because it reads appContext directly.
     */
    @JvmStatic
    val resources: Resources
        get() = appContext.resources

    /**
     * Returns null instead of throwing, for callers that may run before initialize has set
     * appContext.
     */
    @JvmStatic
    val resources2: Resources?
        get() = if (this::appContext.isInitialized) appContext.resources else null

    /**
     * Compared case-insensitively against Build.MANUFACTURER once, when the object is first
     * loaded.
     */
    @JvmField
    val isKindleDevice: Boolean = "Amazon".equals(Build.MANUFACTURER, ignoreCase = true)

    /**
     * Either of two manufacturer spellings sets this flag.
     */
    @JvmField
    val isBarnesDevice: Boolean = "BarnesAndNoble".equals(Build.MANUFACTURER, ignoreCase = true)
            || "B&N".equals(Build.MANUFACTURER, ignoreCase = true)

    /**
     * Uses contains rather than equals, so any manufacturer name that includes the word matches;
     * the == true comparison turns a null manufacturer into false.
     */
    @JvmField
    val isEricssonDevice: Boolean = Build.MANUFACTURER?.contains("Ericsson", ignoreCase = true) == true

    /**
     * True when neither of the two checks above matched; the third manufacturer check has no
     * effect on it.
     */
    @JvmField
    val isStandardDevice: Boolean = !isKindleDevice && !isBarnesDevice

    /** "tablet" or "phone": the key of the device-specific part of config.json. */
    @JvmStatic
    val idiom: String
        get() = if (FlipboardApplication.instance.isTablet2()) "tablet" else "phone"

    /**
     * Device tag that buildUrl sends with server urls; versionSuffix builds on it.
     */
    @JvmStatic
    fun getDevice(): String = if (FlipboardApplication.instance.isTablet2()) "aandroid" else "aphone"

    @JvmStatic
    fun getAppVersion(): String = FlipboardApplication.getVersionName()

    /**
     * Adds a suffix for the first two manufacturer flags. Example: a phone with the first flag set
     * gives aphone-kindle, and a tablet with neither flag set gives aandroid.
     */
    @JvmStatic
    fun versionSuffix(): String = getDevice() + (if (isKindleDevice) "-kindle" else if (isBarnesDevice) "-nook" else "")

    @JvmStatic
    fun getFlapVersion(): String = FlipboardApplication.instance.getAppVersion()

    /**
     * Falls back to a fixed link when config.json has no AppDownloadURL, so callers never get
     * null.
     */
    @JvmStatic
    fun getDownloadLink(): String = configSetting.AppDownloadURL ?: "https://flipboard.example/download"

    /**
     * A Supplier, so the directory is looked up on each get, after initialize has set appContext,
     * and not when this object loads.
     */
    @JvmField
    val filesDir: Supplier<File> = Supplier { appContext.filesDir }

    /**
     * Created on first access and shared from then on.
     */
    @JvmStatic
    val crashInfo: CrashInfo by lazy { CrashInfo() }

    // ------------------------------------------------------------------------------------------
    // Threads

    private val mainHandler = Handler(Looper.getMainLooper())

    /** The app's background thread, started with the application (see [initialize]). */
    private lateinit var ioHandler: Handler

    /** The app's timer, started afresh with each application (see [initialize]). */
    @JvmStatic
    var sharedTimer: Timer = Timer("flipboard-timer", true)
        /**
         * Only initialize replaces it, and it cancels the old timer first. A reference kept across
         * an initialize therefore points at a cancelled timer, and scheduling on that timer
         * throws.
         */
        private set

    @JvmStatic
    fun getTimer(): Timer = sharedTimer

    /**
     * Compares loopers. A thread without a looper gets null and so counts as not the main thread.
     */
    @JvmStatic
    fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    /** Runs now when called on the main thread, else posts to it. */
    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        // On the main thread the runnable runs inline, before the caller's next statement; from
        // any other thread it is queued and runs later.
        if (isMainThread()) runnable.run() else mainHandler.post(runnable)
    }

    @JvmStatic
    fun runOnMainThreadFunction(function: () -> Unit) = runOnMainThread(Runnable(function))

    /** Always posts to the main thread, also when already on it. */
    @JvmStatic
    fun cachedRunOnMainThread(function: () -> Unit) {
        // Unlike runOnMainThreadFunction this never runs inline, so the function runs only after
        // the current main-thread message has finished.
        mainHandler.post(function)
    }

    @JvmStatic
    fun runOnUiThread(runnable: Runnable) = runOnMainThread(runnable)

    @JvmStatic
    fun postRunnable(runnable: Runnable) {
        // Queues the runnable even when called on the main thread. postToMainThread and
        // postOnUiThread do exactly this.
        mainHandler.post(runnable)
    }

    @JvmStatic
    fun postToMainThread(runnable: Runnable) = postRunnable(runnable)

    @JvmStatic
    fun postOnUiThread(runnable: Runnable) = postRunnable(runnable)

    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        // Handler.postDelayed takes the delay second, so the arguments are swapped here; each
        // delayed overload below ends up in this one.
        mainHandler.postDelayed(runnable, delayMillis)
    }

    @JvmStatic
    fun postDelayed(runnable: Runnable, delayMillis: Long) = postDelayed(delayMillis, runnable)

    @JvmStatic
    fun postDelayedRunnable(runnable: Runnable, delayMillis: Long) = postDelayed(delayMillis, runnable)

    /**
     * The Int delay is widened to Long before posting.
     */
    @JvmStatic
    fun postDelayedFunction(delayMillis: Int, function: () -> Unit) = postDelayed(delayMillis.toLong(), Runnable(function))

    @JvmStatic
    fun postOnUiThreadDelayed(delayMillis: Long, runnable: Runnable) = postDelayed(delayMillis, runnable)

    /**
     * Runs on the main thread like the other post methods; scheduleRunnable is the version that
     * runs on the io thread.
     */
    @JvmStatic
    fun scheduleDelayed(delayMillis: Long, runnable: Runnable) = postDelayed(delayMillis, runnable)

    @JvmStatic
    fun removeCallbacks(runnable: Runnable) {
        // Removes the runnable from both queues, because callers may not know which one it was
        // posted to; a runnable that is already running is not stopped.
        mainHandler.removeCallbacks(runnable)
        // ioHandler is set by initialize, so this call needs initialize to have run.
        ioHandler.removeCallbacks(runnable)
    }

    @JvmStatic
    fun postOnIoRunnable(runnable: Runnable) {
        // All io work runs in order on the single flipboard-io thread, so one long task delays
        // every task queued after it.
        ioHandler.post(runnable)
    }

    @JvmStatic
    fun postOnIo(function: () -> Unit) = postOnIoRunnable(Runnable(function))

    @JvmStatic
    fun runInBackground(runnable: Runnable) = postOnIoRunnable(runnable)

    /** Runs on the io thread after the delay. */
    @JvmStatic
    fun scheduleRunnable(delayMillis: Long, runnable: Runnable) {
        // A runnable scheduled here can be taken back with removeCallbacks, which also clears the
        // io queue.
        ioHandler.postDelayed(runnable, delayMillis)
    }

    @JvmStatic
    fun scheduleFunction(delayMillis: Long, function: () -> Unit) = scheduleRunnable(delayMillis, Runnable(function))

    // ------------------------------------------------------------------------------------------
    // Touch and interaction state

    @Volatile
    private var currentTouch: TouchInfo? = null

    @JvmStatic
    fun setCurrentTouch(touch: TouchInfo?) {
        // Replaces the whole touch. null clears it, and the three touch queries below then return
        // false.
        currentTouch = touch
    }

    /** A touch is held while the last touch that went down has not been released (state 0). */
    @JvmStatic
    fun isTouchHeld(): Boolean = currentTouch?.let { it.interactive && it.state == 0 } ?: false

    @JvmStatic
    fun isTouchDragging(): Boolean = currentTouch?.dragging ?: false

    @JvmStatic
    fun isTouchScrolling(): Boolean = currentTouch?.scrolling ?: false

    /**
     * Wall-clock end time in milliseconds. 0 means no block, because every current time is past
     * it.
     */
    @Volatile
    private var interactionDisabledUntil = 0L

    /** Blocks user interaction for a moment, e.g. while an animation or a page change is running. */
    @JvmStatic
    fun disableInteraction(durationMillis: Long) {
        // Overwrites the end time instead of extending it, so a later, shorter call can end an
        // earlier, longer block. Example: a 500 ms call at time 1000 sets 1500, and a 100 ms call
        // at 1200 moves the end to 1300.
        interactionDisabledUntil = System.currentTimeMillis() + durationMillis
    }

    /**
     * True before the end time or while the current touch is dragging. isInteractionBlocked,
     * isInteractionLocked and isSettingsChangeBlocked return exactly this value.
     */
    @JvmStatic
    fun isInteractionDisabled(): Boolean = System.currentTimeMillis() < interactionDisabledUntil || isTouchDragging()

    @JvmStatic
    fun isInteractionBlocked(): Boolean = isInteractionDisabled()

    @JvmStatic
    fun isInteractionLocked(): Boolean = isInteractionDisabled()

    /**
     * Stricter than the checks above: a touch that is still held down also blocks, so actions wait
     * until the finger lifts.
     */
    @JvmStatic
    fun isActionBlocked(): Boolean = isInteractionDisabled() || isTouchHeld()

    @JvmStatic
    fun isSettingsChangeBlocked(): Boolean = isInteractionDisabled()

    /**
     * Depends only on scrolling; the time block and dragging don't affect it.
     */
    @JvmStatic
    fun isDragDisabled(): Boolean = isTouchScrolling()

    /** Feeds are frozen while the config server is down for maintenance. */
    @JvmStatic
    fun isFeedsFrozen(): Boolean = suppressed

    /**
     * Reads the preference on each call, with injection enabled by default.
     */
    @JvmStatic
    val isInjectionEnabled: Boolean
        get() = sharedPrefs.getBoolean("pref_key_enable_injection", true)

    // ------------------------------------------------------------------------------------------
    // Preferences

    @JvmStatic
    fun getSharedPrefs(): SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val sharedPrefs: SharedPreferences
        /**
         * Each access calls getSharedPreferences again, which the platform caches per file name,
         * so this is a lookup and not a file read. Java callers use getSharedPrefs, because
         * JvmSynthetic hides this getter from them.
         */
        @JvmSynthetic @JvmName("sharedPrefsProperty") get() = getSharedPrefs()

    @JvmStatic
    fun getSharedPreferences(): SharedPreferences = getSharedPrefs()

    @JvmStatic
    fun getPrefs(): SharedPreferences = getSharedPrefs()

    /**
     * A file separate from the main prefs, holding the udid, the tuuid and the token copies.
     */
    @JvmStatic
    fun getUidPrefs(): SharedPreferences = appContext.getSharedPreferences(UID_PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Returns a new wrapper on each call, always over the same preferences.
     */
    @JvmStatic
    fun getReporterSettings(): ReporterSettings = ReporterSettings(getSharedPrefs())

    @JvmStatic
    fun getUdid(): String {
        val prefs = getUidPrefs()
        var id = prefs.getString("udid", null)
        // The first call generates a random UUID and stores it, so an install keeps one id across
        // launches until something replaces it. apply writes to disk later, but the next getString
        // already sees the new value.
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("udid", id).apply()
        }
        return id
    }

    /**
     * Kotlin-only accessor. Its setter writes the value without the change check and the logging
     * of setUdidFromSource.
     */
    var udid: String
        @JvmSynthetic @JvmName("udidProperty") get() = getUdid()
        @JvmSynthetic @JvmName("udidPropertySet") set(value) {
            getUidPrefs().edit().putString("udid", value).apply()
        }

    /**
     * Null until something sets it; buildUrl adds it to urls only when it is present.
     */
    @JvmStatic
    var tuuid: String?
        get() = getUidPrefs().getString("tuuid", null)
        set(value) {
            getUidPrefs().edit().putString("tuuid", value).apply()
        }

    @JvmStatic
    fun setUdidFromSource(source: String, newUdid: String?) {
        // Writes only a non-null value that differs from the stored one, so repeating the same id
        // does nothing and null never erases the stored id.
        if (newUdid != null && newUdid != getUidPrefs().getString("udid", null)) {
            log.info("udid set from %s", source)
            udid = newUdid
        }
    }

    @JvmStatic
    fun setTuuidFromSource(source: String, newTuuid: String?) {
        // Same rule as for the udid: null or an unchanged value is ignored.
        if (newTuuid != null && newTuuid != tuuid) {
            log.info("tuuid set from %s", source)
            tuuid = newTuuid
        }
    }

    @JvmStatic
    fun getAccessToken(): String? = getSharedPrefs().getString(KEY_ACCESS_TOKEN, null)

    /**
     * Passing null removes the key, as completeSignOut does.
     */
    @JvmStatic
    fun setAccessToken(token: String?) {
        getSharedPrefs().edit().putString(KEY_ACCESS_TOKEN, token).apply()
    }

    @JvmStatic
    fun getRefreshToken(): String? = getSharedPrefs().getString(KEY_REFRESH_TOKEN, null)

    @JvmStatic
    fun setRefreshToken(token: String?) {
        getSharedPrefs().edit().putString(KEY_REFRESH_TOKEN, token).apply()
    }

    /** Keeps the api tokens of the user in the user's prefs and tells other apps of the user. */
    @JvmStatic
    fun syncAccountTokens() {
        // Copies the current tokens from the main prefs into the uid prefs under access_token and
        // refresh_token. After a sign-out both tokens are null, so the copies are removed as well.
        getUidPrefs().edit()
            .putString("access_token", getAccessToken())
            .putString("refresh_token", getRefreshToken())
            .apply()
    }

    @JvmStatic
    fun getLanguage(language: String, localeString: String): String {
        // A content_guide_language preference wins over the locale; without one, Flap works out
        // the subdirectory from the language and the locale string.
        val override = getSharedPrefs().getString("content_guide_language", null)
        return override ?: Flap.getLocaleSubdirectory(language, localeString)
    }

    /** The locale key to fall back to in dynamicStrings.json when the exact locale is missing. */
    @JvmStatic
    fun getBackupLocale(language: String, localeString: String): String {
        return when {
            // Each check is a substring test on the locale string. Example: zh with zh_HK gives
            // zh_TW, zh with zh_SG gives zh_CN, pt with pt_PT gives pt, and fr with fr_FR gives
            // fr.
            language == "zh" && (localeString.contains("TW") || localeString.contains("HK") || localeString.contains("Hant")) -> "zh_TW"
            language == "zh" -> "zh_CN"
            language == "pt" && localeString.contains("BR") -> "pt_BR"
            language == "en" && localeString.contains("GB") -> "en_GB"
            else -> language
        }
    }

    // ------------------------------------------------------------------------------------------
    // Database

    private lateinit var dbHelper: SQLiteOpenHelper

    /** Runs the handler's query in the table; not allowed on the main thread. */
    @JvmStatic
    fun runInTable(table: String, handler: DatabaseHandler) = runInTableAllowMain(table, false, handler)

    @JvmStatic
    fun runInTableAllowMain(table: String, allowMain: Boolean, handler: DatabaseHandler) {
        // Main-thread access is only logged, not refused, and the query still runs.
        if (!allowMain && isMainThread()) {
            log.warn("database access to %s on the main thread", table)
        }
        // Locking on the helper lets only one handler use the writable database at a time; the
        // handler's table and database fields are set only for the length of its query.
        synchronized(dbHelper) {
            val database: SQLiteDatabase = dbHelper.writableDatabase
            handler.tableName = table
            handler.database = database
            // The finally block closes the cursor and clears the database reference even if
            // prepareQuery throws, so the handler keeps no link to the database afterwards; the
            // exception still reaches the caller.
            try {
                handler.prepareQuery()
            } finally {
                handler.closeCursor()
                handler.database = null
            }
        }
    }

    /** Removes everything stored for the user: its sections, accounts, magazines and state. */
    @JvmStatic
    fun removeUserData(oldUser: User) {
        // One delete runs per table, each under its own lock. The four deletes are not one
        // transaction, so a failure partway through leaves the earlier tables already cleared.
        // allowMain is true, so a call from the main thread logs nothing.
        for (table in listOf("sections", "accounts", "magazines", "userstate")) {
            runInTableAllowMain(table, true, object : DatabaseHandler() {
                override fun prepareQuery() {
                    // The uid is bound as a query argument, not joined into the SQL text.
                    deleteRows("uid = ?", arrayOf(oldUser.uid))
                }
            })
        }
    }

    // ------------------------------------------------------------------------------------------
    // User

    @JvmField
    val userHolder = UserHolder()

    /**
     * Throws before the first switchUser, which initialize performs.
     */
    @JvmStatic
    fun getUser(): User = userHolder.user

    val user: User
        @JvmSynthetic @JvmName("userProperty") get() = userHolder.user

    /**
     * Returns the current user's list; a later switchUser doesn't change a list that a caller
     * already holds.
     */
    @JvmStatic
    val sections: List<Section>
        get() = userHolder.user.sections

    /**
     * Listeners registered here receive each message with this object as the sender.
     */
    @JvmField
    val sectionsProxy = Observable.Proxy<FlipboardManager, SectionsAndAccountMessage, Any?>(this)

    /**
     * A second channel for the same messages as sectionsProxy, for Rx subscribers.
     */
    @JvmStatic
    val rxBus = RxBusOld<SectionsAndAccountEvent, SectionsAndAccountMessage>()

    private fun notifySections(message: SectionsAndAccountMessage, arg: Any?) {
        // The proxy's observers get the message first, then the same message and arg are posted on
        // the bus.
        sectionsProxy.notifyObservers(message, arg)
        rxBus.post(SectionsAndAccountEvent(message, arg))
    }

    @JvmStatic
    fun addSectionsObserver(observer: Observer<FlipboardManager, SectionsAndAccountMessage, Any?>) {
        sectionsProxy.addObserver(observer)
    }

    @JvmStatic
    fun removeSectionsObserver(observer: Observer<FlipboardManager, SectionsAndAccountMessage, Any?>) {
        sectionsProxy.removeObserver(observer)
    }

    /** Forwards the user's section and account changes to the sections observers. */
    @Suppress("UNCHECKED_CAST")
    private val userObserver = UserMessageRelayObserver as Observer<User, User.Message, Any>

    /** Makes [newUser] the current user and persists its uid. */
    @JvmStatic
    fun switchUser(newUser: User) {
        // The holder is still empty on the first call from initialize, hence the guarded read.
        val previous = if (userHolder.isInitialized()) userHolder.user else null
        // Detaching the old user's observer first stops that user's later messages from reaching
        // the sections listeners.
        previous?.removeObserver(userObserver)
        userHolder.user = newUser
        newUser.addObserver(userObserver)
        // Saves the uid so that the next initialize restores this user.
        getSharedPrefs().edit().putString(KEY_UID, newUser.uid).apply()
        // The push manager hears of a switch only when there was a previous user and the uid
        // changed, so the first switch at start-up and a switch to the same uid skip it. Example:
        // replacing guest 0 with a new guest 0 at sign-out doesn't call it.
        if (previous != null && previous.uid != newUser.uid) {
            pushManager.onUserChanged(newUser)
        }
    }

    /**
     * Reads the user and treats UninitializedPropertyAccessException as empty; the read has no
     * other effect.
     */
    private fun UserHolder.isInitialized(): Boolean = try {
        user
        true
    } catch (e: UninitializedPropertyAccessException) {
        false
    }

    /** Called by [User.setUid] when an anonymous user gets its uid. */
    @JvmStatic
    fun onUidAssigned(assigned: User) {
        // Only the User object currently held counts. Any other User is ignored, so a stale user
        // can't overwrite the stored uid. Unlike switchUser, this always tells the push manager.
        if (assigned === userHolder.user) {
            getSharedPrefs().edit().putString(KEY_UID, assigned.uid).apply()
            pushManager.onUserChanged(assigned)
        }
    }

    /** Drops the current user and starts again with a fresh guest user. */
    @JvmStatic
    fun resetToGuestUser() {
        // The old user is captured before the switch so its rows can be removed afterwards.
        val old = userHolder.user
        switchUser(User("0"))
        // The old user's data is removed only when that user was itself a guest with uid 0. The
        // removal is queued on the io thread after the switch has already made the new guest
        // current.
        if (old.uid == "0") {
            postOnIoRunnable(UserDataRemovalRunnable(old))
        }
    }

    /** Clears what a previous guest run left behind in the preferences. */
    @JvmStatic
    fun resetGuestState() {
        // Clears the in-memory first-run choices and three preference keys; the first-launch flag
        // and the stored uid stay as they are.
        firstRunSections.clear()
        getSharedPrefs().edit()
            .remove("app_view_count")
            .remove("fresh_user")
            .remove("pref_pending_account_details")
            .apply()
    }

    @JvmStatic
    fun prepareSignOut() {
        // Must run before completeSignOut, while the user who is signing out is still in the
        // holder.
        pushManager.onUserLogout(userHolder.user)
    }

    /** Replaces the signed-out user by a guest and removes the old user's data. */
    @JvmStatic
    fun completeSignOut() {
        // The user is captured before the switch so its rows can be removed afterwards.
        val old = userHolder.user
        // Clearing both tokens and then syncing also removes their copies from the uid prefs.
        setAccessToken(null)
        setRefreshToken(null)
        syncAccountTokens()
        switchUser(User("0"))
        // Makes the next start a first launch again and drops any pending account details.
        getSharedPrefs().edit().putBoolean(KEY_FIRST_LAUNCH, true).remove("pref_pending_account_details").apply()
        // Unlike resetToGuestUser, this removes the old user's data whatever its uid is.
        postOnIoRunnable(UserDataRemovalRunnable(old))
    }

    @JvmStatic
    fun onSignedOut() {
        // Sends RESET_SECTIONS with the holder's user; after completeSignOut that user is the new
        // guest.
        notifySections(SectionsAndAccountMessage.RESET_SECTIONS, userHolder.user)
    }

    /** Signs the user out and starts the app again from the launcher. */
    @JvmStatic
    fun logout(activity: FlipboardActivity) {
        // The three sign-out steps run in their required order on the calling thread. The database
        // removal they queue may still be running when the launcher starts.
        prepareSignOut()
        completeSignOut()
        onSignedOut()
        val intent = Intent(activity, LaunchActivity::class.java)
        // NEW_TASK together with CLEAR_TASK drops every activity in the task, so back can't return
        // to the signed-out screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        activity.startActivity(intent)
        activity.finish()
    }

    /** Removes the account of the service from the user, locally and on the server. */
    @JvmStatic
    fun removeService(serviceId: String) {
        // Nothing happens when the user has no account for the service. The callback reads the
        // holder again, so it acts on whoever is the current user when the server answers.
        val account = userHolder.user.getAccountForService(serviceId) ?: return
        flap.LogoutRequest(userHolder.user).submit(serviceId, object : Flap.TypedResultObserver<Map<String, Any>> {
            override fun notifySuccess(result: Map<String, Any>) {
                userHolder.user.removeAccounts(listOf(account))
                userHolder.user.removePrivateSections(serviceId)
                notifySections(SectionsAndAccountMessage.REMOVE_ACCOUNT, account)
            }

            // On failure the local account and sections are kept as they were; only a warning is
            // logged.
            override fun notifyFailure(message: String) {
                log.warn("failed to remove service %s: %s", serviceId, message)
            }
        })
    }

    @JvmStatic
    fun getComposeAccounts(): List<Account> {
        // Keeps the order of services.json and drops services that can't compose or that have no
        // account.
        return getAccountServices().filter { it.canCompose }.mapNotNull { userHolder.user.getAccountForService(it.id) }
    }

    // ------------------------------------------------------------------------------------------
    // First launch

    @JvmStatic
    fun isFirstLaunch(): Boolean = getSharedPrefs().getBoolean(KEY_FIRST_LAUNCH, true)

    val isFirstLaunch: Boolean
        @JvmSynthetic @JvmName("isFirstLaunchProperty") get() = isFirstLaunch()

    /**
     * Called by onLoggedIn; markFirstLaunch sets the flag back.
     */
    @JvmStatic
    fun clearFirstLaunch() {
        getSharedPrefs().edit().putBoolean(KEY_FIRST_LAUNCH, false).apply()
    }

    @JvmStatic
    fun markFirstLaunch() {
        getSharedPrefs().edit().putBoolean(KEY_FIRST_LAUNCH, true).apply()
    }

    @Volatile
    private var firstRunPending = false

    @JvmStatic
    fun hasFirstRunPending(): Boolean = firstRunPending

    @JvmStatic
    fun clearFirstRunPending() {
        firstRunPending = false
    }

    /** The service a login was started for during the first launch, if any. */
    @JvmStatic
    var pendingLogin: String? = null

    /**
     * A copy-on-write set, so iteration sees a snapshot and never throws on a concurrent change.
     * initialize and resetGuestState clear it.
     */
    @JvmStatic
    val firstRunSections: MutableSet<FirstRunSection> = CopyOnWriteArraySet()

    /** The first-launch topics, from the config file fetched from the server. */
    @JvmStatic
    fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
        // Creates and starts watching the file if needed, then waits until it is ready, so the
        // calling thread blocks until then.
        val file = getRemoteFile("firstlaunch.json")
        try {
            file.awaitReady()
        } catch (e: InterruptedException) {
            // An interrupt while waiting returns null, as does a file with no local bytes.
            return null
        }
        val bytes = file.readLocalBytes() ?: return null
        return JsonSerializationWrapper.fromBytes(bytes, ConfigFirstLaunch::class.java)
    }

    val rootScreenStyle: RootScreenStyle
        @JvmSynthetic @JvmName("rootScreenStyleProperty") get() {
            val override = getSharedPrefs().getString("pref_root_screen_style", null)
            if (override != null) {
                // The preference must hold an exact constant name such as TOC; valueOf throws
                // IllegalArgumentException for any other string.
                return RootScreenStyle.valueOf(override)
            }
            return if (FlipboardApplication.instance.isTablet2()) RootScreenStyle.TOC else RootScreenStyle.HOME_CAROUSEL
        }

    @JvmStatic
    fun getRootScreenStyle(): RootScreenStyle = rootScreenStyle

    /** Where the app was opened from (push, widget, url, ...), read by the next launch event. */
    @Volatile
    private var pendingNav: String? = null

    @JvmStatic
    val pendingNavigation: String?
        get() = pendingNav

    @JvmStatic
    fun setPendingNavigation(navFrom: String?) {
        pendingNav = navFrom
    }

    /**
     * Unlike setPendingNavigation, this also stores the source in preferences, so it outlives the
     * process.
     */
    @JvmStatic
    fun recordLaunchSource(source: String) {
        pendingNav = source
        getSharedPrefs().edit().putString("last_launch_source", source).apply()
    }

    /** The item to return to after going back to the main screen. */
    private var pendingItem: Pair<FeedItem, Section>? = null

    /**
     * True only while setPendingItem has not been called.
     */
    @JvmStatic
    fun canReturnToMain(): Boolean = pendingItem == null

    @JvmStatic
    fun setPendingItem(item: FeedItem, section: Section) {
        pendingItem = Pair(item, section)
    }

    /**
     * Removes only the stored bundle_id preference; savedBundle in memory is left alone.
     */
    @JvmStatic
    fun clearBundleId() {
        getSharedPrefs().edit().remove("bundle_id").apply()
    }

    @JvmStatic
    var savedBundle: Bundle? = null

    // ------------------------------------------------------------------------------------------
    // Config settings, services, dynamic strings

    @JvmField
    val watchedFiles: MutableMap<String, RemoteWatchedFile> = ConcurrentHashMap()

    /**
     * Starts as an empty ConfigSetting, so readers get defaults and never null before config.json
     * loads. Setters replace the field whole.
     */
    @Volatile
    private var configSettingValue: ConfigSetting = ConfigSetting()

    /**
     * getConfigSetting, configSetting, remoteConfigSettings, getConfig and getAppConfig all read
     * this same field.
     */
    @JvmStatic
    fun getConfigSetting(): ConfigSetting = configSettingValue

    val configSetting: ConfigSetting
        @JvmSynthetic @JvmName("configSettingProperty") get() = configSettingValue

    @JvmStatic
    val remoteConfigSettings: ConfigSetting
        get() = configSettingValue

    @JvmStatic
    fun getConfig(): ConfigSetting = configSettingValue

    @JvmStatic
    fun getAppConfig(): ConfigSetting = configSettingValue

    @JvmStatic
    fun setConfigSetting(setting: ConfigSetting) {
        configSettingValue = setting
    }

    /** Reads config.json again from its local copy, for callers running before it was loaded. */
    @JvmStatic
    fun reloadConfigSetting(): ConfigSetting {
        val file = getRemoteFile("config.json")
        // A file named like the local copy with _processed appended takes precedence over the raw
        // download when it exists.
        val processed = File(file.localFile.absolutePath + "_processed")
        if (processed.exists()) {
            // A parse that gives null leaves the current value in place, so the method always
            // returns a usable setting.
            JsonSerializationWrapper.fromFile(processed, ConfigSetting::class.java)?.let { configSettingValue = it }
        } else {
            // Without the processed file, the raw local bytes are parsed; no local copy means the
            // current value is returned unchanged.
            file.readLocalBytes()?.let { bytes ->
                JsonSerializationWrapper.fromBytes(bytes, ConfigSetting::class.java)?.let { configSettingValue = it }
            }
        }
        return configSettingValue
    }

    /**
     * handleMaintenanceCallback sets it. While it is true, the section updates in this object are
     * skipped and isFeedsFrozen reports true; setSuppressed(false) lifts it.
     */
    @Volatile
    private var suppressed = false

    @JvmStatic
    fun isSuppressed(): Boolean = suppressed

    @JvmStatic
    fun setSuppressed(value: Boolean) {
        suppressed = value
    }

    @Volatile
    private var refreshNeeded = false

    /** The sections are refetched on the next occasion, as the config changed. */
    @JvmStatic
    fun markRefreshNeeded() {
        refreshNeeded = true
    }

    @JvmStatic
    fun onConfigSettingsLoaded() {
        // The flag is cleared only when a refresh actually goes out. If there is no user yet or
        // updates are suppressed, it stays set for the next load.
        if (refreshNeeded && userHolder.isInitialized() && !suppressed) {
            refreshNeeded = false
            notifySomeSectionsNeedUpdating(false)
        }
    }

    @JvmStatic
    fun handleMaintenanceCallback() {
        // Suppression is set first, so updates stop before the message appears; the text comes
        // from string resources.
        setSuppressed(true)
        logMessage(appContext.getString(R.string.maintenance_message))
    }

    /** The push notification settings of the user default to the values in config.json. */
    @JvmStatic
    fun ensurePushDefaults(forUser: User) {
        // Adds defaults only for keys the user lacks and only when the value is a Boolean;
        // existing choices are never overwritten. Example: defaults a=true, b=false, c="x" and
        // user settings a=false give a=false, b=false, and c is skipped.
        val defaults = configSettingValue.PushNotificationSettingsDefaults ?: return
        // Works on a copy, so the user's settings are replaced through the setter only once, and
        // only when something was added.
        val settings = HashMap(forUser.pushNotificationSettings ?: emptyMap<String, Boolean>())
        var changed = false
        for ((key, value) in defaults) {
            if (!settings.containsKey(key) && value is Boolean) {
                settings[key] = value
                changed = true
            }
        }
        if (changed) {
            forUser.pushNotificationSettings = settings
        }
    }

    /**
     * The whole services.json model; getAccountServices reads its service list. Null until it is
     * set.
     */
    @Volatile
    var servicesConfig: ConfigServices? = null
        private set

    @JvmStatic
    fun setServicesConfig(config: ConfigServices?) {
        servicesConfig = config
    }

    /**
     * Keyed by service id; hasConfigService and getConfigService look services up here.
     */
    @Volatile
    private var configServicesMapValue: Map<String, ConfigService> = ConcurrentHashMap()

    /**
     * Keyed by domain; getConfigServiceFromDomain walks up through parent domains in this map.
     */
    @Volatile
    private var domainServicesMap: Map<String, ConfigService> = ConcurrentHashMap()

    @Volatile
    private var configServiceListValue: List<ConfigService> = ArrayList()

    /**
     * Each setter swaps in a whole new map or list. The volatile fields make the swap visible to
     * other threads, and readers that already hold the old one keep it.
     */
    @JvmStatic
    fun setConfigServicesMap(map: Map<String, ConfigService>) {
        configServicesMapValue = map
    }

    @JvmStatic
    fun setDomainServicesMap(map: Map<String, ConfigService>) {
        domainServicesMap = map
    }

    @JvmStatic
    fun setConfigServiceList(list: List<ConfigService>) {
        configServiceListValue = list
    }

    @JvmStatic
    val configServicesMap: Map<String, ConfigService>
        get() = configServicesMapValue

    @JvmStatic
    fun getConfigServices(): Map<String, ConfigService> = configServicesMapValue

    /** The read-later services of services.json. */
    @JvmStatic
    val configServiceList: List<ConfigService>
        get() = configServiceListValue

    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> = configServiceListValue

    /** The services the user has connected an account for (settings and the avatar choice list them with it). */
    @JvmStatic
    fun getAccountServices(): List<ConfigService> =
        (servicesConfig?.services ?: emptyList()).filter { getUser().getAccountForService(it.id) != null }

    val accountServices: List<ConfigService>
        @JvmSynthetic @JvmName("accountServicesProperty") get() = getAccountServices()

    /**
     * False for null; true only for ids present in the services map.
     */
    @JvmStatic
    fun hasConfigService(id: String?): Boolean = id != null && configServicesMapValue.containsKey(id)

    /** The service's config; a bare one named by the id when services.json doesn't know it. */
    @JvmStatic
    fun getConfigService(id: String?): ConfigService {
        // A null id falls back to the app's own service id.
        val key = id ?: "flipboard"
        // The fallback is a new object on each call and is never stored in the map, with both id
        // and name set to the key. So this never returns null, while hasConfigService can still be
        // false for the same id.
        return configServicesMapValue[key] ?: ConfigService().apply {
            this.id = key
            this.name = key
        }
    }

    @JvmStatic
    fun getServiceConfig(id: String?): ConfigService = getConfigService(id)

    @JvmStatic
    fun getService(id: String?): ConfigService = getConfigService(id)

    /** The service whose content domains include the domain or a parent domain of it. */
    @JvmStatic
    fun getConfigServiceFromDomain(domain: String?): ConfigService? {
        // Strips one leading label per pass. Example: for a.b.c it tries a.b.c, then b.c, then c,
        // then returns null once no dot is left. A domain without dots gets a single lookup.
        var d = domain ?: return null
        while (true) {
            domainServicesMap[d]?.let { return it }
            val dot = d.indexOf('.')
            if (dot < 0) return null
            d = d.substring(dot + 1)
        }
    }

    /** A roadblock (metering) is shown for services whose content the user isn't subscribed to. */
    @JvmStatic
    fun shouldShowRoadblock(serviceId: String?): Boolean {
        // Unknown services never get a roadblock, which keeps the bare fallback config out of the
        // check.
        if (serviceId == null || !hasConfigService(serviceId)) return false
        val service = getConfigService(serviceId)
        // Shown only when the service is a subscription service, its show-everywhere flag is set
        // and the user has no account for it.
        return service.isSubscriptionService && service.meteringShowRoadblockViewsEverywhere
                && userHolder.user.getAccountForService(serviceId) == null
    }

    @JvmStatic
    fun resolveServiceUrl(url: String?): String? = resolveUrl(url)

    /** Resolves an url relative to the server base url. */
    @JvmStatic
    fun resolveUrl(url: String?): String? {
        // Any url starting with http, https included, is returned as it is, and so is null.
        if (url == null || url.startsWith("http")) return url
        // The base comes from the server_baseurl preference or the client's default. Its one
        // trailing slash is trimmed and the path gets exactly one leading slash. Example: base/
        // with path feed gives base/feed.
        var base = getSharedPrefs().getString("server_baseurl", FlapClient.DEFAULT_BASE_URL) ?: FlapClient.DEFAULT_BASE_URL
        if (base.endsWith("/")) base = base.substring(0, base.length - 1)
        return base + (if (url.startsWith("/")) url else "/$url")
    }

    /** An url on the server with the user's ids and the given name/value pairs as query. */
    @JvmStatic
    fun buildUrl(path: String, forUser: User, vararg params: Any?): String {
        val sb = StringBuilder(resolveUrl(path))
        // Joins with & when the given path already has a query.
        sb.append(if (path.contains("?")) "&" else "?")
        sb.append("userid=").append(forUser.uid)
        sb.append("&udid=").append(getUdid())
        tuuid?.let { sb.append("&tuuid=").append(it) }
        // Only the version and the parameter values are url-encoded; the uid, udid, tuuid, device
        // and parameter names go in raw.
        sb.append("&ver=").append(HttpUtil.urlEncode(getAppVersion()))
        sb.append("&device=").append(getDevice())
        var i = 0
        // Params are read as name and value pairs, and an odd count drops the last name. Example:
        // ("q", "a b", "x") adds q with the encoded value and ignores x. A null value becomes the
        // text null through toString.
        while (i + 1 < params.size) {
            sb.append('&').append(params[i]).append('=').append(HttpUtil.urlEncode(params[i + 1].toString()))
            i += 2
        }
        return sb.toString()
    }

    /**
     * Null until setDynamicStrings runs.
     */
    @Volatile
    private var dynamicStrings: Map<String, Any>? = null

    @JvmStatic
    fun setDynamicStrings(strings: Map<String, Any>?) {
        dynamicStrings = strings
    }

    @JvmStatic
    fun getDynamicString(key: String?): String? {
        if (key == null) return null
        // Null for a null key, a missing map, a missing key, or a value that is not a string.
        return dynamicStrings?.get(key) as? String
    }

    @JvmStatic
    fun getStringForKey(key: String?): String? = getDynamicString(key)

    /** The trending searches of config.json's TrendingSearches entry, when there is one. */
    @JvmStatic
    fun getTrendingSearches(): List<String> {
        // Reads and parses the local copy of config.json on each call instead of using
        // configSettingValue. Returns an empty list when the file isn't watched yet, has no local
        // bytes, or lacks the entry.
        val file = watchedFiles["config.json"] ?: return emptyList()
        val bytes = file.readLocalBytes() ?: return emptyList()
        val map = JsonSerializationWrapper.fromBytesType(bytes, ConfigSettingsMapType().type) as Map<String, Any>?
        @Suppress("UNCHECKED_CAST")
        return (map?.get("TrendingSearches") as? List<String>) ?: emptyList()
    }

    // editions of the content guide
    @Volatile
    private var editions: List<ConfigEdition> = ArrayList()

    @JvmStatic
    fun setEditions(list: List<ConfigEdition>?) {
        // null becomes an empty list, so currentEdition reads it without a null check.
        editions = list ?: ArrayList()
    }

    /**
     * The edition flagged as current wins, otherwise the first one; null only when the list is
     * empty.
     */
    @JvmStatic
    val currentEdition: ConfigEdition?
        get() = editions.firstOrNull { it.currentEdition } ?: editions.firstOrNull()

    /** Forgets the content guide so it is fetched again, e.g. after the edition changed. */
    @JvmStatic
    fun clearContentGuide() {
        // Removing the watched file and its local copy makes the next getRemoteFile create and
        // fetch it afresh.
        watchedFiles.remove("contentGuide.json")?.let {
            it.localFile.delete()
        }
        // With the handler dropped, the next getContentDrawerHandler builds a new one.
        contentDrawerHandler = null
    }

    @JvmStatic
    fun isTopicLocaleMatch(): Boolean {
        // No TopicLocales entry counts as a match. Otherwise the full default locale, such as
        // en_US, or just its language, such as en, must be listed.
        val locales = configSettingValue.TopicLocales ?: return true
        return locales.contains(Locale.getDefault().toString()) || locales.contains(Locale.getDefault().language)
    }

    // ------------------------------------------------------------------------------------------
    // Remote files

    @JvmStatic
    fun isFlapStaticFile(name: String): Boolean = !name.startsWith("http")

    /** The watched file of the name, created and fetched when first asked for. */
    @JvmStatic
    @Synchronized
    fun getRemoteFile(name: String): RemoteWatchedFile {
        // Synchronized, so two threads asking for the same name share one RemoteWatchedFile and
        // don't each create one. The map itself is concurrent for readers that skip the lock, such
        // as getTrendingSearches.
        return watchedFiles[name] ?: RemoteWatchedFile(name).also { watchedFiles[name] = it }
    }

    @JvmStatic
    fun watchRemoteFile(name: String, observer: RemoteWatchedFile.Observer): RemoteWatchedFile {
        // Returns the shared file, so repeated calls for one name reach the same object and add
        // their observers to it.
        val file = getRemoteFile(name)
        file.addObserver(observer)
        return file
    }

    /**
     * initialize calls this right after clearing watchedFiles, so each application gets new file
     * objects for the three core files.
     */
    private fun loadConfigFiles() {
        watchRemoteFile("config.json", ConfigSettingsFileObserver())
        watchRemoteFile("services.json", ConfigServicesFileObserver())
        watchRemoteFile("dynamicStrings.json", DynamicStringsFileObserver())
    }

    // ------------------------------------------------------------------------------------------
    // Typefaces

    private val typefaces = ConcurrentHashMap<String, Typeface>()

    @JvmStatic
    fun loadTypeface(assetPath: String): Typeface {
        // getOrPut on a concurrent map may run the loader twice under a race, but every caller
        // gets the one typeface that was stored.
        return typefaces.getOrPut(assetPath) {
            try {
                Typeface.createFromAsset(appContext.assets, assetPath)
            } catch (e: RuntimeException) {
                log.warn("missing font %s", assetPath)
                Typeface.DEFAULT
            }
        }
    }

    /**
     * Computed once, on first access, and kept for the life of the process.
     */
    @JvmStatic
    val useSystemFont: Boolean by lazy(UseSystemFontInitializer)

    /**
     * With system fonts the style is passed to Typeface.create; the asset fonts carry their weight
     * in the file itself.
     */
    private fun systemOr(systemFamily: String, style: Int, asset: String): Typeface =
        if (useSystemFont) Typeface.create(systemFamily, style) else loadTypeface(asset)

    @JvmStatic
    fun getNormalTypeface(): Typeface = systemOr("sans-serif", Typeface.NORMAL, "fonts/FaktFlipboard-Normal.otf")

    val normalTypeface: Typeface
        @JvmSynthetic @JvmName("normalTypefaceProperty") get() = getNormalTypeface()

    /**
     * Like useSystemFont, fixed after first use through its own initializer, whereas the other
     * typefaces call systemOr on each access.
     */
    @JvmStatic
    val lightTypeface: Typeface by lazy(LightTypefaceInitializer.instance)

    @JvmStatic
    fun getMediumTypeface(): Typeface = systemOr("sans-serif-medium", Typeface.NORMAL, "fonts/FaktFlipboard-Medium.otf")

    /**
     * The system fallback is the condensed family in bold.
     */
    @JvmStatic
    val mediumCondensedTypeface: Typeface
        get() = systemOr("sans-serif-condensed", Typeface.BOLD, "fonts/FaktFlipboard-MediumCondensed.otf")

    @JvmStatic
    fun getBoldTypeface(): Typeface = systemOr("sans-serif", Typeface.BOLD, "fonts/FaktFlipboard-SemiBold.otf")

    @JvmStatic
    val normalSerifTypeface: Typeface
        get() = systemOr("serif", Typeface.NORMAL, "fonts/TiemposText-Regular.otf")

    @JvmStatic
    fun getBoldSerifTypeface(): Typeface = systemOr("serif", Typeface.BOLD, "fonts/TiemposHeadline-Semibold.otf")

    @JvmStatic
    fun getLinkTypeface(): Typeface = getMediumTypeface()

    @JvmStatic
    fun getDefaultTypeface(): Typeface = getNormalTypeface()

    /** The typeface named in a layout attribute (normal, medium, bold, light, serif, ...). */
    @JvmStatic
    fun getTypefaceByName(name: String?): Typeface {
        // Matching ignores case under the US locale, so names like Bold work on any device locale;
        // null and unknown names give the normal typeface.
        return when (name?.lowercase(Locale.US)) {
            "medium" -> getMediumTypeface()
            "mediumcondensed", "medium_condensed", "condensed" -> mediumCondensedTypeface
            "bold", "semibold" -> getBoldTypeface()
            "light" -> lightTypeface
            "serif", "normalserif", "serif_normal" -> normalSerifTypeface
            "boldserif", "serif_bold" -> getBoldSerifTypeface()
            "link" -> getLinkTypeface()
            else -> getNormalTypeface()
        }
    }

    @JvmStatic
    fun getTypeface(textStyle: String?): Typeface = getTypefaceByName(textStyle)

    /** The typeface for an item's overlay customization: weight (normal/medium/bold/light) and type (sans/serif). */
    @JvmStatic
    fun getTypefaceByWeightAndType(weight: String, type: String): Typeface {
        // Any type other than serif, ignoring case, means sans. Serif has no medium or light
        // variant here, so medium maps to bold serif and light to normal serif. Example: weight
        // MEDIUM with type Serif gives the bold serif.
        val serif = type.equals("serif", ignoreCase = true)
        return when (weight.lowercase(Locale.US)) {
            "bold", "semibold" -> if (serif) getBoldSerifTypeface() else getBoldTypeface()
            "medium" -> if (serif) getBoldSerifTypeface() else getMediumTypeface()
            "light" -> if (serif) normalSerifTypeface else lightTypeface
            else -> if (serif) normalSerifTypeface else getNormalTypeface()
        }
    }

    // ------------------------------------------------------------------------------------------
    // Services of the app

    lateinit var flap: Flap
        /**
         * Created by initialize for each application; flapClient returns the same object.
         */
        @JvmName("flapProperty") get

    @JvmStatic
    val flapClient: Flap
        get() = flap

    /**
     * Built once, on first use, by the flavor module, and kept from then on.
     */
    @JvmStatic
    val pushManager: PushServiceManager by lazy { flipboard.FlavorModule.createPushServiceManager(appContext) }

    /**
     * Created on the first request. initialize sets it back to null, so the next request builds a
     * new one with the new context.
     */
    private var audioManager: FLAudioManager? = null

    @JvmStatic
    @Synchronized
    fun getAudioManager(): FLAudioManager {
        return audioManager ?: FLAudioManager(appContext).also { audioManager = it }
    }

    /**
     * Both activity fetch paths share this fetcher.
     */
    private val activityFetcher = ActivityFetcher()

    /**
     * Created on first request and dropped by clearContentGuide.
     */
    private var contentDrawerHandler: ContentDrawerHandler? = null

    @JvmStatic
    @Synchronized
    fun getContentDrawerHandler(): ContentDrawerHandler {
        return contentDrawerHandler ?: ContentDrawerHandler(appContext).also { contentDrawerHandler = it }
    }

    /** The content drawer items kept between a phone drawer activity and its recreation. */
    @JvmStatic
    var contentDrawerItems: List<ContentDrawerListItem>? = null

    /**
     * One toast is reused for every message, so a new message replaces the text of a toast that is
     * still showing.
     */
    private val toast: FLToast by lazy(ToastInitializer)

    /** Shows the message to the user in a toast. */
    @JvmStatic
    fun logMessage(message: String) {
        // The log line is written on the calling thread, while the toast is shown on the main
        // thread, which views require.
        log.info("message: %s", message)
        runOnMainThread(Runnable {
            toast.setText(message)
            toast.show()
        })
    }

    @JvmStatic
    fun logString(message: String) {
        // Writes to the debug log only; the user sees nothing.
        log.debug("%s", message)
    }

    @JvmStatic
    val isUserPresent: Boolean
        get() = DeviceUnlockedCheck.invoke()

    @JvmStatic
    fun sendQuitBroadcast() {
        // setPackage limits delivery to receivers in this app's own package.
        appContext.sendBroadcast(Intent("flipboard.app.broadcast.QUIT").setPackage(appContext.packageName))
    }

    /** Tells the user about the remembered snackbar message of the last session, if any. */
    @JvmStatic
    fun showRememberedSnackbar(view: View) {
        // The message is read and removed before the snackbar shows, so it appears at most once.
        val message = getSharedPrefs().getString("remembered_snackbar_message", null) ?: return
        getSharedPrefs().edit().remove("remembered_snackbar_message").apply()
        android.support.design.widget.Snackbar.make(view, message, android.support.design.widget.Snackbar.LENGTH_LONG).show()
    }

    // ------------------------------------------------------------------------------------------
    // Requests

    @JvmStatic
    fun createUpdateRequest(forUser: User, forceRefresh: Boolean): Flap.UpdateRequest = flap.newUpdateRequest(forUser, forceRefresh)

    /**
     * Never forces a refresh.
     */
    @JvmStatic
    fun newUpdateRequest(forUser: User): Flap.UpdateRequest = flap.newUpdateRequest(forUser, false)

    /** Refetches the sections of the user that have not been loaded yet. */
    @JvmStatic
    fun updateIncompleteSections(list: List<Section>) {
        // A section with null or empty items counts as not loaded. Nothing is sent when every
        // section is loaded or updates are suppressed.
        val incomplete = list.filter { it.items == null || it.items.isEmpty() }
        if (incomplete.isEmpty() || suppressed) return
        // One request carries all the incomplete sections.
        val request = createUpdateRequest(userHolder.user, false)
        for (section in incomplete) {
            request.addSection(section, null, null)
        }
        request.submit()
    }

    /** Asks for an update of the user's sections that are due for a refresh. */
    @JvmStatic
    fun notifySomeSectionsNeedUpdating(blockingRefresh: Boolean) {
        // A blocking refresh adds every section, otherwise only those whose needsUpdate is true.
        // The request is submitted even when no section was added.
        if (suppressed) return
        val request = createUpdateRequest(userHolder.user, blockingRefresh)
        for (section in userHolder.user.sections) {
            if (blockingRefresh || section.needsUpdate()) {
                request.addSection(section, null, null)
            }
        }
        request.submit()
    }

    @JvmStatic
    fun markItemRead(section: Section, item: FeedItem?) = markRead(section, item)

    @JvmStatic
    fun markItemsRead(section: Section, items: List<FeedItem>?) {
        // A null list marks the whole section as read.
        flap.ReadRequest(userHolder.user).submit(section, items)
    }

    /** Tells the server the item (or the whole section when null) was read. */
    @JvmStatic
    fun markRead(section: Section?, item: FeedItem?) {
        // A null section is ignored.
        if (section == null) return
        markItemsRead(section, if (item != null) listOf(item) else null)
    }

    @JvmStatic
    fun fetchCommentary(ids: List<String>, observer: Flap.CommentaryObserver<CommentaryResult>) {
        // Goes through the shared activity fetcher, while the overload below calls the client
        // directly.
        activityFetcher.fetchActivity(ids, observer)
    }

    /** Fetches the commentary of the items from the server. */
    @JvmStatic
    fun fetchCommentary(forUser: User, items: List<FeedItem>, observer: Flap.CommentaryObserver<CommentaryResult>) {
        // Items without an id are skipped, and no call is made when none of them has one.
        val ids = items.mapNotNull { it.id }
        if (ids.isEmpty()) return
        FlapClient.client.commentary(ids, false)
            .subscribeOnIo()
            .subscribe(object : ObserverAdapter<CommentaryResult>() {
                override fun onNext(result: CommentaryResult) {
                    observer.notifySuccess(result)
                }

                override fun onError(e: Throwable) {
                    // An error without a message is reported with a fixed text instead of null.
                    observer.notifyFailure(e.message ?: "commentary failed")
                }
            })
    }

    @JvmStatic
    fun fetchCommentaryForFeedItems(feedItems: List<FeedItem>) {
        // Items without an id are left out. When two items share an id, the map keeps the later
        // item while the list keeps both.
        val byId = HashMap<String, FeedItem>()
        val list = ArrayList<FeedItem>()
        for (item in feedItems) {
            val id = item.id ?: continue
            byId[id] = item
            list.add(item)
        }
        if (list.isNotEmpty()) {
            fetchCommentary(userHolder.user, list, FeedItemCommentaryMergeObserver(byId, list))
        }
    }

    /** Fetches the social activity (likes, comments, flips) of the items and stores it in them. */
    @JvmStatic
    fun fetchActivityForFeedItems(items: List<FeedItem>) {
        val byId = HashMap<String, FeedItem>()
        for (item in items) {
            // Keyed by itemActivityId, not by id. With duplicates only the later item is kept, so
            // only that item gets the commentary.
            item.itemActivityId?.let { byId[it] = item }
        }
        if (byId.isEmpty()) return
        activityFetcher.fetchActivity(ArrayList(byId.keys), object : Flap.CommentaryObserver<CommentaryResult> {
            override fun notifySuccess(result: CommentaryResult?) {
                // Each returned commentary goes to the item whose activity id matches; unknown ids
                // and a null result are ignored.
                result?.items?.forEach { commentary -> byId[commentary.id]?.setNewCommentary(commentary) }
            }

            override fun notifyFailure(msg: String) {
                log.warn("failed to fetch activity: %s", msg)
            }
        })
    }

    @JvmStatic
    fun fetchApiToken(observer: Flap.TypedResultObserver<Map<String, Any>>?) {
        // Two steps: without a stored client id, one is fetched and stored, then
        // ApiClientIdFetchedObserver continues; with a stored id, the token request goes out at
        // once.
        if (getSharedPrefs().getString("api_client_id", null) == null) {
            flap.ApiClientRequest().fetch(object : Flap.TypedResultObserver<Map<String, Any>> {
                override fun notifySuccess(result: Map<String, Any>) {
                    // The client id is stored before the next step, so later calls take the short
                    // path.
                    getSharedPrefs().edit().putString("api_client_id", JavaUtil.getString(result, "client_id")).apply()
                    ApiClientIdFetchedObserver(observer).notifySuccess(result)
                }

                override fun notifyFailure(message: String) {
                    // The observer may be null, and a failure is then dropped silently.
                    observer?.notifyFailure(message)
                }
            })
        } else {
            flap.ApiTokenRequest(userHolder.user).fetch(getSharedPrefs().getString("api_client_id", null), ApiTokenResultObserver(observer))
        }
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun fetchAccountInfo(observer: Flap.TypedResultObserver<in Map<String, Any>>) {
        flap.AccountInfoRequest(userHolder.user).fetch(observer as Flap.TypedResultObserver<Map<String, Any>>)
    }

    /** Saves the new name, avatar and user name on the server and in the user. */
    @JvmStatic
    fun updateAccountDetails(fullName: String?, avatarUrl: String?, username: String?) {
        // UserInfoApplyAction applies the server's reply before the reply reaches the subscriber,
        // which does nothing further with it.
        FlapClient.client.updateUserProfile(fullName, avatarUrl, null, username, false)
            .subscribeOnIo()
            .doOnNext(UserInfoApplyAction)
            .subscribe(ObserverAdapter<UserInfo>())
    }

    /**
     * Adds the service account the user just signed in to, and the service's own section to the
     * user's sections; the observer gets that section (null when there is none).
     */
    @JvmStatic
    fun loginToService(service: String, userInfo: UserInfo, navFrom: String, observer: Observer<FlipboardManager, Section?, Any?>) {
        // A nested userInfo is used when present, otherwise the outer object.
        val info = userInfo.userInfo ?: userInfo
        val current = userHolder.user
        // Only a user without a valid uid adopts the server's uid, and only a positive one; a user
        // with a valid uid keeps its own.
        if (!current.hasValidUid() && info.userid > 0) {
            current.setUid(info.userid.toString())
        }
        current.updateServices(info.myServices, info.myReadLaterServices)
        // ADD_ACCOUNT goes out before the section is looked at; its arg is null when the user has
        // no account for the service after the update.
        notifySections(SectionsAndAccountMessage.ADD_ACCOUNT, current.getAccountForService(service))
        val feed = info.myServices?.firstOrNull { it.service == service }?.profileSection
        var section: Section? = null
        // The service's profile section is reused when the user already has it, otherwise it is
        // created and added, so repeating a login adds no duplicate.
        if (feed?.remoteid != null) {
            section = current.findSection(feed.remoteid)
            if (section == null) {
                section = current.getOrCreateSection(feed.remoteid, null, feed.title, service, null)
                current.addSection(section, true, true, navFrom)
            }
        }
        // The observer is called in every case, with null when the reply names no profile section
        // for the service.
        observer.onEvent(this, section, null)
    }

    @JvmStatic
    fun loginWithServiceToken(service: String, token: String, observer: Flap.TypedResultObserver<UserInfo>) {
        FlapClient.client.loginWithSsoToken(service, token, null)
            .subscribeOnIo()
            .subscribe(object : ObserverAdapter<UserInfo>() {
                override fun onNext(info: UserInfo) {
                    // Only a successful reply signs the user in. The observer gets the reply
                    // either way and must check success itself.
                    if (info.success) {
                        onLoggedIn(info)
                    }
                    observer.notifySuccess(info)
                }

                override fun onError(e: Throwable) {
                    // An error without a message is passed on as an empty string.
                    observer.notifyFailure(e.message ?: "")
                }
            })
    }

    /** Creates a Flipboard account; the observer hears [CreateAccountMessage.SUCCEEDED] with its UserInfo or the server's message. */
    @JvmStatic
    fun createAccount(email: String, realName: String?, password: String, token: String?, observer: Observer<FlipboardManager, CreateAccountMessage, Any>) {
        FlapClient.client.connect(email, realName, password, null, "android", token)
            .subscribeOnIo()
            .subscribe(CreateAccountResponseObserver(observer))
    }

    @JvmStatic
    fun loginWithGoogleToken(service: String, token: String, observer: Flap.TypedResultObserver<UserInfo>) =
        loginWithServiceToken(service, token, observer)

    fun onLoggedIn(userInfo: UserInfo) {
        val info = userInfo.userInfo ?: userInfo
        val uid = info.userid.toString()
        // A different uid switches to a new User and starts its sync. The same uid keeps the
        // current object and only updates it.
        if (uid != userHolder.user.uid) {
            switchUser(User(uid))
            userHolder.user.sync()
        }
        userHolder.user.updateServices(info.myServices, info.myReadLaterServices)
        userHolder.user.setMagazines(info.magazines)
        // Clears the first-launch flag, so isFirstLaunch reports false from here on.
        clearFirstLaunch()
        notifySections(SectionsAndAccountMessage.FLIPBOARD_ACCOUNT_LOGGED_IN, userHolder.user)
    }

    @JvmStatic
    fun addToMagazine(forUser: User, magazineTarget: String?, item: FeedItem?, observer: Flap.TypedResultObserver<Map<String, Any>>) {
        flap.AddToMagazineRequest(forUser).submit(magazineTarget, item, observer)
    }

    @JvmStatic
    fun removeMagazineContributor(magazineTarget: String, contributorId: String, observer: Flap.TypedResultObserver<Map<String, Any>>) {
        flap.RemoveContributorRequest(userHolder.user).submit(magazineTarget, contributorId, observer)
    }

    @JvmStatic
    fun share(reference: String?, text: String?, service: String?, shareTargetIds: List<String>?, url: String?,
              section: Section?, observer: ServiceReloginObserver) {
        flap.ShareWithCommentRequest(userHolder.user).submit(reference, text, service, shareTargetIds, url, section, observer)
    }

    /**
     * A single target becomes a one-item list, and null stays null.
     */
    @JvmStatic
    fun share(reference: String?, text: String?, service: String?, shareTargetId: String?, url: String?,
              section: Section?, observer: ServiceReloginObserver) =
        share(reference, text, service, if (shareTargetId != null) listOf(shareTargetId) else null, url, section, observer)

    @JvmStatic
    fun fetchShareTargets(forUser: User, service: ConfigService, observer: Flap.TypedResultObserver<*>): Flap.ShareListRequest {
        // Returns the request object that the fetch gave back.
        return flap.ShareListRequest(forUser).fetch(service.id, observer)
    }

    @JvmStatic
    fun getSectionList(forUser: User, service: ConfigService, observer: Flap.SectionListObserver) {
        flap.requestSectionList(forUser, service, null, observer)
    }

    @JvmStatic
    fun uploadImage(bytes: ByteArray, mimeType: String, observer: Flap.TypedResultObserver<*>) {
        flap.UploadImageRequest(userHolder.user).submit(bytes, mimeType, observer)
    }

    /**
     * Shows the limited-access alert for a service that doesn't allow the current user full access;
     * returns whether it was shown.
     */
    @JvmStatic
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity, serviceId: String?, finishOnDismiss: Boolean, listener: FLDialogAdapter?): Boolean {
        // Unknown services and services the user may read show nothing and return false, which
        // lets launchServiceLogin go on to the login screen.
        if (serviceId == null || !hasConfigService(serviceId)) return false
        val service = getConfigService(serviceId)
        if (service.canRead) return false
        val fragment = FLAlertDialogFragment()
        fragment.title = service.displayName()
        // The message falls back to the service name when there is no dynamic string for it.
        fragment.setMessage(getDynamicString("LimitedAccessAlertMessage") ?: service.displayName())
        fragment.setPositiveText(R.string.ok_button)
        // A listener from the caller replaces the default one entirely, so finishOnDismiss has an
        // effect only when no listener is given.
        fragment.responseListener = listener ?: object : FLDialogAdapter() {
            override fun onDismiss(dialogFragment: android.support.v4.app.DialogFragment) {
                if (finishOnDismiss) activity.finish()
            }
        }
        // true is returned once the dialog has been handed to showIfVisible.
        fragment.showIfVisible(activity, "limited_access")
        return true
    }

    /** Opens the login of the service, after the limited-access alert when the service has one. */
    @JvmStatic
    fun launchServiceLogin(activity: FlipboardActivity, serviceId: String?, finishOnDismiss: Boolean, listener: FLDialogAdapter?) {
        if (!tryShowLimitedAccessAlert(activity, serviceId, finishOnDismiss, listener)) {
            val intent = Intent(activity, flipboard.activities.ServiceLoginActivity::class.java)
            // The login activity receives the service id as the service extra, which may be null.
            intent.putExtra("service", serviceId)
            activity.startActivity(intent)
        }
    }

    /** Shows an update prompt when a newer app version than this one is on offer. */
    @JvmStatic
    fun showUpdatePrompt(activity: FlipboardActivity?) {
        // Nothing shows without an activity, without AppLatestVersion, or when that value equals
        // getAppVersion().
        activity ?: return
        val latest = configSettingValue.AppLatestVersion ?: return
        if (latest == getAppVersion()) return
        val fragment = FLAlertDialogFragment()
        fragment.title = appContext.getString(R.string.settings_flipboard_version) + " " + latest
        fragment.setPositiveText(R.string.ok_button)
        fragment.showIfVisible(activity, "update_prompt")
    }

    /** Counts launches and shows the update prompt once enough launches passed. */
    @JvmStatic
    fun checkUpdateAndRating(activity: Activity) {
        val prefs = getSharedPrefs()
        // Every call counts, whatever the activity type, and the counter goes back to zero when
        // the prompt is due.
        val launches = prefs.getInt("launches_since_update_prompt", 0) + 1
        prefs.edit().putInt("launches_since_update_prompt", launches).apply()
        // A MinLaunchesToDisplayUpdate of 0 or less never prompts, since the range 1..launches
        // can't contain it. Example: with 3, the third call after a reset shows the prompt and
        // restarts the count.
        if (activity is FlipboardActivity && configSettingValue.MinLaunchesToDisplayUpdate in 1..launches) {
            prefs.edit().putInt("launches_since_update_prompt", 0).apply()
            showUpdatePrompt(activity)
        }
    }

    /** Uploads the installed apps with the followed topics once, when config.json allows it. */
    @JvmStatic
    fun tryUploadAnonymousApps(force: Boolean) {
        // Nothing is queued while config.json disables it. Unless the call is forced, a true
        // appViewCountKey flag stops it; the upload itself runs on the io thread.
        if (!configSettingValue.EnableUploadAnonymousData) return
        if (!force && getSharedPrefs().getBoolean(appViewCountKey, false)) return
        postOnIoRunnable(AnonymousInstalledAppsUploadRunnable(force))
    }

    // ------------------------------------------------------------------------------------------
    // Start

    /**
     * Started by the application: opens its database and background thread, restores the user of the last
     * session and starts loading the remote config files. A new application (a new process) starts afresh.
     */
    @JvmStatic
    @Synchronized
    fun initialize(application: FlipboardApplication) {
        // A second call with the same application returns at once. A different application object
        // has the process-wide state below reset before anything uses it.
        if (this::app.isInitialized && app === application) return
        if (this::app.isInitialized) UserDataCache.clearCache() // the favourites cached for the previous application
        app = application
        appContext = application.applicationContext
        // Dropping the watched files lets loadConfigFiles below create new ones.
        watchedFiles.clear()
        firstRunSections.clear()
        FlipboardWidgetManager.instance = null // made for the previous application's user
        audioManager = null // bound to the previous application's player service
        MediaPlayerService.instance = null
        FlapClient.reset()
        // The database has to be open before switchUser and before anything runs table work.
        dbHelper = UsersDatabaseOpenHelperFactory(this).invoke()
        // Each initialize starts a new io thread and points ioHandler at it.
        val ioThread = HandlerThread("flipboard-io")
        ioThread.start()
        ioHandler = Handler(ioThread.looper)
        // tasks a previous application scheduled (like a user's state sync) don't run in this one
        sharedTimer.cancel()
        sharedTimer = Timer("flipboard-timer", true)
        // Flap is created before the user switch, so requests made in the later steps find it.
        flap = Flap(appContext)
        // usage events made from here on go to the app's usage manager
        UsageEvent.sharedUsageManager = FlipboardUsageManager.sharedInstance
        // A missing uid means the guest, 0.
        val uid = getSharedPrefs().getString(KEY_UID, "0")!!
        // On a first start there is no previous user, so the push manager hears of no change; it
        // gets onContextReady just after.
        switchUser(User(uid))
        loadConfigFiles()
        pushManager.onContextReady(appContext)
        // Push starts only for a user with a valid uid; a guest gets the context but no start.
        if (userHolder.user.hasValidUid()) {
            pushManager.onPushStart()
        }
    }
}
