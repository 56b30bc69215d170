/*
 * Top-level helpers for group magazine invites and membership. handleContributorInvite routes an
 * invite by the user's state: a user who is not logged in is sent back to the main activity, a
 * user with no account is offered sign-up, and anyone else is offered to accept. Accepting calls
 * the network off the main thread and returns to it to refresh the user's magazines and show a
 * thank-you dialog. joinGroupMagazine adds the section to the user's list, and
 * tryRemoveSelfFromContributors asks for confirmation before removing the current user as a
 * contributor. Most dialogs are shown only while the activity is active.
 */
@file:JvmName("GroupMagazineHelperKt")

package flipboard.gui.section

import flipboard.app.R
import android.content.Intent

import flipboard.activities.FlipboardActivity
import flipboard.gui.FLToast
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.Invite
import flipboard.service.Flap
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Format
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActivityUtil

import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0
import rx.functions.Action1
import rx.schedulers.Schedulers

/**
 * Sets only the message and failure title; the caller adds the buttons.
 */
fun createMessageDialog(message: String): FLAlertDialogFragment {
    val dialog = FLAlertDialogFragment()
    dialog.setMessage(message)
    dialog.setTitle(R.string.group_chooser_failed_message_title)
    return dialog
}

/**
 * When the activity is not active the dialog is dropped, not queued.
 */
fun showDialog(activity: FlipboardActivity, dialog: FLAlertDialogFragment) {
    if (activity.isActive) {
        dialog.show(activity.supportFragmentManager, "accept_invite")
    }
}

/**
 * The invite title fills the message placeholder. The dialog has only a positive button.
 */
fun showInviteDialog(activity: FlipboardActivity, invite: Invite) {
    val message = Format.format(activity.getString(R.string.invite_to_contribute_message), invite.title)
    val acceptInviteDialog = FLAlertDialogFragment()
    acceptInviteDialog.setMessage(message)
    acceptInviteDialog.setPositiveText(R.string.invite_to_contribute_thanks)
    if (activity.isActive) {
        acceptInviteDialog.show(activity.supportFragmentManager, "accept_invite")
    }
}

fun acceptContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    // The usage event is submitted before the network call, so it is recorded whether or not the
    // accept succeeds.
    UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            .set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget).submit()
    // Work runs on the io scheduler and callbacks are observed on the main thread, because the
    // callbacks show dialogs.
    FlapClient.network.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnCompleted(Action0 {
                // The first-launch flag is cleared before fetching first-launch sections, so this
                // runs at most once per first launch.
                if (FlipboardManager.isFirstLaunch) {
                    FlipboardManager.clearFirstLaunch()
                    FlipboardManager.user.fetchFirstLaunchSections()
                }

                FlipboardManager.user.fetchMagazines()

                // If the section has content beyond its cover, the dialog shows at once. Otherwise
                // an observer waits for the refresh's end message, removes itself so it fires only
                // once, and then shows the dialog.
                if (section.hasItemsExcludingCover()) {
                    showInviteDialog(activity, invite)
                } else {
                    // The observer is added before refreshSection is called, so the end message
                    // cannot arrive unobserved.
                    section.addObserver(object : Observer<Section, Section.Message, Any?> {
                        override fun onEvent(observable: Section, msg: Section.Message, data: Any?) {
                            if (msg.isEndMessage) {
                                observable.removeObserver(this)
                                FlipboardManager.runOnMainThreadFunction { showInviteDialog(activity, invite) }
                            }
                        }
                    })
                    Section.refreshSection(section, false)
                }
            })
            .doOnError(Action1 {
                val message = activity.getString(R.string.failed_to_accept_invite_message)
                val dialog = createMessageDialog(message)
                dialog.setPositiveText(R.string.ok_button)
                showDialog(activity, dialog)
            })
            .subscribe(ObserverAdapter())
}

