/*
 * Builds the action sheets and dialogs that edit, share, add to home or delete a user's magazines
 * and boards, and runs the edits they lead to. A sheet entry opens a dialog or a switch, which
 * calls save, handle or a network request. That work is subscribed on the io scheduler and
 * observed on the main thread, with a progress dialog shown first and dismissed after it ends.
 * Outcomes are logged as usage events, with success passed as 1 or 0 through trackMagazineEdit or
 * createMagazineEvent. titleEditResId is both the description dialog's title and the marker that
 * tells the shared edit dialog which field it edits.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.InputType
import android.view.View
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.FLToast
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.io.UserDataCache
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.Flap
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageHelper
import flipboard.util.ActionSheet
import flipboard.util.ActionSheet.Companion.addActionFromResource
import flipboard.util.ActionSheet.Companion.addActionWithDefaults
import flipboard.util.ShareHelper
import flipboard.util.SocialHelper
import flipboard.util.bindToActivity
import rx.Observable

/**
 * Title resource of the description dialog and of its sheet entry. showEditDialog compares the
 * dialog's title id with it to decide which field the typed text replaces, so only this file may
 * set it.
 */
var titleEditResId = R.string.magazine_description
    private set

/**
 * Opens a single-line dialog prefilled with the current title. The validator rejects empty input
 * and any text of 140 characters or more: 139 characters pass, 140 do not.
 */
fun editMagazineTitle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    EditTextDialogFragment().apply {
        setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
        limitTo140Characters()
        enableSingleLine()
        setDefaultText(magazine.title)
        addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                return !isEmpty && text.length < 140
            }
        })
        // R.string.magazine_title differs from titleEditResId, so a confirmed entry replaces the
        // title and keeps the description.
        showEditDialog(this, flipboardActivity, magazine, section, R.string.magazine_title, navMethod, navFrom)
    }
}

/**
 * Opens a multi-line dialog, limited to eight lines and prefilled with the current description.
 * Unlike the title dialog, no validator is added here.
 */
fun editMagazineDescription(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    EditTextDialogFragment().apply {
        setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        limitToEightLines()
        setDefaultText(magazine.description)
        // Passing titleEditResId as the title is what makes showEditDialog treat the input as the
        // new description.
        showEditDialog(this, flipboardActivity, magazine, section, titleEditResId, navMethod, navFrom)
    }
}

/**
 * Finishes setting up either edit dialog and wires its buttons. With auto dismiss off, Done keeps
 * the dialog open until the input validates. It then calls save with one field taken from the
 * input and the other from magazine.
 */
