/*
 * Turns a local image into an upload call. It reads the image's pixel size from the file header
 * without decoding pixels and picks a MIME type. It then returns the network observable that posts
 * the file with that size and path.
 */
package flipboard.service

import android.graphics.BitmapFactory
import flipboard.model.FlapObjectResult
import flipboard.toolbox.HttpUtil
import flipboard.util.ImageToUpload
import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import rx.Observable
import rx.functions.Func1

object ImageUploadRequestFunc : Func1<ImageToUpload, Observable<FlapObjectResult<String>>> {

    override fun call(image: ImageToUpload): Observable<FlapObjectResult<String>> {
        // image.name is used as the file path here, while image.path is passed on to uploadImage
        // as is.
        val imageFile = File(image.name)
        val imagePath = imageFile.absolutePath
        // Decode only the bounds to learn the image size
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight; if the file can't be decoded, BitmapFactory sets them to -1.
        BitmapFactory.decodeFile(imagePath, options)
        val width = options.outWidth
        val height = options.outHeight
        var mimeType = HttpUtil.getMimeType(imageFile)
        // When the type can't be determined from the file, the upload is labelled JPEG.
        if (mimeType == null) {
            mimeType = "image/jpeg"
        }
        val requestBody = RequestBody.create(MediaType.parse(mimeType), imageFile)
        return FlapClient.network.uploadImage(width, height, image.path, requestBody)
    }
}