fun handleContributorInvite(activity: FlipboardActivity, section: Section, invite: Invite) {
    if (activity.isActive) {
        val user = FlipboardManager.user
        // A user who is not logged in has the first-launch smartlink message turned off. The main
        // activity is reordered to the front with showInviteDialogKey set, and this activity
        // finishes.
        if (!user.isLoggedIn) {
            FlipboardManager.sharedPrefs.edit().putBoolean("show_firstlaunch_smartlink_message", false).apply()
            val intent = ActivityUtil.buildMainIntent(activity)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            intent.putExtra(FlipboardManager.showInviteDialogKey, true)
            activity.startActivity(intent)
            activity.finish()
        } else if (user.hasNoFlipboardAccount()) {
            val acceptInviteDialog = FLAlertDialogFragment()
            acceptInviteDialog.setTitle(R.string.group_invite_sign_up_title)
            acceptInviteDialog.setMessage(Format.format(activity.getString(R.string.group_invite_sign_up_message), invite.title))
            acceptInviteDialog.setPositiveText(R.string.group_invite_sign_up_positive)
            acceptInviteDialog.setNegativeText(R.string.maybe_later_button)
            acceptInviteDialog.setDialogResponse(object : FLDialogAdapter() {
                override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
                    val intent = ActivityUtil.createLoginIntent(activity, false, false, "invite")
                    intent.putExtra(GroupMagazineHelper.extraKey, invite.toString())
                    activity.startActivityForResult(intent, 7737)
                }

                override fun onNegative(dialog: android.support.v4.app.DialogFragment) {
                    if (!section.hasItems()) {
                        activity.finish()
                    }
                }
            })
            acceptInviteDialog.show(activity.supportFragmentManager, "create_for_invite")
        } else {
            val acceptInviteDialog = FLAlertDialogFragment()
            acceptInviteDialog.setTitle(Format.format(activity.getString(R.string.invite_to_contribute_title),
                    invite.authorDisplayName, invite.title))
            acceptInviteDialog.setPositiveText(R.string.accept_as_contributor_button)
            acceptInviteDialog.setNegativeText(R.string.maybe_later_button)
            acceptInviteDialog.setDialogResponse(object : FLDialogAdapter() {
                // Tracks whether Accept was pressed, so onDismiss finishes an empty section's
                // activity only when the invite was declined or dismissed.
                private var accepted = false

                override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
                    acceptContributorInvite(activity, section, invite)
                    accepted = true
                }

                override fun onDismiss(dialog: android.support.v4.app.DialogFragment) {
                    if (!accepted && !section.hasItems()) {
                        activity.finish()
                    }
                }
            })
            acceptInviteDialog.showIfVisible(activity, "accept_invite")
        }
    }
}

/**
 * Subscribes the user to a group magazine: it joins the user's sections (the opposite of unfollowing it).
 */
fun joinGroupMagazine(activity: FlipboardActivity, section: Section) {
    // The section is added only when no section with this remote id is already in the user's list,
    // so repeated calls add no duplicate.
    val user = FlipboardManager.user
    if (user.findSection(section.tocSection.remoteid) == null) {
        user.addSection(section, true, true, activity.getPageName())
    }
}

fun tryRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    val remoteId = section.tocSection.remoteid
    // Adds the "auth/" prefix when it is missing: "abc" becomes "auth/abc", while "auth/abc" is
    // unchanged.
    val magazineTargetWithAuth = if (!remoteId.startsWith("auth/")) "auth/$remoteId" else remoteId
    val magazine = FlipboardManager.user.findMagazine(magazineTargetWithAuth)
    if (magazine != null) {
        val magazineTarget = magazine.magazineTarget
        if (magazineTarget != null) {
            val contributors = section.contributors
            // Finds the current user's entry among the contributors by uid. If the contributors
            // are null or none matches, no dialog is shown.
            val user = contributors?.firstOrNull { commentary -> commentary.userid == FlipboardManager.user.uid }

            if (user != null) {
                val confirmDialog = FLAlertDialogFragment()
                confirmDialog.setTitle(R.string.remove_contributor_dialog_title)
                confirmDialog.setMessage(String.format(activity.getString(R.string.remove_self_from_contributors_title), section.displayTitle))
                confirmDialog.setPositiveText(R.string.remove_contributor_dialog_positive_action)
                confirmDialog.setNegativeText(R.string.maybe_later_button)
                confirmDialog.setDialogResponse(object : FLDialogAdapter() {
                    override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
                        // On success the user's magazines are refetched. A magazine that is still
                        // visible gets its section refreshed; otherwise the activity is finished
                        // on the main thread if it is still active.
                        section.removeContributor(magazineTarget, user, object : Flap.TypedResultObserver<Any?> {
                            override fun notifySuccess(o: Any?) {
                                FlipboardManager.user.fetchMagazines()
                                if (magazine.isMagazineVisible) {
                                    Section.refreshSection(section, true)
                                } else if (activity.isActive) {
                                    FlipboardManager.runOnMainThreadFunction { activity.finish() }
                                }
                            }

                            // A failure only shows an error toast, and only while the activity is
                            // active.
                            override fun notifyFailure(msg: String?) {
                                if (activity.isActive) {
                                    FLToast.showErrorToast(activity, activity.getString(R.string.remove_contributor_error_toast_message))
                                }
                            }
                        })
                    }
                })
                confirmDialog.showIfVisible(activity, "remove_self_from_contributors")
            }
        }
    }
}
