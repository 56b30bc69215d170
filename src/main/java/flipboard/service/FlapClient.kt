/*
 * Builds the Retrofit services and OkHttp client used to reach the content server, and wraps
 * individual service calls in Rx pipelines that run on the IO scheduler and post-process their
 * results. Three interceptors decorate each request: one adds device and locale query parameters,
 * one adds user identifiers and fills a `{uid}` path segment, and one records the URL for crash
 * reports. The anonymous service uses the first and third; the user service and `userHttpClient`
 * use all three. Each client is built lazily from the shared NetworkManager client on first
 * access, and `reset()` swaps in fresh lazies so the next access rebuilds them. Several helpers
 * change objects passed to them as a side effect: feed items, sections and the activity's intent
 * extras.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import android.util.Pair
import flipboard.activities.FlipboardActivity
import flipboard.app.FlipboardApplication
import flipboard.app.R
import flipboard.gui.dialog.FLAlertDialogFragment
import flipboard.io.NetworkManager
import flipboard.json.JsonConverter
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.LengthenURLResponse
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.model.flapresponse.SectionSearchResponse
import flipboard.model.flapresponse.ShortenURLResponse
import flipboard.settings.Facebook
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.BindTransformer
import flipboard.toolbox.rx.OneByOne
import flipboard.toolbox.subscribeOnIo
import flipboard.util.ImageToUpload
import java.io.IOException
import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1

object FlapClient {

    /**
     * `ver`, `device`, `locale_cg` and `screensize` are appended without checking the incoming
     * URL, while `locale` and `lang` are added only when the caller has not already set them, so a
     * caller can override those two.
     */
    private val ANONYMOUS_DATA_PROVIDER = Interceptor { chain ->
        val urlBuilder = chain.request().url().newBuilder()
        urlBuilder.addQueryParameter("ver", FlipboardManager.getAppVersion())
        urlBuilder.addQueryParameter("device", FlipboardManager.getDevice())
        val locale = Locale.getDefault()
        // Locale.toString gives the combined form, for example `en_US`, while `locale.language` is
        // only `en`; both are passed to getLanguage.
        val localeStr = locale.toString()
        if (chain.request().url().queryParameter("locale") == null) {
            urlBuilder.addQueryParameter("locale", localeStr)
        }
        if (chain.request().url().queryParameter("lang") == null) {
            urlBuilder.addQueryParameter("lang", FlipboardManager.getLanguage(locale.language, localeStr))
        }
        // If `content_guide_locale` has never been stored, the device locale string is sent
        // instead.
        urlBuilder.addQueryParameter("locale_cg", FlipboardManager.sharedPrefs.getString("content_guide_locale", localeStr))
        // The screen diagonal is sent with one decimal place.
        urlBuilder.addQueryParameter("screensize", Format.format("%.1f", FlipboardApplication.instance.screenInches))
        val newUrl = urlBuilder.build()
        val newRequest = chain.request().newBuilder().url(newUrl).build()
        chain.proceed(newRequest)
    }

    private val USER_DATA_PROVIDER = Interceptor { chain ->
        val urlBuilder = chain.request().url().newBuilder()
        // The uid is read on every request rather than when the client is built, so a change of
        // user takes effect without a rebuild.
        val userId = FlipboardManager.user.uid
        urlBuilder.addQueryParameter("jobid", NetworkManager.getJobId())
        urlBuilder.addQueryParameter("userid", userId)
        urlBuilder.addQueryParameter("udid", FlipboardManager.getUdid())
        urlBuilder.addQueryParameter("tuuid", FlipboardManager.tuuid)
        // Substitute the {uid} path placeholder with the user id
        val uidSegment = chain.request().url().pathSegments().indexOf("{uid}")
        if (uidSegment >= 0) {
            urlBuilder.setPathSegment(uidSegment, userId)
        }
        val newUrl = urlBuilder.build()
        val newRequest = chain.request().newBuilder().url(newUrl).build()
        chain.proceed(newRequest)
    }

    /**
     * It is added after the other interceptors, and OkHttp runs application interceptors in the
     * order they were added, so the tracked URL already carries their query parameters. It is
     * recorded before `proceed`, so failed calls are tracked too.
     */
    private val CRASH_LOGGER = Interceptor { chain ->
        val request = chain.request()
        FlipboardManager.crashInfo.trackNetworkUrl(request.url().toString())
        chain.proceed(request)
    }

    /**
     * A `var` so `reset()` can replace it. Kotlin's default `lazy` is synchronized, so concurrent
     * first accesses build only one service.
     */
    private var anonymousClientLazy = newAnonymousClientLazy()

    private fun newAnonymousClientLazy() = lazy {
        // `newBuilder` keeps the base client's settings and interceptors; the ones added here run
        // after those already present.
        val builder = NetworkManager.instance.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(ANONYMOUS_DATA_PROVIDER)
        interceptors.add(CRASH_LOGGER)
        val client = builder.build()
        createRetrofitBuilder(client).build().create(FlapAnonymousNetwork::class.java)
    }

    @JvmStatic
    val anonymousClient: FlapAnonymousNetwork
        get() = anonymousClientLazy.value

    private var clientLazy = newClientLazy()

    /**
     * Same construction as the anonymous service, plus the user interceptor between the other two.
     */
    private fun newClientLazy() = lazy {
        val builder = NetworkManager.instance.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(ANONYMOUS_DATA_PROVIDER)
        interceptors.add(USER_DATA_PROVIDER)
        interceptors.add(CRASH_LOGGER)
        val client = builder.build()
        createRetrofitBuilder(client).build().create(FlapNetwork::class.java)
    }

    @JvmStatic
    val client: FlapNetwork
        get() = clientLazy.value

    /** The same service as [client], by the name most callers use. */
    val network: FlapNetwork
        /**
         * The JvmName is needed because this getter would otherwise compile to `getNetwork()`,
         * clashing with the function below.
         */
        @JvmName("networkProperty") get() = clientLazy.value

    @JvmStatic
    fun getNetwork(): FlapNetwork = clientLazy.value

    private var userHttpClientLazy = newUserHttpClientLazy()

    /**
     * The same interceptor chain as `client`, returned as a bare OkHttpClient without a Retrofit
     * layer.
     */
    private fun newUserHttpClientLazy() = lazy {
        val builder = NetworkManager.instance.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(ANONYMOUS_DATA_PROVIDER)
        interceptors.add(USER_DATA_PROVIDER)
        interceptors.add(CRASH_LOGGER)
        builder.build()
    }

    /** The HTTP client that adds the device's and the user's data to each request; [Flap]'s requests use it. */
    @JvmStatic
    val userHttpClient: OkHttpClient
        get() = userHttpClientLazy.value

    /** Drops the clients built in an earlier start: a new application builds them from its own `server_baseurl`. */
    @JvmStatic
    fun reset() {
        // Only the holders are replaced. A service instance a caller took earlier keeps the base
        // URL it was built with.
        anonymousClientLazy = newAnonymousClientLazy()
        clientLazy = newClientLazy()
        userHttpClientLazy = newUserHttpClientLazy()
    }

    /** The `server_baseurl` setting's default: the one the settings screen (FLPreferenceFragment) writes. */
    const val DEFAULT_BASE_URL = "https://prod.example"

    /** The server's base URL, from the `server_baseurl` setting, ending in a slash. */
    @JvmStatic
    val baseUrl: String
        get() {
            var baseUrl = FlipboardManager.sharedPrefs.getString("server_baseurl", DEFAULT_BASE_URL) ?: DEFAULT_BASE_URL
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/"
            }
            return baseUrl
        }

    @JvmStatic
    fun createRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val retrofitBuilder = Retrofit.Builder()
        retrofitBuilder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        retrofitBuilder.client(client)

        // The setting is read here, at build time, which is why `reset()` is needed for a changed
        // URL to reach the services.
        retrofitBuilder.baseUrl(baseUrl)
        retrofitBuilder.addConverterFactory(JsonConverter())
        return retrofitBuilder
    }

    @JvmStatic
    fun sectionSearch(searchQuery: String, searchType: String): Observable<SectionSearchResponse> {
        // Because `subscribeOnIo` comes before the mapping steps, the parsing, splitting and
        // filtering also run on the IO scheduler.
        return client.sectionSearch(searchQuery, searchType)
                .subscribeOnIo()
                .map(SectionSearchResponseParser)
                .flatMap(OneByOne<SectionSearchResponse>())
                .filter(NonEmptySectionSearchResponseFilter)
    }

    @JvmStatic
    fun uploadImage(imageToUpload: ImageToUpload): Observable<String> {
        // Wrapping the argument in `just` defers the upload to the flatMap, so it runs on the IO
        // scheduler only once subscribed.
        return Observable.just(imageToUpload)
                .subscribeOnIo()
                .flatMap(ImageUploadRequestFunc)
                .map(ImageUploadResultMapper)
    }

    @JvmStatic
    fun shortenSection(activity: FlipboardActivity, sectionId: String, title: String?, description: String?, inviteToContribute: Boolean): Observable<Pair<String, String>> {
        val call = client.shortenSection(sectionId, title, description, if (inviteToContribute) "inviteToContribute" else null)
        return call
                .subscribeOnIo()
                .map(Func1 { response -> Pair(response.result, response.permalink) })
                .observeOnMainThread()
                .doOnError(Action1<Throwable> {
                    val dialog = FLAlertDialogFragment()
                    dialog.setMessage(R.string.generic_network_error)
                    dialog.setPositiveText(R.string.ok)
                    dialog.show(activity.supportFragmentManager, "error")
                })
                .compose(BindTransformer.bindUntilActivityDestroy<Pair<String, String>>(activity))
    }

    @JvmStatic
    fun shortenURL(activity: FlipboardActivity, url: String): Observable<ShortenURLResponse> {
        return client.shortenURL(url)
                .subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(Action1<Throwable> { throwable -> throwable.printStackTrace() })
                .doOnNext(Action1<ShortenURLResponse> { result ->
                    if (result.success) {
                        // This runs on the IO thread, before the switch to the main thread, and
                        // only for successful results. It does nothing when the intent or its
                        // extras are null.
                        activity.intent?.extras?.putString("flipboard.extra.reference.link", result.result)
                    }
                })
                .observeOnMainThread()
                .compose(BindTransformer.bindUntilActivityDestroy<ShortenURLResponse>(activity))
    }

    @JvmStatic
    fun lengthenURL(url: String): Observable<LengthenURLResponse> {
        // Unlike shortenURL, nothing here switches to the main thread or binds to an activity, so
        // the caller chooses where results are observed.
        return client.lengthenURL(url)
                .subscribeOnIo()
                .timeout(10, TimeUnit.SECONDS)
                .doOnError(Action1<Throwable> { throwable -> throwable.printStackTrace() })
    }

    @JvmStatic
    fun globalCommentary(vararg items: FeedItem): Observable<List<CommentaryResult.Item>> {
        // With no items, the observable emits one null list instead of an empty one.
        if (items.isEmpty()) {
            return Observable.just<List<CommentaryResult.Item>>(null)
        }

        val itemIdList: ArrayList<String> = ArrayList()
        val itemMap: ArrayMap<String, FeedItem> = ArrayMap()
        // Items and their cross-posts without an activity id are skipped. A repeated id is sent
        // twice in the list, but the map keeps only the last item stored under it.
        for (item in items) {
            val activityId = item.itemActivityId
            if (activityId != null) {
                itemMap.put(activityId, item)
                itemIdList.add(activityId)
            }

            val crossPosts = item.crossPosts
            if (crossPosts != null) {
                for (crossPostedItem in crossPosts) {
                    val itemActivityId = crossPostedItem.itemActivityId
                    if (itemActivityId != null) {
                        itemMap.put(itemActivityId, crossPostedItem)
                        itemIdList.add(itemActivityId)
                    }
                }
            }
        }

        // If the filter drops a result with null items, `toList` still emits once, with an empty
        // list, when the source completes.
        return client.commentary(itemIdList, true)
                .subscribeOnIo()
                .filter(Func1 { result: CommentaryResult -> result.items != null })
                .flatMap(Func1 { result: CommentaryResult -> Observable.from(result.items) })
                .doOnNext(Action1<CommentaryResult.Item> { socialCommentary ->
                    val feedItem: FeedItem? = itemMap.get(socialCommentary.id)
                    if (feedItem != null) {
                        feedItem.setNewCommentary(socialCommentary, true)
                    }
                })
                .toList()
    }

    @JvmStatic
    fun flagComment(section: Section, item: FeedItem, commentId: String, type: String): Observable<FlipboardBaseResponse> {
        // The item's own reporting section takes precedence; the section's remote id is used only
        // when that is null.
        var sectionId: String? = item.sectionIdToReportWhenFlagged
        if (sectionId == null) {
            sectionId = section.tocSection.remoteid
        }

        return client.flagComment(item.socialId, sectionId, item.sourceURL, type, commentId)
                .subscribeOnIo()
    }

    @JvmStatic
    fun fetchRemoteFlapFile(fileName: String, eTag: String?, lastModifiedTime: String?): Observable<Response<ResponseBody>> {
        var language: String? = null
        var locale: String? = null
        // Only `contentGuide.json` carries the stored content-guide language and locale; every
        // other file is requested with both null.
        if (fileName == "contentGuide.json") {
            language = FlipboardManager.sharedPrefs.getString("content_guide_language", null)
            locale = FlipboardManager.sharedPrefs.getString("content_guide_locale", null)
        }

        // The Call is created on the calling thread but executed in the map on the IO scheduler.
        // An IOException is rewrapped as a RuntimeException so it reaches the subscriber through
        // onError.
        return Observable.just(client.fetchStaticFile(fileName, eTag, lastModifiedTime, language, locale))
                .subscribeOnIo()
                .map(Func1 { call: Call<ResponseBody> ->
                    try {
                        call.execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw RuntimeException(e)
                    }
                })
                .doOnNext(Action1<Response<ResponseBody>> { response ->
                    if (!(response.headers().names().contains("X-Flipboard-Server") ||
                            response.headers().names().contains("x-amz-meta-flipboard"))) {
                        throw IllegalStateException("Response does not have Flipboard headers, must have been captured by a login screen on the network")
                    }
                })
    }

    @JvmStatic
    fun fetchRemoteFile(filePath: String, eTag: String?, lastModifiedTime: String?): Observable<okhttp3.Response> {
        val requestBuilder = Request.Builder()

        // Sending both validators lets the server answer 304 when the file is unchanged.
        if (eTag != null) {
            requestBuilder.header("If-None-Match", eTag)
        }
        if (lastModifiedTime != null) {
            requestBuilder.header("If-Modified-Since", lastModifiedTime)
        }

        // `filePath` must be an absolute URL, since it is not resolved against `baseUrl`. An
        // unparsable one throws here, on the calling thread, before any Observable exists.
        requestBuilder.url(filePath)
        // A new client is built on each call, without the user interceptor, so no user identifiers
        // are sent with these files.
        val builder = NetworkManager.instance.httpClient.newBuilder()
        val interceptors = builder.interceptors()
        interceptors.add(ANONYMOUS_DATA_PROVIDER)
        interceptors.add(CRASH_LOGGER)

        return Observable.just(builder.build().newCall(requestBuilder.build()))
                .subscribeOnIo()
                .map(Func1 { call: okhttp3.Call ->
                    try {
                        call.execute()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        throw RuntimeException(e)
                    }
                })
    }

    @JvmStatic
    fun fetchBoardInfo(section: Section): Observable<BoardsResponse> {
        return client.getBoardInfo(section.getBoardId())
                .doOnNext(Action1<BoardsResponse> { boardsResponse ->
                    val remoteid: String?
                    val meta = section.meta
                    // `first()` throws on an empty result list; thrown inside `doOnNext`, that
                    // becomes onError.
                    val rootTopic = boardsResponse.results.first().rootTopic
                    if (rootTopic != null) {
                        remoteid = rootTopic.remoteid
                    } else {
                        remoteid = null
                    }
                    // The section is saved only when the root topic changed; a missing root topic
                    // clears a previously stored one.
                    if (remoteid != meta.rootTopic) {
                        meta.rootTopic = remoteid
                        section.markMetaModified()
                        section.saveChanges()
                    }
                })
    }

    @JvmStatic
    fun getAllBoards(): Observable<BoardsResponse> {
        // Every emitted response overwrites the user's boards before the subscriber sees it.
        return client.allBoards
                .doOnNext(Action1<BoardsResponse> { response -> FlipboardManager.user.updateBoards(response.results) })
    }

    @JvmStatic
    fun toggleLikeOnFlipboard(contentItem: FeedItem, itemForLikes: FeedItem, section: Section, flipboardSocialId: String, shouldLike: Boolean, navFrom: String): Observable<FlapObjectResult<Any>> {
        val account = FlipboardManager.user.getAccount("facebook")
        // Implicit sharing to the "facebook" account requires all five conditions: the setting is
        // on, the item's service is "flipboard", the user is not read-only, the account exists and
        // the magazine is public.
        val implicitFacebook = !(
                !Facebook.implicit_share_facebook
                        || itemForLikes.service != "flipboard"
                        || FlipboardManager.user.isReadOnly()
                        || account == null
                        || section.meta.magazineVisibility != Section.MagazineVisibility.publicMagazine)

        val socialNetworks = if (implicitFacebook) "facebook" else null
        // The like state is set before the request runs, so the UI can reflect it at once;
        // doOnError below restores it if the call fails.
        itemForLikes.isLiked = shouldLike

        val call = if (shouldLike) client.likeItem(flipboardSocialId, socialNetworks) else client.unlikeItem(flipboardSocialId, socialNetworks)

        return call
                .subscribeOnIo()
                .doOnNext(LikeToggleResultAction(shouldLike, section, contentItem, itemForLikes, navFrom))
                .doOnError(Action1<Throwable> {
                    // Restores the state set before the request, so a failed call leaves `isLiked`
                    // as it was.
                    itemForLikes.isLiked = !shouldLike
                })
    }
}
