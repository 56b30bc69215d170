/*
 * Top-level helpers that drive board editing from action sheets, dialogs and a bottom sheet. Most
 * flows show an FLProgressDialogFragment first, start a FlapClient call on IO, handle the result
 * on the main thread, and dismiss the progress dialog only if the activity is still active.
 * Editing fetches fresh board info, builds a title or description dialog, and hands the result to
 * BoardEditDialogHandler, with saveBoard sending the edit together with the fetched version.
 * Deleting asks for confirmation, may first remove the board from cached favorites, then calls
 * deleteBoard, which posts BOARD_REMOVED on the user's event bus.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.View
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.dialog.EditTextDialogFragment
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.io.UserDataCache
import flipboard.model.BoardsResponse
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorFilterUtil
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.RxBusOld
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.ActionSheet.Companion.addActionFromResource
import flipboard.util.ActionSheet.Companion.addActionWithDefaults
import flipboard.util.bindToActivity
import rx.Observable

//save board information
fun saveBoard(activity: FlipboardActivity, section: Section, tocSection: TocSection, title: String, description: String, navMethod: UsageEvent.MethodEventData, navFrom: String) {

    // The progress dialog is shown before the request starts; cancelling it only closes the
    // dialog, and nothing here unsubscribes the update request.
    val progressFragment = FLProgressDialogFragment()
    progressFragment.setMessage(R.string.updating_progress)
    progressFragment.setDialogResponse(object : FLDialogAdapter() {

        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    progressFragment.showIfVisible(activity, "save_board")

    // tocSection.version comes from the board info read when the edit dialog opened, so the server
    // receives the version the user was editing; tracking records 1 on success and 0 on failure.
    FlapClient.client.updateBoardTitleAndDescription(tocSection.boardId, title, description, tocSection.version)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { flboardResponse ->
                trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
                activity.toast.showSuccess(activity.getString(R.string.save_magazine_success))
                Section.refreshSection(section, false)
            }
            .doOnError { throwable ->
                trackMagazineEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                activity.toast.showError(activity.getString(R.string.error_settings_magazine))
            }
            .doAfterTerminate {
                // doAfterTerminate runs after both success and error, so this is the single place
                // the progress dialog closes; the isActive check avoids touching the fragment once
                // the activity is no longer active.
                if (activity.isActive) {
                    progressFragment.dismiss()
                }
            }
            .subscribe(ObserverAdapter<BoardsResponse>())
}

//show a dialog
private fun showEditDialog(fragment: EditTextDialogFragment, activity: FlipboardActivity, section: Section, tocSection: TocSection, isTitleEdit: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // This runs from an asynchronous callback after getBoardInfo returns, so the activity may have
    // gone inactive meanwhile; in that case no dialog is shown at all.
    if (activity.isActive) {
        val title = if (isTitleEdit) R.string.edit_title else R.string.edit_description
        fragment.setTitle(title)
        // Auto-dismiss is off, so closing the dialog after Save is left to the handler set below.
        fragment.disableAutoDismiss()
        fragment.setPositiveText(R.string.save)
        fragment.setNegativeText(R.string.cancel)
        fragment.setDialogResponse(BoardEditDialogHandler(fragment, isTitleEdit, activity, section, tocSection, navMethod, navFrom))
        fragment.showIfVisible(activity, "edit_dialog")
    }
}

/**
 * The caller must already have shown progressFragment; this method owns its dismissal. A response
 * with success false is treated like a network error and only shows the error toast.
 */
private fun deleteBoard(boardId: String?, activity: FlipboardActivity, section: Section, progressFragment: FLProgressDialogFragment) {
    val observable = FlapClient.client.deleteBoard(boardId)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { res ->
                if (res.success) {
                    // Posting BOARD_REMOVED with the section lets event bus listeners drop the
                    // board; this happens only when the server reports success.
                    FlipboardManager.instance.user.eventBus.post(User.UserEvent(User.Message.BOARD_REMOVED, FlipboardManager.instance.user, section))
                } else {
                    showErrorToast(activity)
                }
            }
            .doOnError { throwable -> showErrorToast(activity) }
            .doAfterTerminate {
                if (activity.isActive) {
                    progressFragment.dismiss()
                }
            }
    // Nothing runs until this subscribe, and all effects live in the doOnNext, doOnError and
    // doAfterTerminate steps above.
    observable.subscribe(SubscriberAdapter<FlipboardBaseResponse>())
}


