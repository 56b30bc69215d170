/*
 * Binds the views of an UpdateAccountActivity and wires the privacy switch, the save button and
 * the privacy row. Turning the switch away from the user's stored privacy setting opens a
 * confirmation dialog. Confirming sends the change to the server, while cancelling, dismissing or
 * a failed request flips the switch back. A tap on the row toggles the switch and so goes through
 * the same dialog, and InnerUnbinder keeps the three views that got listeners so unbind can detach
 * them.
 */
package flipboard.activities

import android.content.DialogInterface
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.support.v7.widget.SwitchCompat

import butterknife.Unbinder
import butterknife.internal.DebouncingOnClickListener
import butterknife.internal.Finder
import butterknife.internal.ViewBinder

import flipboard.app.R
import flipboard.gui.FLEditText
import flipboard.gui.FLToast
import flipboard.gui.UsernameEditText
import flipboard.gui.dialog.FLAlertDialog
import flipboard.model.UserInfo
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.ObserverAdapter

import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class `UpdateAccountActivity_ViewBinder`<T : UpdateAccountActivity> : ViewBinder<T> {
    override fun bind(finder: Finder, target: T, source: Any): Unbinder {
        // Inside apply the receiver is the new InnerUnbinder, so the unqualified
        // privateToggleSwitch, actionBarButton and privacyToggleRow below are its fields, kept for
        // unbind, while the target.* fields belong to the activity.
        return InnerUnbinder(target).apply {
            target.nameEditText = finder.castView(finder.findRequiredView(source, R.id.update_account_name, "field 'nameEditText'"), R.id.update_account_name, "field 'nameEditText'", FLEditText::class.java)
            target.usernameEditText = finder.castView(finder.findRequiredView(source, R.id.update_account_username, "field 'usernameEditText'"), R.id.update_account_username, "field 'usernameEditText'", UsernameEditText::class.java)
            target.bioEditText = finder.castView(finder.findRequiredView(source, R.id.update_account_bio, "field 'bioEditText'"), R.id.update_account_bio, "field 'bioEditText'", FLEditText::class.java)
            privateToggleSwitch = finder.findRequiredView(source, R.id.update_account_private_toggle, "field 'privateToggleSwitch' and method 'onTogglePrivate'")
            target.privateToggleSwitch = finder.castView(privateToggleSwitch, R.id.update_account_private_toggle, "field 'privateToggleSwitch'", SwitchCompat::class.java)
            (privateToggleSwitch as CompoundButton).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
                    // The dialog opens only when the new state differs from the stored one, which
                    // stops the reverting toggle() calls from reopening it: with privateProfile
                    // false, checking gives true != false and shows the dialog; Cancel toggles
                    // back to false, the listener fires again with false == false and nothing
                    // happens.
                    if (FlipboardManager.instance.user.privateProfile != isChecked) {
                        val titleRes: Int
                        val messageRes: Int
                        val okButtonRes: Int

                        if (isChecked) {
                            titleRes = R.string.update_account_private_enable_title
                            messageRes = R.string.update_account_private_enable_message
                            okButtonRes = R.string.make_private
                        } else {
                            titleRes = R.string.update_account_private_disable_title
                            messageRes = R.string.update_account_private_disable_message
                            okButtonRes = R.string.make_public
                        }

                        val builder = FLAlertDialog.Builder(target)
                                .setTitle(titleRes)
                                .setMessage(messageRes)
                                .setPositiveButton(okButtonRes, object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        // The request runs on the io scheduler and its result is
                                        // observed on the main thread, since the handlers touch
                                        // the switch, the user and a toast.
                                        FlapClient.getNetwork().updateUserProfilePrivacy(isChecked)
                                                .subscribeOn(Schedulers.io())
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .subscribe(object : ObserverAdapter<UserInfo?>() {
                                                    override fun onNext(userInfo: UserInfo?) {
                                                        // The stored privacy is taken from the server's
                                                        // answer rather than from isChecked, and the user's
                                                        // magazines are fetched again afterwards.
                                                        if (userInfo!!.success) {
                                                            FlipboardManager.instance.getUser().privateProfile = userInfo!!.privateProfile
                                                            FlipboardManager.instance.getUser().fetchMagazines()
                                                        } else {
                                                            revertPrivacyToggle()
                                                        }
                                                    }

                                                    override fun onError(e: Throwable?) {
                                                        revertPrivacyToggle()
                                                    }

                                                    // An unsuccessful answer or an error puts the switch
                                                    // back with toggle(); the stored privacy still
                                                    // matches the old state, so that toggle passes the
                                                    // check above without a dialog.
                                                    private fun revertPrivacyToggle() {
                                                        target.privateToggleSwitch.toggle()
                                                        FLToast.showErrorToast(target, target.resources.getString(R.string.update_account_private_upate_failed))
                                                    }
                                                })
                                    }
                                })
                                .setNegativeButton(R.string.cancel, object : DialogInterface.OnClickListener {
                                    override fun onClick(dialog: DialogInterface, which: Int) {
                                        target.privateToggleSwitch.toggle()
                                    }
                                })

                        // Cancelling the dialog without pressing a button reverts the switch just
                        // as the Cancel button does.
                        builder.dialogBuilder.cancelListener(object : DialogInterface.OnCancelListener {
                            override fun onCancel(dialog: DialogInterface) {
                                target.privateToggleSwitch.toggle()
                            }
                        })

                        builder.show()
                    }
                }
            })
            // The save button's click goes through a debouncing listener to target.save().
            actionBarButton = finder.findRequiredView(source, R.id.update_account_save, "field 'actionBarButton' and method 'onSaveClicked'")
            target.actionBarButton = finder.castView(actionBarButton, R.id.update_account_save, "field 'actionBarButton'", Button::class.java)

            (actionBarButton as View).setOnClickListener(object : DebouncingOnClickListener() {
                override fun doClick(view: View) {
                    target.save()
                }
            })

          // The row only gets a click listener; its view is kept on the unbinder for unbind and is
          // not stored on the activity.
          privacyToggleRow =  finder.findRequiredView(source, R.id.update_account_private_row, "method 'onClickPrivacyToggleRow'")

            (privacyToggleRow as View).setOnClickListener(object : DebouncingOnClickListener() {
                public override fun doClick(view: View) {
                    // Toggling here fires the checked-change listener above, so a row tap leads to
                    // the same confirmation dialog as touching the switch.
                    target.privateToggleSwitch.toggle()
                }
            })

            target.maxNameLength = finder.getContext(source).getResources().getInteger(R.integer.user_name_max_length)
        }
    }

    /**
     * target is nullable so unbind can clear it and reject a second call; the three view fields
     * hold only the views whose listeners unbind must remove.
     */
    protected class InnerUnbinder<T : UpdateAccountActivity>(private var target: T?) : Unbinder {
        internal var actionBarButton: View? = null
        internal var privacyToggleRow: View? = null
        internal var privateToggleSwitch: View? = null

        override fun unbind() {
            if (target == null) {
                throw IllegalStateException("Bindings already cleared.")
            } else {
                // The target is dropped first, then each kept view loses its listener and its
                // reference, so a later call throws instead of touching views already let go.
                this.target = null
                (privateToggleSwitch as CompoundButton).setOnCheckedChangeListener(null as CompoundButton.OnCheckedChangeListener?)
                privateToggleSwitch = null as View?
                actionBarButton!!.setOnClickListener(null)
                actionBarButton = null as View?
                privacyToggleRow!!.setOnClickListener(null)
                privacyToggleRow = null as View?
            }
        }
    }
}
