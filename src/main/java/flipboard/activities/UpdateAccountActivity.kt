/*
 * Lets the signed-in user edit the display name, username and bio of their "flipboard" service
 * account. onCreate fills the fields from that account; if there is no account it closes the
 * screen and broadcasts a user sync instead. Every edit calls updateSaveButton, which enables the
 * action bar button only while all three fields pass validation. save sends the trimmed values and
 * the first avatar URL in an UpdateAccountRequest. Its observer handles the reply on the main
 * thread: on success it copies the values into the local account, broadcasts them and finishes; on
 * failure it shows a toast.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.SwitchCompat
import android.text.Editable
import android.view.View
import android.widget.Button

import butterknife.ButterKnife

import com.rengwuxian.materialedittext.validation.METValidator

import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.FLTextWatcherAdapter
import flipboard.gui.UsernameEditText
import flipboard.gui.dialog.FLProgressDialog
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.UpdateAccountRequestObserver
import flipboard.service.User
import flipboard.toolbox.Observer
import flipboard.util.FlipboardUtil
import flipboard.util.Log

class UpdateAccountActivity : ChooseAvatarActivity() {

    lateinit var nameEditText: FLEditText
    lateinit var usernameEditText: UsernameEditText
    lateinit var bioEditText: FLEditText
    lateinit var privateToggleSwitch: SwitchCompat
    lateinit var actionBarButton: Button
    /**
     * Upper bound the name validator checks against; at the default 0 every non-empty name fails
     * as too long.
     */
    var maxNameLength: Int = 0
    val sLog = Log.getLog("update account")

    override fun getPageName(): String {
        return "account_update"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Skips all view setup when the activity is already finishing, so views are neither
        // inflated nor bound in that case.
        if (!(isFinishing)) {
            setContentView(R.layout.update_account_activity)
            ButterKnife.bind(this)
            val user = FlipboardManager.instance.user
            val account = user.getAccountForService("flipboard")
            // Without a "flipboard" account there is nothing to edit, so the screen closes and a
            // user sync is broadcast for that service.
            if (account == null) {
                finish()
                FlipboardUtil.broadcastUserSync(null, null, "flipboard", true)
            } else {
                nameEditText.setText(account.name ?: "")
                nameEditText.addTextChangedListener(object : FLTextWatcherAdapter() {
                    override fun afterTextChanged(s: Editable?) {
                        updateSaveButton()
                    }
                })
                // The empty check comes first, so an empty name always reports the empty error,
                // never the too-long one, even when maxNameLength is 0. errorMessage is set before
                // returning false so the field shows the matching text.
                nameEditText.addValidator(object : METValidator("") {
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                        val length = text.length

                        when {
                            length == 0 -> {
                                errorMessage = getString(R.string.update_account_name_error_empty)
                                return false
                            }
                            length > maxNameLength -> {
                                errorMessage = getString(R.string.update_account_name_error_too_long)
                                return false
                            }
                            else -> return true
                        }
                    }
                })

                val screenname = account.userService.screenname ?: ""
                usernameEditText.setText(screenname)
                // Username validity is tracked inside UsernameEditText; this listener only
                // re-evaluates the save button when that state changes.
                usernameEditText.setOnStateChangedListener(object : UsernameEditText.OnStateChangedListener {
                    override fun onStateChanged() {
                        updateSaveButton()
                    }
                })

                bioEditText.setText(account.userService.description ?: "")
                bioEditText.addTextChangedListener(object : FLTextWatcherAdapter() {
                    override fun afterTextChanged(editable: Editable?) {
                        updateSaveButton()
                    }
                })
                // Bio is limited to 150 characters: 150 passes and 151 fails, with an empty error
                // message.
                bioEditText.addValidator(object : METValidator("") {
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                        return (text.length <= 150)
                    }
                })

                // The switch starts from the user's current privateProfile flag.
                privateToggleSwitch.setChecked(FlipboardManager.instance.user.privateProfile)
            }
        }
    }

    fun save() {
        // When actions are blocked, save does nothing: no dialog and no request.
        if (!FlipboardManager.isActionBlocked()) {
            val name = nameEditText.text.toString().trim()
            val description = bioEditText.text.toString().trim()
            val username = usernameEditText.text.toString().trim()
            // The first avatar URL is both sent to the server and, on success, stored as the local
            // profile image.
            val profileImageSelectionUrl = avatarUrls[0]
            val dialog = FLProgressDialog(this)

            dialog.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override fun onCancel(dialog: DialogInterface) {
                    dismissDialog(dialog)
                }
            })

            // The dialog is shown only while the activity is active; a failure to show it is
            // logged so the request is still sent.
            if (isActive) {
                try {
                    dialog.show()
                } catch (e: Exception) {
                    Log.main.errorException(e)
                }
            }

            // name, description, username and the image URL are captured here, so the success
            // branch stores exactly the trimmed values that were sent.
            val observer = object : Observer<FlipboardManager, FlipboardManager.UpdateAccountMessage, String?> {
                override fun onEvent(sender: FlipboardManager, arg: FlipboardManager.UpdateAccountMessage, message: String?) {
                    val updateMessage = arg as FlipboardManager.UpdateAccountMessage
                    // The result is handled on the main thread because the branches touch the
                    // dialog, toast and activity state.
                    FlipboardManager.postToMainThread(Runnable {
                        when (updateMessage) {
                            // The local account is updated in place so other screens read the new
                            // values without a refetch. Order matters: the dialog is dismissed
                            // before finish, and observers are notified last.
                            FlipboardManager.UpdateAccountMessage.SUCCEEDED -> {
                                val account = FlipboardManager.instance.user.getAccountForService("flipboard")
                                account.userService.screenname = username
                                account.userService.name = name
                                account.userService.description = description
                                account.userService.setProfileImage(profileImageSelectionUrl)

                                dismissDialog(dialog)

                                val userUpdateIntent = Intent("flipboard.app.broadcast.SYNC_USER_UPDATE")
                                userUpdateIntent.putExtra("name", name)
                                userUpdateIntent.putExtra("profile", profileImageSelectionUrl)

                                val application = FlipboardApplication.instance
                                // Only receivers holding the named permission get this broadcast;
                                // the same intent becomes the RESULT_OK data for the caller.
                                application.sendBroadcast(userUpdateIntent, "sstream.app.broadcast.SYNC_USER")
                                setResult(Activity.RESULT_OK, userUpdateIntent)
                                finish()
                                notifyUpdated()
                            }
                            FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE, FlipboardManager.UpdateAccountMessage.FAILED -> {
                                val errorMessage = message as String?
                                dismissDialog(dialog)
                                sLog.info("failed to update account: %s", errorMessage)

                                // The server text is shown only for FAILED_WITH_MESSAGE with a
                                // non-null message; plain FAILED, or a null message, gets the
                                // generic server error.
                                if (errorMessage != null && updateMessage == FlipboardManager.UpdateAccountMessage.FAILED_WITH_MESSAGE) {
                                    toast.showWithIcon(R.drawable.toast_x, errorMessage)
                                } else {
                                    toast.showWithIcon(R.drawable.toast_x, resources.getString(R.string.user_sync_error_server_communication))
                                }
                            }
                            else -> {
                            }
                        }
                    })
                }
            }

            // Build the account update request for the current user and send it
            val manager = flipboardManager
            val user = manager.user
            // The generic observer is wrapped so the request can report account results through
            // it.
            val accountObserver: Flap.AccountRequestObserver = UpdateAccountRequestObserver(observer)
            val request = manager.flap.UpdateAccountRequest(user)
            request.observer = accountObserver
            request.name = name
            request.imageUrl = profileImageSelectionUrl
            request.description = description
            request.username = username
            // Submitted only after every field and the observer are set, so the reply reaches the
            // callback above.
            request.submit()
        }
    }

    /** Tells the screens that show the user that the name, picture or description changed. */
    private fun notifyUpdated() {
        flipboardManager.user.notifyObservers(User.Message.META_MODIFIED, null)
    }

    internal fun updateSaveButton() {
        // && short-circuits: if the name is invalid, the username and bio are not checked, so the
        // bio's error display is not refreshed on that call.
        val saveEnabled = nameEditText.validate()
                && usernameEditText.valid
                && bioEditText.validate()
        actionBarButton.setEnabled(saveEnabled)
        // Text color follows the enabled state so a disabled button also looks disabled.
        if (saveEnabled) {
            actionBarButton.setTextColor(ContextCompat.getColor(this, R.color.action_bar_button_save))
        } else {
            actionBarButton.setTextColor(ContextCompat.getColor(this, R.color.action_bar_button_save_disabled))
        }
    }

    fun more(view: View) {
        // Opens the configured account help page after resolving it against the service URL; when
        // no URL is configured, the tap does nothing.
        val url = flipboardManager.configSetting.AccountHelpURLString

        if (url != null) {
            val serviceUrl = flipboardManager.resolveServiceUrl(url)
            FlipboardUtil.openUrlInDetail(this, serviceUrl, null)
        }
    }
}
