/*
 * Builds the app's settings screens, one section per fragment instance chosen by the integer
 * "pref_section_key" argument (0 General to 7 Experiment), all stored in the "flipboard_settings"
 * SharedPreferences file. onCreate loads that section's XML, removes entries that do not apply,
 * attaches intents and fills summaries. Summaries come either from bindPreference, which sends
 * later edits through summaryListener, or from updateSummary, which computes text from app state.
 * Clicks go to onPreferenceTreeClick, which opens other sections, activities or dialogs; most
 * dialog results are saved to the same preferences and then showRestartDialog runs.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceCategory
import android.preference.PreferenceScreen
import android.support.v4.util.ArrayMap
import android.text.method.DigitsKeyListener
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.UrlDrawable
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.settings.FLCheckBoxPreference
import flipboard.gui.settings.FLPreference
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigContentGuide
import flipboard.model.ConfigEdition
import flipboard.model.ConfigService
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.RemoteWatchedFile
import flipboard.service.SyncJob
import flipboard.toolbox.Format
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import flipboard.util.FlipboardUtil
import flipboard.util.HappyUser
import flipboard.util.HelpshiftHelper
import flipboard.util.Load
import flipboard.util.Log
import flipboard.util.OnboardingTracker
import flipboard.util.getLogPreferences
import flipboard.widget.FlipboardWidgetManager
import java.util.ArrayList
import java.util.Arrays
import java.util.HashSet
import java.util.regex.Pattern

/**
 * Implements OnPreferenceChangeListener itself only for the "fullscreen" entry, which onCreate
 * registers against this fragment; every other bound entry uses summaryListener instead.
 */
class FLPreferenceFragment : FLBasePreferenceFragment(), Preference.OnPreferenceChangeListener {
    internal val flipboardManager = FlipboardManager.instance
    /**
     * Cached from getActivity() in onCreate and null before that, so none of the helpers below may
     * run before onCreate.
     */
    internal var activity: Activity? = null
    /**
     * Stays false while onCreate binds entries, so the setup-time calls into summaryListener do
     * not open the restart dialog; it is set true once the section is built.
     */
    internal var initialized = false
    /**
     * Set by any notification checkbox click; only when it is true does onDestroy send
     * notificationSettings to the user object.
     */
    internal var notificationSettingsChanged = false
    /**
     * Working copy of the user's push settings, filled by initNotificationSettings and changed by
     * checkbox clicks; it stays null in every section except Notifications.
     */
    internal var notificationSettings: MutableMap<String, Boolean>? = null
    /**
     * Same object as activity, cast in onCreate; that cast throws if the host activity is not a
     * FlipboardActivity.
     */
    internal var flipboardActivity: FlipboardActivity?= null
    /**
     * Opened on "flipboard_settings", the same file the PreferenceManager is pointed at, so values
     * read here are the ones the XML entries save.
     */
    internal var settings: SharedPreferences? = null
    /**
     * Set when the fragment was opened with a "pref_dialog" key; the non-approval content guide
     * path then closes the host with RESULT_OK once the editions are stored.
     */
    internal var finishWhenDone = false
    /**
     * The content guide watch handle and its observer are replaced together by loadContentGuide
     * and cleared together in onDestroy.
     */
    internal var contentGuideFile: RemoteWatchedFile? = null
    internal var contentGuideObserver: RemoteWatchedFile.Observer? = null
    /**
     * Starts false so that the setup call made by bindPreference only applies the font scale;
     * every later font size change also restarts the activity.
     */
    internal var fontSizeChanged = false