//shows the edit options of a bag board in an action sheet
fun showBagBoardOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Adds edit-title and edit-description actions, then showSectionOptions appends the section's
    // general options before the sheet is shown and an enter event for magazine settings is
    // logged.
    val actionSheet = ActionSheet.create(flipboardActivity)

    val title = flipboardActivity.getString(R.string.magazine_editing_edit_title)
    actionSheet.addActionWithDefaults(title) { editBoardTitleAndDescription(flipboardActivity, section, true, navMethod, navFrom) }
    val description = flipboardActivity.getString(titleEditResId)
    actionSheet.addActionWithDefaults(description) { editBoardTitleAndDescription(flipboardActivity, section, false, navMethod, navFrom) }
    actionSheet.showSectionOptions(flipboardActivity, section, navMethod, navFrom)
    actionSheet.show()

    UsageEvent.create(
            UsageEvent.EventAction.enter,
            UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
            .submit()
}


//the actual options for the ToC Bag Board option will be in a sheet
fun showTocBagBoardOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Same two edit actions as showBagBoardOptions, plus edit sources and delete; delete only
    // opens the confirmation in confirmDeleteBoard and never deletes directly.
    val actionSheet = ActionSheet.create(flipboardActivity)

    val title = flipboardActivity.getString(R.string.magazine_editing_edit_title)
    actionSheet.addActionWithDefaults(title) { editBoardTitleAndDescription(flipboardActivity, section, true, navMethod, navFrom) }
    val description = flipboardActivity.getString(titleEditResId)
    actionSheet.addActionWithDefaults(description) { editBoardTitleAndDescription(flipboardActivity, section, false, navMethod, navFrom) }
    val sources = flipboardActivity.getString(R.string.action_sheet_edit_sources)
    actionSheet.addActionWithDefaults(sources) { showBagBoardContentGuide(flipboardActivity, section, navMethod, navFrom) }
    val delete = flipboardActivity.getString(R.string.action_sheet_delete_section)
    // The delete subtitle is the board description string formatted with the section title and
    // drawn in the delete red colour.
    actionSheet.addActionWithDefaults(delete, Format.format(flipboardActivity.getString(R.string.delete_board_description), section.title),
            subtitleTextColor = ContextCompat.getColor(flipboardActivity, R.color.delete_red)) { confirmDeleteBoard(section, flipboardActivity, section.getBoardId(), navMethod, navFrom) }
    actionSheet.show()
    trackMagazineEdit(navMethod, navFrom, section.tocSection.subsections)

}

// options implemented depends on board type (ToC Bag Board or Bag Board)
fun ActionSheet.addBoardCarouselOverflowOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // Unrooted boards get one entry that opens the ToC options sheet; every other board gets a
    // customize entry that opens the bottom sheet.
    if (section.isUnrootedBoard) {
        val sectionOptions = Format.format(flipboardActivity.getString(R.string.edit_section_format), section.title)
        this.addActionWithDefaults(sectionOptions) { showTocBagBoardOptions(flipboardActivity, section, navMethod, navFrom) }
    } else {
        val drawable = ContextCompat.getDrawable(flipboardActivity, R.drawable.ic_customize)
        drawable.colorFilter = ColorFilterUtil.getColorFilterForResource(flipboardActivity, R.color.brand_red)
        // The same pixel size is used for width and height, giving a square icon bounded at the
        // option icon height.
        val iconWidth = flipboardActivity.resources.getDimensionPixelSize(R.dimen.action_sheet_option_icon_height)
        drawable.setBounds(0, 0, iconWidth, iconWidth)
        addActionFromResource(R.string.edit_customize, iconTint = R.color.brand_red, endDrawable = drawable) { showCustomizationSheet(flipboardActivity, section, navMethod, navFrom) }
    }
}

// ToC Bag Board content deletion needs to pop alert before deleting
fun confirmDeleteBoard(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val alertDialog = FLAlertDialogFragment()
    alertDialog.setTitle(activity.getString(R.string.delete_board_alert_title))
    alertDialog.setMessage(Format.format(activity.getString(R.string.delete_board_alert_message), section.title))
    alertDialog.setPositiveText(R.string.delete_board_button_title)
    alertDialog.setNegativeText(R.string.cancel)
    alertDialog.setDialogResponse(object : FLDialogAdapter() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            val progressFragment = FLProgressDialogFragment()
            progressFragment.setMessage(R.string.loading)
            progressFragment.showIfVisible(activity, "delete_board_loading")
            // When the section is in UserDataCache it is removed from favorites first, and the
            // server delete starts only after that removal succeeds; otherwise deleteBoard runs at
            // once.
            if (UserDataCache.containsSection(section)) {
                //the board is removed from the user's favorites before it is deleted
                UserDataCache.removeFavorites(listOf(section), "profile")
                        .subscribeOnIo()
                        .observeOnMainThread()
                        .bindToActivity(activity)
                        .doOnError { throwable ->
                            trackMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                            // On this path deleteBoard never runs, so the progress dialog must be
                            // dismissed here; the favorites chain has no doAfterTerminate of its
                            // own.
                            showErrorToast(activity)
                            if (activity.isActive) {
                                progressFragment.dismiss()
                            }
                        }
                        .doOnNext { flBoardResponse ->
                            //when remove board sections from my magazine succeeds
                            trackMagazineEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                            // Delete tracking with success 1 is recorded once favorites removal
                            // succeeds, before the server delete finishes; progressFragment is
                            // passed on so deleteBoard dismisses it.
                            deleteBoard(boardId, activity, section, progressFragment)
                        }
                        .subscribe(ObserverAdapter<List<Section>>())
            } else {
                //normal case where we only need to delete the board
                deleteBoard(boardId, activity, section, progressFragment)
            }
        }
    })
    alertDialog.showIfVisible(activity, "delete_board")
}