private fun showEditDialog(editDialog: EditTextDialogFragment, activity: FlipboardActivity, magazine: Magazine, section: Section,
                           titleResId: Int, method: UsageEvent.MethodEventData, navFrom: String) {
    editDialog.setTitle(titleResId)
    editDialog.disableAutoDismiss()
    editDialog.setPositiveText(R.string.done)
    editDialog.setNegativeText(R.string.cancel)
    editDialog.setDialogResponse(object : FLDialogAdapter() {

        override fun onPositive(dialog: DialogFragment) {
            // Without an edit text, Done does nothing and the dialog stays open.
            val input = editDialog.getEditText() ?: return
            if (input.validate()) {
                // The description dialog keeps the title, the title dialog keeps the description.
                if (titleResId == titleEditResId) {
                    save(activity, magazine, section, magazine.title, input.text.toString(), method, navFrom)
                } else {
                    save(activity, magazine, section, input.text.toString(), magazine.description, method, navFrom)
                }
                // Dismissed only after save has been started; save shows its own progress dialog
                // if the request takes long.
                dialog.dismiss()
            } else {
                // Because auto dismiss is off, the dialog stays open after the shake so the user
                // can correct the text.
                AndroidUtil.createShakeAnimator(input).start()
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        // Hides the keyboard opened for the edit text whenever the dialog is dismissed, as after
        // Done or Cancel.
        override fun onDismiss(dialog: DialogFragment) {
            AndroidUtil.hideSoftKeyboard(activity)
        }
    })
    editDialog.showIfVisible(activity, "edit_dialog")
}

/**
 * Adds the edit option of a magazine the user owns; [showEditOption] is off where the sheet already leads to the
 * magazine's options (e.g. the profile's magazine grid).
 */
fun ActionSheet.addMagazineCarouselOverflowOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                                                   showEditOption: Boolean = true) {
    // The section's magazine target is looked up among the user's magazines; no match gives null
    // and no entry.
    val magazine = FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)
    // Only the author gets the entry: the found magazine's author id must equal the signed-in
    // user's id.
    if (showEditOption && magazine != null && FlipboardManager.instance.user.userid == magazine.author.userid) {
        addActionWithDefaults(Format.format(flipboardActivity.getString(R.string.popover_edit), section.title)) {
            showUserMagazineOptions(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}

/**
 * Builds the cover sheet: an edit entry for the author only, then the home entry and, through
 * addHomeAction, a delete entry.
 */
fun showCoverMagazineOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)
    val sheet = ActionSheet.create(flipboardActivity)
    // When no magazine is found, the ?. chain yields null, which does not equal the user id. So
    // only the author gets the entry, and inside it magazine is known to be non-null.
    if (magazine?.author?.userid == FlipboardManager.instance.user.userid) {
        sheet.addActionWithDefaults(Format.format(flipboardActivity.getString(R.string.popover_edit), magazine.title)) {
            showUserMagazineOptions(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
    // showDelete keeps its default of true here, so addHomeAction may also add a delete entry
    // after its authorship check.
    sheet.addHomeAction(flipboardActivity, section, navMethod, navFrom)
    sheet.show()
}

/**
 * Builds the author's settings sheet with six entries in a fixed order: title, description,
 * magazine guide, cover reset, privacy and delete. Each entry forwards the same section, magazine
 * and navigation data to the matching function.
 */
fun showUserMagazineOptions(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine,
                            navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val sheet = ActionSheet.create(flipboardActivity)

    // Edit title.
    val editTitle = flipboardActivity.getString(R.string.edit_title_option)
    sheet.addActionWithDefaults(editTitle) { editMagazineTitle(flipboardActivity, section, magazine, navMethod, navFrom) }

    // Edit description.
    val editDescriptionString = flipboardActivity.getString(titleEditResId)
    sheet.addActionWithDefaults(editDescriptionString) {
        editMagazineDescription(flipboardActivity, section, magazine, navMethod, navFrom)
    }

    // Populate the magazine guide.
    val populateMagazineGuide = flipboardActivity.getString(R.string.popover_change_rss_feeds)
    sheet.addActionWithDefaults(populateMagazineGuide) { populateMagazineGuide(flipboardActivity, section, magazine, navFrom) }

    // Reset cover.
    val coverOptionString = flipboardActivity.getString(R.string.change_cover_popover_reset)
    sheet.addActionWithDefaults(coverOptionString) {
        resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom)
    }

    // Update magazine privacy or visibility.
    val invitePeopleTitle = flipboardActivity.getString(R.string.popover_magazine_privacy)
    sheet.addActionWithDefaults(invitePeopleTitle) { showPrivacyOptions(flipboardActivity, section, magazine, navMethod, navFrom) }

    // Remove magazine.
    val deleteOptionTitle = flipboardActivity.getString(R.string.delete)
    // Delete gets a brick red subtitle naming the section. It passes the magazine's own target
    // instead of letting deleteMagazineAndUnfavorite look one up from the section.
    sheet.addActionWithDefaults(deleteOptionTitle,
            Format.format(flipboardActivity.getString(R.string.delete_section_subtitle_format), section.title),
            subtitleTextColor = ContextCompat.getColor(flipboardActivity, R.color.brick_red)) {
        deleteMagazineAndUnfavorite(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget)
    }

    sheet.show()

    trackMagazineEditWithoutTopics(navMethod, navFrom)

    // Opening this sheet is logged as entering the magazine settings, with the section's remote
    // id.
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            .submit()
}

/**
 * Shows a sheet with one switch that is on when the magazine is private. A flip that differs from
 * the stored visibility sends the new visibility with the magazine's current title, description
 * and invite setting. The stored visibility changes only after the server reports success.
 */
fun showPrivacyOptions(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Shared by the callbacks of a request so that doAfterTerminate knows whether to log a failed
    // edit; it is reset to false on success.
    var failed = false
    val sheet = ActionSheet.create(flipboardActivity)
    val optionsView = sheet.inflateLayout(R.layout.privacy_options)
    val privacySwitch = optionsView.findViewById<View>(R.id.privacy_toggle_switch) as SwitchCompat
    // Checked means private, so the switch shows the inverse of isMagazineVisible.
    privacySwitch.isChecked = !magazine.isMagazineVisible
    privacySwitch.setOnCheckedChangeListener { buttonView, isChecked ->
        if (magazine.isMagazineVisible == privacySwitch.isChecked) {
            // Reached only when the switch disagrees with the stored state. For example, a visible
            // magazine (true) with the switch turned on (true) means the user asked for private.
            // When the error path flips the switch back, the two agree again, so that flip sends
            // nothing.
            val progressDialog = FLProgressDialogFragment()
            progressDialog.setMessage(R.string.magazine_updating)
            progressDialog.show(flipboardActivity.supportFragmentManager, "editing_magazine")
            // Checked gives privateMagazine, unchecked gives publicMagazine; the request carries
            // the value's name.
            val newVisibility = if (buttonView.isChecked) Section.MagazineVisibility.privateMagazine else Section.MagazineVisibility.publicMagazine
            // A null description is sent as an empty string.
            FlapClient.network.updateMagazine(magazine.magazineTarget, newVisibility.name, magazine.title, magazine.description
                    ?: "", magazine.magazineContributorsCanInviteOthers)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { response ->
                        if (response.success) {
                            // On success the local magazine takes the new visibility and the
                            // user's copy is updated. The section is then refreshed, so later
                            // reads of isMagazineVisible see the change.
                            failed = false
                            magazine.magazineVisibility = newVisibility
                            // Update UserState
                            FlipboardManager.instance.user.updateMagazine(magazine)
                            // Show success toast
                            flipboardActivity.toast.showSuccess(flipboardActivity.getString(R.string.toast_magazine_update_success))
                            // Refresh section data
                            Section.refreshSection(section, false)
                            trackMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 1)
                        } else {
                            // A response without success counts as a failure, so doAfterTerminate
                            // logs it with 0.
                            failed = true
                            flipboardActivity.toast.showError(flipboardActivity.getString(R.string.toast_magazine_update_failed))
                        }
                    }
                    .doOnError {
                        failed = true
                        // Moves the switch back to its former position; the listener then finds it
                        // matches the stored visibility and sends nothing.
                        buttonView.isChecked = !buttonView.isChecked
                        flipboardActivity.toast.showError(flipboardActivity.getString(R.string.toast_magazine_update_failed))
                    }
                    .doAfterTerminate {
                        // Runs after either outcome. A failure is logged here once with success 0,
                        // while a success was already logged with 1 in doOnNext.
                        if (failed) trackMagazineEdit(section, UsageEvent.EventDataType.edit_privacy, navMethod, navFrom, 0)
                        // The progress dialog is dismissed only while the activity is still
                        // active.
                        if (!flipboardActivity.isActive) return@doAfterTerminate
                        progressDialog.dismiss()
                    }.subscribe(SubscriberAdapter())
        }
    }

    // The inflated layout, with its listener already set, becomes the sheet's content.
    sheet.addView(optionsView)
    sheet.show()
}

/**
 * Asks for confirmation, then removes the magazine from the favorites if it is there and deletes it.
 */
fun deleteMagazineAndUnfavorite(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                                magazineUrl: String? = FlipboardManager.instance.user.findMagazine(section.tocSection.remoteid)?.magazineTarget) {
    // If no magazineUrl is passed, the default looks up the user's magazine by the section's
    // remote id; it stays null when none matches.
    val alertDialog = FLAlertDialogFragment()
    alertDialog.setTitle(flipboardActivity.getString(R.string.delete_magazine_confirm_title))
    alertDialog.setMessage(Format.format(flipboardActivity.getString(R.string.delete_magazine_confirm_message), section.title))
    alertDialog.setPositiveText(R.string.ok)
    alertDialog.setNegativeText(R.string.cancel)
    alertDialog.setDialogResponse(object : FLDialogAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            // A missing or empty target ends in an error toast after the user confirms, before
            // anything is removed.
            if (null == magazineUrl || magazineUrl.isEmpty()) {
                showErrorToast(flipboardActivity)
                return
            }
            // A magazine on the home screen is first removed from the favorites. The magazine is
            // deleted only when that removal emits, so a failed removal deletes nothing and logs
            // delete with 0.
            if (UserDataCache.containsSection(section)) {
                val progressDialog = FLProgressDialogFragment()
                progressDialog.setMessage(R.string.loading)
                progressDialog.showIfVisible(flipboardActivity, " delete_magazine")
                // Shadows the outer section with a one-element list for removeFavorites;
                // section[0] below is the original section.
                val section = listOf(section)
                UserDataCache.removeFavorites(section, "profile")
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .bindToActivity(flipboardActivity)
                        .doOnError {
                            trackMagazineEdit(section[0], UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            showErrorToast(flipboardActivity)
                        }
                        .doOnNext {
                            trackMagazineEdit(section[0], UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            ShareHelper.deleteMagazine(flipboardActivity, magazineUrl)

                        }
                        .doAfterTerminate(MagazineDeleteProgressDismissAction(progressDialog)).subscribe(ObserverAdapter())
            } else {
                // A magazine that is not a favorite is deleted directly, with no progress dialog
                // and no edit event from here.
                ShareHelper.deleteMagazine(flipboardActivity, magazineUrl)
            }
        }
    })
    alertDialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Shared error toast for a delete that cannot run or fails, and for a missing magazine in
 * showMagazineSettings.
 */
fun showErrorToast(activity: FlipboardActivity) {
    val errorToastText = activity.resources.getString(R.string.group_magazine_delete_error)
    activity.toast.showError(errorToastText)
}

/**
 * Adds the action that adds the board or magazine to the home tab or removes it from there,
 * and, when allowed, the delete action.
 */
fun ActionSheet.addHomeAction(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDelete: Boolean = true) {
    // A section already in the user data cache gets a red remove entry whose clicks
    // RemoveFromHomeClickListener handles. Any other section gets an add entry.
    if (UserDataCache.containsSection(section)) {
        val removeFromHome = flipboardActivity.getString(R.string.remove_from_home)
        addActionWithDefaults(
                removeFromHome,
                Format.format(flipboardActivity.getString(R.string.remove_from_home_confirm_message), section.title),
                subtitleTextColor = ContextCompat.getColor(flipboardActivity, R.color.brick_red),
                onActionClickListener = RemoveFromHomeClickListener(flipboardActivity, section, navMethod, navFrom))
    } else {
        addActionFromResource(R.string.add_to_home) {
            // Anonymous users get the login prompt instead of a new favorite.
            if (FlipboardManager.instance.user.isAnonymous()) {
                SocialHelper.showLoginPrompt(flipboardActivity, "toc")
            } else {
                // handle runs the addFavorites observable behind a loading dialog and reports the
                // result as add_to_home.
                handle(UserDataCache.addFavorites(section, "toc"), flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
            }
        }
    }
    // Delete is offered only when showDelete is true and the section is either a board or a
    // magazine whose author is the signed-in user. A magazine not found among the user's magazines
    // gets no delete entry.
    if (!showDelete) {
        return
    } else if (!section.isBoard) {
        // Must be author of magazine to delete.
        val magazine = FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)
        if (magazine?.author?.userid != FlipboardManager.instance.user.userid) {
            return
        }
    }
    val deleteOptionTitle = flipboardActivity.getString(R.string.delete)
    addActionWithDefaults(deleteOptionTitle, Format.format(flipboardActivity.getString(R.string.delete_section_subtitle_format), section.title),
            subtitleTextColor = ContextCompat.getColor(flipboardActivity, R.color.brick_red)) {
        // Boards are deleted through confirmDeleteBoard with their board id; magazines through
        // deleteMagazineAndUnfavorite with its default target lookup.
        if (section.isBoard) {
            confirmDeleteBoard(section, flipboardActivity, section.getBoardId(), navMethod, navFrom)
        } else {
            deleteMagazineAndUnfavorite(flipboardActivity, section, navMethod, navFrom)
        }
    }
}

/**
 * Resets the cover through ShareHelper.subscribeToMagazine. Success logs change_cover with 1 and
 * shows a toast; failure logs it with 0 and writes a debug line, but shows no toast.
 */
fun resetMagazineCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    ShareHelper.subscribeToMagazine(magazine, object : Flap.TypedResultObserver<Map<String, Any>> {
        override fun notifySuccess(success: Map<String, Any>) {
            ShareHelper.log.debug("successfully reseted the cover - %s", success)
            trackMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            FLToast.showSuccessToast(flipboardActivity, flipboardActivity.getString(R.string.toast_magazine_update_success))
        }

        override fun notifyFailure(message: String) {
            ShareHelper.log.debug("reseting the magazine cover has failed %s", message)
            trackMagazineEdit(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * Writes the new title and description into the magazine object before the request. It then passes
 * the magazine to user.editMagazine with a MagazineSaveObserver that holds the progress dialog and
 * the runnable that shows it.
 */
fun save(activity: FlipboardActivity, magazine: Magazine, section: Section, newTitle: String, newDescription: String?, method: UsageEvent.MethodEventData, navFrom: String) {
    val manager = FlipboardManager.instance
    val magazineProgress = FLProgressDialogFragment()
    magazineProgress.setMessage(R.string.magazine_updating)
    magazineProgress.setDialogResponse(MagazineSaveProgressCancelHandler())
    val showMagazineProgress = MagazineSaveProgressRunnable(magazineProgress, activity)

    val saveMagazineSubscriber = MagazineSaveObserver(section, method, navFrom, manager, magazine, activity, showMagazineProgress, magazineProgress)

    magazine.title = newTitle
    magazine.description = newDescription
    manager.user.editMagazine(magazine, saveMagazineSubscriber)
    // The progress dialog only shows up if saving takes longer than this delay.
    FlipboardManager.postDelayedRunnable(showMagazineProgress, 500)
}

/**
 * Runs a favorites change behind a loading dialog shown at once. It subscribes obs on io, observes
 * on the main thread, binds it to the activity and passes results and errors, with dataType and
 * the navigation data, to the edit actions. The dialog is dismissed after termination.
 */
fun handle(obs: Observable<*>, activity: FlipboardActivity, section: Section, dataType: UsageEvent.EventDataType, method: UsageEvent.MethodEventData, navFrom: String) {
    val magazineProgress = FLProgressDialogFragment()
    magazineProgress.setMessage(R.string.loading)
    magazineProgress.showIfVisible(activity, "loading")
    obs.subscribeOnIo()
            .observeOnMainThread()
            .bindToActivity(activity)
            .doOnNext(MagazineEditSuccessAction(section, dataType, method, navFrom))
            .doOnError(MagazineEditErrorAction(section, dataType, method, navFrom, activity))
            .doAfterTerminate(MagazineEditProgressDismissAction(magazineProgress))
            .subscribe(ObserverAdapter())
}

/**
 * Offers three creation paths: board, group magazine and private magazine. Each starts
 * CreateCustomMagazineActivity with the matching Type and navRequestCode.
 */
fun makeCustomMagazine(activity: FlipboardActivity, showTitles: Boolean, navFrom: String) {
    val actionSheet = ActionSheet(activity)
    actionSheet.addActionFromResource(R.string.create_board_action_sheet_contribute, R.string.create_board_action_sheet_curate) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Board, showTitles, navFrom, navRequestCode)
    }
    actionSheet.addActionFromResource(R.string.create_magazine_action_sheet_contribute, R.string.create_magazine_action_sheet_curate) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.GroupMagazine, showTitles, navFrom, navRequestCode)
    }
    actionSheet.addActionFromResource(R.string.create_private_magazine_action_sheet_contribute, R.string.create_private_magazine_action_sheet_curate) {
        CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type.Magazine, showTitles, navFrom, navRequestCode)
    }
    actionSheet.show()
}

fun Magazine.inviteContributor(activity: FlipboardActivity, navFrom: String) {
    // The flipboard account's name is used as the sender of the invite email; without the account,
    // an error toast ends the call.
    val flipAccount = FlipboardManager.instance.user.getAccount("flipboard")

    if (flipAccount == null) {
        FLToast.showErrorToast(activity, activity.getString(R.string.create_new_email_fail))
        return
    }

    // shortenSection emits a pair of deep link and short link. Both go into the email, and the
    // invite tap is logged with the deep link as url.
    FlapClient.shortenSection(activity, remoteid, title, image?.largestAvailableUrl, true)
            .doOnNext { pair ->
                val deepLinkUrl = pair.first
                val shortlinkUrl = pair.second
                SocialHelper.shareByEmail(activity, flipAccount.name, title, deepLinkUrl, shortlinkUrl)
                // track the step before sending emails
                UsageEvent.create(UsageEvent.EventAction.tap_invite_contributor, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.magazine_id, remoteid)
                        .set(UsageEvent.CommonEventData.url, deepLinkUrl)
                        .set(UsageEvent.CommonEventData.target_id, UsageEvent.InviteTarget.email)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
            }
            .subscribe(ObserverAdapter())
}

/**
 * Common builder for magazine create events; callers submit it, and logTocSectionEvent sets more
 * fields first.
 */
private fun createMagazineEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?): UsageEvent {
    val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
    event.set(UsageEvent.CommonEventData.type, type)
    event.set(UsageEvent.CommonEventData.magazine_id, magazineId)
    event.set(UsageEvent.CommonEventData.magazine_name, magazineName)
    event.set(UsageEvent.CommonEventData.success, success)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    return event
}

fun logMagazineVisibilityEvent(magazineVisibility: Section.MagazineVisibility, success: Int = 0, navFrom: String?, magazineId: String? = null, magazineName: String? = null) {
    // Any visibility other than privateMagazine is logged as public_mag.
    val type = if (magazineVisibility == Section.MagazineVisibility.privateMagazine) "private_mag" else "public_mag"
    createMagazineEvent(type, success, navFrom, magazineId, magazineName).submit()
}

/**
 * Edit event for a section; success is the 1 or 0 the caller passes, and method may be null.
 */
fun trackMagazineEdit(section: Section, type: UsageEvent.EventDataType, method: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    UsageHelper.createEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section).apply {
        set(UsageEvent.CommonEventData.type, type)
        set(UsageEvent.CommonEventData.method, method)
        set(UsageEvent.CommonEventData.nav_from, navFrom)
        set(UsageEvent.CommonEventData.success, success)
        submit()
    }
}

