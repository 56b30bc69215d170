/*
 * Loads images into views and bitmaps, holding shared state: a Picasso memory cache, a lazily
 * built OkHttp client, caches for decoded GIF movies and in-flight GIF downloads, and a lock
 * guarding a disk cache. A Loader gathers options through chained setters, and loadUrl or
 * loadImage turns it into a CompleteLoader, which copies those options and adds a source and a
 * target size. intoEvents then picks one of three paths: a placeholder when there is no URL, a
 * cache-only probe for on-demand media views, or loadGifOrStill. loadGifOrStill checks off the
 * main thread whether the image is a GIF, then decodes it through the shared caches or hands it to
 * Picasso once the view is measured. initPicasso must run before clearMemoryCache, because the
 * memory cache is lateinit.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.support.v4.util.ArrayMap
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.ImageView
import com.jakewharton.picasso.OkHttp3Downloader
import com.jakewharton.rxbinding.view.RxView
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.app.flipping.FlippingContainer
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.io.NetworkManager
import flipboard.model.Image
import flipboard.service.FlipboardManager
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.LifecycleActivity
import flipboard.toolbox.rx.ObserverAdapter
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import rx.Observable
import rx.Observer
import rx.Scheduler
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers

object Load {
    /**
     * Monitor for diskCache: flushDiskCache and cacheSizes call wait on it in a loop until
     * diskCache is non-null, so they block until another thread assigns diskCache and notifies
     * this object.
     */
    val lock = java.lang.Object()
    var diskCache: Cache? = null
    /**
     * Gates the GIF check in loadGifOrStill; while it is false every load goes straight to
     * Picasso, even for GIF URLs.
     */
    var diskCacheReady = false
    /**
     * Maps a GIF URL to its decoded Movie, held weakly so that an entry whose Movie was collected
     * counts as a miss. Read under synchronized(movieCache).
     */
    val movieCache = ArrayMap<String, WeakReference<Movie>>(16)
    /**
     * Shared GIF download streams keyed by URL, guarded by movieCache's monitor rather than its
     * own, so a second request for the same URL can join a download already running.
     */
    val observableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    var diskCacheDir: File? = null
    val log = Log.getLog("gif_loading")
    val diskCacheName = "image_manager_disk_cache"
    /**
     * Shared-preferences flag set after the directory named diskCacheName has been deleted, so
     * later starts skip the deletion.
     */
    val clearedCacheKey = "has_cleared_old_glide_cache"
    /**
     * Built on first read of imageDownloadClient. The same client serves Picasso's downloader, the
     * cache-only probe, GIF downloads and loadBytes, so they share one HTTP cache.
     */
    private val imageDownloadClientLazy: Lazy<OkHttpClient>
    /**
     * Assigned only in initPicasso; reading it earlier, as clearMemoryCache does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var memoryCache: LruCache
    /** Targets of loads in flight, held here so that they are not collected before Picasso calls them. */
    val targets: MutableSet<Target>

    init {
        // lazy with no mode argument is synchronized, so threads racing on the first access still
        // build a single client.
        imageDownloadClientLazy = lazy(ImageDownloadClientFactory)
        // The synchronized wrapper makes single adds and removes thread-safe; iterating the set
        // still needs a block synchronized on the set itself.
        targets = java.util.Collections.synchronizedSet(HashSet<Target>())
    }

    val imageDownloadClient: OkHttpClient
        get() = imageDownloadClientLazy.value

    /**
     * Picasso.setSingletonInstance throws IllegalStateException once a singleton exists, so this
     * must run once, before any Picasso.with call (for example in prefetch) creates a default
     * instance.
     */
    fun initPicasso(context: Context) {
        memoryCache = LruCache(context)

        val picasso = Picasso.Builder(context)
                .memoryCache(memoryCache)
                .downloader(OkHttp3Downloader(imageDownloadClient))
                .build()
        Picasso.setSingletonInstance(picasso)
        // Runs the one-off removal of the old disk cache directory, deferred through
        // scheduleFunction with a 1000L delay, only while the flag is still unset.
        if (!FlipboardManager.instance.sharedPrefs.getBoolean(clearedCacheKey, false)) {
            FlipboardManager.instance.scheduleFunction(1000L) {
                context.cacheDir?.let { JavaUtil.deleteDirectory(File(it, diskCacheName)) }
                // The flag is written only after the delete call returns, so a removal that never
                // ran is retried on a later start.
                FlipboardManager.instance.sharedPrefs.edit().putBoolean(clearedCacheKey, true).apply()
            }
        }
    }

    /**
     * Returns a fresh Loader on every call, so options set on one loader never leak into another.
     */
    @JvmStatic
    fun createLoader(application: Context): Loader {
        return Loader(application)
    }

    /** A new loader for the context (same as [createLoader]). */
    @JvmStatic
    fun with(context: Context): Loader = createLoader(context)

    /** A new loader for the context (same as [createLoader]). */
    @JvmStatic
    fun from(context: Context): Loader = createLoader(context)

    fun clearMemoryCache() {
        memoryCache.clear()
    }

    /**
     * lock.wait releases the monitor while waiting, and the while loop rechecks diskCache after
     * spurious wakeups. If diskCache is never assigned, the caller stays blocked.
     */
    @JvmStatic
    fun flushDiskCache() {
        try {
            synchronized(lock) {
                while (diskCache == null) {
                    lock.wait()
                }
                diskCache?.flush()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

    }

    /**
     * Waits for diskCache like flushDiskCache, then returns the formatted size of diskCacheDir and
     * a second formatted string: that size plus AndroidUtil.directorySize of the same directory,
     * which counts as 0 if it throws. Returns null when diskCacheDir is null or the wait is
     * interrupted.
     */
    val cacheSizes: Pair<String, String>?
        get() {
            try {
                synchronized(lock) {
                    while (diskCache == null) {
                        lock.wait()
                    }
                    diskCacheDir?.let {
                        val size = JavaUtil.sizeOf(it)
                        val sizeString = JavaUtil.formatBytes(size)
                        var imageCacheSize: Long = 0
                        try {
                            imageCacheSize = AndroidUtil.directorySize(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        val totalSizeString = JavaUtil.formatBytes(size + imageCacheSize)
                        // let is inline, so this return leaves the getter itself and releases the
                        // monitor on the way out.
                        return Pair(sizeString, totalSizeString)
                    }
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
            return null
        }

    /**
     * "external" gives the app's external files subdirectory, or null when it is missing or
     * unreadable. "internal" gives a private directory that Context.getDir creates if needed. Any
     * other string gives null.
     */
    fun getCacheDirectory(context: Context, location: String): File? {
        var diskCacheLocation: File? = null
        if (location == "external") {
            diskCacheLocation = context.getExternalFilesDir("image-download-cache")
            if (diskCacheLocation == null || !diskCacheLocation.canRead()) {
                return null
            }
        } else if (location == "internal") {
            diskCacheLocation = context.getDir("image-download-cache", Context.MODE_PRIVATE)
        }
        return diskCacheLocation
    }

    /**
     * A mutable builder: each setter changes this instance and returns it, so a chain configures
     * one object. Nothing loads until load, loadUrl or loadImage produces a CompleteLoader.
     */
    open class Loader(val context: Context) {
        var mediaView: FLMediaView? = null
        var placeholderResId: Int = 0
        var placeholder: Drawable? = null
        var fade: Boolean = false
        var scaleType: ImageView.ScaleType? = null
        var resize: Boolean = false
        /**
         * Only meaningful while resize is true; resizeToOriginal stores 0 here.
         */
        var resizeDimension: Int = 0
        var skipGif: Boolean = false
        var localOnly: Boolean = false
        var skipDiskCache: Boolean = false
        var cacheEnabled = true

        open fun setPlaceholderResId(d: Int): Loader {
            placeholderResId = d
            return this
        }


        open fun setPlaceholder(drawable: Drawable): Loader {
            placeholder = drawable
            return this
        }

        open fun enableFade(): Loader {
            fade = true
            return this
        }

        open fun centerCrop(): Loader {
            scaleType = ImageView.ScaleType.CENTER_CROP
            return this
        }

        open fun fitCenter(): Loader {
            scaleType = ImageView.ScaleType.FIT_CENTER
            return this
        }

        open fun resizeToOriginal(): Loader {
            // resizeTo is open, so on a CompleteLoader this dispatches to the override, and the
            // chain keeps the subclass type.
            return resizeTo(0)
        }

        open fun resizeTo(i: Int): Loader {
            resize = true
            resizeDimension = i
            return this
        }

        open fun skipGifCheck(): Loader {
            skipGif = true
            return this
        }

        open fun localOnly(): Loader {
            localOnly = true
            return this
        }

        open fun skipDiskCache(): Loader {
            skipDiskCache = true
            return this
        }

        /**
         * The CompleteLoader copies the options at this moment. Setters called on this Loader
         * afterwards don't reach it, and mediaView is not copied at all.
         */
        fun loadUrl(s: String?): CompleteLoader {
            return CompleteLoader(this, s)
        }

        fun loadImage(image: Image?): CompleteLoader {
            return CompleteLoader(this, image)
        }

        fun load(url: String?): CompleteLoader = loadUrl(url)

        fun load(image: Image?): CompleteLoader = loadImage(image)

        open fun placeholder(resId: Int): Loader = setPlaceholderResId(resId)

        open fun placeholder(drawable: Drawable?): Loader {
            placeholder = drawable
            return this
        }

        /** Crops the image to a circle (the shape of avatars and profile images). */
        open fun circleCrop(): Loader = resizeToOriginal()

        /**
         * asCircle, asAvatar, forAvatar and asProfileImage all go through circleCrop, so one
         * override of circleCrop changes all four.
         */
        open fun asCircle(): Loader = circleCrop()

        open fun asAvatar(): Loader = circleCrop()

        open fun forAvatar(): Loader = circleCrop()

        open fun asProfileImage(): Loader = circleCrop()

        open fun crossFade(): Loader = enableFade()

        /** Starts a load request chain; the loader is ready to load as it is. */
        open fun prepare(): Loader = this

        /** Starts a load request chain; the loader is ready to load as it is. */
        open fun request(): Loader = this

        open fun disableCache(): Loader {
            cacheEnabled = false
            return this
        }
    }

    /**
     * A Loader bound to one source, an Image or a URL, plus a target size. Its overrides return
     * CompleteLoader, so a chain started after load keeps access to into, observe and prefetch.
     */
    class CompleteLoader : Loader {
        var image: Image? = null
        private var url: String? = null

        /** Pixel size the image is wanted at (0: the screen's). */
        private var targetWidth = 0
        private var targetHeight = 0
        /** Whether to load the largest version of the image. */
        private var fullSize = false

        /**
         * super receives only the context; every other option arrives through copyFrom after the
         * source is set.
         */
        constructor(loader: Loader, image: Image?) : super(loader.context) {
            this.image = image
            copyFrom(loader)
        }

        constructor(loader: Loader, url: String?) : super(loader.context) {
            this.url = url
            copyFrom(loader)
        }

        /**
         * Each override calls the base setter and returns this typed as CompleteLoader, so chains
         * keep the subclass type.
         */
        override fun disableCache(): CompleteLoader {
            super.disableCache()
            return this
        }

        override fun placeholder(resId: Int): CompleteLoader = withPlaceholderResId(resId)

        override fun placeholder(drawable: Drawable?): CompleteLoader {
            super.placeholder(drawable)
            return this
        }

        /**
         * Traced: withResizeToOriginal calls super.resizeToOriginal, which calls the overridden
         * resizeTo(0), then withResize(0), then super.resizeTo(0). The net effect is resize = true
         * and resizeDimension = 0.
         */
        override fun circleCrop(): CompleteLoader = withResizeToOriginal()

        override fun asCircle(): CompleteLoader = circleCrop()

        override fun asAvatar(): CompleteLoader = circleCrop()

        override fun forAvatar(): CompleteLoader = circleCrop()

        override fun asProfileImage(): CompleteLoader = circleCrop()

        override fun crossFade(): CompleteLoader = withFade()

        override fun prepare(): CompleteLoader = this

        override fun request(): CompleteLoader = this

        /** Scales the image to fit the view. */
        fun fit(): CompleteLoader = withFitCenter()

        /** Picks the version of the image that best fits [size] pixels. */
        fun size(size: Int): CompleteLoader {
            // getUrl passes these to getBestFitUrl. A value of 0 falls back to the screen size
            // there, but makes into and bitmapObservable throw.
            targetWidth = size
            targetHeight = size
            return this
        }

        /** Loads the largest version of the image. */
        fun fullSize(): CompleteLoader {
            fullSize = true
            return this
        }

        /** For a notification's large icon: a circle. */
        fun forLargeIcon(): CompleteLoader = circleCrop()

        /** Sets the size of the bitmap that [into] an observer and [bitmapObservable] deliver. */
        fun resize(width: Int, height: Int): CompleteLoader {
            // The same fields drive getUrl, so resize(300, 200) also changes which version of the
            // image gets picked.
            targetWidth = width
            targetHeight = height
            return this
        }

        /** Loads as a bitmap (see [observe]). */
        fun asBitmap(): CompleteLoader = this

        /**
         * observe, observeBitmap, fetchBitmap and resizeToDimensions all call into(width, height),
         * which throws at once for a width or height of 0 or less.
         */
        fun observe(width: Int, height: Int): Observable<Bitmap> = into(width, height)

        fun observeBitmap(width: Int, height: Int): Observable<Bitmap> = into(width, height)

        fun fetchBitmap(width: Int, height: Int): Observable<Bitmap> = into(width, height)

        fun resizeToDimensions(width: Int, height: Int): Observable<Bitmap> = into(width, height)

        /** The bitmap at the size given to [resize], delivered on [scheduler]. */
        fun bitmapObservable(scheduler: Scheduler): Observable<Bitmap> = into(targetWidth, targetHeight).observeOn(scheduler)

        /** Loads the bitmap at the size given to [resize] into the observer. */
        fun into(observer: Observer<in Bitmap>): Subscription = into(targetWidth, targetHeight).subscribe(observer)

        /**
         * Fire and forget: the load runs under a LoggingSubscriber, so failures are only printed
         * and the caller can't cancel.
         */
        fun into(imageView: ImageView) = intoImageView(imageView)

        fun into(mediaView: FLMediaView) = intoMediaView(mediaView)

        /**
         * Setting mediaView, sizing it and showing the placeholder for an empty URL happen on this
         * call; the loading itself waits for a subscriber.
         */
        fun intoObservable(mediaView: FLMediaView): Observable<View> = intoMediaViewObservable(mediaView)

        fun intoObservable(imageView: ImageView): Observable<View> = intoEvents(imageView)

        /** Downloads the image into the caches without showing it. */
        fun prefetch() {
            // Uses getUrl at the current target size and does nothing when that is null. fetch
            // only warms Picasso's caches at LOW priority and touches no view.
            getUrl()?.let { Picasso.with(context).load(it).priority(Picasso.Priority.LOW).fetch() }
        }

        /**
         * Copies every option field; context comes from the super call, and mediaView stays unset
         * until intoMediaView.
         */
        private fun copyFrom(loader: Loader) {
            cacheEnabled = loader.cacheEnabled
            placeholder = loader.placeholder
            placeholderResId = loader.placeholderResId
            fade = loader.fade
            scaleType = loader.scaleType
            resize = loader.resize
            resizeDimension = loader.resizeDimension
            skipGif = loader.skipGif
            localOnly = loader.localOnly
            skipDiskCache = loader.skipDiskCache
        }

        /** Lets only measured views through (Picasso needs their size). */
        private val isViewMeasured: Func1<ImageView, Boolean> = MeasuredViewFilter

        /** The image's bytes when the disk cache holds them, else null (without going to the network). */
        private val urlToDownloadMapper = Func1<String?, ByteArray?> { url ->
            if (url == null) {
                // A null URL gives null bytes, which intoEvents reads as "not cached".
                null
            } else {
                try {
                    // Under FORCE_CACHE, OkHttp answers only from its cache. On a miss it returns
                    // an unsuccessful 504 response instead of calling the network, so this yields
                    // null.
                    val request = Request.Builder().url(url).cacheControl(CacheControl.FORCE_CACHE).build()
                    // execute blocks; intoEvents runs this mapper on Schedulers.io, off the main
                    // thread.
                    val response = imageDownloadClient.newCall(request).execute()
                    try {
                        // bytes reads the whole body into memory just to learn whether the cache
                        // holds it.
                        if (response.isSuccessful) response.body()?.bytes() else null
                    } finally {
                        // Closing in finally releases the response even when bytes throws; that
                        // IOException then falls to the catch below and becomes null.
                        response.close()
                    }
                } catch (e: IOException) {
                    null
                }
            }
        }

        /** The URL of the version of the image that best fits the size. */
        fun urlForSize(width: Int, height: Int): String? = image?.getBestFitUrl(width, height) ?: url

        /**
         * With fullSize the largest version wins. Otherwise 0 targets fall back to the screen:
         * with no size set on a 1080x1920 screen this asks getBestFitUrl(1080, 1920), and after
         * size(200) it asks getBestFitUrl(200, 200). When there is no image, or no fit is found,
         * the plain url is used.
         */
        fun getUrl(): String? {
            if (fullSize) {
                return largestUrl
            }
            val width = if (targetWidth > 0) targetWidth else AndroidUtil.getScreenWidth()
            val height = if (targetHeight > 0) targetHeight else AndroidUtil.getScreenHeight()
            return image?.getBestFitUrl(width, height) ?: url
        }

        /**
         * Prefers the image's largest available URL and falls back to the plain url; isGif and the
         * movie path both read this.
         */
        private val largestUrl: String?
            get() {
                return image?.largestAvailableUrl ?: url
            }

        /**
         * The with* methods call super explicitly. The matching overrides call these, so calling
         * the overridable setter here instead would recurse forever.
         */
        fun withPlaceholderResId(i: Int): CompleteLoader {
            super.setPlaceholderResId(i)
            return this
        }

        override fun setPlaceholderResId(d: Int): CompleteLoader {
            return withPlaceholderResId(d)
        }

        fun withPlaceholder(drawable: Drawable): CompleteLoader {
            super.setPlaceholder(drawable)
            return this
        }

        override fun setPlaceholder(drawable: Drawable): CompleteLoader {
            return withPlaceholder(drawable)
        }

        fun withFade(): CompleteLoader {
            super.enableFade()
            return this
        }

        override fun enableFade(): CompleteLoader {
            return withFade()
        }

        override fun resizeTo(i: Int): CompleteLoader {
            return withResize(i)
        }

        override fun centerCrop(): CompleteLoader {
            return withCenterCrop()
        }

        override fun fitCenter(): CompleteLoader {
            return withFitCenter()
        }

        override fun resizeToOriginal(): CompleteLoader {
            return withResizeToOriginal()
        }

        override fun skipGifCheck(): CompleteLoader {
            super.skipGifCheck()
            return this
        }

        override fun skipDiskCache(): CompleteLoader {
            super.skipDiskCache()
            return this
        }

        override fun localOnly(): CompleteLoader {
            super.localOnly()
            return this
        }

        fun withCenterCrop(): CompleteLoader {
            super.centerCrop()
            return this
        }

        fun withFitCenter(): CompleteLoader {
            super.fitCenter()
            return this
        }

        fun withResizeToOriginal(): CompleteLoader {
            super.resizeToOriginal()
            return this
        }

        fun withResize(i: Int): CompleteLoader {
            super.resizeTo(i)
            return this
        }

        fun withLocalOnly(): CompleteLoader {
            super.localOnly()
            return this
        }

        /**
         * Records the media view, so that intoEvents can size it, take the on-demand path and
         * report progress, then loads into its regular image view.
         */
        fun intoMediaView(mediaView: FLMediaView) {
            this.mediaView = mediaView
            val imageView = mediaView.regularImageView
            intoImageView(imageView)
        }

        fun intoMediaViewObservable(mediaView: FLMediaView): Observable<View> {
            this.mediaView = mediaView
            val imageView = mediaView.regularImageView
            return intoEvents(imageView)
        }

        fun intoImageView(imageView: ImageView) {
            intoEvents(imageView).subscribe(LoggingSubscriber())
        }

        /**
         * Picks the loading path. Every branch emits the image view on success, so callers can
         * chain on a single type.
         */
        fun intoEvents(imageView: ImageView): Observable<View> {
            val mediaView = mediaView
            image?.let { image ->
                if (mediaView != null) {
                    // Gives the media view the image's original dimensions before any pixels
                    // arrive.
                    mediaView.setMediaSize(image.original_width, image.original_height)
                }
            }

            var intoObservable: Observable<View>
            // isEmpty covers both null and "", so both show the placeholder and emit the view at
            // once.
            if (TextUtils.isEmpty(getUrl())) {
                applyPlaceholder(imageView)
                intoObservable = Observable.just<View>(imageView)
            } else if (mediaView != null && !localOnly && NetworkManager.instance.shouldLoadOnDemand()) {
                val url = getUrl()
                intoObservable = Observable.just(url)
                        .subscribeOn(Schedulers.io())
                        .map(urlToDownloadMapper)
                        .observeOn(AndroidSchedulers.mainThread())
                        .flatMap { bytes ->
                            if (bytes == null) {
                                // not in cache: show the placeholder and leave the load to the media view
                                applyPlaceholder(imageView)
                                // Hands over the whole loader, so the options and target size
                                // chosen here travel with the deferred load.
                                mediaView.setOnDemandImageUrl(this@CompleteLoader)
                                Observable.just<View>(imageView)
                            } else {
                                // in cache: load it right away
                                loadGifOrStill(imageView)
                            }
                        }
            } else {
                // Default path: no media view, localOnly set, or NetworkManager not asking for
                // on-demand loading.
                intoObservable = loadGifOrStill(imageView)
            }
            return intoObservable
        }

        /**
         * A drawable placeholder beats a resource id, and 0 counts as no id. With neither, the
         * view is cleared so it doesn't keep showing an image from earlier use.
         */
        fun applyPlaceholder(imageView: ImageView) {
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            } else {
                imageView.setImageDrawable(null)
            }
        }

        /**
         * Fails through onError rather than throwing when there is no URL. Any subscriber stored
         * under the view's subscription tag is completed first, so a recycled view ends its
         * previous load before this one starts.
         */
        fun loadWithPicasso(imageView: ImageView): Observable<View> {
            var loader: Observable<View>
            if (getUrl() == null) {
                return Observable.error<View>(RuntimeException("No valid image to load"))
            }
            (imageView.getTag(R.id.view_subscription) as Subscriber<*>?)?.onCompleted()

            // shared between the loading step and the unsubscribe cleanup
            val subscriberRef = AtomicReference<Subscriber<in ImageView>?>(null)
            // Emits the view now and again on every layout change. isViewMeasured drops emissions
            // until the view can be measured, take(1) stops listening after the first one that
            // passes, and the flatMap hands that view to Picasso. subscriberRef lets the
            // unsubscribe action see the subscriber that the load step stored.
            loader = Observable.just(imageView)
                    .concatWith(RxView.layoutChanges(imageView)
                            .map(LayoutChangeToViewMapper(imageView)))
                    .filter(isViewMeasured)
                    .take(1)
                    .flatMap<View>(PicassoViewLoadFunc(this, subscriberRef, imageView))
                    .doOnUnsubscribe(PicassoSubscriberTagClearAction(subscriberRef, imageView))
                    .observeOn(AndroidSchedulers.mainThread())
                    .bindToView(imageView)
            val context = imageView.context
            // Only activities that expose a lifecycle get the extra binding that ends the load
            // when the activity is destroyed.
            if (context is LifecycleActivity) {
                loader = loader.compose(BindTransformer.bindUntilActivityDestroy<View>(context))
            }
            FlipboardApplication.watchForLeaks(loader)
            return loader
        }

        /**
         * NORMAL without a media view. With one, HIGH when isAnimating is true, otherwise LOW.
         */
        fun getPriority(): Picasso.Priority {
            var priority = Picasso.Priority.NORMAL
            mediaView?.let { mediaView ->
                if (mediaView.isAnimating) {
                    priority = Picasso.Priority.HIGH
                } else if (mediaView.isAnimating) {
                    priority = Picasso.Priority.NORMAL
                } else {
                    priority = Picasso.Priority.LOW
                }
            }
            return priority
        }

        fun isGif(): Boolean {
            var url: HttpUrl? = null
            val largestUrl = largestUrl
            val image = image
            if (image == null || !image.isStill()) {
                url = HttpUrl.parse(largestUrl)
            }
            return url != null && url.pathSegments()[url.pathSize() - 1].endsWith(".gif")
        }


        /**
         * The check runs on the computation scheduler because it parses URLs, and the result is
         * read back on the main thread. loadWithPicasso for the fallback is called while this
         * flatMap builds the GIF path, so its eager steps run then; only its subscription waits
         * for an error from the movie path.
         */
        fun loadGifOrStill(imageView: ImageView): Observable<View> {
            return Observable.just(imageView)
                    .subscribeOn(Schedulers.computation())
                    .map(Func1<ImageView, Boolean> { diskCacheReady && !skipGif && isGif() })
                    .observeOn(AndroidSchedulers.mainThread())
                    .flatMap { isGif ->
                        if (isGif) {
                            tryLoadGifWithMovie(imageView).bindToView(imageView)
                                    .onErrorResumeNext(loadWithPicasso(imageView))
                        } else {
                            loadWithPicasso(imageView)
                        }
                    }
        }

        /**
         * The placeholder is set only if one exists; unlike applyPlaceholder, this doesn't clear
         * the view. The ProgressUpdater stores itself on the image view's tag when it is built.
         */
        fun tryLoadGifWithMovie(imageView: ImageView): Observable<View> {
            if (placeholder != null) {
                imageView.setImageDrawable(placeholder)
            } else if (placeholderResId > 0) {
                imageView.setImageResource(placeholderResId)
            }

            mediaView?.setDownloadProgress(0f)
            val progressUpdater = if (mediaView != null) ProgressUpdater(mediaView!!, imageView) else null

            val gifUrl = largestUrl
                    ?: return Observable.error(NullPointerException("gifUrl is null"))

            var drawable: MovieDrawable? = null

            // A hit wraps the cached Movie in a new MovieDrawable, so views share the decoded
            // frames but each has its own drawable.
            synchronized(movieCache) {
                val movieRef = movieCache[gifUrl]
                if (movieRef != null) {
                    val movie = movieRef.get()
                    if (movie != null) {
                        drawable = MovieDrawable(movie)
                    }
                }
            }

            val observable: Observable<out Drawable>
            if (drawable != null) {
                // We have a ready drawable, good to go!
                log.debug("Already had drawable for url: %s", gifUrl)
                observable = Observable.just<Drawable>(drawable)
            } else {
                // We might be able to reuse an in-progress observable OR we'll kick off a new one
                observable = synchronized(movieCache) {
                    // Reuses the stream for this URL if one is cached, else builds one.
                    // publish().refCount() lets every concurrent subscriber share a single
                    // download: it connects on the first subscriber and disconnects when the last
                    // one leaves.
                    val observable1 = observableCache[gifUrl]
                            ?: Download.fetchResponseBody(gifUrl, imageDownloadClient)
                                    .observeOn(Schedulers.computation())
                                    .map(LoadCompleteLoaderTryLoadGifWithMovieInlinedSynchronizedLambda1(gifUrl, progressUpdater))
                                    .doOnUnsubscribe(LoadCompleteLoaderTryLoadGifWithMovieInlinedSynchronizedLambda2(gifUrl, progressUpdater))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .publish()
                                    .refCount()
                    log.debug("Caching observable for url: %s, %d cached", gifUrl, observableCache.size)
                    // The put happens inside the same monitor as the lookup, so two callers racing
                    // on one URL end up with the same stream. A reused stream is simply put back
                    // under its own key.
                    observableCache.put(gifUrl, observable1)
                    observable1
                }
            }
            // Runs once per subscriber, on the main thread given the observeOn above, so every
            // view that joined a shared download gets its own drawable set.
            return observable.doOnNext(Action1<Drawable> { drawable ->
                log.debug("Got result for url: %s", gifUrl)
                imageView.setImageDrawable(drawable)
                if (drawable is Animatable) {
                    // Starts as true, so without a media view the decision to animate rests only
                    // on the on-screen check.
                    var regularThumbnailIsVisible = true
                    mediaView?.let { mediaView ->
                        regularThumbnailIsVisible = mediaView.isAnimating
                        // Asks the nearest FlippingContainer ancestor, if there is one, to
                        // refresh, then marks the download as complete.
                        AndroidUtil.findParentOfType(mediaView, FlippingContainer::class.java)?.let { it.refreshContent() }
                        mediaView.setDownloadProgress(1f)
                    }
                    if (regularThumbnailIsVisible && !AndroidUtil.isVisibleOnScreen(imageView)) {
                        regularThumbnailIsVisible = false
                    }
                    if (regularThumbnailIsVisible) {
                        (drawable as Animatable).start()
                    }
                }
            }).map(DrawableToViewMapper(imageView))
        }

        /**
         * A bad size throws synchronously instead of going through onError: into(0, 100) throws. A
         * missing URL is reported as a crash and returned as an error observable. Otherwise the
         * Picasso bitmap request is subscribed on the main thread.
         */
        fun into(i: Int, i1: Int): Observable<Bitmap> {
            if (i <= 0 || i1 <= 0) {
                Log.main.error("Width and height are %sx%s", i, i1)
                throw IllegalArgumentException("Width and height must be > 0")
            }
            var loader: Observable<Bitmap>
            val bitmapUrl = getUrl()
            if (bitmapUrl == null) {
                val error: Throwable = RuntimeException("No valid image to load")
                error.printStackTrace()
                FlipboardUtil.reportCrash(error, null)
                return Observable.error<Bitmap>(error)
            } else {
                loader = Observable.create(PicassoBitmapOnSubscribe(this, bitmapUrl, i, i1)).subscribeOn(AndroidSchedulers.mainThread())
            }
            return loader
        }

        /**
         * Returns null when there is no URL; otherwise the observable comes straight from
         * Download.downloadAsyncWith on the shared client.
         */
        fun loadBytes(): Observable<Pair<ByteArray, String>>? {
            var loader: Observable<Pair<ByteArray, String>>? = null

            val url = getUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
            } else {
                return Download.downloadAsyncWith(url, imageDownloadClient)
            }
            return loader
        }

        companion object {

            /**
             * Same lookup as the instance urlForSize. It can read the private url field because a
             * companion object has access to its class's private members.
             */
            fun urlForSize(loader: CompleteLoader, desiredWidth: Int, desiredHeight: Int): String? {
                return loader.image?.getBestFitUrl(desiredWidth, desiredHeight) ?: loader.url
            }
        }
    }

    /**
     * Overrides only onError, so errors from fire-and-forget loads end here as printed stack
     * traces.
     */
    class LoggingSubscriber : ObserverAdapter<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * A Runnable that pushes the current progress to the media view when run. Both references are
     * nullable vars, so whoever holds the updater can detach it by setting them to null.
     */
    class ProgressUpdater(var mediaView: FLMediaView?, var imageView: ImageView?) : Runnable {
        var progress: Float = 0.toFloat()

        init {
            imageView?.setTag(R.id.view_load_progress_values, this)
        }

        override fun run() {
            mediaView?.setDownloadProgress(progress)
        }
    }
}
