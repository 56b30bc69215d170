/*
 * Lets the user set an avatar from a camera photo, a gallery image, a linked account's profile
 * picture, or remove it, and shows the result in the given ImageView. Tapping the view opens a
 * dialog listing these options. Camera and gallery results go through handleActivityResult, which
 * scales the image to AVATAR_SIZE, compresses it to JPEG, uploads it and stores the returned URL.
 * Every URL change goes through the avatarUrl setter, which also redraws the view.
 * onChooseComplete runs after a successful upload, after an account or remove choice, and when the
 * dialog is cancelled.
 */
package flipboard.gui

import flipboard.app.R
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.support.v4.content.FileProvider
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.gui.Option.AccountOption
import flipboard.gui.Option.PhotoOption
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.model.FlapObjectResult
import flipboard.service.FlapClient
import flipboard.service.FlipboardManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.SubscriberAdapter
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Load
import java.io.ByteArrayOutputStream
import okhttp3.MediaType
import okhttp3.RequestBody

internal class AvatarChooserComponent(
    private val flipboardActivity: FlipboardActivity,
    private val imageView: ImageView,
    private val onChooseComplete: () -> Unit
) {

    var avatarUrl: String? = null
        /**
         * Null shows the placeholder drawable, while a URL is loaded as an avatar with the
         * placeholder shown until it arrives; the private setter keeps all changes inside this
         * class.
         */
        private set(url) {
            field = url
            if (url == null) {
                imageView.setImageResource(R.drawable.avatar_placeholder)
            } else {
                Load.createLoader(flipboardActivity).asAvatar().placeholder(R.drawable.avatar_placeholder).load(url).into(imageView)
            }
        }

    /**
     * Assigning through the setter draws the view at construction; with no "flipboard" account or
     * no profile image the placeholder appears.
     */
    init {
        val flipboardAccount = FlipboardManager.user.getAccount("flipboard")
        avatarUrl = flipboardAccount?.profileImageUrl
        imageView.setOnClickListener {
            showOptionsDialog()
        }
    }

    private fun updateAvatar(url: String?) {
        avatarUrl = url
    }

    private fun handleActivityResult(uri: Uri?) {
        // A null uri, such as a gallery result without data, is dropped silently and
        // onChooseComplete is not called.
        if (uri != null) {
            // The scaled bitmap is delivered on the computation scheduler, so the JPEG compression
            // below runs off the main thread.
            val resizeObservable = Load.createLoader(flipboardActivity).load(uri.toString()).fetchBitmap(AVATAR_SIZE, AVATAR_SIZE).observeOnComputation()
            resizeObservable.subscribe(object : SubscriberAdapter<Bitmap>() {
                override fun onNext(bitmap: Bitmap) {
                    // onNext runs on a computation thread, so showing the progress dialog is
                    // posted to the main thread.
                    FlipboardManager.cachedRunOnMainThread { flipboardActivity.createProgressDialogParams().show() }
                    val outputStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream)
                    val body = RequestBody.create(MediaType.parse("image/jpeg"), outputStream.toByteArray())
                    // The upload runs on IO and reports on the main thread, so updateAvatar and
                    // the dialog dismissal touch views from the main thread.
                    val uploadObservable = FlapClient.network.uploadAvatarImage(body).subscribeOnIo().observeOnMainThread()
                    uploadObservable.subscribe(object : SubscriberAdapter<FlapObjectResult<String>>() {
                        override fun onNext(result: FlapObjectResult<String>) {
                            // The server's result string becomes the new avatar URL.
                            updateAvatar(result.result)
                            flipboardActivity.dismissProgressDialog()
                            onChooseComplete()
                        }

                        // On upload failure only the progress dialog is closed: no message is
                        // shown, the avatar stays unchanged and onChooseComplete is not called.
                        override fun onError(e: Throwable) {
                            flipboardActivity.dismissProgressDialog()
                        }
                    })
                }

                override fun onError(e: Throwable) {
                    // Load or resize errors can arrive off the main thread, so dialog and toast
                    // work is posted there.
                    FlipboardManager.runOnMainThread {
                        flipboardActivity.dismissProgressDialog()
                        flipboardActivity.toast.showError(flipboardActivity.getString(R.string.unable_to_open_file))
                    }
                }
            })
        }
    }

    private fun showOptionsDialog() {
        val options = mutableListOf<Option>()
        options.add(PhotoOption(R.string.take_photo, R.drawable.icon_camera) {
            // The file name is the current time in milliseconds plus ".jpg"; if the file cannot be
            // created the option does nothing.
            val tmpFile = AndroidUtil.createFile(flipboardActivity, "avatar_images", "${System.currentTimeMillis()}.jpg")
            if (tmpFile != null) {
                val uri = FileProvider.getUriForFile(flipboardActivity, flipboardActivity.getString(R.string.file_authority), tmpFile)
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                // Every activity able to handle the capture intent gets read and write access to
                // the FileProvider uri, because that app writes the photo into it.
                val resInfoList = flipboardActivity.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
                resInfoList.map { it.activityInfo.packageName }.forEach { packageName ->
                    flipboardActivity.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                flipboardActivity.startActivityForResult(intent, cameraRequestCode, object : FlipboardActivity.ActivityResultListener {
                    override fun onActivityResult(resultCode: Int, data: Intent?) {
                        // Permissions are revoked whatever the result code. On success our own uri
                        // is used rather than data, since EXTRA_OUTPUT makes the camera write to
                        // that file.
                        flipboardActivity.revokeUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        if (resultCode == RESULT_OK) {
                            handleActivityResult(uri)
                        }
                    }
                })
            }
        })
        options.add(PhotoOption(R.string.choose_from_gallery, R.drawable.icon_photo_gallery) {
            val intent = Intent().apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
                type = "image/*"
                action = Intent.ACTION_GET_CONTENT
            }
            flipboardActivity.startActivityForResult(intent, galleryRequestCode, object : FlipboardActivity.ActivityResultListener {
                override fun onActivityResult(resultCode: Int, data: Intent?) {
                    if (resultCode == RESULT_OK) {
                        // data?.data may be null; handleActivityResult ignores that case.
                        handleActivityResult(data?.data)
                    }
                }
            })
        })

        // Adds one option per configured service other than "flipboard" where the user has an
        // account with a non-null profile image, in the map's value order.
        val servicesList = FlipboardManager.configServicesMap.values.filter { it.name != "flipboard" }
        val loggedInAccounts = servicesList.mapNotNull { FlipboardManager.user.getAccount(it.id) }
        loggedInAccounts.filter { it.profileImageUrl != null }.map { loggedInAccount ->
            val imageUrl = loggedInAccount.profileImageUrl
            AccountOption(loggedInAccount.name, imageUrl) {
                updateAvatar(imageUrl)
                onChooseComplete()
            }
        }.forEach { options.add(it) }

        // Removal is offered only while an avatar is set.
        if (avatarUrl != null) {
            options.add(PhotoOption(R.string.remove_photo, R.drawable.icon_remove_avatar) {
                updateAvatar(null)
                onChooseComplete()
            })
        }

        FLAlertDialogFragment().apply {
            setTitle(R.string.change_photo)
            setAdapter(object : BaseAdapter() {
                override fun getItem(position: Int): Any? = options[position]

                override fun getCount(): Int = options.size

                override fun getItemId(position: Int): Long = position.toLong()

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // A new holder is built when there is no view to recycle; otherwise the holder
                    // stored in the recycled view's tag is reused.
                    val holder: OptionRowViewHolder = if (convertView == null) OptionRowViewHolder(parent) else convertView.tag as OptionRowViewHolder
                    val option = options[position]
                    when (option) {
                        is AccountOption -> {
                            Load.createLoader(flipboardActivity).asAvatar().load(option.imageUrl).into(holder.image)
                            holder.title.setText(option.name)
                        }
                        is PhotoOption -> {
                            holder.image.setImageResource(option.iconRes)
                            holder.title.setText(option.title)
                        }
                    }
                    return holder.view
                }
            })
            setDialogResponse(object : FLDialogAdapter() {
                // i indexes the same options list the adapter displays, so the row tapped runs its
                // own action.
                override fun onItemSelected(dialog: DialogFragment?, i: Int) {
                    options[i].action.invoke()
                }

                // Cancelling still calls onChooseComplete, so the caller hears back even when
                // nothing changed.
                override fun onCancel(dialog: DialogFragment?) {
                    onChooseComplete()
                }
            })
        }.show(flipboardActivity.supportFragmentManager, "source")
    }
}
