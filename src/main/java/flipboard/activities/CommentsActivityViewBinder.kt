/*
 * Wires CommentsActivity's views, send button and dimensions for ButterKnife, which runs bind when
 * the activity calls ButterKnife.bind. bind looks up the required views, stores them in the
 * activity's fields, installs a debounced click handler on the button and reads two pixel
 * dimensions. The returned unbinder later drops the click listener and its references. A click
 * either starts a login when no account exists for the configured service, or posts the comment
 * off the main thread, handles the result on the main thread and resets the input straight away.
 */
package flipboard.activities

import android.content.Intent
import android.support.design.widget.FloatingActionButton
import android.view.View

import butterknife.Unbinder
import butterknife.internal.DebouncingOnClickListener
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.io.NetworkManager
import flipboard.model.ConfigService
import flipboard.model.FlapObjectResult
import flipboard.service.DialogHandler
import flipboard.service.FLAdManager
import flipboard.service.FlapClient
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.SocialHelper

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * ButterKnife binding for the CommentsActivity view.
 * The class name has to match what ButterKnife looks up by reflection.
 */
open class `CommentsActivity_ViewBinder`<T : CommentsActivity> : ViewBinder<T> {

    final override fun bind(finder: Finder, activity: T, source: Any): Unbinder {
        val unbinder = InnerUnbinder(activity)

        // findRequiredView fails with the given description when the id is missing from the
        // layout.
        activity.inputContainer = finder.findRequiredView(source, R.id.replies_entry_view, "field 'inputContainer'")
        activity.commentInput = finder.castView(finder.findRequiredView(source, R.id.input, "field 'input'"), R.id.input, "field 'input'", FLMentionEditText::class.java)
        val fab = finder.findRequiredView(source, R.id.fab, "field 'fab' and method 'addNewComment'")
        activity.fab = finder.castView(fab, R.id.fab, "field 'fab'", FloatingActionButton::class.java)
        // Held by the unbinder so unbind can detach the click listener.
        unbinder.fabView = fab
        fab.setOnClickListener(object : DebouncingOnClickListener() {
            override fun doClick(v: View) {
                // With no account for the config's service, the comment is not sent. The
                // "flipboard" service prompts a Flipboard login, while others log in to that
                // service and, on success, swap in the returned config for the next tap.
                if (activity.flipboardManager.user.getAccountForService(activity.configService.id) == null) {
                    if ("flipboard" == activity.configService.id) {
                        SocialHelper.promptFlipboardLogin(activity, "social_card_view")
                    } else {
                        SocialHelper.loginToService(activity, activity.configService, object : SocialHelper.ServiceLoginObserver {
                            override fun onLoginResult(success: Boolean, configService: ConfigService) {
                                if (success) { activity.configService = configService }
                            }
                        })
                    }
                } else {
                    val mentions = activity.commentInput.mentions
                    val commentText: String? = activity.commentInput.strippedText
                    val itemReplyingTo = activity.commentInput.itemReplyingTo
                    // A reply target set on the input takes precedence over the activity's primary
                    // item.
                    val primaryItem = itemReplyingTo ?: activity.primaryItem

                    // The request runs on the io scheduler and is observed on the main thread,
                    // because the handlers below touch views and start activities.
                    FlapClient.network.comment(primaryItem.socialId, commentText.toString(), mentions)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(object : ObserverAdapter<FlapObjectResult<*>>() {
                                override fun onNext(flapObjectResult: FlapObjectResult<*>) {
                                    // On success, logs a usage event with the mention count as
                                    // tap_count, tracks the ad comment metric when the feed item
                                    // has metric values, and tells the comments view to show
                                    // commentary.
                                    if (flapObjectResult.success) {
                                        UsageHelper.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, activity.section, activity.primaryItem, activity.primaryItem.service).set(UsageEvent.CommonEventData.tap_count, mentions.size).submit()
                                        val metricValues = activity.feedItem?.adMetricValues
                                        if (metricValues != null) {
                                            FLAdManager.trackMetric(metricValues.comment)
                                        }
                                        activity.commentsView.showCommentary(true, activity.intent.getStringExtra("from_user"))
                                    } else if (flapObjectResult.result != null && "relogin" == (flapObjectResult.result as Map<*, *>?)!!["action"]) {
                                        val intent = Intent(activity, ServiceLoginActivity::class.java)
                                        intent.putExtra("service", activity.configService.service)
                                        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                                        activity.startActivity(intent)
                                    }
                                }

                                override fun onError(e: Throwable) {
                                    val errorMessage: String
                                    val errorTitle: String
                                    // The title is always the generic one; only the message
                                    // changes, depending on whether the device is connected.
                                    if (NetworkManager.instance.isConnected()) {
                                        errorMessage = activity.getString(R.string.social_card_error_message_generic)
                                        errorTitle = activity.getString(R.string.social_card_error_title_generic)
                                    } else {
                                        errorMessage = activity.getString(R.string.social_card_error_message_network)
                                        errorTitle = activity.getString(R.string.social_card_error_title_generic)
                                    }
                                    DialogHandler.showErrorDialog(activity, errorTitle, errorMessage, false)
                                }
                            })

                    // Runs right after subscribing rather than when the request finishes, so the
                    // input is cleared even if posting later fails.
                    activity.resetCommentInput()
                }
            }
        })

        val res = finder.getContext(source).resources
        // These values feed the activity's layout math, such as the input padding that clears the
        // button.
        activity.fabMargin = res.getDimensionPixelSize(R.dimen.fab_margin)
        activity.fabSpacing = res.getDimensionPixelSize(R.dimen.spacing_xsmall)
        return unbinder
    }

    /**
     * Holds the activity and button only until unbind, which clears the click listener and both
     * references.
     */
    protected class InnerUnbinder<T : CommentsActivity> internal constructor(private var target: T?) : Unbinder {

        internal var fabView: View? = null

        override fun unbind() {
            fabView?.setOnClickListener(null)
            fabView = null
            target = null
        }
    }
}
