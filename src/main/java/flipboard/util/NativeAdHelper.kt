/*
 * Turns ads described by Flint into displayable feed items, and loads Facebook native or DFP
 * custom-template ads when the ad type needs a network fetch. handleNetworkAd is the entry point.
 * It handles each candidate on the main thread and routes it to handleFacebookAd, handleDfpAd or
 * local wrapping, then picks the earliest usable ad. Both network handlers report through a
 * replaying subject. On success they call createFacebookFeedItem or attachDfpAssets, and the DFP
 * path then calls wrapInNativeAdItem. The file-level lastRequestTime is mutable state shared by
 * every call and throttles Facebook requests.
 */
package flipboard.util

import android.os.SystemClock
import android.text.TextUtils

import com.facebook.ads.AdError
import com.facebook.ads.NativeAd
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import com.google.android.gms.ads.formats.NativeCustomTemplateAd

import flipboard.app.FlipboardApplication
import flipboard.gui.section.groupImageItems
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.FLAdManager
import flipboard.toolbox.Format
import flipboard.toolbox.observeOnComputation
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.OneByOne

import java.io.IOException

import rx.Observable
import rx.subjects.ReplaySubject
import rx.subjects.SerializedSubject

/**
 * Helpers for selecting, processing and displaying native ads.
 */
object NativeAdHelper {

    /**
     * Prepares an ad item for display. If the ad's item is a storyboard, groups its image items.
     */
    fun processAdsForStoryBoards(ad: Ad): Ad {
        val item = ad.item
        // Storyboard items get their image items grouped before display; any other item passes
        // through unchanged, and the same Ad instance is returned.
        if (item != null && item.isStoryBoard) {
            groupImageItems(item)
        }
        return ad
    }

    /**
     * Takes a Facebook [NativeAd] and creates a [FeedItem] for displaying it.
     */
    fun createFacebookFeedItem(facebookAd: NativeAd, flintAd: Ad): FeedItem {
        val feedItem = FeedItem().apply {
            // The prefix keeps this inner post's id distinct from the wrapper's "ad-" id built
            // below, although both derive from the Facebook ad id.
            id = "synthetic-facebook-ad-post" + facebookAd.id
            type = "post"
            canShareLink = false
            canShare = false
            canLike = false
            canReply = false
            hideCaretIcon = true
        }

        // the ad data is only read once the Facebook ad has loaded
        val adNativeAd = if (facebookAd.isAdLoaded) facebookAd else null
        val image = adNativeAd?.adCoverImage
        feedItem.title = adNativeAd?.adTitle
        feedItem.strippedExcerptText = adNativeAd?.adBody
        feedItem.authorDisplayName = adNativeAd?.adSocialContext
        feedItem.callToActionText = adNativeAd?.adCallToAction

        // When the Facebook ad has not loaded, or has no cover image, image is null and this
        // throws; handleFacebookAd catches that and reports it on its subject.
        feedItem.image = Image(null, image!!.url, null, null, null, null).apply {
            original_width = image.width
            original_height = image.height
        }

        feedItem.flintAd = flintAd

        // The feed shows this wrapper: it points at the post above through refersTo and carries
        // both the Facebook object and the Flint ad.
        return FeedItem().apply {
            type = FeedItem.TYPE_NATIVE_AD
            refersTo = feedItem
            id = "ad-" + facebookAd.id
            facebookNativeAd = facebookAd
            this.flintAd = flintAd
        }
    }

