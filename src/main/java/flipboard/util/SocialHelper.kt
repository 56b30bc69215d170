/*
 * Gathers the item-level social actions behind the app's feed UI: liking, sharing by email or the
 * system share sheet, flipping an item into a magazine, composing posts, reporting, muting,
 * blocking and saving for later. Most entry points first check for a network connection or a
 * service account, and show an FLAlertDialogFragment when the user must log in or confirm. The
 * confirmed action then goes out through FlapClient or a started activity. Local state such as the
 * liked flag, the section cover or the muted authors is changed at once, without waiting for the
 * server's answer. Share-target usage counts are kept in FlipboardManager.sharedPrefs, and the
 * share sheet's ordering reads them back.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.Browser
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v4.util.ArrayMap
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import com.flipboard.bottomsheet.ViewTransformer
import com.flipboard.bottomsheet.commons.IntentPickerSheetView

import flipboard.activities.CommentsActivity
import flipboard.activities.ComposeActivity
import flipboard.activities.FeedActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.ReadLaterActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.activities.ShareActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.gui.FlipUIController
import flipboard.gui.SocialFormatter
import flipboard.gui.UrlDrawable
import flipboard.gui.board.trackMagazineEdit
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.io.NetworkManager
import flipboard.json.JsonSerializationWrapper
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.model.UserState
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Account
import flipboard.service.FlCrashListener
import flipboard.service.Flap
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.HintManager
import flipboard.service.ItemUtil
import flipboard.service.Section
import flipboard.service.ServiceReloginObserver
import flipboard.service.User
import flipboard.service.UserFlagItemAction
import flipboard.service.UserMuteSourceAction
import flipboard.service.UserRefreshTask
import flipboard.settings.Facebook
import flipboard.settings.Settings
import flipboard.sharepackages.SharePackageHelper
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections

import net.hockeyapp.android.ExceptionHandler

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

object SocialHelper {

    val log = Log.getLog("SocialHelper")
    /**
     * Read once, when the object is first used; every later call goes through this same instance,
     * although a few methods below read FlipboardManager.instance directly.
     */
    val manager = FlipboardManager.instance

    // Most used first; among unused entries non-compose apps come before compose, then by label
    private val shareAppComparator: Comparator<IntentPickerSheetView.ActivityInfo>
        get() = Comparator { a, b ->
            val timesUsedA = FlipboardManager.sharedPrefs.getInt(getComposeUsageKey(a), 0).toLong()
            val timesUsedB = FlipboardManager.sharedPrefs.getInt(getComposeUsageKey(b), 0).toLong()
            val isCompose1 = a.componentName.className == ComposeActivity::class.java.name
            val isCompose2 = b.componentName.className == ComposeActivity::class.java.name
            // The counts are compared whenever either one is nonzero. For example, A used 3 times
            // and B never gives 0.compareTo(3) = -1, so A sorts first. With both at zero, a
            // ComposeActivity entry A against an app B returns 1, which puts B first.
            if (timesUsedA > 0 || timesUsedB > 0) {
                timesUsedB.compareTo(timesUsedA)
            } else if (isCompose1 && !isCompose2) {
                1
            } else if (!isCompose1 && isCompose2) {
                -1
            } else {
                // Only reached when both counts are zero and both entries are compose entries or
                // both are not.
                a.label.compareTo(b.label)
            }
        }

    @JvmStatic
    fun likeItem(item: FeedItem, activity: FlipboardActivity, section: Section, usageNavFrom: String) {
        val primaryItem = item.primaryItem
        val isNewLike = !primaryItem.isLiked
        val configService = FlipboardManager.getConfigService(primaryItem.socialServiceName())
        // Offline: isLiked is written back to the value it held on entry, and the user only sees
        // an error toast.
        if (!NetworkManager.instance.isConnected()) {
            primaryItem.isLiked = !isNewLike
            FLToast.showErrorToast(activity, activity.resources.getString(R.string.no_network_unsupported_feature))
        } else if (isNewLike || primaryItem.canUnlike(configService)) {
            // An account for the service is needed before any request goes out.
            if (manager.user.getAccountForService(configService.id) == null) {
                if (isNewLike) {
                    val dialog = FLAlertDialogFragment()
                    dialog.setTitle(R.string.login_service_title)
                    dialog.message = SocialFormatter.getLikeLoginMessage(activity, configService)
                    dialog.setNegativeText(R.string.cancel)
                    dialog.setPositiveText(R.string.ok)
                    // LikeLoginDialogHandler carries everything needed to resume the like once the
                    // user has logged in.
                    dialog.responseListener = LikeLoginDialogHandler(primaryItem, configService, activity, usageNavFrom, item, section)
                    dialog.show(activity.supportFragmentManager, "login")
                } else {
                    // An unlike with no account has nothing to send, so the flag is simply cleared
                    // locally.
                    primaryItem.isLiked = false
                }
            } else {
                likeWithService(configService, item, isNewLike, activity, section, usageNavFrom)
            }
        } else {
            // Reached when the item is already liked and the service does not allow unliking: the
            // user is told so and the flag is forced back to true.
            val dialog = FLAlertDialogFragment()
            dialog.setTitle(R.string.already_liked_dialog_title)
            dialog.message = Format.format(activity.getString(R.string.already_liked_dialog_message), configService.name)
            dialog.setPositiveText(R.string.ok)
            dialog.show(activity.supportFragmentManager, "error_like")
            primaryItem.isLiked = true
        }
    }

    /**
     * Asks the Facebook implicit-share question at most once, then performs the like. The answer
     * is stored under "implicit_share_facebook", so the check is skipped on every later like.
     */
    internal fun likeWithService(service: ConfigService, item: FeedItem, isNewLike: Boolean, activity: FlipboardActivity, section: Section, usageNavFrom: String) {
        val user = manager.user
        val fbAccount = user.getAccountForService("facebook")
        val fbSettings = Settings.getPrefsFor(Facebook::class.java)
        val primaryItem = item.primaryItem
        // All five must hold: the question was never answered, the item comes from the app's own
        // service, the user has an account of their own, Facebook is linked, and the section is a
        // public magazine.
        val shouldCheckFBImplicitShare = (!fbSettings.contains("implicit_share_facebook")
                && primaryItem.service == "flipboard"
                && !user.hasNoFlipboardAccount()
                && fbAccount != null
                && section.meta2.magazineVisibility == Section.MagazineVisibility.publicMagazine)

        if (shouldCheckFBImplicitShare) {
            val dialog = FLAlertDialogFragment()
            dialog.setTitle(R.string.implicit_share_dialog_title)
            dialog.setMessage(R.string.implicit_share_dialog_message)
            dialog.setPositiveText(R.string.share_on_facebook)
            dialog.setNegativeText(R.string.dont_share_on_facebook)
            // Either button stores the answer and then goes on with the like, so declining the
            // share does not cancel the like.
            dialog.responseListener = object : FLDialogAdapter() {
                public override fun onPositive(fragment: DialogFragment) {
                    saveImplicitShare(true)
                }

                public override fun onNegative(fragment: DialogFragment) {
                    saveImplicitShare(false)
                }

                private fun saveImplicitShare(implicit_share_facebook: Boolean) {
                    // The in-memory flag is updated along with the preferences, because
                    // performLike reads Facebook.implicit_share_facebook rather than the stored
                    // value.
                    Facebook.implicit_share_facebook = implicit_share_facebook
                    fbSettings.edit().putBoolean("implicit_share_facebook", implicit_share_facebook).apply()
                    performLike(service, item, isNewLike, activity, section, usageNavFrom)
                }
            }
            dialog.show(activity.supportFragmentManager, "implicit_share_facebook")
        } else {
            performLike(service, item, isNewLike, activity, section, usageNavFrom)
        }
    }

    @JvmStatic
    fun checkFacebookImplicitShare(activity: FlipboardActivity, section: Section, onCompleted: Action0) {
        val user = manager.user
        val fbAccount = user.getAccountForService("facebook")
        val fbSettings = Settings.getPrefsFor(Facebook::class.java)
        val shouldCheckFBImplicitShare = (!fbSettings.contains("implicit_share_facebook")
                && !user.hasNoFlipboardAccount()
                && fbAccount != null
                && section.meta2.magazineVisibility == Section.MagazineVisibility.publicMagazine)

        if (shouldCheckFBImplicitShare) {
            val dialog = FLAlertDialogFragment()
            dialog.setTitle(R.string.implicit_share_dialog_title)
            dialog.setMessage(R.string.implicit_share_dialog_message)
            dialog.setPositiveText(R.string.share_on_facebook)
            dialog.setNegativeText(R.string.dont_share_on_facebook)
            dialog.responseListener = object : FLDialogAdapter() {
                public override fun onPositive(fragment: DialogFragment) {
                    saveImplicitShare(true)
                }

                public override fun onNegative(fragment: DialogFragment) {
                    saveImplicitShare(false)
                }

                private fun saveImplicitShare(implicit_share_facebook: Boolean) {
                    Facebook.implicit_share_facebook = implicit_share_facebook
                    fbSettings.edit().putBoolean("implicit_share_facebook", implicit_share_facebook).apply()
                    onCompleted.call()
                }
            }
            dialog.show(activity.supportFragmentManager, "implicit_share_facebook")
        } else {
            onCompleted.call()
        }
    }

    /**
     * Shows an optional confirmation toast, optimistically sets isLiked, and sends the like or
     * unlike request. An observer reports failures back to the user.
     */
    internal fun performLike(service: ConfigService, item: FeedItem, isNewLike: Boolean, activity: FlipboardActivity, section: Section, usageNavFrom: String) {
        // The service may define a localized title for the alert shown when an item is liked
        val alertTitle = service.pastTenseLikeAlertTitle()
        if (isNewLike && alertTitle != null) {
            // The toast is positioned on the main thread, pushed down by a sixth of the content
            // height: a 1200 px tall content view puts it 200 px from the top.
            FlipboardManager.runOnMainThread(Runnable {
                val toast = activity.toast
                toast.showWithIcon(0, alertTitle)
                val toastAnchor = activity.contentView
                if (toastAnchor != null) {
                    toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, toastAnchor.height / 6)
                }
            })
        }

        val loginObserver = object : ServiceReloginObserver() {
            override fun notifySuccess(response: Map<String, Any>?) {
                log.info("successful %slike, obj: %s", if (isNewLike) "" else "un", response)
            }

            // Only the failure path talks to the user; a success is only logged.
            override fun notifyFailure(error: String?) {
                log.warn("failed to %slike item: %s", if (isNewLike) "" else "un", error)
                val toast = SocialFormatter.getLikeFailedMessage(activity, service, isNewLike)
                FLToast.showErrorToast(activity, toast)
            }

            override fun getActivity(): FlipboardActivity {
                return activity
            }
        }

        // The relogin observer reaches ItemLikeResultObserver only through this WeakReference.
        val heldLoginObserver = WeakReference<ServiceReloginObserver>(loginObserver)

        val primaryItem = item.primaryItem
        // Set before the request is sent, so the UI shows the new state at once; any rollback on
        // failure is left to ItemLikeResultObserver.
        primaryItem.isLiked = isNewLike
        val observer = ItemLikeResultObserver(isNewLike, section, item, usageNavFrom, heldLoginObserver, primaryItem, activity)

        val user = manager.user

        var implicitShareAction: Bundle? = null
        val fbAccount = user.getAccountForService("facebook")
        // Unlike the check in likeWithService, this reads the stored answer: the implicit-share
        // extra is attached only when the user said yes and the same item, account and visibility
        // conditions still hold.
        if (Facebook.implicit_share_facebook
                && primaryItem.service == "flipboard"
                && !user.hasNoFlipboardAccount()
                && fbAccount != null
                && section.meta2.magazineVisibility == Section.MagazineVisibility.publicMagazine) {
            implicitShareAction = Bundle(1)
            implicitShareAction.putString("implicitShare", "facebook")
        }

        val flap = manager.flapClient
        // isNewLike selects between a like and an unlike request; implicitShareAction stays null
        // when no Facebook share should be triggered.
        flap.LikeUnlikeRequest(user, primaryItem).submit(isNewLike, implicitShareAction, observer)
    }

    @JvmStatic
    fun saveBitmapForShare(activity: FlipboardActivity, image: Bitmap?): Uri? {
        var saveUri: Uri? = null
        if (image != null) {
            // The file is named after the current time in milliseconds, so each call gets a new
            // file.
            val resolved = AndroidUtil.createCacheFile(activity, "share_images", System.currentTimeMillis().toString() + ".jpg")
            if (resolved != null) {
                if (image.width > 600) {
                    // Wider images are scaled down to 600 px wide and keep their aspect ratio by
                    // integer math: 1200x800 becomes 600x400. Only the scaled copy is recycled;
                    // the caller's bitmap is left alone.
                    val resized = Bitmap.createScaledBitmap(image, 600, 600 * image.height / image.width, true)
                    FlipboardUtil.saveBitmapAsJpeg(resized, resolved)
                    resized.recycle()
                } else {
                    FlipboardUtil.saveBitmapAsJpeg(image, resolved)
                }
                // The authority comes from the fileprovider_auth string resource and has to match
                // the provider the app declares.
                saveUri = FileProvider.getUriForFile(activity, activity.resources.getString(R.string.fileprovider_auth), resolved)
            }
        }
        return saveUri
    }

    @JvmStatic
    fun shareByEmail(activity: FlipboardActivity, email: String, anchorText: String, anchorLink: String, imageLink: String?) {
        activity.prepareShare()
        buildEmailShare(activity, email, anchorText, anchorLink, imageLink, null)
    }

    /**
     * Emails a link to [item] (an item, or a section wrapped in one) in the name of the user's Flipboard account;
     * the share is counted for [section] with [shareSource] as where it came from.
     */
    @JvmStatic
    fun shareByEmail(activity: FlipboardActivity, shareSource: String?, section: Section, item: FeedItem, usageNavFrom: String) {
        // Without a source URL there is nothing to link to, so the call stops before any usage
        // event is logged.
        val link = item.sourceURL
        if (link.isNullOrEmpty()) {
            FLToast.showErrorToast(activity, activity.getString(R.string.share_for_cover_fail))
            return
        }
        // The event category depends on whether the item wraps a section; the target is fixed to
        // email and the method is the caller's shareSource.
        val usage = UsageHelper.createEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, null)
        usage.set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
        usage.set(UsageEvent.CommonEventData.method, shareSource)
        usage.set(UsageEvent.CommonEventData.nav_from, usageNavFrom)
        usage.submit()
        // The sender name in the subject falls back to the app name when the user has no account
        // for the "flipboard" service.
        val name = manager.user.getAccount("flipboard")?.name ?: activity.getString(R.string.app_name)
        // The anchor text falls back from the item title to the section title and finally to the
        // link itself.
        shareByEmail(activity, name, item.title ?: section.title ?: link, link, item.imageUrl)
    }

    /** Opens the user's mail app with [subject] and [text] (and [image] attached, if any), e.g. to invite friends. */
    @JvmStatic
    fun shareByEmail(activity: FlipboardActivity, subject: String?, text: String?, image: Uri?) {
        activity.prepareShare()
        sendEmailIntent(activity, subject, text, image)
    }

    @JvmStatic
    fun buildEmailShare(activity: FlipboardActivity, email: String, anchorText: String, anchorLink: String, imageLink: String?, image: Uri?) {
        val subject = Format.format(activity.getString(R.string.email_share_subject_fmt), email, anchorText)
        val popOutLink = "http://share.example/now"
        val popout = Format.format(activity.getString(R.string.email_share_popout_fmt), popOutLink)
        // The link and the image link are each passed twice, so the format resource can use each
        // in two places.
        val anchorHtml = Format.format(activity.getString(R.string.email_share_anchor_fmt), email, anchorText, anchorLink, anchorLink, imageLink, imageLink)
        sendEmailIntent(activity, subject, Format.format("%s<BR/><BR/><BR/>%s", anchorHtml, popout), image)
    }

    @JvmStatic
    fun sendEmailIntent(context: Context, subject: String?, text: String?, image: Uri?) {
        val emailIntent = Intent(Intent.ACTION_SEND)
        emailIntent.addFlags(524288) // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        emailIntent.type = "message/rfc822"
        if (subject != null) {
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (image != null) {
            emailIntent.putExtra(Intent.EXTRA_STREAM, image)
        }
        if (text != null) {
            // The body is parsed from HTML into styled text, so callers pass markup such as <BR/>
            // rather than plain newlines.
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text))
        }
        context.startActivity(Intent.createChooser(emailIntent, context.resources.getString(R.string.email)))
    }

    @JvmStatic
    fun showShareSheet(activity: FlipboardActivity?, item: FeedItem?, section: Section?, usageNavFrom: String) {
        if (activity?.isActive != true) {
            return
        }
        if (item != null) {
            val usage = UsageHelper.createEvent(if (item.isSection) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_share, section, item, null)
            usage.set(UsageEvent.CommonEventData.nav_from, usageNavFrom)
            usage.submit()

            // The app's own packages are excluded so it never offers itself, and so are Bluetooth
            // and NFC transfer.
            val excludeShareServices = ArrayList(Arrays.asList(
                    "flipboard.app",
                    "flipboard.internal",
                    "flipboard.internal.debug",
                    "flipboard.cn",
                    "flipboard.cn.internal",
                    "flipboard.cn.internal.debug",

                    "com.android.bluetooth",
                    "com.android.nfc"))

            val configServices = FlipboardManager.getAccountServices()

            val mixins = ArrayList<IntentPickerSheetView.ActivityInfo>(configServices.size)

            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.addFlags(524288) // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET

            // Picking a compose entry goes to ComposeActivity with the tagged Account; picking any
            // other app sends the item through SharePackageHelper to that app's component. In
            // every case the sheet is dismissed afterwards.
            val sheet = IntentPickerSheetView(activity, shareIntent, object : IntentPickerSheetView.OnIntentPickedListener {
                override fun onIntentPicked(info: IntentPickerSheetView.ActivityInfo) {
                    // Counted before the share starts, so even a share that then fails raises the
                    // entry's rank.
                    incrementTimesUsed(info)
                    if (info.componentName.className == ComposeActivity::class.java.name) {
                        // Only compose mixins carry a tag, and each mixin's tag is an Account set
                        // when it was built below.
                        val account = info.tag as Account
                        composeWithAccount(account, activity, item, section, usageNavFrom)
                    } else {
                        if (!TextUtils.isEmpty(item.sourceURL)) {
                            // The sheet's generic intent is copied and pinned to the chosen
                            // component, so the share goes straight to that app.
                            val intent = Intent(shareIntent)
                            intent.component = info.componentName
                            val observable = SharePackageHelper.share(activity, section, item, intent, usageNavFrom)
                            val builder = activity.createProgressDialogParams()
                            builder.indeterminate = true
                            // The progress dialog cannot be cancelled while the share observable
                            // runs; any error ends in a toast.
                            builder.cancelable = false
                            observable.compose(builder.transformer()).subscribe(object : ObserverAdapter<Any>() {
                                override fun onError(e: Throwable) {
                                    FLToast.showErrorToast(activity, activity.getString(R.string.share_for_cover_fail))
                                }
                            })
                        } else {
                            FLToast.showErrorToast(activity, activity.getString(R.string.share_for_cover_fail))
                            // A missing URL is recorded as a handled exception whose extra info
                            // holds the navigation source and the item's JSON.
                            ExceptionHandler.saveException(RuntimeException("Url is null when trying to share - Not a crash"), Thread.currentThread(), object : FlCrashListener() {
                                override fun getExtraInfo(): String {
                                    return "Opened from $usageNavFrom\n\n${JsonSerializationWrapper.toJson(item)}"
                                }
                            })
                        }
                    }
                    activity.bottomSheetLayout.dismissSheet(null as Runnable?)
                }
            })

            sheet.setFilter { info ->
                val containedInBlackList = excludeShareServices.contains(info.componentName.packageName)
                !containedInBlackList
            }

            val resolvedActivities = activity.packageManager.queryIntentActivities(shareIntent, 0)
            // A compose mixin is added for a service only when its share app is not installed, the
            // user holds an account for it, and the service allows composing.
            for (service in configServices) {
                if (!hasInstalledShareApp(service, resolvedActivities)) {
                    val account = manager.user.getAccountForService(service.id)
                    if (account != null) {
                        if (service.canCompose) {
                            val serviceType = FlipboardManager.getConfigService(account.service)
                            // The icon and display name come from the account's own service
                            // config, looked up again through account.service.
                            val info = IntentPickerSheetView.ActivityInfo(UrlDrawable(serviceType.icon), serviceType.displayName(), activity, ComposeActivity::class.java)
                            info.tag = account
                            mixins.add(info)
                        }
                    }
                }
            }
            sheet.setMixins(mixins)

            sheet.setSortMethod(shareAppComparator)
            val isTablet = FlipboardApplication.instance.isTablet2()
            // On tablets the sheet is only as wide as its content; on phones it fills the width.
            val sheetLayoutParams = FrameLayout.LayoutParams(if (isTablet) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            sheet.setLayoutParams(sheetLayoutParams)

            // The sheet first peeks at half the layout's height; flipToShare sets this to 0, so it
            // has to be set again each time.
            activity.bottomSheetLayout.setPeekSheetTranslation((activity.bottomSheetLayout.height / 2).toFloat())

            activity.bottomSheetLayout.showWithSheetView(sheet)

            val listener: BottomSheetLayout.OnSheetStateChangeListener

            // The content background is swapped for a faded colour while the sheet is visible, and
            // the listener below restores it once the sheet is hidden.
            val background = activity.contentView.background
            val shareBackground = ColorDrawable(ContextCompat.getColor(activity, R.color.flipboard_white_faded_background))
            activity.contentView.setBackgroundDrawable(shareBackground)

            listener = object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    if (state === BottomSheetLayout.State.HIDDEN) {
                        activity.contentView.setBackgroundDrawable(background) // restore the prior background
                        activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)  // remove the listener once it is used
                    }
                }
            }
            activity.bottomSheetLayout.addOnSheetStateChangeListener(listener)
        } else {
            ExceptionHandler.saveException(java.lang.IllegalArgumentException("Caught: item is null when trying to share using intent"), Thread.currentThread(), FlCrashListener())
        }
    }

    /**
     * True when any activity that can handle the share intent belongs to one of the service's
     * listed share-app packages. A service with no listed packages always yields false, so it gets
     * a compose mixin.
     */
    private fun hasInstalledShareApp(service: ConfigService, resolvedActivities: List<ResolveInfo>): Boolean {
        val packageNames = service.androidShareAppPackageName
        if (packageNames != null && packageNames.size != 0) {
            for (resolvedActivity in resolvedActivities) {
                val packageName = resolvedActivity.activityInfo.packageName
                if (packageName != null && packageNames.contains(packageName)) {
                    log.info("User has app with package name %s", packageName)
                    return true
                }
            }
        }
        return false
    }

    /**
     * Compose entries are keyed by the account's user id, so two accounts get separate counts.
     * Every other target is keyed by its activity class name.
     */
    internal fun getComposeUsageKey(info: IntentPickerSheetView.ActivityInfo): String {
        if (info.tag is Account) {
            return "times_used_compose_" + (info.tag as Account).userService.userid
        }
        return "times_used_" + info.componentName.className
    }

    internal fun incrementTimesUsed(info: IntentPickerSheetView.ActivityInfo) {
        val key = getComposeUsageKey(info)
        // Read and write are not atomic, so two increments at once on the same key could count
        // only once.
        FlipboardManager.sharedPrefs.edit().putInt(key, FlipboardManager.sharedPrefs.getInt(key, 0) + 1).apply()
    }

    @JvmStatic
    fun composeReference(item: FeedItem, activity: FlipboardActivity, section: Section?, usageNavFrom: String) {
        val extras = buildReferenceBundle(item, section, usageNavFrom)
        val composePostIntent = Intent(activity, ComposeActivity::class.java)
        // When the "enable_flip_no_attrib" preference is on, the bundle holds no reference id and
        // this extra is put as null.
        composePostIntent.putExtra("flipboard.extra.reference", extras.getString("flipboard.extra.reference"))
        composePostIntent.putExtra("flipboard.extra.reference.author", extras.getString("flipboard.extra.reference.author"))
        composePostIntent.putExtra("flipboard.extra.reference.link", extras.getString("flipboard.extra.reference.link"))
        composePostIntent.putExtra("flipboard.extra.reference.service", extras.getString("flipboard.extra.reference.service"))
        composePostIntent.putExtra("flipboard.extra.reference.title", extras.getString("flipboard.extra.reference.title"))
        if (section != null) {
            composePostIntent.putExtra("extra_section_id", section.tocSection.remoteid)
        }

        activity.startActivity(composePostIntent)
    }

    /**
     * Collects the item reference fields for composing. Title, author and excerpt come from
     * different places for section, status and other items, and keys with null values are mostly
     * left out.
     */
    private fun buildReferenceBundle(item: FeedItem, section: Section?, usageNavFrom: String): Bundle {
        val extras = Bundle()
        if (!FlipboardManager.sharedPrefs.getBoolean("enable_flip_no_attrib", false)) {
            extras.putString("flipboard.extra.reference", item.id)
        }
        extras.putString("flipboard.extra.reference.type", item.type)
        extras.putString("flipboard.extra.reference.item.partner.id", item.partnerID)
        if (section != null) {
            extras.putString("extra_section_id", section.tocSection.remoteid)
        }
        extras.putString("extra_current_item", item.idString)
        if (item.isSection) {
            // The section branch requires a non-null section; the !! throws otherwise.
            if (section!!.displayTitle != null) {
                extras.putString("flipboard.extra.reference.title", section.displayTitle)
            }
            val coverItem = section.coverItem
            if (coverItem != null && coverItem.authorDisplayName != null) {
                val author = Format.format(FlipboardApplication.instance.resources.getString(R.string.tweet_section_share_fmt), coverItem.authorDisplayName)
                var text = ""
                if (author != null) {
                    extras.putString("flipboard.extra.reference.author", author)
                }
                if (coverItem.commentary.profileMetrics != null) {
                    val metrics = coverItem.commentary.profileMetrics
                    val count = metrics.size
                    var i = 0
                    // Each "readers" metric replaces the text, so the last one wins: a value of
                    // 1200 with display name "readers" gives the author line, a blank line, then
                    // "1200 readers".
                    while (i < count) {
                        val metric = metrics.get(i)
                        if ("readers" == metric.type) {
                            text = author + "\r\n\r\n" + metric.value + " " + metric.displayName
                        }
                        i++
                    }
                }
                // Put even when no readers metric was found, in which case the excerpt is an empty
                // string.
                extras.putString("flipboard.extra.reference.excerpt", text)
            }
        } else if (item.isStatus) {
            val primaryItem = item.primaryItem
            if (primaryItem.text != null) {
                extras.putString("flipboard.extra.reference.title", primaryItem.plainText)
            }
            if (primaryItem.authorUsername != null) {
                extras.putString("flipboard.extra.reference.author", primaryItem.authorUsername)
            }
        } else {
            if (item.title != null) {
                extras.putString("flipboard.extra.reference.title", item.title)
            }
            if (item.strippedExcerptText != null) {
                extras.putString("flipboard.extra.reference.excerpt", item.strippedExcerptText)
            }
        }
        extras.putString("flipboard.extra.reference.link", item.sourceURL)
        if (item.service != null) {
            extras.putString("flipboard.extra.reference.service", item.service)
        }
        // The navigation source travels with the extras so the compose screen can report where it
        // was opened from.
        extras.putString("extra_nav_from", usageNavFrom)
        return extras
    }

    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, usageNavFrom: String) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, usageNavFrom))
        // Zero animations make the comments screen appear without a transition.
        activity.overridePendingTransition(0, 0)
    }

    @JvmStatic
    fun openDetail(item: FeedItem, activity: FlipboardActivity, usageNavFrom: String) {
        val primaryItem = item.primaryItem
        if (primaryItem.detailSectionLink == null) {
            if (primaryItem.isStatus) {
                // attach the primary item as referrer to sub items that have none
                for (newItem in item.items.orEmpty()) {
                    if (newItem.referredByItems == null) {
                        // Each referrer list set here holds only the primary item and is
                        // unmodifiable.
                        newItem.referredByItems = Collections.singletonList(primaryItem)
                    }
                }
            }
            ActivityUtil.openSection(activity, Section(item, primaryItem), usageNavFrom)
        } else {
            ActivityUtil.openSectionLink(activity, primaryItem.detailSectionLink, usageNavFrom)
        }
    }

    @JvmStatic
    fun shareFromDetail(activity: FlipboardActivity, section: Section, item: FeedItem, usageNavFrom: String) {
        if (activity.useBottomSheet) {
            SocialHelper.flipToShare(activity, activity.flipAnchorView, section, item, usageNavFrom)
        } else {
            val intent = Intent(activity, ShareActivity::class.java)
            intent.putExtra(Intent.EXTRA_TEXT, item.primaryItem.sourceURL)
            intent.putExtra("flipboard.extra.navigating.from", "detail")
            activity.startActivity(intent)
        }
    }

    @JvmStatic
    fun flipToShare(activity: FlipboardActivity, view: View?, section: Section?, item: FeedItem, usageNavFrom: String) {
        // The flip hint is marked seen even when the item turns out to have no URL.
        HintManager.getInstance().markHintSeen("hint_item_flips")
        if (item.sourceURL != null) {
            val usage = UsageHelper.createFlipEvent(usageNavFrom)
            usage.submit()
            val flipController = FlipUIController(activity, section, item, usageNavFrom, object : FlipUIController.OnFlipFinishedListener {
                override fun onFlipFinished() {
                    // A finished flip closes the sheet, which in turn starts the cleanup in the
                    // listeners below.
                    activity.bottomSheetLayout.dismissSheet(null as Runnable?)
                }
            })
            flipController.captionEditingListener = object : FlipUIController.OnBeganEditingCaptionListener {
                override fun onBeganEditingCaption() {
                    // The caption editor needs room for the keyboard, so the sheet expands fully.
                    activity.bottomSheetLayout.expandSheet()
                }
            }

            var background: Drawable? = null
            if (view != null) {
                background = view.background
                view.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(activity, R.color.flipboard_white_faded_background)))
            }

            val originalBackground = background
            // The keyboard is hidden whenever the sheet leaves the expanded state. Once hidden,
            // the listener removes itself and restores the view's background, but only if the view
            // had one.
            activity.bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
                override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                    if (state !== BottomSheetLayout.State.EXPANDED) {
                        AndroidUtil.hideKeyboard(activity)
                    }
                    if (state === BottomSheetLayout.State.HIDDEN) {
                        activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)  // remove the listener once it is used
                        if (view != null && originalBackground != null) {
                            view.setBackgroundDrawable(originalBackground) // restore the prior background
                        }
                    }
                }
            })

            if (view != null) {
                val margin = activity.resources.getDimension(R.dimen.image_margin)
                // The target box is the top two thirds of the content, inset by the margin on each
                // side: 1080x1920 content with a 16 px margin gives 1048x1248.
                val targetImageHeight = (activity.contentView.height * 2 / 3).toFloat() - 2 * margin
                val targetImageWidth = activity.contentView.width.toFloat() - 2 * margin

                val widthRatio = view.width.toFloat() / targetImageWidth
                val heightRatio = view.height.toFloat() / targetImageHeight
                val endScale: Float
                // Scaling follows whichever side is relatively larger, and views smaller than the
                // box are never enlarged. A 1080x600 view in the box above has ratios 1.03 and
                // 0.48, so it scales to width: 1048/1080 ≈ 0.97.
                if (widthRatio > heightRatio) {
                    // scale to width
                    if (view.width < targetImageWidth) {
                        endScale = 1f
                    } else {
                        endScale = targetImageWidth / view.width
                    }
                } else {
                    // scale to height
                    if (view.height < targetImageHeight) {
                        endScale = 1f
                    } else {
                        endScale = targetImageHeight / view.height
                    }
                }

                val viewOriginalLocation = AndroidUtil.getLocationInAncestor(view, activity.contentView, null)
                val viewCenterX = viewOriginalLocation[0] + view.width / 2f
                val viewCenterY = viewOriginalLocation[1] + view.height / 2f
                val targetCenterX = margin + targetImageWidth / 2f
                val targetCenterY = margin + targetImageHeight / 2f

                // The translation moves the view's centre, found relative to the content view,
                // onto the centre of the target box.
                val diffX = targetCenterX - viewCenterX
                val diffY = targetCenterY - viewCenterY

                // change background
                val endBgColor: Int
                if (item.hasImage()) {
                    val dominantImage = item.availableImage
                    val dominantColors = dominantImage?.dominantColors ?: IntArray(0)
                    // An image item with a known dominant colour ends on that colour blended with
                    // the white flip tint; anything else ends on black.
                    endBgColor = if (dominantColors.size > 0) AndroidUtil.blendColors(ContextCompat.getColor(activity, R.color.flip_tint_white), dominantColors[0]) else ContextCompat.getColor(activity, R.color.black)
                } else {
                    endBgColor = ContextCompat.getColor(activity, R.color.black)
                }

                val viewsToFade: List<View>
                if (activity.contentView !== view) {
                    // Siblings up to the content view are faded. Clipping is turned off along that
                    // path so the scaled view may draw outside its parents; when the view is the
                    // content itself there is nothing to fade.
                    viewsToFade = AndroidUtil.getSiblingViews(view, activity.contentView)
                    AndroidUtil.setClipChildrenToAncestor(view, activity.contentView, false)
                } else {
                    viewsToFade = ArrayList<View>()
                }
                val color = ArgbEvaluator()
                for (viewToFade in viewsToFade) {
                    // Hardware layers keep the per-frame alpha changes cheap; they are removed on
                    // dismissal.
                    viewToFade.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                }
                activity.bottomSheetLayout.setPeekSheetTranslation(0f)
                val finalViewsToFade = viewsToFade
                // Runs once on dismissal: clipping is turned back on, siblings are made fully
                // opaque without layers, and the sheet background is cleared before the listener
                // removes itself.
                activity.bottomSheetLayout.addOnSheetDismissedListener(object : OnSheetDismissedListener {
                    override fun onDismissed(bottomSheet: BottomSheetLayout) {
                        if (activity.contentView !== view) {
                            AndroidUtil.setClipChildrenToAncestor(view, activity.contentView, true)
                        }

                        for (viewToFade in finalViewsToFade) {
                            viewToFade.setLayerType(View.LAYER_TYPE_NONE, null)
                            viewToFade.alpha = 1f
                        }
                        bottomSheet.setBackgroundColor(Color.TRANSPARENT)
                        bottomSheet.removeOnSheetDismissedListener(this)  // remove the listener once it is used
                    }
                })

                val rootDrawable = view.parent as View
                // The parent's background must be null or a ColorDrawable, or the cast throws. A
                // missing background counts as colour 0 (transparent), and the parent gets a fresh
                // ColorDrawable whose colour is animated below.
                val bg = if (rootDrawable.background == null) 0 else (rootDrawable.background as ColorDrawable).color
                val backgroundDrawable = ColorDrawable(bg)
                rootDrawable.background = backgroundDrawable

                val finalEndScale = endScale
                val finalDiffX = diffX
                val finalDiffY = diffY
                val finalStartBgColor = bg
                val finalEndBgColor = endBgColor
                activity.bottomSheetLayout.showWithSheetView(flipController.rootView, object : ViewTransformer {
                    override fun transformView(offset: Float, peekOffset: Float, output: BottomSheetLayout, content: View) {
                        // f runs from 0 to 1 as the sheet rises to its peek and stays at 1 beyond
                        // it. At f = 0.5 the view is halfway to the target, scaled to 1 - 0.03 *
                        // 0.5 = 0.985 for endScale 0.97, and the siblings are at alpha 0.5.
                        val f = Math.min(offset / peekOffset, 1f)
                        view.translationX = finalDiffX * f
                        view.translationY = finalDiffY * f
                        view.scaleX = 1 - (1 - finalEndScale) * f
                        view.scaleY = 1 - (1 - finalEndScale) * f

                        for (viewToFade in finalViewsToFade) {
                            viewToFade.alpha = 1 - f
                        }

                        backgroundDrawable.setColor(color.evaluate(f, finalStartBgColor, finalEndBgColor) as Int)
                    }

                    override fun getDimAlpha(offset: Float, peek: Float, translation: Float, output: BottomSheetLayout): Float {
                        // share of the slide distance below the translation, scaled by 0.7
                        var topOffset = offset - translation
                        topOffset = Math.max(topOffset, 0f)
                        val maxDistance = output.height - translation
                        // With the layout 1000 px tall, translation 0 and offset 500, the dim is
                        // 500 / 1000 * 0.7 = 0.35, reaching 0.7 at full height.
                        return topOffset / maxDistance * .7f
                    }
                })
            } else {
                // Without an anchor view, nothing is animated and the sheet opens with no peek
                // offset.
                activity.bottomSheetLayout.setPeekSheetTranslation(0f)
                activity.bottomSheetLayout.showWithSheetView(flipController.rootView)
            }
        } else {
            activity.toast.showWithIcon(R.drawable.gift_toast_icon, activity.getString(R.string.item_no_flip_url))
        }
    }

    /** Flips the item into a magazine (see [flipToShare]). */
    @JvmStatic
    fun flipItem(activity: FlipboardActivity, view: View?, section: Section?, item: FeedItem, usageNavFrom: String) {
        flipToShare(activity, view, section, item, usageNavFrom)
    }

    /** Shares the item (see [shareFromDetail]). */
    @JvmStatic
    fun share(activity: FlipboardActivity, section: Section, item: FeedItem, usageNavFrom: String) {
        shareFromDetail(activity, section, item, usageNavFrom)
    }

    /** Stops following the section. */
    @JvmStatic
    fun unfollow(section: Section, activity: FlipboardActivity) {
        // The activity's page name is passed along with the section when unfollowing.
        manager.user.unfollowSection(section, activity.getPageName())
    }

    /** Opens what the item's attribution (its source) points at. */
    @JvmStatic
    fun onAttributionClicked(item: FeedItem, section: Section?, activity: FlipboardActivity, usageNavFrom: String) {
        // Only the item is used; section and usageNavFrom are accepted but not passed on.
        openSourceUrl(activity, item)
    }

    /** Asks the user to log in to Flipboard (see [showLoginPrompt]). */
    @JvmStatic
    fun promptFlipboardLogin(activity: FlipboardActivity, usageNavFrom: String) {
        showLoginPrompt(activity, usageNavFrom)
    }

    /** Asks the user to log in to a service (see [showServiceLogin]). */
    @JvmStatic
    fun loginToService(activity: FlipboardActivity, service: ConfigService, observer: ServiceLoginObserver) {
        showServiceLogin(activity, service, observer)
    }

    @JvmStatic
    fun showLoginPrompt(activity: FlipboardActivity, usageNavFrom: String) {
        val dialog = FLAlertDialogFragment()
        dialog.setTitle(R.string.login_to_flipboard_title)
        dialog.setMessage(R.string.login_to_flipboard_browse_comments_message)
        dialog.setNegativeText(R.string.cancel)
        dialog.setPositiveText(R.string.login_to_flipboard_title)
        dialog.responseListener = LoginPromptDialogHandler(activity, usageNavFrom)
        dialog.show(activity.supportFragmentManager, "login")
    }

    @JvmStatic
    fun openSourceUrl(activity: FlipboardActivity, item: FeedItem?) {
        if (item != null && item.sourceURL != null) {
            val urls = item.urls
            val urlToLoad = if (urls == null || urls.isEmpty()) item.sourceURL else urls[0] as String
            var opened = false

            // Open items from the same service with user's cookies
            if (item.contentService != null) {
                val account = manager.user.getAccountForService(item.contentService)
                if (account != null) {
                    // The in-app detail view is used only when the user's account for the item's
                    // content service holds cookies; otherwise the URL goes to an outside viewer.
                    if (account.userService.cookies != null) {
                        FlipboardUtil.openUrlInDetail(activity, urlToLoad, item.sectionID)
                        opened = true
                    }
                }
            }

            // Open everything else through a view intent
            if (!opened) {
                val uri = Uri.parse(urlToLoad)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                // The application id extra lets a browser reuse one window for links sent from
                // this app.
                intent.putExtra(Browser.EXTRA_APPLICATION_ID, "flipboard")
                activity.startActivity(intent)
            }
        }
    }

    @JvmStatic
    fun readLater(activity: FlipboardActivity, item: FeedItem) {
        // Clear prior readLater item
        activity.pendingReadLaterItem = null

        val serviceId = manager.user.subscriptionServiceId
        if (serviceId != null) {
            saveItem(item, activity)
        } else {
            val dialog = FLAlertDialogFragment()
            dialog.setTitle(R.string.login_service_title)
            dialog.setMessage(R.string.read_later_login_from_reader_message)
            dialog.setNegativeText(R.string.cancel)
            dialog.setPositiveText(R.string.read_later_login_from_reader_login)
            dialog.responseListener = object : FLDialogAdapter() {
                public override fun onPositive(fragment: DialogFragment) {
                    activity.pendingReadLaterItem = item
                    // The extra asks ReadLaterActivity to finish once login succeeds, which
                    // returns control to this activity.
                    val intent = Intent(activity, ReadLaterActivity::class.java).putExtra("finishOnSuccessfulLogin", true)
                    activity.startActivityForResult(intent, 1)
                }
            }
            dialog.show(activity.supportFragmentManager, "read_later")
        }
    }

    @JvmStatic
    fun promoteToCover(activity: FlipboardActivity, item: FeedItem, section: Section, eventData: UsageEvent.MethodEventData, usageNavFrom: String) {
        ShareHelper.addItemToMagazine(section, item, object : Flap.TypedResultObserver<Map<String, Any>> {
            override fun notifySuccess(obj: Map<String, Any>?) {
                ShareHelper.log.debug("item has been successfully promoted to cover - %s", obj)
                trackMagazineEdit(section, UsageEvent.EventDataType.change_cover, eventData, usageNavFrom, 1)
            }

            override fun notifyFailure(error: String?) {
                ShareHelper.log.debug("promoting to cover has failed %s", error)
                trackMagazineEdit(section, UsageEvent.EventDataType.change_cover, eventData, usageNavFrom, 0)
            }
        })
        val sectionCover = section.coverItem
        if (sectionCover != null) {
            val newItem: FeedItem
            // The existing cover item is changed in place, so its fields change even when the
            // validity check below fails.
            newItem = sectionCover
            newItem.mainItem = item
            newItem.coverImage = item.coverImage
            if (!newItem.isSectionCover) {
                newItem.type = "sectionCover"
            }
            if (newItem.coverImage == null) {
                // When the promoted item has no cover image, any image already on the cover item
                // is used.
                newItem.coverImage = newItem.availableImage  // Pick any available image.
            }
            if (ItemUtil.isValidItem(newItem)) {
                section.coverItem = newItem
            }
        }
        section.markModified(true)
        section.saveChanges()
        // The section's table-of-contents item is picked again after the save, before observers
        // are told.
        Section.pickTocItemFromList(section)
        section.notifyObservers(Section.Message.NEW_TOC_ITEM, null)
        val argumentsMap = ArrayMap<String, Any>()
        argumentsMap.put("refresh", true)
        // END_UPDATE carries refresh = true so listeners reload after NEW_TOC_ITEM.
        section.notifyObservers(Section.Message.END_UPDATE, argumentsMap)
        if (activity is FeedActivity) {
            // Only a FeedActivity is told directly that the item changed, on the main thread.
            FlipboardManager.runOnMainThread(Runnable { (activity as FeedActivity).onFeedItemUpdated(item) })
        }
    }

    @JvmStatic
    fun shareAsCover(activity: FlipboardActivity, item: FeedItem, section: Section) {
        // Only starts the removal of the item from the section's magazine;
        // RemoveFromMagazineObserver handles what follows.
        ShareHelper.removeItemFromMagazine(section, item, RemoveFromMagazineObserver(item, activity))
    }

    @JvmStatic
    fun composeWithAccount(account: Account?, activity: FlipboardActivity, item: FeedItem, section: Section?, usageNavFrom: String) {
        val extras = buildReferenceBundle(item, section, usageNavFrom)
        val composePostIntent = Intent(activity, ComposeActivity::class.java)
        if (account != null) {
            composePostIntent.putExtra("flipboard.extra.selectedAccount", account.service)
        }
        composePostIntent.putExtras(extras)
        composePostIntent.putExtra("flipboard.extra.post.service.id", account?.service)
        if (section != null) {
            composePostIntent.putExtra("extra_section_id", section.tocSection.remoteid)
        }

        activity.startActivityForResult(composePostIntent, 2)
    }

    @JvmStatic
    fun shareWithService(activity: FlipboardActivity, section: Section, item: FeedItem, usageNavFrom: String) {
        // Offline users get a toast and nothing else; the active-activity check keeps dialogs off
        // an activity that is no longer active.
        if (!NetworkManager.instance.isConnected()) {
            FLToast.showErrorToast(activity, activity.resources.getString(R.string.no_network_unsupported_feature))
        } else if (activity?.isActive == true) {
            val primaryItem = item.primaryItem
            // The config service comes from primaryItem.service, not from socialServiceName as it
            // does for likes.
            val configService = FlipboardManager.getConfigService(primaryItem.service)
            if (manager.user.getAccountForService(configService.id) == null) {
                val dialog = FLAlertDialogFragment()
                dialog.setTitle(R.string.login_service_title)
                dialog.message = SocialFormatter.getShareLoginMessage(activity, configService)
                dialog.setNegativeText(R.string.cancel)
                dialog.setPositiveText(R.string.ok)
                dialog.responseListener = object : FLDialogAdapter() {
                    public override fun onPositive(fragment: DialogFragment) {
                        val intent = Intent(activity, ServiceLoginActivity::class.java)
                        intent.putExtra("service", configService.id)
                        intent.putExtra("viewSectionAfterSuccess", false)
                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                        // After a successful login the share options open; a cancelled or failed
                        // login ends silently.
                        activity.startActivityForResult(intent, 201, object : FlipboardActivity.ActivityResultListener {
                            override fun onActivityResult(resultCode: Int, intent: Intent?) {
                                if (resultCode == Activity.RESULT_OK) {
                                    showShareOptions(activity, section, primaryItem, usageNavFrom)
                                }
                            }
                        })
                    }
                }
                dialog.show(activity.supportFragmentManager, "login")
            } else {
                showShareOptions(activity, section, primaryItem, usageNavFrom)
            }
        }
    }

    @JvmStatic
    fun showShareOptions(activity: FlipboardActivity, section: Section, item: FeedItem, usageNavFrom: String) {

        val service = FlipboardManager.getConfigService(item.service)

        val longClickOptionsFull = ArrayList<CharSequence>()
        val longClickButtonHandlingFull = ArrayList<DialogInterface.OnClickListener>()

        val observer = ItemShareResultObserver(item, section, usageNavFrom, service, activity)

        val primaryButtonTitle = service.primaryShareButtonTitle()
        if (primaryButtonTitle != null) {
            longClickOptionsFull.add(primaryButtonTitle)
            longClickButtonHandlingFull.add(DialogInterface.OnClickListener { _, _ -> manager.flapClient.ShareRequest(FlipboardManager.instance.user, item).submit(observer) })
        }

        val secondaryButtonTitle = service.secondaryShareButtonTitle()
        if (secondaryButtonTitle != null) {
            longClickOptionsFull.add(secondaryButtonTitle)
            longClickButtonHandlingFull.add(DialogInterface.OnClickListener { _, _ -> composeReference(item, activity, section, usageNavFrom) })
        }

        // A single action runs at once with a null dialog, two actions are offered as a list, and
        // with none nothing happens.
        if (longClickButtonHandlingFull.size == 1) {
            longClickButtonHandlingFull[0].onClick(null, 0)
        } else if (longClickOptionsFull.size > 1) {
            val dialog = FLAlertDialogFragment()
            dialog.charSequenceItems = longClickOptionsFull.toTypedArray()

            dialog.responseListener = object : FLDialogAdapter() {
                override fun onItemSelected(fragment: DialogFragment, which: Int) {
                    longClickButtonHandlingFull[which].onClick(fragment.dialog, which)
                }
            }
            dialog.show(activity.supportFragmentManager, "choose")
        }
    }

    @JvmStatic
    fun showServiceLogin(activity: FlipboardActivity, service: ConfigService, observer: ServiceLoginObserver) {
        // Prompt for login
        val dialog = FLAlertDialogFragment()
        dialog.setTitle(R.string.login_service_title)
        dialog.message = Format.format(activity.getString(R.string.login_service_message), service.name)
        dialog.setNegativeText(R.string.cancel)
        dialog.setPositiveText(R.string.ok)
        dialog.responseListener = object : FLDialogAdapter() {
            public override fun onPositive(fragment: DialogFragment) {
                val intent = Intent(activity, ServiceLoginActivity::class.java)
                intent.putExtra("service", service.id)
                intent.putExtra("viewSectionAfterSuccess", false)
                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
                activity.startActivityForResult(intent, 0, object : FlipboardActivity.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, intent: Intent?) {
                        if (resultCode == Activity.RESULT_OK) {
                            observer.onLoginResult(manager.user.getAccountForService(service.id) != null, service)
                        }
                    }
                })
            }
        }
        // showIfVisible is used rather than show, so the prompt is only shown when the activity
        // can show it.
        dialog.showIfVisible(activity, "login")
    }

    @JvmStatic
    fun saveItem(item: FeedItem, activity: FlipboardActivity?) {
        val readLaterServiceName = FlipboardManager.instance.user.subscriptionServiceId
        if (readLaterServiceName != null && item.sourceURL != null) {
            val service = FlipboardManager.getConfigService(readLaterServiceName.toString())
            val readLaterServiceDisplayName = service.name
            val fl = manager.flapClient
            // The service's display name and id are both handed to ReadLaterSaveObserver for its
            // messages.
            fl.SaveRequest(FlipboardManager.instance.user).submit(readLaterServiceName, item, ReadLaterSaveObserver(item, service, activity, readLaterServiceDisplayName, readLaterServiceName))
        }
    }

    @JvmStatic
    fun blockAuthor(section: Section, activity: FlipboardActivity) {
        val flapNetworkRequest =
                if (section.isBlockingAuthor)
                    FlapClient.network.unblock(Collections.singletonList(section.tocSection.userid), "flipboard")
                else
                    FlapClient.network.block(Collections.singletonList(section.tocSection.userid), "flipboard")
        // The call runs on the IO scheduler and is bound to the activity's lifetime. Results come
        // back on the main thread, where success flips the local blocking flag and an error shows
        // a toast.
        val blockNetworkCall = flapNetworkRequest.subscribeOn(Schedulers.io()).compose(BindTransformer.bindUntilActivityDestroy(activity)).observeOn(AndroidSchedulers.mainThread()).doOnCompleted(Action0 { section.tocSection.isBlockingAuthor = !section.isBlockingAuthor }).doOnError(Action1<Throwable> { FLToast.showErrorToast(activity, activity.getString(R.string.toast_error_blocking_author)) })

        if (section.isBlockingAuthor) {
            blockNetworkCall.subscribe(ObserverAdapter<Any>())
        } else {
            val dialog = FLAlertDialogFragment()
            dialog.title = activity.getString(R.string.block_author_dialog_title_fmt, section.authorName)
            dialog.message = activity.resources.getString(R.string.block_author_dialog_message)
            dialog.setNegativeText(R.string.block_dialog_cancel)
            dialog.setPositiveText(R.string.block_dialog_ok)
            dialog.responseListener = object : FLDialogAdapter() {
                override fun onPositive(fragment: DialogFragment) {
                    blockNetworkCall.subscribe(ObserverAdapter<Any>())
                }
            }
            dialog.showIfVisible(activity, "block")
        }

    }

    @JvmStatic
    fun muteSource(activity: FlipboardActivity, item: FeedItem, onMuted: View.OnClickListener?, onCancelled: View.OnClickListener?) {
        val dialog = FLAlertDialogFragment()
        dialog.setTitle(R.string.mute_source_title)
        dialog.message = Format.format(activity.resources.getString(R.string.mute_source_message_fmt), item.sourceDomain)
        dialog.setNegativeText(R.string.cancel)
        dialog.setPositiveText(R.string.mute)
        dialog.responseListener = object : FLDialogAdapter() {
            public override fun onPositive(fragment: DialogFragment) {
                val user = FlipboardManager.instance.user
                user.syncState(UserMuteSourceAction(user, item.sourceDomain))
                FlipboardManager.runOnMainThread(UserRefreshTask(user))
                onMuted?.onClick(null)
            }

            public override fun onNegative(fragment: DialogFragment) {
                onCancelled?.onClick(null)
            }

            public override fun onCancel(fragment: DialogFragment) {
                onCancelled?.onClick(null)
            }
        }
        dialog.showIfVisible(activity, "mute_source")
    }

    @JvmStatic
    fun flagComment(comment: Commentary, section: Section, item: FeedItem, fragmentManager: FragmentManager, listener: OnFlagCommentListener, viewForLifecycle: View) {
        val dialog = FLAlertDialogFragment()
        dialog.setTitle(R.string.flag_comment_title)
        dialog.setMessage(R.string.flag_comment_message)
        dialog.setNegativeText(R.string.cancel)
        dialog.setPositiveText(R.string.flag)
        dialog.responseListener = object : FLDialogAdapter() {
            override fun onPositive(fragment: DialogFragment) {
                reportCommentAndMute(comment, section, item, viewForLifecycle)
                listener.onCommentFlagged()
            }
        }
        dialog.show(fragmentManager, "flag_comment")
    }

    @JvmStatic
    fun reportCommentAndMute(comment: Commentary, section: Section, item: FeedItem, view: View) {
        // The report runs on the IO scheduler and its subscription ends when the given view is
        // detached.
        val networkCall = FlapClient.flagComment(section, item, comment.id, "reportComment").subscribeOn(Schedulers.io()).compose(BindTransformer.bindUntilViewDetached(view))
        networkCall.subscribe(SubscriberAdapter<Any>())

        val mutedAuthor = UserState.MutedAuthor()
        mutedAuthor.authorUsername = comment.authorUsername
        mutedAuthor.authorDisplayName = comment.authorDisplayName
        mutedAuthor.authorID = comment.userid
        mutedAuthor.serviceName = comment.service
        // The author is muted locally whatever the report request returns.
        FlipboardManager.instance.user.muteAuthors(Arrays.asList(mutedAuthor))
    }

    @JvmStatic
    fun voteComment(comment: Commentary, vote: Commentary.CommentVote) {
        val networkCall = FlapClient.network
                .voteComment(comment.id, vote.name)
                .subscribeOn(Schedulers.io())
        networkCall.subscribe(SubscriberAdapter<Any>())
    }

    /**
     * Groups the flag-item dialog and its variant with callbacks.
     */
    object Reporter {
        @JvmStatic
        fun showFlagDialog(activity: FlipboardActivity, section: Section, item: FeedItem, usageNavFrom: String) {
            // Shows the plain flag dialog: no item-flag state is recorded and no callbacks are
            // given.
            showFlagDialogWithCallbacks(activity, section, item, usageNavFrom, false, null, null)
        }

        /**
         * Confirms flagging an item. A confirmed flag optionally records a flag action in the
         * user's state, posts FLAGGED_ITEM on the item action bus, sends the flag request and
         * calls onFlagged. Declining or dismissing the dialog calls onCancelled.
         */
        fun showFlagDialogWithCallbacks(activity: FlipboardActivity, section: Section, item: FeedItem, usageNavFrom: String, withFlagAction: Boolean, onFlagged: View.OnClickListener?, onCancelled: View.OnClickListener?) {
            val dialog = FLAlertDialogFragment()
            dialog.setTitle(R.string.flag_confirmation_title)
            dialog.setMessage(R.string.flag_confirmation_message)
            dialog.setNegativeText(R.string.cancel)
            dialog.setPositiveText(R.string.flag)
            dialog.responseListener = object : FLDialogAdapter() {
                public override fun onPositive(fragment: DialogFragment) {
                    val itemCopy = item

                    if (withFlagAction) {
                        val user = FlipboardManager.instance.user
                        val url = itemCopy.sourceURL
                        // The flag action can only be recorded for an item with a source URL.
                        if (url != null) {
                            user.syncState(UserFlagItemAction(user, url, itemCopy))
                        }
                    }

                    FlipboardManager.instance.user.itemActionBus.post(User.ItemActionEvent(User.ItemActionMessage.FLAGGED_ITEM, item))

                    // The item's own report section id takes precedence; the section's remote id
                    // is the fallback.
                    var sectionIdToReportFlag = item.sectionIdToReportWhenFlagged
                    if (sectionIdToReportFlag == null) {
                        sectionIdToReportFlag = section.tocSection.remoteid
                    }
                    val socialId = item.socialId
                    // A section cover flags the whole magazine by section id; any other item is
                    // flagged by its social id and URL.
                    val flagNetworkCall = (if (item.isSectionCover)
                        FlapClient.network.flagMagazine(sectionIdToReportFlag, usageNavFrom)
                    else
                        FlapClient.network.flagItem(socialId, sectionIdToReportFlag, item.sourceURL, usageNavFrom))
                            .subscribeOn(Schedulers.io())

                    flagNetworkCall.subscribe(object : SubscriberAdapter<Any>() {
                        override fun onNext(o: Any?) {
                            // The response is cast to FlipboardBaseResponse; its success flag only
                            // decides which log line is written.
                            val response = o as FlipboardBaseResponse
                            if (response.success) {
                                SocialHelper.log.info("successfully flagged item %s ", socialId)
                            } else {
                                Log.main.warn("failed to flag %s ", socialId)
                            }
                        }

                        override fun onError(e: Throwable) {
                            Log.main.warn("failed to flag %s ", socialId)
                        }
                    })

                    // Called as soon as the request is subscribed, without waiting for its result.
                    onFlagged?.onClick(null)
                }

                public override fun onNegative(fragment: DialogFragment) {
                    onCancelled?.onClick(null)
                }

                public override fun onCancel(fragment: DialogFragment) {
                    onCancelled?.onClick(null)
                }
            }
            dialog.show(activity.supportFragmentManager, "flag")
        }
    }

    /**
     * Receives the login outcome from showServiceLogin, which calls it only when the login screen
     * returned RESULT_OK.
     */
    interface ServiceLoginObserver {
        fun onLoginResult(loggedIn: Boolean, service: ConfigService)
    }

    /**
     * Called by flagComment once the user confirms, right after the report has started.
     */
    interface OnFlagCommentListener {
        fun onCommentFlagged()
    }

}
