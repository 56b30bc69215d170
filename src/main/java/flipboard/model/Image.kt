/*
 * Models an image record that can hold up to four size-ranked URLs, its original pixel dimensions
 * and a comma-separated hints string, and answers display questions from them. The hint checks are
 * substring tests on original_hints. getFocus and dominantColors parse tokens out of that string,
 * and getFocus caches its result once a parse succeeds. URL choice goes through a lazily built
 * list ordered small to extra-large. getBestFitUrl walks that list with isSizeLargeEnough, which
 * first lazily computes the dimensions each size would have after scaling down to its cap.
 */
package flipboard.model

import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.Drawable
import flipboard.json.JsonSerializable
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.HashUtil
import flipboard.util.Log

class Image(
    val smallURL: String? = null,
    val mediumURL: String? = null,
    val largeURL: String? = null,
    val xlargeURL: String? = null,
    val thumbnailURL: String? = null,
    val videoURL: String? = null
) : JsonSerializable() {

    // Comma-separated hints such as "graphic", "nocrop", "focus-<x>-<y>" or "domcolor-<hex>-<hex>"
    var original_hints: String? = null
    /**
     * Zero means unknown. hasValidDimensions and aspectRatio treat non-positive values as missing,
     * while getFocus and initScaledDimensions divide by these values directly.
     */
    var original_width: Int = 0
    var original_height: Int = 0
    var original_features: String? = null
    var attribution: String? = null
    @Transient
    private var focus: PointF? = null

    var canSaveImage: Boolean = true

    companion object {
        // Largest dimension, in pixels, of each image size
        private var MAXIMUM_IMAGE_DIMENSION_SMALL = 240
        private var MAXIMUM_IMAGE_DIMENSION_MEDIUM = 500
        private var MAXIMUM_IMAGE_DIMENSION_LARGE = 1024
        /**
         * Pixels per inch a view needs at most. On a denser screen, each inch of view still only
         * requires this many image pixels.
         */
        private var MAXIMUM_REQUIRED_PPI = 180f
    }

    @Transient
    var drawable: Drawable? = null

    enum class Size {
        NA, S, M, L, XL
    }

    fun hasValidDimensions(): Boolean = original_width > 0 && original_height > 0
    fun getNumPixels(): Int = original_width * original_height

    /**
     * Matches anywhere in the whole hints string, not per token.
     */
    fun isGraphic(): Boolean {
        val hints = original_hints
        return hints?.let { it.contains("graphic") } ?: false
    }

    fun noCrop(): Boolean {
        val hints = original_hints
        return hints?.let { it.contains("nocrop") } ?: false
    }

    fun isStill(): Boolean {
        val hints = original_hints
        return hints?.let { it.contains("still") } ?: false
    }

    fun canShowFullBleed(): Boolean {
        // With no hints at all there is nothing to forbid full bleed.
        val hints = original_hints ?: return true
        return !(hints.contains("graphic") || hints.contains("tiny") || hints.contains("nocrop"))
    }

    fun getFocus(): PointF? {
        if (focus != null) {
            return focus
        }

        val hints = original_hints ?: return null
        // Example: hints "nocrop,focus-300-150" on a 600x300 image. The offset +6 skips "focus-",
        // x reads "300", y runs to the comma or end and reads "150", so the focus is (0.5, 0.5) as
        // fractions of the image.
        val focusPosition = hints.indexOf("focus-")
        if (focusPosition >= 0) {
            try {
                val hyphenPosition = hints.indexOf('-', focusPosition + 6)
                val commaPosition = hints.indexOf(',', hyphenPosition + 1)
                val xString = hints.substring(focusPosition + 6, hyphenPosition)
                val x = Integer.parseInt(xString).toFloat()
                val yString = hints.substring(hyphenPosition + 1,
                        if (commaPosition < 0) hints.length else commaPosition)
                val y = Integer.parseInt(yString)
                focus = PointF(x / original_width, y.toFloat() / original_height)
            } catch (e: NumberFormatException) {
                // A non-numeric coordinate is logged, and the cached value, still null, is
                // returned.
                Log.main.warnException(e)
            }

        }
        return focus
    }

    @delegate:Transient
    private val sortedAvailableImages: List<Pair<String, Image.Size>> by lazy {
        fun pair(url: String?, size: Image.Size): Pair<String, Image.Size>? {
            if (url != null) {
                return Pair(url, size)
            }
            return null
        }

        return@lazy listOfNotNull(
            pair(smallURL, Size.S),
            pair(mediumURL, Size.M),
            pair(largeURL, Size.L),
            pair(xlargeURL, Size.XL)
        )
    }

    fun hasValidUrl(): Boolean {
        return sortedAvailableImages.isNotEmpty()
    }

    fun getSmallestAvailableUrl(): String? {
        return sortedAvailableImages.firstOrNull()?.first
    }

    private fun largestAvailableSize(): Size {
        // NA when no URL exists, so canShowOnCover is then false.
        return sortedAvailableImages.lastOrNull()?.second ?: Size.NA
    }

    fun getLargestAvailableUrl(): String? {
        return sortedAvailableImages.lastOrNull()?.first
    }

    val largestAvailableUrl: String?
        @JvmName("largestAvailableUrlProperty") get() = getLargestAvailableUrl()

    val smallestAvailableUrl: String?
        @JvmName("smallestAvailableUrlProperty") get() = getSmallestAvailableUrl()

    // Returns true if an image larger than the small size is available
    fun canShowOnCover(): Boolean {
        // Enum comparison by declaration order, NA < S < M < L < XL, so M, L or XL qualifies.
        return largestAvailableSize() > Size.S
    }

    val image: String?
        get() {
        // Prefers medium, then large, then small. xlargeURL and thumbnailURL are never returned
        // here.
        if (mediumURL != null) {
            return mediumURL
        }
        return if (largeURL != null) {
            largeURL
        } else smallURL
        }

    fun isLandscape(): Boolean {
        // An unknown size has ratio 0 and is never landscape.
        return aspectRatio() >= 1.6f
    }

    fun aspectRatio(): Float {
        // Example: 1600x1000 gives 1.6, which counts as landscape.
        return if (original_width > 0 && original_height > 0) 1f * original_width / original_height else 0f
    }

    fun getBestFitUrl(width: Int, height: Int): String? {
        // Returns the smallest size that is large enough. XL always passes through the else
        // branch, and with no URLs the fallback yields null.
        val suitableImageUrl = sortedAvailableImages.
                firstOrNull {
                    isSizeLargeEnough(it.second, width, height)
                }?.first
        return suitableImageUrl ?: getLargestAvailableUrl()
    }

    @Transient
    private var scaledDimensionsCalculated = false
    @Transient
    private var smallWidth = -1
    @Transient
    private var smallHeight = -1
    @Transient
    private var mediumWidth = -1
    @Transient
    private var mediumHeight = -1
    @Transient
    private var largeWidth = -1
    @Transient
    private var largeHeight = -1

    private fun isSizeLargeEnough(size: Size, width: Int, height: Int): Boolean {
        // The scaled sizes depend only on the original dimensions, so they are computed on first
        // use.
        if (!scaledDimensionsCalculated) {
            initScaledDimensions()
        }

        val widthPixelsPerInch = AndroidUtil.displayMetrics.xdpi
        val heightPixelsPerInch = AndroidUtil.displayMetrics.ydpi
        // Required pixels = min(180, dpi) × (view pixels / dpi). Example at 420 dpi: a 1080x300
        // view needs 462x128. A 2000x1000 original scales to 240x120 small, which fails, and
        // 500x250 medium, which passes, so M is chosen.
        val requiredHeightPixels = (Math.min(MAXIMUM_REQUIRED_PPI, heightPixelsPerInch) * (height.toFloat() / heightPixelsPerInch)).toInt()
        val requiredWidthPixels = (Math.min(MAXIMUM_REQUIRED_PPI, widthPixelsPerInch) * (width.toFloat() / widthPixelsPerInch)).toInt()
        return when (size) {
            Size.S -> smallWidth >= requiredWidthPixels && smallHeight >= requiredHeightPixels
            Size.M -> mediumWidth >= requiredWidthPixels && mediumHeight >= requiredHeightPixels
            Size.L -> largeWidth >= requiredWidthPixels && largeHeight >= requiredHeightPixels
            else -> true
        }
    }

    private fun initScaledDimensions() {
        // Taking the smaller of cap/width and cap/height puts the longer side on the cap. Adding
        // 0.5 before truncating rounds to the nearest pixel. Float division means a zero dimension
        // gives infinity instead of throwing.
        var scaleDownFactor: Float
        // Images are only scaled down, never up.

        // small image
        scaleDownFactor = Math.min(MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_SMALL.toFloat() / original_height)
        if (scaleDownFactor >= 1f) {
            smallWidth = original_width
            smallHeight = original_height
        } else {
            smallWidth = (scaleDownFactor * original_width + 0.5f).toInt()
            smallHeight = (scaleDownFactor * original_height + 0.5f).toInt()
        }

        //medium image
        scaleDownFactor = Math.min(MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_MEDIUM.toFloat() / original_height)
        if (scaleDownFactor >= 1f) {
            mediumWidth = original_width
            mediumHeight = original_height
        } else {
            mediumWidth = (scaleDownFactor * original_width + 0.5f).toInt()
            mediumHeight = (scaleDownFactor * original_height + 0.5f).toInt()
        }

        // large image
        scaleDownFactor = Math.min(MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_width, MAXIMUM_IMAGE_DIMENSION_LARGE.toFloat() / original_height)
        if (scaleDownFactor >= 1f) {
            largeWidth = original_width
            largeHeight = original_height
        } else {
            largeWidth = (scaleDownFactor * original_width + 0.5f).toInt()
            largeHeight = (scaleDownFactor * original_height + 0.5f).toInt()
        }

        // Never reset, so later changes to original_width or original_height are not reflected.
        scaledDimensionsCalculated = true
    }

    fun getSmallestUrl(): String? {
        return getSmallestAvailableUrl()
    }

    val dominantColors: IntArray
        get() {
        // Example: hints "domcolor-ff0000-00ff00,graphic" extract "ff0000-00ff00", which parses to
        // two colors. Missing hints give an empty array, and a token Color.parseColor cannot read
        // makes it throw.
        val domColorIndex = original_hints?.indexOf("domcolor-") ?: -1
        if (domColorIndex < 0 || original_hints == null) {
            return intArrayOf()
        }
        val domColorString = original_hints!!.substring(domColorIndex + "domcolor-".length,
                original_hints!!.indexOf(",", domColorIndex).let { if (it == -1) original_hints!!.length else it })
        val colorStrings = domColorString.split("-".toRegex()).dropLastWhile(String::isEmpty).toTypedArray()
        return IntArray(colorStrings.size) { Color.parseColor("#" + colorStrings[it]) }
        }

    fun getUrls(): List<String> {
        return sortedAvailableImages.map{ it.first }
    }

    /**
     * Compares dimensions and attribution first, then the hints, the features and every URL except
     * videoURL. canSaveImage and the transient caches are not compared.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) {
            return true
        }
        if (obj !is Image) {
            return false
        }
        if (original_height != obj.original_height) {
            return false
        }
        if (original_width != obj.original_width) {
            return false
        }

        return if (attribution != obj.attribution) false
        else largeURL == obj.largeURL &&
                mediumURL == obj.mediumURL &&
                original_features == obj.original_features &&
                original_hints == obj.original_hints &&
                smallURL == obj.smallURL &&
                thumbnailURL == obj.thumbnailURL &&
                xlargeURL == obj.xlargeURL
    }

    override fun hashCode(): Int {
        // Uses the same fields equals compares, with null counted as 0, so equal images hash
        // alike.
        return HashUtil.hash(smallURL?.hashCode() ?: 0,
                mediumURL?.hashCode() ?: 0,
                largeURL?.hashCode() ?: 0,
                xlargeURL?.hashCode() ?: 0,
                thumbnailURL?.hashCode() ?: 0,
                original_hints?.hashCode() ?: 0,
                original_features?.hashCode() ?: 0,
                attribution?.hashCode() ?: 0,
                original_width,
                original_height)
    }
}