/**
 * target_id joins the subsection remote ids with commas: subsections a and b give "a,b". A null
 * tocSection leaves the id, name and targets null.
 */
fun logTocSectionEvent(type: String, success: Int = 0, navFrom: String?, tocSection: TocSection? = null) =
        createMagazineEvent(type, success, navFrom, tocSection?.remoteid, tocSection?.title)
                .set(UsageEvent.CommonEventData.section_id, tocSection?.remoteid)
                .set(UsageEvent.CommonEventData.target_id, tocSection?.subsections?.map { it.remoteid }?.joinToString(separator = ","))
                .submit()

/**
 * Logs a create event with no magazine id or name and success 0.
 */
fun logMagazineEvent(type: String, navFrom: String?) {
    createMagazineEvent(type, 0, navFrom, null, null).submit()
}

fun logMagazineVisibility(magazineVisibility: Section.MagazineVisibility, navFrom: String?) {
    // Success is passed as 0 here, the same as its default.
    logMagazineVisibilityEvent(magazineVisibility, 0, navFrom)
}

/**
 * Adds the options every section has: adding it to the home screen or removing it from there, and deleting it
 * when the user may.
 */
fun ActionSheet.showSectionOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    addHomeAction(flipboardActivity, section, navMethod, navFrom)
}