//editing of the title or the description is handled here
fun editBoardTitleAndDescription(flipboardActivity: FlipboardActivity, section: Section, isTitleEdit: Boolean, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    // The progress dialog covers the board info fetch, so the edit dialog opens with the server's
    // current title, description and version.
    val progressFragment = FLProgressDialogFragment()
    progressFragment.setMessage(R.string.loading)
    progressFragment.showIfVisible(flipboardActivity, "edit_board")
    FlapClient.client.getBoardInfo(section.getBoardId())
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { boardsResponse ->
                val tocSection = boardsResponse.results.first()
                // The dialog uses the first result; with RxJava 1, an exception from first() on an
                // empty list is routed to the doOnError below, which shows the error toast.
                val dialogFragment = EditTextDialogFragment()
                if (isTitleEdit) {
                    // Title editing capitalizes words, turns off suggestions and is forced to one
                    // line even though the multi-line flag is set.
                    dialogFragment.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                    dialogFragment.limitTo140Characters()
                    dialogFragment.enableSingleLine()
                    dialogFragment.setDefaultText(tocSection.title)
                    dialogFragment.addValidator(object : METValidator("") {
                        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                            // The validator rejects empty text and anything of 140 characters or
                            // more, so 139 characters pass and 140 fail.
                            return !isEmpty && text.length < 140
                        }
                    })
                } else {
                    // Description editing capitalizes sentences and is limited to eight lines; no
                    // validator is added, so an empty description is accepted here.
                    dialogFragment.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    dialogFragment.limitToEightLines()
                    dialogFragment.setDefaultText(tocSection.description)
                }
                // The fetched tocSection travels with the dialog so a later save can send its
                // boardId and version.
                showEditDialog(dialogFragment, flipboardActivity, section, tocSection, isTitleEdit, navMethod, navFrom)
            }
            .doOnError { throwable ->
                flipboardActivity.toast.showError(flipboardActivity.getString(R.string.error_settings_magazine))
            }
            .doAfterTerminate {
                if (flipboardActivity.isActive) {
                    progressFragment.dismiss()
                }
            }
            .subscribe(ObserverAdapter<BoardsResponse>())
}

/**
 * Passes an empty callback for callers that need nothing after the sheet closes.
 */
fun showCustomizationSheet(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    showCustomizationSheetWithCallback(activity, section, navMethod, navFrom) {}
}

fun showCustomizationSheetWithCallback(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSheetDismissedCallback: () -> Unit) {
    // Any sheet already open is dismissed first so the customization sheet replaces it.
    activity.bottomSheetLayout.dismissSheet()
    val presenter = BoardCustomizePresenter(section, activity, activity.bottomSheetLayout, navMethod, navFrom, onSheetDismissedCallback)

    val optionsRoot = presenter.rootView
    val addButton = presenter.saveButton

    // The peek position is two thirds of the layout height, so a 1200-pixel layout peeks at 800.
    activity.bottomSheetLayout.setPeekSheetTranslation(2f * activity.bottomSheetLayout.height / 3f)
    activity.bottomSheetLayout.showWithSheetView(optionsRoot, object : BaseViewTransformer() {
        override fun transformView(percentOpen: Float, targetHeight: Float, parent: BottomSheetLayout, peekSheet: View) {
            // On each transform the save button's y is set to percentOpen minus its own height;
            // with a 48-pixel button and percentOpen 0.5, y becomes -47.5.
            addButton.y = percentOpen - addButton.height

        }
    })
    // The edit is tracked as soon as the sheet opens, with the section's subsections passed along.
    trackMagazineEdit(navMethod, navFrom, section.tocSection.subsections)
}
