package flipboard.service

import android.app.Activity
import android.app.Notification
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.TaskStackBuilder
import android.widget.Toast
import flipboard.activities.ContentDrawerActivity
import flipboard.activities.DetailActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.TOCActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.gui.board.HomeCarouselActivity
import flipboard.gui.section.header.ConfirmEmailHeaderView
import flipboard.io.NetworkManager
import flipboard.model.LengthenURLResponse
import flipboard.notifications.NotificationIntentHelper
import flipboard.remoteservice.RemoteServiceUtil
import flipboard.toolbox.Format
import flipboard.toolbox.HttpUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil
import flipboard.util.FlipItUtil
import flipboard.util.Log
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The shown code sets no layout, and every path through onCreate ends in finish(), so this
 * activity only dispatches the link and then closes.
 */
class FlipboardUrlHandler : Activity() {
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val intent = intent
        // This flag is read before dispatch and passed to handleUrl. Only the showsection branch
        // forwards it, as an extra on the section intent.
        val openedFromSeneca = getIntent().getBooleanExtra("opened_from_seneca", false)
        val data = intent.data
        // navFrom comes from the first rule that matches: a notification usage bundle, the sstream
        // scheme, a from query parameter, utm_source=email, and then the flipboard_nav_from extra,
        // which defaults to external_link. For example, a link with from=widget and
        // utm_source=email gives widget, because the from test comes first.
        var navFrom: String? = null
        val bundleExtra = intent.getBundleExtra("extra_notification_usage")
        if (bundleExtra != null) {
            // Every key in the bundle is copied onto the event unchanged, so the notification's
            // sender decides which fields are reported.
            val event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
            event.set(UsageEvent.CommonEventData.method, "clicked")
            for (str in bundleExtra.keySet()) {
                event.set(str, bundleExtra.get(str))
            }
            // Set time_spent to be how long this push notification spent before it was clicked, if we know
            // when it was received
            val timeReceived = bundleExtra.getLong("timeReceived", 0L)
            // A missing timeReceived reads as 0 and the field is skipped. For example, a
            // notification received at 1000 ms and clicked at 4000 ms gives a time_spent of 3000.
            if (timeReceived > 0) {
                val timeSpent = System.currentTimeMillis() - timeReceived
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            }
            // Notifications carrying a service message id are reported as opened
            if (bundleExtra.getString("service_msg_id") != null) {
                FlipboardManager.pushManager.onNotificationOpened()
            }

            // The event is submitted before handleUrl runs, so the click is counted even when the
            // link turns out not to be handled.
            event.submit()
            navFrom = "pushNotification"
            FlipboardManager.setPendingNavigation("push_notification")
            // The id defaults to -1 when the intent carries no notification id.
            NotificationIntentHelper.clearNotification(this, intent.getIntExtra("extra_notification_id", -1))
        } else if (data != null && data.scheme != null && data.scheme == "sstream") {
            navFrom = "sstream"
            FlipboardManager.setPendingNavigation("sstream")
        } else if (data != null && data.getQueryParameter("from") != null) {
            // any flipboard data library uri
            navFrom = data.getQueryParameter("from")
            FlipboardManager.setPendingNavigation("flipboard_data_lib")
        } else if (data != null && "email" == data.getQueryParameter("utm_source")) {
            navFrom = "email"
            FlipboardManager.setPendingNavigation("email")
        } else {
            // fall back to the navigation source passed with the intent
            navFrom = intent.getStringExtra("flipboard_nav_from")
            if (navFrom == null) {
                navFrom = "external_link"
            }
            // Unlike the other branches, this one stores navFrom itself as the pending navigation
            // instead of a fixed label.
            FlipboardManager.setPendingNavigation(navFrom)
        }