/**
 * Shows the settings of the user's magazine behind [section] (its privacy), or an error when the user has no such magazine.
 */
fun showMagazineSettings(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Looks up the magazine by the section's remote id first, then falls back to the section's
    // magazine target.
    val magazine = FlipboardManager.instance.user.findMagazine(section.tocSection.remoteid)
            ?: FlipboardManager.instance.user.getMagazine(section.meta.magazineTarget)
    if (magazine != null) {
        showPrivacyOptions(flipboardActivity, section, magazine, navMethod, navFrom)
    } else {
        showErrorToast(flipboardActivity)
    }
}

// Content guides, one per kind of section.

/** The home feed: a board gets its customization sheet or its sources, other feeds their header. */
fun showHomeFeedContentGuide(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Order matters: an unrooted board must match before the plain isBoard case, or it would get
    // the customization sheet.
    when {
        section.isBoard && section.isUnrootedBoard -> showBagBoardContentGuide(flipboardActivity, section, navMethod, navFrom)
        section.isBoard -> showCustomizationSheet(flipboardActivity, section, navMethod, navFrom)
        else -> populateContentGuideHeader(flipboardActivity, section, navFrom)
    }
}

fun showProfileContentGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    populateProfileContentGuide(flipboardActivity, section, navFrom)
}

fun showMagazineContentGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    populateMagazineGuideByRemoteId(flipboardActivity, section, navFrom)
}

/** A topic lists its subsections. */
fun showTopicContentGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    populateSubsectionContentGuide(flipboardActivity, section, navFrom)
}

fun showServiceContentGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    populateContentGuideHeader(flipboardActivity, section, navFrom)
}

/** Any other section: boards show their sources (bag boards) or topics (smart boards), the rest their header. */
fun showSectionContentGuide(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    // As in the home feed, unrooted boards are tested first, here with content_guide as the
    // navigation method; other boards get the smart board guide.
    when {
        section.isBoard && section.isUnrootedBoard -> showBagBoardContentGuide(flipboardActivity, section, UsageEvent.MethodEventData.content_guide, navFrom)
        section.isBoard -> populateSmartBoardGuide(flipboardActivity, section, navFrom)
        else -> populateContentGuideHeader(flipboardActivity, section, navFrom)
    }
}
