package flipboard.util

import android.annotation.SuppressLint
import flipboard.service.FlipboardManager
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.DebouncedBuffer
import rx.functions.Action1
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Decides whether the user counts as a "happy user", based on the time since
 * the last crash, flips, detail views, connected services and app usage.
 */
object HappyUser {
    private var lastCrashKey = "happy_user_key_last_crash"
    private var flipsSinceCrashKey = "happy_user_key_flips_since_last_crash"
    var detailViewsKey = "happy_user_key_detail_views_since_last_crash"
    private var appLaunchesKey = "active_user_key_app_launches"
    /**
     * Serialized so signalUpdate() may call onNext from several threads.
     */
    private val updateSubject = PublishSubject.create<Any>().toSerialized()
    private val lock = Any()
    private var happyFlag = false

    var rateStateKey = "rate_state"
    var rateYesValue = "yes"
    var rateNoValue = "no"
    var rateLaterValue = "later"
    var rateLaunchKey = "rate_launch"
    var rateTimeKey = "rate_time"

    /** Preference key of the app version at which the user was last asked to rate the app. */
    const val PREF_RATE_ME_VERSION = "rate_me_version"

    /** Preference key of the time at which the user was last asked to rate the app. */
    const val PREF_RATE_ME_TIME = "rate_me_time"

    /**
     * Returns the name of flips key in the shared prefs.
     */
    @JvmStatic
    val getFlipsSinceCrashKey: String
        get() = flipsSinceCrashKey

    /**
     * Each buffered batch adds its size to the stored flip count, so five signals collected into
     * one batch add 5 in a single write. The writes run off the main thread.
     */
    init {
        updateSubject.onBackpressureBuffer().subscribeOnIo()
                .compose(DebouncedBuffer.Transformer<Any>(TimeUnit.SECONDS))
                .subscribe(Action1 {
                    FlipboardManager.getSharedPrefs().edit().putInt(getFlipsSinceCrashKey, FlipboardManager.getSharedPrefs().getInt(getFlipsSinceCrashKey, 0) + it.size).apply()
                })
    }

    /**
     * Records the time of a crash and resets the flip and detail view counters.
     */
    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit() writes synchronously, so the reset is stored before this returns.
        FlipboardManager.getSharedPrefs().edit().putLong(lastCrashKey, System.currentTimeMillis())
                .remove(getFlipsSinceCrashKey)
                .remove(detailViewsKey).commit()
    }

    /**
     * Signal that someone flipped in the app; flips are buffered and added to the flip count.
     */
    @JvmStatic
    fun signalUpdate() {
        // The payload is ignored; only the number of emissions counts.
        updateSubject.onNext(lock)
    }

    /** Counts an opened article (a detail view) towards the user being happy. */
    @JvmStatic
    fun trackDetailOpened() = recordDetailView()

    @JvmStatic
    fun recordDetailView() {
        // A missing counter starts at 0.
        FlipboardManager.getSharedPrefs().edit().putInt(detailViewsKey, FlipboardManager.getSharedPrefs().getInt(detailViewsKey, 0) + 1).apply()
    }

    @JvmStatic
    fun recordAppLaunch() {
        OnboardingTracker.recordLaunch()
        // Launch times are stored as millisecond strings because shared preferences hold only
        // string sets. Launches in the same millisecond collapse into one entry.
        val appLaunches = FlipboardManager.getSharedPrefs().getStringSet(appLaunchesKey, HashSet<String>()) ?: HashSet<String>()
        val remoteConfigSetting = FlipboardManager.getConfigSetting()

        // Drops launches older than the period. With a period of 7, anything older than
        // 604,800,000 ms is removed. The set returned by the preferences is copied, never
        // modified.
        val updatedLaunches = appLaunches
                .map(String::toLong)
                .filter { System.currentTimeMillis() - it < 86400000L * remoteConfigSetting.ActiveUserMinimumAppUsesPeriod }
                .map { it.toString() }
                .toMutableSet()

        updatedLaunches.add(System.currentTimeMillis().toString())
        FlipboardManager.getSharedPrefs().edit().putStringSet(appLaunchesKey, updatedLaunches).apply()
    }

    /**
     * The launch set is pruned only in recordAppLaunch(), so it may still hold expired launches
     * here.
     */
    @JvmStatic
    fun isHappyUser(): Boolean {
        val sharedPreferences = FlipboardManager.getSharedPrefs()
        val remoteConfigSetting = FlipboardManager.getConfigSetting()
        var lastNegativeEvent = sharedPreferences.getLong(lastCrashKey, 0)

        // if lastCrash isn't set, set it to the current time
        if (lastNegativeEvent == 0L) {
            lastNegativeEvent = System.currentTimeMillis()
            sharedPreferences.edit().putLong(lastCrashKey, lastNegativeEvent).apply()
        }

        when {
            // For example, a minimum of 3 days needs 259,200,000 ms since the last crash.
            System.currentTimeMillis() - lastNegativeEvent < 86400000L * remoteConfigSetting.HappyUserMinimumDaysSinceLastCrash ->
                return false
            sharedPreferences.getInt(flipsSinceCrashKey, 0) < remoteConfigSetting.HappyUserMinimumFlipsSinceLastCrash ->
                return false
            sharedPreferences.getInt(detailViewsKey, 0) < remoteConfigSetting.HappyUserMinimumDetailViewsSinceLastCrash ->
                return false
            remoteConfigSetting.HappyUserHasOwnLocale && !FlipboardUtil.shouldShowAttachmentWarning() -> return false
        }

        // The flipboard account itself does not count as a connected service.
        val numServices = FlipboardManager.getAccountServices().filter { it.id != "flipboard" }.size
        if (numServices < remoteConfigSetting.HappyUserMinimumConnectedServices) {
            return false
        }

        when {
            (sharedPreferences.getStringSet(appLaunchesKey, emptySet()) ?: emptySet<String>()).size < remoteConfigSetting.ActiveUserMinimumAppUsesLastPeriod -> return false
            FlipboardManager.user.getMagazines().size < remoteConfigSetting.ActiveUserMinimumMagazineCount -> return false
            remoteConfigSetting.ActiveUserHasAccount && FlipboardManager.user.getAccount("flipboard") == null -> return false
        }

        return true
    }

    /**
     * One-shot flag: consumeHappyFlag() returns true at most once for each set.
     */
    @JvmStatic
    @Synchronized fun setHappyFlag() {
        happyFlag = true
    }

    /**
     * Reading and clearing share the object's lock, so two callers cannot both get true.
     */
    @JvmStatic
    @Synchronized fun consumeHappyFlag(): Boolean {
        val flag = happyFlag
        happyFlag = false
        return flag
    }
}