    /**
     * Moves the ad assets specified by Flint to the displayed [Ad] object.
     */
    fun attachDfpAssets(nativeAd: NativeCustomTemplateAd, flintAd: Ad): Ad {
        // One click URL, read from the template's "click_url" text, is given to every hot spot of
        // every asset.
        val clickUrl = nativeAd.getText("click_url")?.toString()
        var clickValue: String? = null

        // look up asset drawables from the received ad for assets specified by Flint's ad
        flintAd.assets.forEach { asset ->
            asset.drawable = nativeAd.getImage(asset.dfp_asset_id)?.drawable
            asset.hot_spots.forEach { hotSpot ->
                hotSpot.click_url = clickUrl
                // Keeps the first non-empty hot-spot click value in asset order; it is only used
                // by the fallback image below, and only when flintAd has no click_value of its
                // own.
                if (clickValue == null && !TextUtils.isEmpty(hotSpot.click_value)) {
                    clickValue = hotSpot.click_value
                }
            }
        }
        // Assets whose dfp_asset_id found no image in the received ad are dropped, e.g. three
        // Flint assets with one match leave a one-element list.
        flintAd.assets = flintAd.assets.filter { it.drawable != null }
        if (flintAd.assets.isEmpty()) {
            // if none of Flint's assets were found, look for an image asset instead
            val image = nativeAd.getImage(dfpImageAssetId)?.drawable
            if (image != null) {
                flintAd.assets = listOf(Ad.Asset().apply {
                    drawable = image
                    width = image.intrinsicWidth
                    height = image.intrinsicHeight
                    dfp_asset_id = dfpImageAssetId
                    hot_spots = listOf(Ad.HotSpot().apply {
                        width = image.intrinsicWidth
                        height = image.intrinsicHeight
                        click_value = flintAd.click_value ?: clickValue
                        click_url = clickUrl
                    })
                    allowLetterbox = true
                })
            }
        }

        // Reaching this with no assets means neither Flint's assets nor the fallback image
        // existed; handleDfpAd's loader callback catches the exception and turns it into an error
        // on its subject.
        if (flintAd.assets.isEmpty()) {
            throw IllegalArgumentException("None of the assets in the ad were valid")
        }
        flintAd.dfpAd = nativeAd

        // Returns the same instance that was passed in, now mutated with drawables, the filtered
        // asset list and the DFP object.
        return flintAd
    }

    /**
     * Takes a list of ads and returns an observable of the first one that is available to display.
     */
    fun handleNetworkAd(ads: List<Ad>): Observable<Ad> {
        // The list goes through OneByOne, and each ad is handled on the main thread, which
        // handleDfpAd checks for.
        return Observable.just(ads)
                .concatMap(OneByOne())
                .observeOnMainThread()
                .flatMap { ad ->
                    val adObservable = when {
                        // Facebook and full-page DFP types need a network load; any other valid ad
                        // that is not a third-party network ad is wrapped and emitted at once;
                        // everything else errors.
                        ad.ad_type == "native_facebook" -> handleFacebookAd(ad)
                        ad.ad_type == "full-page-dfp" -> handleDfpAd(ad)
                        ad.isValid() && !ad.isThirdPartyNetworkAd -> {
                            wrapInNativeAdItem(ad)
                            Observable.just(processAdsForStoryBoards(ad))
                        }
                        else -> Observable.error<Ad>(IllegalArgumentException("Unknown ad type: " + ad.ad_type))
                    }
                    // Any failure, network errors included, yields the same Ad with ad_type set to
                    // "no-ad", so one failed candidate cannot end the stream.
                    adObservable.onErrorReturn {
                        ad.ad_type = "no-ad"
                        ad
                    }
                }
                .observeOnComputation()
                .toSortedList { ad1, ad2 ->
                    when {
                        // toSortedList waits for every candidate to finish, then puts ads whose
                        // isNoAd is false first, keeping list order within each group. E.g. if A
                        // is no-ad and B and C are not, the order is B, C, A and B is returned. If
                        // all are no-ad, the first in list order is returned.
                        ad1.isNoAd -> if (!ad2.isNoAd) 1 else ads.indexOf(ad1) - ads.indexOf(ad2)
                        ad2.isNoAd -> -1
                        else -> ads.indexOf(ad1) - ads.indexOf(ad2)
                    }
                }.map { it[0] }
    }

    /**
     * Requests a DFP ad object and returns the result as an observable.
     */
    fun handleDfpAd(ad: Ad): Observable<Ad> {
        // handleNetworkAd satisfies this check by observing on the main thread before calling
        // here.
        FlipboardUtil.checkUIThread("NativeAdHelper:handleDFPAd")
        // Replay keeps the single result or error for a subscriber that arrives after the loader
        // callback has fired. Serialization keeps calls in order if callbacks come from other
        // threads.
        val subject = SerializedSubject(ReplaySubject.create<Ad>())

        val adLoader = AdLoader.Builder(FlipboardApplication.getInstance(), ad.dfp_unit_id)
                .forCustomTemplateAd(ad.dfp_template_id, NativeCustomTemplateAd.OnCustomTemplateAdLoadedListener {
                    try {
                        // attachDfpAssets mutates ad in place, so emitting ad carries its assets;
                        // any exception, such as no valid assets, becomes onError.
                        wrapInNativeAdItem(attachDfpAssets(it, ad))
                        subject.onNext(ad)
                        subject.onCompleted()
                    } catch (e: Exception) {
                        subject.onError(e)
                    }
                }, NativeCustomTemplateAd.OnCustomClickListener { _, _ ->
                    // not used
                })
                .withAdListener(object : AdListener() {
                    override fun onAdFailedToLoad(errorCode: Int) {
                        FLAdManager.log.info("onAdFailedToLoad (%s)", errorCode)
                        subject.apply {
                            // The onCompleted after onError has no effect, because the subject is
                            // already terminated.
                            onError(IOException("Google error code " + errorCode))
                            onCompleted()
                        }
                    }
                })
                .build()

        FLAdManager.log.debug("Loading DFP ad")
        adLoader.loadAd(PublisherAdRequest.Builder().build())

        return subject
    }

