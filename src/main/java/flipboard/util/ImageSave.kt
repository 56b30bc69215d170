package flipboard.util

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.DialogFragment
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.gui.dialog.FLDialogAdapter
import flipboard.gui.dialog.FLDialogFragment
import flipboard.gui.dialog.FLProgressDialogFragment
import flipboard.gui.section.ItemDisplayUtil
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.FlipboardUsageManager

import java.io.File
import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.ResponseBody

import okio.Okio

import rx.android.schedulers.AndroidSchedulers

/** Save an image to local storage, inform user via a toast message and system notification. */
object ImageSave {
    val log = Log.getLog("imageSave")

    @JvmStatic
    fun saveImage(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        activity.requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(object : ObserverAdapter<Boolean>() {
            override fun onNext(granted: Boolean) {
                if (granted) {
                    doSaveImage(activity, item, section)
                } else {
                    activity.toast.showWithIcon(R.drawable.toast_error, activity.getString(R.string.save_image_failed))
                }
            }
        })
    }

    private fun doSaveImage(activity: FlipboardActivity, item: FeedItem, section: Section?) {
        if (!item.canSaveImage()) {
            FlipboardUsageManager.record(UsageEvent.EventAction.unwanted, "try_save_invalid_image")
            return
        }
        val event = UsageEvent.create(UsageEvent.EventAction.save_image, UsageEvent.EventCategory.general)
        if (section != null) {
            event.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        }
        if (item != null) {
            event.set(UsageEvent.CommonEventData.item_id, item.idString)
                    .set(UsageEvent.CommonEventData.item_type, item.type)
                    .set(UsageEvent.CommonEventData.url, item.sourceURL)
                    .set(UsageEvent.CommonEventData.display_style, item.displayStyle)
        }
        event.submit()

        val imageUrl = item.getLargestUrl() ?: return

        val progress = FLProgressDialogFragment()
        progress.setMessage(R.string.saving_image)
        progress.showCloseButton = true
        progress.cancelableOnTouchOutside = false
        if (activity.isActive) {
            progress.show(activity.supportFragmentManager, "saving_image")
        }

        val loader = Load.createLoader(activity)
        val resolvedUrl = loader.load(imageUrl).getUrl() ?: imageUrl

        Download.fetchResponseBody(resolvedUrl, Load.imageDownloadClient)
                .map { responseBody -> saveBodyToFile(responseBody, imageUrl, item) }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { file ->
                    val uri = Uri.fromFile(file)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(uri, "image/*")
                    val editIntent = PendingIntent.getActivity(activity, 0, intent, 0)

                    val shareIntent = Intent(Intent.ACTION_SEND)
                    shareIntent.type = "image/*"
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                    val shareIntentActivity = PendingIntent.getActivity(activity, 0, shareIntent, 0)

                    val bmp = BitmapFactory.decodeFile(file.absolutePath)

                    val builder = NotificationCompat.Builder(activity)
                    builder.setContentIntent(editIntent)
                    builder.setAutoCancel(true)
                    builder.setContentTitle(activity.getString(R.string.save_image_succeeded))
                    builder.addAction(android.R.drawable.ic_menu_share, activity.getString(R.string.share_button), shareIntentActivity)
                    builder.setSmallIcon(R.drawable.notification_small_icon)
                    builder.setColor(ContextCompat.getColor(activity, R.color.brand_red))
                    val bigPictureStyle = NotificationCompat.BigPictureStyle()
                    bigPictureStyle.bigLargeIcon(cropToSquare(bmp))
                    bigPictureStyle.bigPicture(bmp)
                    builder.setStyle(bigPictureStyle)

                    val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    nm.notify(522592, builder.build())
                }
                .subscribe(object : ObserverAdapter<File>() {
                    override fun onNext(saved: File) {
                        // hide the progress spinner
                        if (activity.isActive) {
                            val progress = activity.supportFragmentManager.findFragmentByTag("saving_image") as DialogFragment?
                            if (progress != null) {
                                progress.dismiss()
                            }
                        }

                        // unobtrusively notify the user
                        activity.toast.showWithIcon(R.drawable.toast_success, activity.getString(R.string.save_image_succeeded))
                    }

                    override fun onError(e: Throwable) {
                        if (activity.isActive) {
                            // hide the progress spinner
                            val progress = activity.supportFragmentManager.findFragmentByTag("saving_image") as FLDialogFragment?
                            if (progress != null) {
                                progress.dismiss()
                            }

                            // prompt user to try again
                            val newFragment = FLAlertDialogFragment()
                            newFragment.setTitle(R.string.save_image_failed)
                            newFragment.cancelableOnTouchOutside = false
                            newFragment.setPositiveText(R.string.save_button)
                            newFragment.setNegativeText(R.string.cancel_button)
                            newFragment.responseListener = object : FLDialogAdapter() {
                                override fun onPositive(fragment: DialogFragment) {
                                    doSaveImage(activity, item, section)
                                }
                            }
                            newFragment.show(activity.supportFragmentManager, "save_failed")
                        }
                    }
                })
    }