        // A false result means no branch claimed the link, so the launch screen opens instead.
        // CLEAR_TOP brings back an existing instance of that screen rather than stacking a new
        // one.
        val urlHandled = handleUrl(this, data, navFrom, intent, openedFromSeneca)
        if (!urlHandled) {
            val launchIntent = LaunchActivity.getLaunchIntent(this)
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(launchIntent)
        }
        // This is reached on every path, after any startActivity call, so this activity does not
        // stay in the back stack.
        finish()
    }

    companion object {
        private val log = Log.getLog("urlhandler")

        /**
         * This is the entry point for callers outside this class. It always passes false for
         * openedFromSeneca, so only onCreate can forward that flag.
         */
        @JvmStatic fun handleUrl(context: Context, uri: Uri?, navFrom: String?, intent: Intent?): Boolean {
            return handleUrl(context, uri, navFrom, intent, false)
        }

        private tailrec fun handleUrl(context: Context, uri: Uri?, navFrom: String?, intent: Intent?, openedFromSeneca: Boolean): Boolean {
            val host: String?
            val user = FlipboardManager.user
            if (user != null) {
                // The user id is passed through maskString before it is logged, but the uri is
                // logged in full.
                Log.log(Log.Level.DEBUG, "Handle url, app user id is %s, url is %s", Log.maskString(5, user.uid), uri.toString())
            }

            if (intent != null) {
                // Intent actions are checked before the Uri, so these actions win even when the
                // intent also carries data.
                if ("com.google.android.gms.actions.SEARCH_ACTION" == intent.action) {
                    // Action used by Google's global search
                    if (!FlipboardManager.isFirstLaunch) {
                        val query = intent.getStringExtra(SearchManager.QUERY)
                        // This cast requires context to be this handler activity.
                        ActivityUtil.openSearch((context as FlipboardUrlHandler), query)
                    } else {
                        // During first launch, search is not opened. A toast shows the message
                        // with the search title filled in, and then the launch screen starts with
                        // CLEAR_TOP and SINGLE_TOP, so an existing instance on top is reused.
                        FLToast.makeText(context,
                            Format.format(context.getString(R.string.first_launch_nav_from_smart_link_incompatible_message), context.getString(R.string.title_search)),
                            Toast.LENGTH_SHORT).show()
                        // just open launchActivity
                        val launchIntent = Intent(context, LaunchActivity::class.java)
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        context.startActivity(launchIntent)
                    }
                    return true
                }

                if (Intent.ACTION_MANAGE_NETWORK_USAGE == intent.action) {
                    // This is the system's entry point for data usage settings. It opens the
                    // settings screen at the pref_reduce_data preference.
                    ActivityUtil.openSettingsAtPreference(context, 0, "pref_reduce_data")
                    return true
                }

                // Both the MAIN action and the notification-preferences category must be present.
                if (Intent.ACTION_MAIN == intent.action && intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                    ActivityUtil.openSettingsSection(context, 1)
                    return true
                }
            }

            // A null uri, or one with no host, just opens the app. After this check the compiler
            // treats uri as non-null for the rest of the method.
            if (uri == null || uri.host.isNullOrEmpty()) {
                val launchIntent = LaunchActivity.getLaunchIntent(context)
                // NEW_TASK is added because context is not required to be an Activity on this
                // path.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                var didLaunchIntoApp = false
                if (uri != null) {
                    // A non-blank confirmedEmailAddress is forwarded to the launch screen, and
                    // then the pending-navigation step below is skipped.
                    val confirmedEmailAddress = uri.getQueryParameter("confirmedEmailAddress")
                    if (!JavaUtil.isBlank(confirmedEmailAddress)) {
                        launchIntent.putExtra("confirmedEmailAddress", confirmedEmailAddress)
                        didLaunchIntoApp = true
                    }
                }
                context.startActivity(launchIntent)
                if (!didLaunchIntoApp && context is Activity) {
                    val activity = context
                    // The pending navigation is posted rather than run at once, so it runs after
                    // startActivity has been called. It needs an Activity, so other contexts skip
                    // it.
                    FlipboardManager.postRunnable(object: Runnable {
                        override fun run() {
                            ActivityUtil.handlePendingNavigation(activity, navFrom)
                        }
                    })
                }
                return true
            }

            // Handle those launched via sstream explicitly
            if (uri.scheme == "sstream" && uri.host != null && uri.host == "storyitem") {
                // This branch needs an exact match on both the sstream scheme and the storyitem
                // host. sstream links with any other host go on to the host checks below.
                Log.log(Log.Level.DEBUG, "Handle url from sstream/fliplib: %s", uri.toString())
                val itemId = uri.lastPathSegment
                val initialSectionId = uri.getQueryParameter("source")
                var sectionId = uri.getQueryParameter("item_section_id")
                // When item_section_id is present, it becomes the section that holds the item.
                // source is kept as initialSectionId so the code below can tell whether the two
                // differ.
                if (sectionId == null) {
                    sectionId = initialSectionId
                }
                val flipUser = FlipboardManager.user
                // The user counts as fresh when not logged in and either having no sections or
                // having cover stories as the first section.
                if (!flipUser.isLoggedIn && (flipUser.sections.isEmpty() || flipUser.sections[0].isCoverStories)) { // app user is still fresh
                    // take the user id from the uri
                    val uid = uri.getQueryParameter("uid")
                    // obtain and keep track of extra tracking fields
                    val udid = uri.getQueryParameter("udid")
                    val tuuid = uri.getQueryParameter("tuuid")
                    // The user is switched only when both uids are known and they differ. A
                    // missing uri uid, or one equal to the current uid, leaves the user unchanged.
                    if (uid != null && FlipboardManager.user.uid != null && uid != FlipboardManager.user.uid) { // store the new uid in preferences
                        val sharedPrefs = FlipboardManager.getUidPrefs()
                        if (udid != null) {
                            // udid is only overwritten when the uri has one, but tuuid is assigned
                            // even when it is null.
                            FlipboardManager.udid = udid
                        }
                        FlipboardManager.tuuid = tuuid
                        // apply() writes asynchronously. The new ids are stored with
                        // uidFrom=sstream before switchUser is called.
                        sharedPrefs.edit().putString("uid", uid).putString("udid", udid).putString("tuuid", tuuid).putString("uidFrom", "sstream").apply()
                        // then go with switch on new flipUser to uid
                        FlipboardManager.switchUser(User(uid))
                    }
                    // First launch is cleared for every fresh user on this path, whether or not
                    // the uid changed.
                    FlipboardManager.clearFirstLaunch()
                    Log.log(Log.Level.DEBUG, "app user is fresh. Obtain userid from uri [userid: %s]", uid.toString())
                }

                // Add the pending section they have arrived from.
                if (sectionId != null && FlipboardManager.user.findSection(sectionId) == null) {
                    val title = uri.getQueryParameter("title")
                    val imageUrl = uri.getQueryParameter("imageURL")
                    val isPrivate = "true" == uri.getQueryParameter("private")
                    // A pending section is added only when the user lacks this section, so an
                    // existing section is never replaced.
                    val section = Section(sectionId!!, null, title, "twitter", imageUrl, isPrivate)
                    FlipboardManager.user.addPendingSection(section)
                }

                val i = ActivityUtil.getDetailIntent(context, itemId, sectionId, false, false, navFrom)
                i.putExtra("section_fetch_new", true)
                i.putExtra("launched_by_sstream", true)
                i.putExtra("launched_by_flipboard_activity", true)
                // This is true only when item_section_id was given and differs from source. In
                // that case the origin section id and a title are also passed along. If both are
                // null they compare equal, and no origin is set.
                if (sectionId != initialSectionId) {
                    i.putExtra("extra_origin_section_id", initialSectionId)
                    val sectionTitle = uri.getQueryParameter("section_title")
                    var title = uri.getQueryParameter("title")
                    // The raw title parameter goes to the button extra before the fallbacks below
                    // change the variable.
                    if (title != null) {
                        i.putExtra("extra_flipboard_button_title", title)
                    }

                    // The pending origin section takes section_title first, then title, then the
                    // app name. For example, title=Tech with no section_title gives Tech, and
                    // having neither gives the app name.
                    if (sectionTitle == null) {
                        if (title == null) {
                            title = context.getString(R.string.app_name)
                        }
                    } else {
                        title = sectionTitle
                    }

                    // Add the pending section we have arrived from.
                    if (initialSectionId != null && FlipboardManager.user.findSection(initialSectionId) == null) {
                        val imageUrl = uri.getQueryParameter("imageURL")
                        val isPrivate = "true" == uri.getQueryParameter("private")
                        val section = Section(initialSectionId!!, null, title, "flipboard", imageUrl, isPrivate)
                        FlipboardManager.user.addPendingSection(section)
                    }
                }

                context.startActivity(i)
                // This is set after the activity starts, so callers of the public handleUrl get
                // the same pending navigation that onCreate records for sstream links.
                FlipboardManager.setPendingNavigation("sstream")
                return true
            }

            host = uri.host
            // endsWith also accepts subdomains, for example share.flipboard.com.
            if (host != null && host.endsWith("flipboard.com")) {
                val path = uri.path ?: ""
                // If the path starts with neither the detail prefix nor the toc permalink prefix,
                // the whole url is URL-encoded and opened as a resolve section. Only permalink
                // paths continue below.
                if (!path.startsWith(context.getString(R.string.detail_permalink_prefix)) && !path.startsWith(context.getString(R.string.toc_permalink_prefix))) {
                    context.startActivity(ActivityUtil.getSectionIntent(context, "resolve/flipboard/url/" + HttpUtil.urlEncode(uri.toString()), navFrom))
                    return true
                }
                if (uri.getQueryParameter("section_url") != null) {
                    val sectionUrl = uri.getQueryParameter("section_url") ?: ""
                    log.debug("section_url: %s", sectionUrl)
                    val type = uri.getQueryParameter("utm_medium")
                    val part = uri.getQueryParameter("part")
                    val position = uri.getQueryParameter("position")
                    val subPart = uri.getQueryParameter("sub_part")
                    // target_id joins the parts that are present with slashes. For example,
                    // part=hero, position=2 and sub_part=img give hero/2/img, while position=2
                    // alone gives /2.
                    val target_id = StringBuilder()
                    if (part != null) {
                        target_id.append(part)
                    }
                    if (position != null) {
                        target_id.append("/")
                        target_id.append(position)
                    }
                    if (subPart != null) {
                        target_id.append("/")
                        target_id.append(subPart)
                    }

                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                            .set(UsageEvent.CommonEventData.type, type)
                            .set(UsageEvent.CommonEventData.target_id, target_id.toString())
                            .set(UsageEvent.CommonEventData.url, sectionUrl)
                            .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                            .submit()

                    // Handle the embedded flipboard:// link from the start
                    if (sectionUrl.startsWith("flipboard://")) {
                        // handleUrl runs again on the embedded link and returns its result. The
                        // original intent, navFrom and openedFromSeneca are all kept.
                        return handleUrl(context, Uri.parse(sectionUrl), navFrom, intent, openedFromSeneca)
                    }
                }
            }

            if (host != null && host.equals("flip.it", ignoreCase = true)) {
                // The request runs on the io scheduler, and the result is delivered on the main
                // thread. This method returns true at once, before the url is lengthened, so
                // onCreate finishes without waiting.
                FlapClient.lengthenURL(uri.toString())
                        .subscribeOn(Schedulers.io())
                        .compose(NetworkManager.instance.requestTransformer<LengthenURLResponse>("lengthen url"))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(object : ObserverAdapter<LengthenURLResponse>() {
                            override fun onNext(response: LengthenURLResponse) {
                                // An invalid response is passed to onError, so both kinds of
                                // failure show the same toast.
                                if (FlipItUtil.isValidResponse(response)) {
                                    val result = response.result
                                    FlipItUtil.openLengthenedUrl(context, result, navFrom, intent)
                                } else {
                                    onError(RuntimeException())
                                }
                            }

                            override fun onError(e: Throwable?) {
                                val toast = FLToast(context)
                                toast.setText(R.string.expand_url_unexpected_error)
                                toast.show()
                            }
                        })
                return true

            } else // Handle flipboard:// scheme protocol
                if ("flipboard".equals(uri.scheme, ignoreCase = true)) {
                    // Only the flipboard scheme, in any letter case, reaches this switch. The host
                    // is lowercased, so showSection and showsection pick the same branch, and an
                    // unknown host returns false, which makes onCreate open the launch screen.
                    when (host?.toLowerCase()) {
                        "showverifyemail" -> {
                            // The header is prepared before the profile opens. This branch
                            // requires an Activity context.
                            ConfirmEmailHeaderView.prepareForVerification()
                            ActivityUtil.openProfile(context as Activity, navFrom)

                            return true
                        }

                        "showfindpassion" -> {
                            // This is only currently supported on phone
                            if (FlipboardApplication.getInstance().isPhone) {
                                // showfindpassion and showtopicpicker start the same intent. On
                                // non-phone devices both return false.
                                context.startActivity(HomeCarouselActivity.createIntent(context, navFrom ?: UsageEvent.NAV_FROM_EXTERNAL_LINK, HomeCarouselActivity.Action.CreateBoard()))
                                return true
                            } else {
                                return false
                            }
                        }

                        "authorize" -> {
                            // The whole uri is passed on to the web login.
                            ActivityUtil.authorizeWebLogin(context, uri, "app_link")
                            return true
                        }

                        "showtopicpicker" -> {
                            // This is only currently supported on phone
                            if (FlipboardApplication.getInstance().isPhone) {
                                context.startActivity(HomeCarouselActivity.createIntent(context, navFrom ?: UsageEvent.NAV_FROM_EXTERNAL_LINK, HomeCarouselActivity.Action.CreateBoard()))
                                return true
                            } else {
                                return false
                            }
                        }

                        "openurl" -> {
                            // A missing url parameter returns false. Otherwise the target opens
                            // with a generic ACTION_VIEW intent, so any app that handles that url
                            // may receive it.
                            val url = uri.getQueryParameter("url") ?: return false
                            val launchUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            context.startActivity(launchUrlIntent)
                            return true
                        }

                        "addsection" -> {
                            log.info("Add section from flipboard:// link: " + uri)
                            val path = uri.path ?: ""
                            // The path must hold more than its leading slash. For example, /abc
                            // gives the remote id abc, while / or an empty path is rejected.
                            if (path.length <= 1) {
                                Log.main.warn("Bad flipboard URI: uri=%s", uri)
                                return false
                            }

                            val remoteId = path.substring(1, path.length)
                            // A section the user already has is not followed again, but the toast
                            // below still shows.
                            if (FlipboardManager.user.findSection(remoteId) == null) {
                                val title = uri.getQueryParameter("title")
                                val imageUrl = uri.getQueryParameter("imageURL")
                                val isPrivate = "true" == uri.getQueryParameter("private")
                                val section = Section(remoteId, null, title, "flipboard", imageUrl, isPrivate)
                                val from = uri.getQueryParameter("from")
                                // The from parameter defaults to app_link when it is missing.
                                FlipboardManager.user.followAuthor(section, true, true, from ?: "app_link")
                            }

                            // The toast is shown only when context is a FlipboardActivity.
                            if (context is FlipboardActivity) {
                                FLToast.showToast(context, context.resources.getString(R.string.you_are_following_this_section))
                            }
                            return true
                        }

                        "showconnectsocial" -> {
                            // showconnectsocial opens the table of contents, the same as showtoc,
                            // and needs an Activity context.
                            ActivityUtil.openToc(context as Activity, navFrom)
                            return true
                        }

                        "showsearch" -> {
                            // A non-Activity context returns false, so search is opened only from
                            // an activity.
                            if (context is Activity) {
                                ActivityUtil.openSearch(context, uri.getQueryParameter("term"))
                            } else {
                                return false
                            }
                            return true
                        }

                        "showsection" -> {
                            log.info("Launching section from flipboard:// link: " + uri)
                            Log.log(Log.Level.DEBUG, "Handle url open section from flipboard:// link: %s", uri)
                            val path = uri.path ?: ""
                            if (path.length <= 1) {
                                Log.main.warn("Bad flipboard URI: uri=%s", uri)
                                return false
                            }

                            // back names a section that is placed underneath the opened one.
                            val back = uri.getQueryParameter("back")
                            val path2 = path.substring(1, path.length)

                            // The id ends at the first '?'. For example, a path2 of abc?x=1 gives
                            // the remoteId abc, while segmentInfo keeps the whole path2 string.
                            val segmentInfoIndex = path2.indexOf('?')
                            val remoteId: String
                            var segmentInfo: String? = null
                            if (segmentInfoIndex != -1) {
                                // the remote id is followed by segment info
                                remoteId = path2.substring(0, segmentInfoIndex)
                                segmentInfo = path2
                            } else {
                                remoteId = path2
                            }

                            // A known section is reused. Otherwise a pending section is created,
                            // and its title comes from the section_title intent extra before the
                            // title query parameter.
                            var section = FlipboardManager.user.findSection(remoteId)
                            if (section == null) {
                                val title = intent?.getStringExtra("section_title") ?: uri.getQueryParameter("title")
                                val imageUrl = uri.getQueryParameter("imageURL")
                                val isPrivate = "true" == uri.getQueryParameter("private")
                                section = Section(remoteId, null, title, "flipboard", imageUrl, isPrivate)
                                FlipboardManager.user.addPendingSection(section)
                            }

                            if (segmentInfo != null) {
                                // Keep the segment info on the section and reset its refresh time
                                section.sectionIdOverride = segmentInfo
                                section.lastRefreshTime = 0L
                            }

                            // apiPartner stays null when there is no intent, so the from query
                            // check below also covers calls made without an intent.
                            var apiPartner: String? = null
                            val i = ActivityUtil.getSectionIntent(context, section.tocSection.remoteid, navFrom)
                            i.putExtra("opened_from_seneca", openedFromSeneca)
                            // A partner extra sets the pending navigation to flipboard_data_lib,
                            // and it sets the launched-from flag only for that one partner at
                            // apiVersion 2. Without a partner extra, a remoteId containing
                            // sstreamitem sets the flag.
                            if (intent != null) {
                                apiPartner = intent.getStringExtra("apiPartner")
                                // apiVersion defaults to 0 when the extra is absent.
                                val apiVersion = intent.getIntExtra("apiVersion", 0)
                                if (apiPartner != null) {
                                    if (apiPartner.equals("samsung", ignoreCase = true) && apiVersion == 2) {
                                        i.putExtra("extra_launched_from_samsung", true)
                                    }
                                    FlipboardManager.setPendingNavigation("flipboard_data_lib")
                                } else if (remoteId.contains("sstreamitem")) {
                                    i.putExtra("extra_launched_from_samsung", true)
                                }

                                Log.log(Log.Level.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion.toString(), apiPartner.toString())
                            }

                            // This check runs only when no partner extra was read. The single
                            // matching from value sets the same flag and the same pending
                            // navigation.
                            if (apiPartner == null) {
                                val from = uri.getQueryParameter("from")
                                if (from != null && from == "samsung_my_magazine") {
                                    FlipboardManager.setPendingNavigation("flipboard_data_lib")
                                    i.putExtra("extra_launched_from_samsung", true)
                                }
                            }
                            // TaskStackBuilder starts the back section first and the target on top
                            // of it, so the back section sits directly under the opened one.
                            if (back != null) {
                                val back = ActivityUtil.getSectionIntent(context, back, "single_item_back")
                                TaskStackBuilder.create(context).addNextIntent(back).addNextIntent(i).startActivities()
                            } else {
                                context.startActivity(i)
                            }

                            // commit() writes synchronously, so the flag is stored before this
                            // method returns.
                            if (FlipboardManager.isFirstLaunch) {
                                Log.log(Log.Level.DEBUG, "Handle url: opened section but still in first launch mode")
                                // remember to show the smart link message during first launch
                                FlipboardManager.getSharedPrefs().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit()
                            }
                            return true
                        }

                        "showhomefeed" -> {
                            ActivityUtil.openHomeFeed(context, navFrom)
                            return true
                        }

                        "showprofile" -> {
                            // During first launch, the first-launch screen is used with
                            // REORDER_TO_FRONT, which brings an existing instance forward instead
                            // of creating another.
                            if (FlipboardManager.isFirstLaunch) {
                                val profileIntent = ActivityUtil.createFirstLaunchIntent(context)
                                profileIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                context.startActivity(profileIntent)
                            } else {
                                ActivityUtil.openProfile(context as Activity, navFrom)
                            }
                            return true
                        }

                        "showfriendfinder" -> {
                            // The current user's uid is passed, with app_link as the source.
                            ActivityUtil.openFindFriends(context, FlipboardManager.user.uid, "app_link")
                            return true
                        }

                        "showtoc" -> {
                            ActivityUtil.openToc(context as Activity, navFrom)
                            return true
                        }

                        "showsignup" -> {
                            // During first launch this behaves like showprofile. Otherwise a user
                            // with no account is sent to create one, and any other user goes to
                            // their account screen.
                            if (FlipboardManager.isFirstLaunch) {
                                val signupIntent = ActivityUtil.createFirstLaunchIntent(context)
                                signupIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                                context.startActivity(signupIntent)
                            } else {
                                if (FlipboardManager.user.hasNoFlipboardAccount()) {
                                    ActivityUtil.openCreateAccount(context, false, "push_notification")
                                } else {
                                    ActivityUtil.openAccount(context)
                                }
                            }
                            return true
                        }

                        "shownotificationsettings" -> {
                            ActivityUtil.openSettingsSection(context, 0)
                            ActivityUtil.openSettingsSection(context, 1)
                            return true
                        }

                        "showcontentguide" -> {
                            // Phones open the content guide directly. Other devices open the
                            // drawer in place from TOC or section screens, or otherwise restart
                            // the launch task with CLEAR_TASK and pass selectionPath along.
                            if (FlipboardApplication.instance.isPhone) {
                                ActivityUtil.openContentGuide(context as Activity, navFrom)
                            } else {
                                val selectionPath = uri.getQueryParameter("selectionPath")
                                if (context is TOCActivity || context is SectionActivity) {
                                    ContentDrawerActivity.open((context as Activity?)!!, selectionPath)
                                } else {
                                    val i = LaunchActivity.getLaunchIntent(context)
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    i.putExtra("selection_path", selectionPath)
                                    context.startActivity(i)
                                }
                            }

                            return true
                        }

                        "showsignin" -> {
                            // When service is missing, the run block logs a warning and returns
                            // false from handleUrl itself.
                            val service = uri.getQueryParameter("service") ?: run {
                                Log.main.warn("No service launching sign in activity: uri=%s", uri)
                                return false
                            }
                            // Only the text true, in any letter case, enables subscribe, and the
                            // extra is added only in that case.
                            val subscribe = "true".equals(uri.getQueryParameter("subscribe"), ignoreCase = true)
                            val i = Intent(context, ServiceLoginActivity::class.java)
                            i.putExtra("service", service)
                            val from = uri.getQueryParameter("from")
                            i.putExtra("extra_usage_login_opened_from", from ?: "usageSocialLoginOriginUrl")
                            if (subscribe) {
                                i.putExtra("subscribe", subscribe)
                            }

                            // Signing in to nytimes from the end of an article finishes the DetailActivity.
                            if ("nytimes".equals(service, ignoreCase = true)
                                    && "flipmagEndOfArticleHTML".equals(uri.getQueryParameter("from"), ignoreCase = true)
                                    && context is DetailActivity) {
                                (context as Activity).finish()
                            }

                            // The token extra is added only when the uri carries a token.
                            val token = uri.getQueryParameter("token")
                            if (token != null) {
                                i.putExtra("extra_query_parameter_token", token)
                            }
                            context.startActivity(i)

                            return true
                        }

                        "showlibraryitem" -> return RemoteServiceUtil.openLibraryItem(context, uri.getQueryParameter("category"), uri.getQueryParameter("locale"), uri.getQueryParameter("contentType"), uri.getQueryParameter("itemId"))
                        else -> return false
                    }
                } else {
                    // Every other scheme ends here with false, including http links to
                    // flipboard.com permalinks that were not handled above.
                    Log.main.warn("not a flipboard:// scheme; %s", uri)
                    return false
                }
        }
    }
}