    /**
     * Shared change listener for every bound entry: it shows the new value as the summary, then
     * runs key-specific side effects. It always returns true, so the change is accepted and saved.
     */
    internal val summaryListener = object : Preference.OnPreferenceChangeListener {
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            var summary: CharSequence? = null
            // Calling toString on a null newValue gives the text "null", which a non-list entry
            // then shows as its summary.
            val stringValue = newValue.toString()

            if (preference is ListPreference) {
                val listPreference = preference as ListPreference
                // findIndexOfValue gives -1 for a value that is not among the entry values, which
                // leaves summary null and clears the row. Example: entries "Small" and "Large"
                // with values "s" and "l" show "Large" for "l".
                val prefIndex = listPreference.findIndexOfValue(stringValue)
                if (prefIndex >= 0) {
                    summary = listPreference.entries[prefIndex]
                }
            } else {
                summary = stringValue
            }
            preference.setSummary(summary)

            // Keys not listed in this when only have their summary updated.
            when (preference.key) {
                "pref_key_first_launch_experiment_override", "pref_key_text_override" -> {
                    // Both override keys take this path; during onCreate initialized is still
                    // false, so only edits made afterwards offer a restart.
                    if (initialized) {
                        showRestartDialog()
                    }
                }

                "pref_font_size" -> {
                    // The font scale is applied on every call, including the setup call from
                    // bindPreference.
                    FlipboardApplication.instance.applyFontScale()
                    if (fontSizeChanged) {
                        // Second and later calls restart the host activity; the first call, made
                        // by bindPreference, skips this because fontSizeChanged is still false at
                        // that point.
                        flipboardActivity!!.restartActivity()
                    }
                    fontSizeChanged = true
                }

                "pref_app_mode" ->
                    if (initialized) {
                        showRestartDialog()
                    }

                else -> {
                }
            }
            return true
        }
    }

    /**
     * Builds one section: loads its XML, removes entries, wires intents and summaries, then marks
     * the fragment initialized and, if a "pref_dialog" key was given, replays a click on that
     * entry.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity = getActivity()
        flipboardActivity = activity as FlipboardActivity
        // The SharedPreferences handle and the PreferenceManager name the same file; if they
        // differed, XML entries would save to a file that updateSummary and the dialogs never
        // read.
        settings = activity!!.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
        preferenceManager.sharedPreferencesName = "flipboard_settings"
        val arguments = arguments
        // A missing key yields 0, so an argument bundle without it shows the General section; any
        // number outside 0 to 7 loads no XML at all.
        val sectionKey = arguments.getInt("pref_section_key")
        val initialDialogKey = arguments.getString("pref_dialog")
        // These section numbers are the same values that onPreferenceTreeClick passes to
        // ActivityUtil.openSettingsSection, for example 4 for Tools.
        when (sectionKey) {
            //General
            0 -> {
                addPreferencesFromResource(R.xml.preferences)
                val catGeneral = findPreference("pref_cat_general") as PreferenceCategory
                val about = findPreference("pref_about")
                updateSummary(about)
                about.intent = Intent(activity, AboutActivity::class.java)
                val editProfile = findPreference("pref_edit_profile")
                val linkedAccounts = findPreference("pref_accounts")
                val signUp = findPreference("pref_sign_up")
                val signIn = findPreference("pref_sign_in")
                val signOut = findPreference("pref_sign_out")

                // Users without an account see sign-up and sign-in, whose login intents differ
                // only in the second flag. Users with an account see edit profile, sign-out and
                // linked accounts instead.
                if (flipboardManager.user.hasNoFlipboardAccount()) {
                    catGeneral.removePreference(editProfile)
                    catGeneral.removePreference(signOut)
                    catGeneral.removePreference(linkedAccounts)
                    signUp.intent = ActivityUtil.createLoginIntent(activity, false, false, "settings")
                    signIn.intent = ActivityUtil.createLoginIntent(activity, true, false, "settings")
                } else {
                    catGeneral.removePreference(signUp)
                    catGeneral.removePreference(signIn)
                }

                findPreference("pref_cat_options")
                val readItLater = findPreference("pref_read_later")
                updateSummary(readItLater)
                readItLater.intent = Intent(activity, ReadLaterActivity::class.java)

                val blockedUsers = findPreference("pref_blocked_users")
                blockedUsers.intent = Intent(activity, ManageBlockedUsersActivity::class.java)

                // Starts a content guide watch without the chooser dialog; its updates store the
                // editions and refresh the language summary.
                loadContentGuide(false)

                // Only font size is bound to summaryListener here. The rows below get one-off
                // summaries from updateSummary and are refreshed later by onActivityResult or
                // onResume.
                bindPreference(findPreference("pref_font_size"))
                updateSummary(findPreference("pref_muted_sources"))
                updateSummary(findPreference("pref_widget_updates"))
                updateSummary(findPreference("pref_reduce_data"))
                updateSummary(findPreference("pref_content_cache"))

                initAccountSettings()

                val generalSettingScreen = findPreference("preference_screen_general") as PreferenceScreen
                // The internal category is removed from the General screen in every case.
                generalSettingScreen.removePreference(findPreference("pref_cat_internal") as PreferenceCategory)
            }
            //Notifications
            1 -> {
                addPreferencesFromResource(R.xml.preferences_notifications)
                initNotificationSettings()
            }
            //Advanced
            2 -> {
                addPreferencesFromResource(R.xml.preferences_advanced)
                val catAdvanced = findPreference("pref_cat_advanced") as PreferenceCategory

                val animateGIFs = findPreference("animate_gifs")
                // lowMemory is true when the maximum heap is above 63 MB. The animate_gifs entry
                // gets it as its default value and stays on screen only when it is true.
                val lowMemory = lowMemory
                animateGIFs.setDefaultValue(lowMemory)
                if (!lowMemory) {
                    catAdvanced.removePreference(animateGIFs)
                }
                // Sends fullscreen changes to this fragment's onPreferenceChange, which applies
                // the window flag at once.
                findPreference("fullscreen").onPreferenceChangeListener = this
                // The fetch-for-offline entry is removed from the Advanced screen unconditionally.
                catAdvanced.removePreference(findPreference("pref_fetch_for_offline"))
            }
            //Local Storage
            3 -> {
                addPreferencesFromResource(R.xml.preferences_storage)
                val cacheStatus = findPreference("pref_content_cache_status")
                // When cacheSizes is null the status row keeps its XML summary; otherwise its two
                // values fill the format string in order.
                val cacheSizes = Load.cacheSizes
                if (cacheSizes != null) {
                    cacheStatus.summary = Format.format(getString(R.string.pref_content_cache_status2_title),
                            cacheSizes.first, cacheSizes.second)
                }
                // Bound so that list choices show their labels as summaries.
                bindPreference(findPreference("cache_location"))
                bindPreference(findPreference("cache_size"))
                // Requires the host to be a SettingsActivity. Request code 2 is also the value
                // that onActivityResult answers by refreshing the pref_content_cache summary.
                val proxyActivity = flipboardActivity as SettingsActivity
                proxyActivity.requestCode = 2
                proxyActivity.resultCode = Activity.RESULT_OK
                proxyActivity.resultPending = true
            }
            //Tools
            4 -> {
                addPreferencesFromResource(R.xml.preferences_tools)
                // Defaults are written only when the key is absent, so a value chosen earlier
                // survives reopening Tools, and bindPreference then shows it.
                if (!settings!!.contains("server_baseurl")) {
                    settings!!.edit().putString("server_baseurl", "https://prod.example").apply()
                }
                var preference = findPreference("server_baseurl")
                bindPreference(preference)
                if (!settings!!.contains("app_version_value")) {
                    settings!!.edit().putString("app_version_value", appVersion).apply()
                }
                preference = findPreference("app_version_value")
                bindPreference(preference)

                if (!settings!!.contains("flipmag_proxy_server")) {
                    settings!!.edit().putString("flipmag_proxy_server", "http://cdn.example/flipmag-beta/flipmag").apply()
                }
                preference = findPreference("flipmag_proxy_server")
                bindPreference(preference)
                // The default comes from defaultAdServerUrl(), the same URL the reset button in
                // showAdServerDialog writes.
                if(!settings!!.contains("adserver_baseurl")) {
                    settings!!.edit().putString("adserver_baseurl", defaultAdServerUrl()).apply()
                }
                preference = findPreference("adserver_baseurl")
                bindPreference(preference)
                // These two rows are not bound; updateSummary shows the stored override or "Not
                // overridden".
                updateSummary("ad_override")
                updateSummary("order_override")
                updateSummary(findPreference("locale_override"))
                updateSummary(findPreference("override_rss_html"))
                // pref_app_mode is bound so that, once setup is done, changing it offers a restart
                // through summaryListener.
                bindPreference(findPreference("pref_app_mode"))
                bindPreference(findPreference("pref_key_text_override"))
                bindPreference(findPreference("pref_key_flip_orientation"))

                // Shows the name of the companion's forcedSectionTemplate, or "Not forced".
                updateSummary(findPreference("pref_key_force_section_template"))
            }
            //Lab
            5 -> {
                addPreferencesFromResource(R.xml.preferences_lab)
                // Attaches an intent to TestActivity, so the entry opens that activity when
                // clicked.
                findPreference("pref_key_test_activity_lab").intent = Intent(flipboardActivity, TestActivity::class.java)
            }
            //Log
            6 -> {
                addPreferencesFromResource(R.xml.preferences_logs)
                initLogSettings()
            }
            //Experiment
            7 -> {
                addPreferencesFromResource(R.xml.preferences_experiments)
                // Bound so that changing the experiment override after setup offers a restart
                // through summaryListener.
                bindPreference(findPreference("pref_key_first_launch_experiment_override"))
            }
        }
        // Set only after every bindPreference call above; this is what keeps those setup calls
        // from opening restart dialogs.
        initialized = true

        // Replays a click on the named entry as if the user had tapped it. An unknown key is
        // ignored, but finishWhenDone is still set.
        if (initialDialogKey != null) {
            finishWhenDone = true
            val preference = findPreference(initialDialogKey)
            if (preference != null) {
                onPreferenceTreeClick(preferenceScreen, preference)
            }
        }
    }

    /**
     * Refreshes the About version line on every resume. findPreference returns null outside the
     * General section, hence the safe call.
     */
    override fun onResume() {
        super.onResume()
        findPreference("pref_about")?.let {
            updateSummary(it)
        }
    }

    /**
     * Detaches the content guide observer so later updates no longer reach this fragment, then
     * pushes the notification choices if any checkbox was clicked.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (contentGuideFile != null && contentGuideObserver != null) {
            contentGuideFile!!.removeObserver(contentGuideObserver!!)
            contentGuideFile = null
            contentGuideObserver = null
        }

        if (notificationSettingsChanged) {
            // notificationSettings is non-null here, because only the click handlers in
            // initNotificationSettings set the flag, and they run after the map was filled.
            flipboardManager.user.setPushNotificationSettings(notificationSettings!!)
        }
    }

    /**
     * Logs entry to the screen, loads the user's push settings (an empty ArrayMap if there are
     * none) and adds one checkbox per key from the config list. If that list is null, no
     * checkboxes appear.
     */
    private fun initNotificationSettings() {
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, "notification_settings")
                .submit()
        notificationSettings = flipboardManager.user.pushNotificationSettings
        if (notificationSettings == null) {
            notificationSettings = ArrayMap<String, Boolean>()
        }
        val catNotifications = findPreference("pref_cat_notifications") as PreferenceCategory

        flipboardManager.configSetting.PushNotificationSettings?.forEach { key ->
            val checkBox = FLCheckBoxPreference(activity)
            // Not persistent: the state lives in notificationSettings and reaches the user only
            // through onDestroy, never through SharedPreferences.
            checkBox.isPersistent = false
            checkBox.key = key
            checkBox.title = FlipboardManager.getDynamicString(key)
            checkBox.isChecked = JavaUtil.getBoolean(notificationSettings, key, false)
            checkBox.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val checkBox = preference as CheckBoxPreference
                    // Inverts the value stored for this key, passing the box's current state as
                    // the fallback, and records the result in the map.
                    val isChecked = !JavaUtil.getBoolean(notificationSettings, checkBox.key, checkBox.isChecked)
                    notificationSettings!![checkBox.key] = isChecked
                    notificationSettingsChanged = true
                    // The usage type is the lower-cased title with spaces turned into underscores;
                    // for example, "Breaking News" becomes "breaking_news".
                    val type = checkBox.title.toString().toLowerCase().replace(" ", "_")
                    // The event action reads checkBox.isChecked at this point, not the value
                    // computed above.
                    UsageEvent.create(if (checkBox.isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
                            UsageEvent.EventCategory.push_message)
                            .set(UsageEvent.CommonEventData.type, type)
                            .submit()
                    return true
                }
            }
            catNotifications.addPreference(checkBox)
        }
    }

    /**
     * Lists each account service that has a settings class on the classpath as an entry that opens
     * ServiceSettingsActivity. If no service has one, the account category is removed.
     */
    private fun initAccountSettings() {
        val accountSettingsCategory = findPreference("pref_cat_account_settings") as PreferenceCategory
        var accountServicesWithControllers: MutableList<ConfigService>? = null
        for (service in FlipboardManager.accountServices) {
            // Capitalises the first letter of the service id, so "abc" gives
            // "flipboard.settings.Abc". An empty id would make substring throw.
            val controllerName = Format.format("flipboard.settings.%s%s", service.id.substring(0, 1).toUpperCase(), service.id.substring(1))
            try {
                // only services that have a settings class get listed here
                Class.forName(controllerName)
                // The list is created on the first hit, so null afterwards means no service
                // matched.
                if (accountServicesWithControllers == null) {
                    accountServicesWithControllers = ArrayList()
                }
                accountServicesWithControllers!!.add(service)
            } catch (ignore: ClassNotFoundException) {
            }
        }
        // If the only matching service is "flipboard", the list is non-empty but nothing gets
        // added, so the category stays on screen with no entries.
        if (accountServicesWithControllers != null && !accountServicesWithControllers.isEmpty()) {
            for (configService in accountServicesWithControllers) {
                if (("flipboard".equals(configService.id))) {
                    continue
                }
                val account = flipboardManager.user.getAccountForService(configService.id)
                val preference = FLPreference(activity)
                preference.isPersistent = false
                preference.title = configService.getName()
                preference.summary = account.userService.screenname
                // The result for request code 5 is handled in onActivityResult, which restarts the
                // host activity when the result is RESULT_OK.
                preference.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: Preference): Boolean {
                        val intent = Intent(flipboardActivity, ServiceSettingsActivity::class.java)
                        intent.putExtra("account_name", configService.getName())
                        intent.putExtra("account_image", account.userService.getProfileImage())
                        intent.putExtra("account_username", account.userService.screenname)
                        intent.putExtra("account_id", configService.id)
                        startActivityForResult(intent, 5)
                        return true
                    }
                }

                preference.icon = UrlDrawable(configService.getIcon())
                accountSettingsCategory.addPreference(preference)
            }
        } else {
            // The empty category is removed from the "preference_screen_general" screen.
            val advancedScreen = findPreference("preference_screen_general") as PreferenceScreen
            advancedScreen.removePreference(accountSettingsCategory)
        }
    }

    /**
     * Adds one checkbox per log name, checked when that log is enabled. A click flips the log and
     * mirrors the change in the log preferences, where only enabled logs have an entry.
     */
    private fun initLogSettings() {
        val logCategory = findPreference("pref_cat_key_configure_logs") as PreferenceCategory
        for (logName in Log.logNames) {
            val checkBox = FLCheckBoxPreference(activity)
            checkBox.key = logName
            checkBox.title = logName
            // Log.getLog must return a log for every name in Log.logNames, or the !! throws during
            // setup.
            checkBox.isChecked = Log.getLog(logName)!!.enabled
            checkBox.onPreferenceClickListener = object : Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: Preference): Boolean {
                    val log = Log.getLog(logName)!!
                    val enabled = !log.enabled
                    // Sets the box to the log's new state explicitly.
                    checkBox.isChecked = enabled
                    if (log.enabled != enabled) {
                        log.enabled = enabled
                        val editor = getLogPreferences().edit()
                        // Enabling stores true and disabling removes the key, so an absent key
                        // means the log is off.
                        if (enabled) {
                            editor.putBoolean(log.name, true)
                        } else {
                            editor.remove(log.name)
                        }
                        editor.apply()
                        // Writes a line such as "abc: logging on" straight to logcat at debug
                        // level.
                        Log.writeToLogcat(Log.Level.DEBUG,
                                Format.format("%s: logging %s", log.name, if (log.enabled) "on" else "off"))
                    }
                    return true
                }
            }
            logCategory.addPreference(checkBox)
        }
    }

    /**
     * The key must exist in the loaded section, because the overload below takes a non-null
     * Preference.
     */
    internal fun updateSummary(key: String) {
        updateSummary(findPreference(key))
    }

    /**
     * Computes a summary from live state for the keys listed below and assigns it at the end. Keys
     * not listed return with the summary untouched, and two branches set the summary themselves
     * and return early.
     */
    private fun updateSummary(pref: Preference) {
        var newSummary: String? = null
        when (pref.key) {
            "pref_about" -> {
                val aboutLabel = getString(R.string.about_label)
                val appVersion = FlipboardApplication.versionName
                // For example, the label "About", versionName "4.2" and minorVersion 7 give "About
                // 4.2, 7".
                newSummary = Format.format("%s %s, %d", aboutLabel, appVersion, FlipboardApplication.minorVersion)
            }

            "pref_read_later" -> {
                val user = flipboardManager.getUser()
                val summary = StringBuilder()
                // Joins the names of the services the user has an account for, such as "A, C".
                // With none, the localized "local" string is shown.
                for (service in FlipboardManager.configServiceList) {
                    user.getAccountForService(service.id) ?: continue
                    if (summary.length > 0) {
                        summary.append(", ")
                    }
                    summary.append(service.getName())
                }
                if (summary.length == 0) {
                    summary.append(getResources().getString(R.string.local))
                }
                newSummary = summary.toString()
            }

            "pref_international_content_guides" -> {
                val currentEdition = FlipboardManager.currentEdition
                if (currentEdition != null) {
                    newSummary = currentEdition.displayName
                } else {
                    newSummary = getResources().getString(R.string.settings_section_language_choose)
                }
            }

            "pref_muted_sources" -> {
                val state = flipboardManager.user.stateSnapshot.state
                var totalMuted = 0
                if (state.data != null) {
                    if (state.data.mutedAuthors != null) {
                        totalMuted += state.data.mutedAuthors.size
                    }
                    // mutedSourceDomains is read without a null check whenever data is present.
                    totalMuted += state.data.mutedSourceDomains.size
                }
                // Exactly 1 picks the singular string, 2 or more the plural, and 0 the blank text.
                // For example, 2 muted authors and 1 domain give the plural string with 3.
                if (totalMuted > 0) {
                    val summaryId = if (totalMuted == 1) R.string.muted_sources_summary_singular else R.string.muted_sources_summary_plural
                    newSummary = Format.format(getResources().getString(summaryId), totalMuted)
                } else {
                    newSummary = getResources().getString(R.string.muted_sources_summary_blank)
                }
            }

            "pref_widget_updates" -> {
                // An interval above 36000000 reads as off, 1 up to 36000000 as battery saver, and
                // 0 or below (including -1) as always. For example, 7200000 gives battery saver.
                val updateInterval = FlipboardWidgetManager.getInstance().updateInterval
                if (updateInterval > 36000000L) {
                    newSummary = getResources().getString(R.string.widget_updates_summary_off)
                } else {
                    if (updateInterval > 0) {
                        newSummary = getResources().getString(R.string.widget_updates_summary_battery_saver)
                    } else {
                        newSummary = getResources().getString(R.string.widget_updates_summary_always)
                    }
                }
            }
            "pref_reduce_data" -> {
                // Maps the stored mode to 0, 1 or 2. An unrecognised value gives -1, whose branch
                // assigns the still-null summary and so clears the row.
                val selection:Int = when (NetworkManager.instance.preferenceReduceDataOnWifi) {
                    "enabled" -> 0
                    "ondemand" -> 1
                    "disabled" -> 2
                    else -> -1
                }
                when (selection) {
                    0 -> {
                        newSummary = getString(R.string.always)
                        pref.summary = newSummary
                    }
                    1 -> {
                        newSummary = getString(R.string.preference_reduce_data_on_demand)
                        pref.summary = newSummary
                    }
                    2 -> {
                        newSummary = getString(R.string.never)
                        pref.summary = newSummary
                    }
                    else -> pref.summary = newSummary
                }
                // Returns early because every branch above has already set the summary.
                return
            }
            "pref_content_cache" -> {
                // With nothing stored, the defaults "external" and "128MB" are used. A stored
                // "internal" and "64MB" give the short internal label followed by ", 64MB".
                val location = settings!!.getString("cache_location", "external")
                val size = settings!!.getString("cache_size", "128MB")
                val locationText = if ("external" == location) {
                    getResources().getString(R.string.content_cache_location_external_short)
                } else {
                    getResources().getString(R.string.content_cache_location_internal_short)
                }
                newSummary = "$locationText, $size"
            }
            "locale_override" -> newSummary = settings!!.getString("locale_override", "System Provided")

            "override_rss_html" -> {
                // Fallback shown when no override is stored: the config's template URL if it is
                // set, otherwise the localhost address.
                var defaultUrl = "http://localhost/template.html"
                if (flipboardManager.getConfigSetting().FeedTemplateHTMLURLString != null) {
                    defaultUrl = flipboardManager.getConfigSetting().FeedTemplateHTMLURLString
                }
                newSummary = settings!!.getString("override_rss_html", defaultUrl)
            }

            "pref_key_force_section_template" -> {
                // Reads the companion var, which is shared by every instance of this fragment.
                val template = forcedSectionTemplate
                pref.summary = if (template == null) "Not forced" else template.name
                return
            }
            "ad_override" -> {
                // Shows the stored override string, or "Not overridden" when the key is absent.
                settings!!.getString("ad_override", null)?.let {
                    newSummary = it
                }?: run {
                    newSummary = "Not overridden"
                }
            }
            "order_override" -> {
                settings!!.getString("order_override", null)?.let {
                    newSummary = it
                }?: run {
                    newSummary = "Not overridden"
                }
            }
            else -> return
        }

        pref.summary = newSummary
    }

    /**
     * Dispatches clicks by key to screens, activities or dialogs. The return value only reports
     * whether the click was handled, and keys not listed fall through to false.
     */
    override fun onPreferenceTreeClick(preferenceScreen: PreferenceScreen, preference: Preference): Boolean {
        // only the entries that open another screen or dialog of their own report the click as handled
        var handled = false
        when (preference.key) {
            "pref_help" -> {
                HelpshiftHelper.showHelpCenter(flipboardActivity)
                handled = true
            }

            "pref_key_rate_me" -> {
                // Sets the happy flag and shows a thanks toast without marking the click as
                // handled.
                HappyUser.setHappyFlag()
                flipboardActivity!!.getToast().showWithIcon(0, getResources().getString(R.string.thanks_feedback))
            }

            "pref_authorize_web_login" -> {
                ActivityUtil.authorizeWebLogin(flipboardActivity!!, null as Uri?, "settings")
                handled = true
            }

            "pref_edit_profile" -> {
                startActivityForResult(Intent(activity, UpdateAccountActivity::class.java), 7747)
                handled = true
            }

            "pref_accounts" -> {
                startActivity(GenericFragmentActivity.createIntent(activity,
                        getString(R.string.social_integration_directory_title),
                        2, "settings"))
                handled = true
            }

            "pref_notification_settings" -> {
                // Opens the Notifications section (key 1) as its own settings screen.
                ActivityUtil.openSettingsSection(activity, 1)
                handled = true
            }

            "pref_muted_sources" -> {
                // Request code 4 comes back to onActivityResult, which brings the muted count up
                // to date.
                startActivityForResult(Intent(activity, MuteActivity::class.java), 4)
                handled = true
            }

            "pref_advanced" -> {
                ActivityUtil.openSettingsSection(activity, 2)
                handled = true
            }

            "pref_international_content_guides" -> {
                // Watches the content guide again, this time opening the edition chooser after the
                // first valid update.
                loadContentGuide(true)
                handled = true
            }

            "pref_content_cache" -> {
                ActivityUtil.openSettingsSection(activity, 3)
                handled = true
            }

            "pref_content_cache_clear" -> {
                // OK starts a fresh load and download and then offers a restart; cancel does
                // nothing.
                FLAlertDialog.Builder(activity).setTitle(R.string.pref_clear_content_title)
                        .setMessage(R.string.pref_clear_content_description)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok_button, DialogInterface.OnClickListener { dialog, which ->
                            FlipboardUtil.startLoadAndDownload()
                            showRestartDialog()
                        })
                        .show()
                handled = true
            }

            "pref_tools" -> ActivityUtil.openSettingsSection(activity, 4)

            "pref_fetch_for_offline" -> SyncJob(flipboardActivity!!, flipboardManager.getUser().sections).start()

            "pref_sign_out" -> {
                // The title is formatted with the fixed "ExampleApp" name; only the positive
                // button signs out.
                FLAlertDialog.Builder(activity)
                        .setTitle(Format.format(getString(R.string.log_out_dialog_title), "ExampleApp"))
                        .setPositiveButton(R.string.sign_out, DialogInterface.OnClickListener { dialog, which -> flipboardManager.logout(flipboardActivity!!) })
                        .setNegativeButton(R.string.cancel, null)
                        .setMessage(R.string.log_out_dialog_message)
                        .show()
                handled = true
            }

            "pref_widget_updates" -> {
                val widgetManager = FlipboardWidgetManager.getInstance()
                val updateInterval = widgetManager.updateInterval
                val prefs = FlipboardWidgetManager.getPrefs(activity!!)

                // Before the chooser opens, an interval of -1 is answered by writing 0 under
                // "widget_updates".
                if (updateInterval == -1L) {
                    prefs.edit().putInt("widget_updates", 0).apply()
                }

                // 0 or less selects row 0, above 0 and below 7200000 selects row 1, and anything
                // else selects row 2. For example, 3600000 gives row 1 and 7200000 gives row 2.
                val selection = if (updateInterval <= 0) 0 else if (updateInterval > 0 && updateInterval < 7200000L) 1 else 2
                val builder = FLAlertDialog.Builder(activity)
                builder.setTitle(R.string.widget_updates_title);
                // The chosen row is handled by WidgetUpdateIntervalChoiceListener, which receives
                // this fragment, the widget prefs and the manager.
                builder.setSingleChoiceItems(builder.context.resources.getTextArray(R.array.widget_update_choices), selection, WidgetUpdateIntervalChoiceListener(this, prefs, widgetManager))
                builder.show();
            }
            "pref_reduce_data" -> {
                val choices = getResources().getStringArray(R.array.preference_reduce_data_choices)
                // Uses the same mapping as the summary, with -1 for an unknown mode.
                val selection =  when (NetworkManager.instance.preferenceReduceDataOnWifi) {
                    "enabled" -> 0
                    "ondemand" -> 1
                    "disabled" -> 2
                    else -> -1
                }
                FLAlertDialog.Builder(activity).setTitle(R.string.preference_reduce_data_title)
                        .setSingleChoiceItems(choices, selection, ReduceDataModeChoiceListener(this)).show()
            }

            "pref_key_labs" -> ActivityUtil.openSettingsSection(activity, 5)
            "pref_key_experiments" -> ActivityUtil.openSettingsSection(activity, 7)
            "pref_key_requests_log" -> startActivity(GenericFragmentActivity.createIntent(activity, "Request Log", 3, "settings"))
            "pref_key_configure_logs" -> ActivityUtil.openSettingsSection(activity, 6)

            "pref_key_changelog" -> {
                // Shows the bundled changelog.html asset in a WebView inside the dialog.
                val web = WebView(flipboardActivity!!)
                web.loadUrl("file:///android_asset/changelog.html")
                FLAlertDialog.Builder(flipboardActivity).setTitle("Changelog")
                        .setCustomView(web)
                        .setPositiveButton("Done", null)
                        .show()
            }

            "server_baseurl" -> showServerUrlDialog()

            "app_version_value" -> {
                // Prefills the box with the numeric part of the stored version and keeps its
                // trailing suffix for the OK listener.
                val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                editText.setHint(R.string.pref_app_version_hint)
                editText.setRawInputType(3)
                // Only digits and dots can be typed.
                editText.keyListener = DigitsKeyListener.getInstance("0123456789.")

                // For example, "4.2.1-override-beta" puts group 1 "4.2.1" in the box with the
                // cursor after its 5 characters and keeps group 3 "-beta". A value that does not
                // match leaves the box and the suffix empty.
                val matcher = versionPattern.matcher(settings!!.getString("app_version_value", appVersion))
                var versionSuffix = ""
                if (matcher.matches()) {
                    val versionNumber = matcher.group(1)
                    editText.setText(versionNumber)
                    editText.setSelection(versionNumber.length)
                    versionSuffix = matcher.group(3)
                }

                // OK goes through SetAppVersionOverrideListener and the neutral button through
                // ResetAppVersionOverrideListener; both receive this fragment.
                FLAlertDialog.Builder(activity).setTitle(R.string.set_version_dialog_title)
                        .setCustomView(view)
                        .setPositiveButton(R.string.okay, SetAppVersionOverrideListener(this, editText, versionSuffix))
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset_to_default_value, ResetAppVersionOverrideListener(this))
                        .applyDefaultTextColor()
                        .show()
            }

            "flipmag_proxy_server" -> {
                val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                editText.setHint(R.string.pref_flipmag_proxy_server_dialog_title)
                editText.setRawInputType(131088)
                // Uses the same default that onCreate writes for this key in the Tools section.
                editText.setText(settings!!.getString("flipmag_proxy_server", "http://cdn.example/flipmag-beta/flipmag"))

                FLAlertDialog.Builder(activity).setTitle(R.string.pref_flipmag_proxy_server_title)
                        .setCustomView(view)
                        .setPositiveButton(R.string.okay, SetFlipmagProxyServerListener(this, editText))
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset_to_default_value, ResetFlipmagProxyServerListener(this))
                        .applyDefaultTextColor()
                        .show()
            }

            "adserver_baseurl" ->  showAdServerDialog()

            "ad_override" -> {
                val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                editText.setHint(R.string.pref_ad_override_title)
                editText.setRawInputType(131088)
                // getString with a null default leaves the box empty when no override is stored.
                editText.setText(settings!!.getString("ad_override", null))

                FLAlertDialog.Builder(activity).setTitle(R.string.pref_ad_override_title)
                        .setCustomView(view)
                        .setPositiveButton(R.string.set, SetAdOverrideListener(this, editText))
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset_to_default_value, ResetAdOverrideListener(this))
                        .show()
            }

            "order_override" -> {
                val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                editText.setHint(R.string.pref_order_override_title)
                editText.setRawInputType(131088)
                editText.setText(settings!!.getString("order_override", null))

                FLAlertDialog.Builder(activity).setTitle(R.string.pref_order_override_title)
                        .setCustomView(view)
                        .setPositiveButton(R.string.set, SetOrderOverrideListener(this, editText))
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset_to_default_value, ResetOrderOverrideListener(this))
                        .show()
            }

            "flipmag2_url" -> {
                val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                editText.setHint(R.string.flipmag2_custom_url_title)
                editText.setRawInputType(131088)
                // This default is only shown; onCreate writes no default for this key.
                editText.setText(settings!!.getString("flipmag2_url", "http://cdn.example/flipmag2"))

                FLAlertDialog.Builder(activity).setTitle(R.string.flipmag2_custom_url_title)
                        .setCustomView(view)
                        .setPositiveButton(R.string.set, SetFlipmag2UrlListener(this, editText))
                        .setNegativeButton(R.string.cancel, null)
                        .setNeutralButton(R.string.reset_to_default_value, ResetFlipmag2UrlListener(this))
                        .show()
            }

            "locale_override" -> showLocaleDialog()

            "override_rss_html" -> {
                val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                editText.setHint(R.string.pref_flipmag_proxy_server_dialog_title)
                // Prefilled with the stored override, or empty when none is stored.
                editText.setText(settings!!.getString("override_rss_html", ""))
                editText.hint = "http://localhost/template.html"
                FLAlertDialog.Builder(activity).setTitle(R.string.enter_rss_html_url_title)
                        .setCustomView(view)
                        .setPositiveButton(R.string.ok_button, SetRssHtmlOverrideListener(this, editText))
                        .setNeutralButton(R.string.reset_to_default_value, ResetRssHtmlOverrideListener(this, editText))
                        .setNegativeButton(R.string.cancel, null).show()
            }
            "pref_key_crash" -> {
                // Throws from the click handler; nothing here catches the exception.
                throw RuntimeException("Test crash")
            }

            "pref_key_update_prompt" -> flipboardManager.showUpdatePrompt(flipboardActivity)

            "pref_key_force_section_template" ->  showForcedTemplateDialog()

            "pref_key_wipe_40_onboarding_state" ->  OnboardingTracker.clearState()

            "pref_key_wipe_persistent_hints_usage" -> {
                // Clears the stored hint usage and confirms with a toast.
                HintManager.getInstance().clearHints()
                flipboardActivity!!.getToast().showWithIcon(R.drawable.auth_notification_toast, Format.format("Persistent Hints usage cleared!"))
            }
            else -> {
            }
        }
        return handled;
    }

    /**
     * Returning true lets the fullscreen value be saved. The flag is applied to the host window at
     * once, so no restart is needed.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
        var handled = true
        when (preference.key) {
            "fullscreen" -> {
                // The cast requires the entry to deliver a Boolean, as a checkbox-type preference
                // does.
                val fullscreen = newValue as Boolean
                val window = flipboardActivity!!.window
                if (fullscreen) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                }
            }
            else -> handled = false
        }
        return handled
    }

    /**
     * Installs summaryListener and calls it once with the stored string, so the summary is right
     * before any change. An absent key passes "", and a key holding a non-string value makes
     * getString throw ClassCastException.
     */
    private fun bindPreference(preference: Preference) {
        preference.onPreferenceChangeListener = summaryListener
        summaryListener.onPreferenceChange(preference, settings!!.getString(preference.key, ""))
    }

    /**
     * Request 5 with RESULT_OK restarts the host. Any request returning result code 10 refreshes
     * the read-later summary, and that check comes before the request-code checks for 2 (cache)
     * and 4 (muted sources).
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 5) {
            if (resultCode == Activity.RESULT_OK) {
                flipboardActivity!!.restartActivity()
            }
        } else if (resultCode == 10) {
            updateSummary("pref_read_later")
        } else if (requestCode == 2) {
            updateSummary("pref_content_cache")
        } else if (requestCode == 4) {
            updateSummary("pref_muted_sources")
        }
    }

    /**
     * Registers a fresh observer on contentGuide.json after dropping any previous one, so at most
     * one observer from this fragment is attached at a time.
     */
    internal fun loadContentGuide(checkApproval: Boolean) {
        if (contentGuideFile != null) {
            // contentGuideObserver is always assigned before contentGuideFile and cleared together
            // with it, so the !! holds here.
            contentGuideFile!!.removeObserver(contentGuideObserver!!)
        }
        contentGuideObserver = object : RemoteWatchedFile.Observer {
            override fun onUpdate(path: String, jsonObject: ByteArray, fromCache: Boolean) {
                // If the parse gives null or null editions, an error is logged and a failure
                // message shown, and any current dialog or summary is left as it was.
                val configContentGuide = JsonSerializationWrapper.fromBytes(jsonObject, ConfigContentGuide::class.java)
                if (configContentGuide == null || configContentGuide.editions == null) {
                    Log.main.error("Failed to load valid content guide, it or its sections is null")
                    FlipboardManager.logMessage(getString(R.string.failed_to_load_section))
                    return
                }
                if (checkApproval) {
                    // Unsubscribes after the first valid update, so the chooser opens only once
                    // per tap.
                    contentGuideFile!!.removeObserver(contentGuideObserver!!)
                    FlipboardManager.runOnMainThread(Runnable {
                        val editions = configContentGuide.editions;
                        val systemEdition = ConfigEdition()
                        systemEdition.displayName = getString(R.string.system_provided)
                        systemEdition.language = "language_system"
                        systemEdition.locale = "locale_system"
                        // Puts a system edition at the front, so row 0 of the list is always the
                        // system choice.
                        editions.add(0, systemEdition)
                        val dialogItems = arrayOfNulls<CharSequence>(editions.size)
                        var index = 0
                        // initialIndex ends on the last edition flagged current, or stays 0
                        // (system) when none is. For example, [A, B current] becomes [System, A,
                        // B] with initialIndex 2.
                        var initialIndex = 0
                        for (edition in editions) {
                            // An edition with a null display name shows as an empty row.
                            dialogItems[index] = if (edition.displayName != null) edition.displayName else ""
                            if (edition.currentEdition) {
                                initialIndex = index
                            }
                            index++
                        }
                        // The preselected edition is passed, together with the full list, to
                        // ContentEditionChoiceListener.
                        val chosenEdition = editions[initialIndex]
                        FLAlertDialog.Builder(activity).setTitle(R.string.language_choose)
                                .setSingleChoiceItems(dialogItems, initialIndex,
                                        ContentEditionChoiceListener(this@FLPreferenceFragment, editions, chosenEdition))
                                .show()
                    })
                } else {
                    val editions = configContentGuide.editions
                    // Stores the editions in FlipboardManager before the UI work is posted to the
                    // main thread.
                    FlipboardManager.setEditions(editions)
                    FlipboardManager.runOnMainThread(Runnable {
                        // Dismisses a "progress" dialog fragment if one is showing;
                        // dismissAllowingStateLoss avoids an IllegalStateException if the host's
                        // state was already saved.
                        val progress = flipboardActivity!!.supportFragmentManager.findFragmentByTag("progress") as FLProgressDialogFragment?
                        progress?.dismissAllowingStateLoss()
                        updateSummary("pref_international_content_guides")
                        if (finishWhenDone) {
                            flipboardActivity!!.setResult(Activity.RESULT_OK)
                            flipboardActivity!!.finish()
                        }
                    })
                }
            }

            // On a load error, logs a warning and shows the same failure message as an invalid
            // update.
            override fun onError(message: String?) {
                FlipboardActivity.log.warn("fail loading sections.json: %s", message)
                FlipboardManager.logMessage(getString(R.string.failed_to_load_section))
            }

            // A maintenance response is passed to FlipboardManager.handleMaintenanceCallback after
            // a warning is logged.
            override fun onMaintenance(message: String?) {
                FlipboardActivity.log.warn("fail loading sections.json, maintenance: %s", message)
                FlipboardManager.handleMaintenanceCallback()
            }
        }

        // The returned handle is kept so that the next load or onDestroy can remove the observer;
        // the observer must already be assigned when this runs.
        contentGuideFile = FlipboardManager.watchRemoteFile("contentGuide.json", contentGuideObserver!!)
    }

    /**
     * Offers the stored base URLs merged with the five defaults, plus one extra row, in sorted
     * order. Tapping row 0 opens a text box for a new URL; OK saves a changed choice and offers a
     * restart; the neutral button resets to the production URL.
     */
    internal fun showServerUrlDialog() {
        val urls = settings!!.getStringSet("server_base_urls", HashSet<String>()) as HashSet<String>
        urls.addAll(defaultServerUrls)
        val currentUrl = settings!!.getString("server_baseurl", "https://prod.example")
        // Copies the URLs into an array one slot longer and puts the localized custom label in the
        // last slot before sorting, so five URLs give six rows.
        val items = urls.toTypedArray<String>().copyOf(urls.size + 1)
        items[items.size - 1] = getString(R.string.custom_ellipsis)
        Arrays.sort(items)
        // indexOf gives -1 when the current URL is not in the list.
        val selected = Arrays.asList(*items).indexOf(currentUrl)
        FLAlertDialog.Builder(activity).setTitle(R.string.set_server_url_dialog_title)
                .setSingleChoiceItems(items, selected) { dialog, which ->
                    if (which == 0) {
                        dialog.dismiss()
                        val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                        val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                        editText.setHint(R.string.pref_flipmag_proxy_server_dialog_title)
                        editText.setRawInputType(131088)
                        editText.setText("https://.example")
                        editText.setSelection("https://".length)
                        // The entry dialog's dismiss listener is ReopenServerUrlDialogListener,
                        // and Add goes through AddServerBaseUrlListener.
                        FLAlertDialog.Builder(activity).setTitle(R.string.custom_server)
                                .setCustomView(view)
                                .setPositiveButton(R.string.add, AddServerBaseUrlListener(this@FLPreferenceFragment, editText))
                                .setNegativeButton(R.string.cancel, null)
                                .setOnDismissListener(ReopenServerUrlDialogListener(this@FLPreferenceFragment))
                                .show()
                    }
                }
                .setPositiveButton(R.string.okay, DialogInterface.OnClickListener { dialog, which ->
                    val dialog = dialog as FLAlertDialog
                    // Reads which row is selected from the FLAlertDialog.
                    val selected = dialog.selectedIndex
                    val selectedUrl = items[selected]
                    // Nothing is written if the chosen URL equals the current one. Otherwise the
                    // URL, the whole merged set (defaults included) and its size are saved
                    // together.
                    if (!selectedUrl.equals(currentUrl)) {
                        settings!!.edit().putString("server_baseurl", selectedUrl)
                                .putStringSet("server_base_urls", urls)
                                .putInt("server_base_urls_size", urls.size)
                                .apply()
                        // Updates the row's summary directly. This key is not one of
                        // summaryListener's special cases, so the restart prompt comes from the
                        // next line.
                        summaryListener.onPreferenceChange(findPreference("server_baseurl"), selectedUrl)
                        showRestartDialog()
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.reset_to_default_values, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Reset stores the production URL, an empty custom set and a size of 0, then
                    // offers a restart.
                    settings!!
                            .edit()
                            .putString("server_baseurl", "https://prod.example")
                            .putStringSet("server_base_urls", HashSet<String>())
                            .putInt("server_base_urls_size", 0)
                            .apply()
                    summaryListener.onPreferenceChange(findPreference("server_baseurl"), "https://prod.example")
                    showRestartDialog()
                })
                .applyDefaultTextColor()
                .show()
    }

    /**
     * Saves the given version as-is, shows it as the row's summary, and offers a restart.
     */
    internal fun setAppVersionOverride(version: String) {
        settings!!.edit().putString("app_version_value", version).apply()
        summaryListener.onPreferenceChange(findPreference("app_version_value"), version)
        showRestartDialog()
    }

    internal fun showAdServerDialog() {
        val urls = settings!!.getStringSet("ad_server_base_urls", HashSet<String>()) as HashSet<String>
        urls.addAll(defaultAdServerUrls)
        // The read default is the same URL that defaultAdServerUrl() returns.
        val currentUrl = settings!!.getString("adserver_baseurl", "https://ad.example")
        val protocol = "http://"
        val items = urls.toTypedArray<String>().copyOf(urls.size + 1)
        items[items.size - 1] = getString(R.string.custom_ellipsis)
        Arrays.sort(items)
        val selected = Arrays.asList(*items).indexOf(currentUrl)
        FLAlertDialog.Builder(activity).setTitle(R.string.set_ad_server_url_dialog_title)
                .setSingleChoiceItems(items, selected) { dialog, which ->
                    if (which == 0) {
                        dialog.dismiss()
                        val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                        val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                        editText.setHint(R.string.pref_flipmag_proxy_server_dialog_title)
                        editText.setRawInputType(131088)
                        editText.setText(protocol + ".example")
                        editText.setSelection(protocol.length)
                        FLAlertDialog.Builder(activity).setTitle(R.string.custom_server)
                                .setCustomView(view)
                                .setPositiveButton(R.string.add, AddAdServerBaseUrlListener(this@FLPreferenceFragment, editText))
                                .setNegativeButton(R.string.cancel, null)
                                .setOnDismissListener(ReopenAdServerDialogListener(this@FLPreferenceFragment))
                                .show()
                    }
                }
                .setPositiveButton(R.string.okay, DialogInterface.OnClickListener { dialog, which ->
                    val dialog = dialog as FLAlertDialog
                    val selected = dialog.selectedIndex
                    val selectedUrl = items[selected]
                    // As with the main server, nothing is written unless the choice differs from
                    // the current URL.
                    if (!selectedUrl.equals(currentUrl)) {
                        settings!!
                                .edit()
                                .putString("adserver_baseurl", selectedUrl)
                                .putStringSet("ad_server_base_urls", urls)
                                .putInt("ad_server_base_urls_size", urls.size)
                                .apply()
                        summaryListener.onPreferenceChange(findPreference("adserver_baseurl"), selectedUrl)
                        showRestartDialog()
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.reset_to_default_values, DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    // Reset stores defaultAdServerUrl(), an empty custom set and a size of 0.
                    settings!!
                            .edit()
                            .putString("adserver_baseurl", defaultAdServerUrl())
                            .putStringSet("ad_server_base_urls", HashSet<String>())
                            .putInt("ad_server_base_urls_size", 0)
                            .apply()
                    summaryListener.onPreferenceChange(findPreference("adserver_baseurl"), defaultAdServerUrl())
                    showRestartDialog()
                })
                .applyDefaultTextColor()
                .show()
    }

    /**
     * Lists the fixed locales and preselects the stored override. A stored value that is not in
     * the list is shown as an extra first row and preselected.
     */
    internal fun showLocaleDialog() {
        val currentLocale = settings!!.getString("locale_override", null)
        var selectedIndex = 0
        // The search starts at 1, skipping "System Provided". With nothing stored, selectedIndex
        // stays 0, which is that row.
        for (index in 1..locales.size - 1) {
            if (locales[index].equals(currentLocale)) {
                selectedIndex = index
            }
        }
        val items: Array<String?>
        // For example, a stored "sv_SE" gives ["sv_SE", "System Provided", "en_US", … "Custom..."]
        // with row 0 selected.
        if (selectedIndex == 0 && currentLocale != null && !currentLocale.equals(locales[0])) {
            items = arrayOfNulls<String>(locales.size + 1)
            items[0] = currentLocale
            System.arraycopy(locales, 0, items, 1, locales.size)
        } else {
            // Otherwise the shared companion array is used directly rather than a copy.
            @Suppress("UNCHECKED_CAST")
            items = locales as Array<String?>
        }
        FLAlertDialog.Builder(getActivity()).setTitle(R.string.pref_font_tag)
                .setSingleChoiceItems(items, selectedIndex) { dialog, which ->
                    val selectedValue = items[which]
                    // Compares against the literal "Custom...", which is the last entry of
                    // locales.
                    if ("Custom...".equals(selectedValue)) {
                        dialog.dismiss()
                        val view = View.inflate(activity, R.layout.dialog_edit_text, null)
                        val editText = view.findViewById<FLEditText>(R.id.edit_text)!!
                        editText.setRawInputType(655360)
                        editText.hint = "en_US"
                        // The box is prefilled with the stored override, if there is one.
                        editText.setText(currentLocale)
                        // Cancel reopens the locale list instead of just closing.
                        FLAlertDialog.Builder(activity).setTitle("Enter a locale:")
                                .setCustomView(view)
                                .setPositiveButton(R.string.ok_button, { dialog, which ->
                                    val newLocale = editText.getText().toString().trim().replace(" ", "")
                                    // Input is trimmed and inner spaces removed, so " en US "
                                    // becomes "enUS". Empty input clears the override.
                                    if (newLocale.isEmpty()) {
                                        settings!!.edit().remove("locale_override").apply()
                                    } else {
                                        settings!!.edit().putString("locale_override", newLocale).apply()
                                    }
                                    editText.setText(newLocale)
                                    updateSummary("locale_override")
                                    showRestartDialog()
                                })
                                .setNegativeButton(R.string.cancel, { dialog, which -> showLocaleDialog() })
                                .show()
                    } else {
                        // Picking "System Provided" removes the key, so updateSummary shows its
                        // default text. Any other row, including a custom value shown at the top,
                        // is stored as-is.
                        if ("System Provided".equals(selectedValue)) {
                            settings!!.edit().remove("locale_override").apply()
                        } else {
                            settings!!.edit().putString("locale_override", selectedValue).apply()
                        }
                        updateSummary("locale_override")
                        showRestartDialog()
                    }
                }
                .show()
    }

    /**
     * Row 0 is "Not forced" and row n shows template n-1, so which-1 maps a row back to its
     * template. The choice goes into the companion var, so it lasts for the process, not just for
     * this fragment.
     */
    private fun showForcedTemplateDialog() {
        // getAvailableTemplates is called three times, and the row mapping requires each call to
        // return the same list in the same order.
        val items = arrayOfNulls<String>(FlipboardApplication.instance.getAvailableTemplates().size + 1)
        items[0] = "Not forced"
        val templates = FlipboardApplication.instance.getAvailableTemplates()
        for (i in templates.indices) {
            items[i + 1] = templates[i].name
        }
        FLAlertDialog.Builder(activity).setTitle(R.string.force_section_template_dialog_title)
                .setItems(items) { dialog, which ->
                    if (which == 0) {
                        forcedSectionTemplate = null
                    } else {
                        forcedSectionTemplate = FlipboardApplication.instance.getAvailableTemplates().get(which - 1)
                    }
                    updateSummary("pref_key_force_section_template")
                }
                .show()
    }

    /**
     * "Restart later" only dismisses. "Restart now" calls FlipboardApplication.restartApp with an
     * intent for LaunchActivity.
     */
    internal fun showRestartDialog() {
        FLAlertDialog.Builder(activity).setMessage(R.string.restart_dialog_message)
                .setNegativeButton(R.string.restart_dialog_restart_later, null)
                .setPositiveButton(R.string.restart_now, { dialog, which ->
                    FlipboardApplication.restartApp(activity, Intent(activity, LaunchActivity::class.java))
                })
                .show()
    }

    /**
     * Values computed once when the class is first used. forcedSectionTemplate is the only var
     * among them and is shared across fragment instances.
     */
    companion object {

        /**
         * MB is 1048576 bytes, so the threshold is 63 times that, 66060288 bytes.
         */
        private val MB = 1024 * 1024
        private val lowMemoryThreshold = 63 * MB
        /**
         * True when the heap limit is above the threshold; it is evaluated only once, at class
         * initialisation.
         */
        val lowMemory = Runtime.getRuntime().maxMemory() > lowMemoryThreshold
        val defaultServerUrls: HashSet<String>
        val appVersion: String
        /**
         * Group 1 is the leading digits and dots, group 2 any repeated "-override", and group 3
         * the remaining dash suffix. For example, "5.0-override-rc" gives "5.0", "-override" and
         * "-rc".
         */
        private val versionPattern = Pattern.compile("([0-9\\.]+)(-override)*(-.*)*")
        internal val versionNumber: String
        val defaultAdServerUrls: HashSet<String>
        var forcedSectionTemplate: SectionPageTemplate? = null
        val locales: Array<String>

        private val hiddenPreferenceKeys = arrayOf("always_allow_rotation", "detail_to_detail_on_phone", "pref_key_test_activity_lab")
        private val experimentPreferenceKeys = arrayOf("pref_key_first_launch_experiment_override", "pref_key_wipe_persistent_hints_usage")

        /** The version the app reports when none is set in the version dialog: its own. */
        val defaultOverride: String
            get() = appVersion

        /** What, entered in the version dialog, sets the version back to the app's own: nothing. */
        const val resetKeyword = ""

        /**
         * Packs the section number and the optional dialog key into the arguments that onCreate
         * reads.
         */
        @JvmStatic
        fun newInstance(initialSectionKey: Int, initialDialogKey: String?): FLPreferenceFragment {
            val fragment = FLPreferenceFragment()
            val args = Bundle(1)
            args.putInt("pref_section_key", initialSectionKey)
            args.putString("pref_dialog", initialDialogKey)
            fragment.arguments = args
            return fragment
        }

        init {

            defaultServerUrls = HashSet(Arrays.asList(
                    "https://prod.example",
                    "https://bogus.example",
                    "https://gumby.example",
                    "https://china.example",
                    "https://staging.example"))

            appVersion = FlipboardApplication.versionNumber
            val matcher = versionPattern.matcher(appVersion)
            // The boolean from matches() is not checked, so group(1) requires appVersion to fit
            // versionPattern; on a failed match it throws IllegalStateException.
            matcher.matches()
            versionNumber = matcher.group(1)

            defaultAdServerUrls = HashSet(Arrays.asList(
                    "https://ad-beta.example",
                    "https://ad.example"))

            // The first and last entries are the literals that showLocaleDialog and updateSummary
            // compare against, so changing either one changes how selection and reset behave.
            locales = arrayOf("System Provided", "en_US", "en_UK",
                    "en_AU", "en_CA", "fr_FR", "de_DE", "es_ES", "it_IT",
                    "nl_NL", "ja_JP", "zh_CN", "zh_TW", "zh_HK",
                    "ko_KR", "pt_BR", "pt_PT", "Custom...")
        }

        /**
         * Same URL as one entry of defaultAdServerUrls and as the read default in
         * showAdServerDialog.
         */
        fun defaultAdServerUrl(): String {
            return "https://ad.example"
        }
    }
}