    private fun saveBodyToFile(body: ResponseBody, imageUrl: String, item: FeedItem): File {
        var mediaFile: File
        try {
            val mediaStorageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            mediaStorageDir.mkdirs()

            val url = HttpUrl.parse(imageUrl) ?: throw IOException("Not a URL: " + imageUrl)
            val filename = url.pathSegments()[url.pathSize() - 1]

            mediaFile = File(mediaStorageDir, filename)
            if (mediaFile.exists()) {
                val position = filename.lastIndexOf('.')
                val postfix: String = if (position > 0) {
                    filename.substring(0, position) + "-" + System.currentTimeMillis() + filename.substring(position)
                } else {
                    filename + "-" + System.currentTimeMillis()
                }
                mediaFile = File(mediaStorageDir, postfix)
            }
            mediaFile.createNewFile()

            val source = body.source()
            val sink = Okio.sink(mediaFile)
            try {
                source.readAll(sink)
            } finally {
                sink.close()
            }

            val values = ContentValues()
            values.put(MediaStore.Images.Media.TITLE, ItemDisplayUtil.getDisplayTitle(item))
            values.put(MediaStore.Images.Media.DISPLAY_NAME, ItemDisplayUtil.getDisplayTitle(item))
            values.put(MediaStore.Images.Media.DESCRIPTION, item.description)

            values.put(MediaStore.Images.Media.MIME_TYPE, body.contentType().toString())
            val parentFile = mediaFile.parentFile
            val lowerPath = parentFile.absolutePath.toLowerCase()
            val name = parentFile.name.toLowerCase()
            values.put(MediaStore.Images.Media.BUCKET_ID, lowerPath.hashCode())
            values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, name)
            values.put(MediaStore.Images.Media.SIZE, mediaFile.length())
            // from Android 10 on, the media store refuses a file path given by the app
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.DATA, mediaFile.absolutePath)
            }
            FlipboardApplication.instance.contentResolver
                    .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)

            log.info("Image saved to %s", mediaFile.absoluteFile)
            return mediaFile
        } catch (e: IOException) {
            Log.main.warnException(e)
            throw RuntimeException(e)
        } finally {
            try {
                body.close()
            } catch (e: Exception) {
                Log.main.warnException(e)
            }
        }
    }

    private fun cropToSquare(source: Bitmap): Bitmap {
        var width = source.width
        var xOffset = 0
        var yOffset = 0
        if (width > source.height) {
            xOffset = (width - source.height) / 2
            width = source.height
        } else {
            yOffset = (source.height - width) / 2
        }
        val size = Math.min(width, 512)
        var matrix: Matrix? = null
        if (size < width) {
            val scale = size / width.toFloat()
            matrix = Matrix()
            matrix.setScale(scale, scale)
        }
        return Bitmap.createBitmap(source, xOffset, yOffset, width, width, matrix, true)
    }
}