    /**
     * Requests a Facebook ad and returns the result as an observable.
     */
    fun handleFacebookAd(flintAd: Ad): Observable<Ad> {
        val placementId = flintAd.placement_id
        // elapsedRealtime is monotonic, so changing the wall clock cannot reset the throttle.
        val now = SystemClock.elapsedRealtime()
        // A request only starts if more than minRequestIntervalMs has passed since the last one
        // started. E.g. last at 5000 ms and now 14000 ms gives 9000, so no request; at 15001 ms a
        // request is made and lastRequestTime updates.
        val fbAd = if (now - lastRequestTime > minRequestIntervalMs) {
            lastRequestTime = now
            NativeAd(FlipboardApplication.getInstance(), placementId)
        } else {
            FLAdManager.log.info("not enough time has passed to request a native facebook ad")
            null
        }

        val subject = SerializedSubject(ReplaySubject.create<Ad>())

        if (fbAd != null) {
            fbAd.setAdListener(object : com.facebook.ads.AdListener {
                override fun onError(ad: com.facebook.ads.Ad, adError: AdError?) {
                    // adError may be null, so a fixed message is used in that case.
                    val errorDesc = if (adError != null) {
                        Format.format("Facebook error %s (%s)", adError.errorMessage, adError.errorCode)
                    } else {
                        "Facebook error, error object is null"
                    }
                    subject.onError(IOException(errorDesc))
                }

                override fun onAdLoaded(ad: com.facebook.ads.Ad) {
                    FLAdManager.log.info("native facebook ad loaded")

                    // Convert the ad we got from Facebook into a [FeedItem] for display.
                    try {
                        // Converting inside try turns a missing cover image into onError instead
                        // of an exception escaping the Facebook callback.
                        flintAd.item = createFacebookFeedItem(fbAd, flintAd)

                        subject.onNext(flintAd)
                        subject.onCompleted()
                    } catch (e: Exception) {
                        subject.onError(e)
                    }
                }

                override fun onAdClicked(ad: com.facebook.ads.Ad) {
                    // Click tracking uses Flint's click value and tracking URLs, independent of
                    // the subject, which has normally completed by then.
                    FLAdManager.trackClick(flintAd.click_value, flintAd.click_tracking_urls)
                    FLAdManager.log.info("native facebook ad clicked")
                }
            })
            FLAdManager.log.info("requesting native facebook ad")
            fbAd.loadAd()
        } else {
            // A throttled call fails at once; handleNetworkAd turns this into a no-ad result.
            subject.onError(RuntimeException("No Facebook native ad object"))
        }

        return subject
    }

    /**
     * Prepares an ad to be displayed in the content.  If the item is neither a group nor a promoted video,
     * wraps the item in a synthetic FeedItem.TYPE_NATIVE_AD item.
     */
    fun wrapInNativeAdItem(ad: Ad) {
        val item = ad.item
        if (item == null) {
            return
        }
        item.flintAd = ad
        // Groups keep their item and only tag their children with the ad, and promoted videos are
        // only tagged. Every other item is replaced on the ad by a TYPE_NATIVE_AD wrapper with the
        // inner item's id.
        if (item.isGroup) {
            item.items?.forEach { child ->
                child.flintAd = ad
            }
        } else if (!item.isPromotedVideo) {
            item.hideCaretIcon = true
            val newItem = FeedItem().apply {
                type = FeedItem.TYPE_NATIVE_AD
                refersTo = item
                id = item.id
                flintAd = ad
            }
            // Callers must read ad.item again after this call to get the wrapper, not the item
            // they passed in.
            ad.item = newItem
        }
    }
}

/**
 * Shared by all handleFacebookAd calls and written only there; 0 lets the first request through
 * once more than ten seconds of uptime have passed.
 */
private var lastRequestTime: Long = 0
private val minRequestIntervalMs: Long = 10000 // minimum time between native Facebook ad requests, in milliseconds
private val dfpImageAssetId = "300x600" // DFP asset id of the fallback image asset
